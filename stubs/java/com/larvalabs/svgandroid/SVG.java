// Stand-in for svg-android's SVG (com.larvalabs.svgandroid; the only served svg-android lacks
// SVGParser.getSVGFromAsset): only the members this app calls.
package com.larvalabs.svgandroid;

import android.graphics.Picture;

/** A parsed SVG document: the picture recorded by {@link SVGParser}. */
public class SVG {

    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    /** The drawing, sized by the root element's width/height (or its viewBox). */
    public Picture getPicture() {
        return picture;
    }
}
