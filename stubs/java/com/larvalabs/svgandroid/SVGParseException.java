// Stand-in for svg-android's SVGParseException (com.larvalabs.svgandroid): thrown by the stand-in SVGParser.
package com.larvalabs.svgandroid;

/** The document is not an SVG this parser can read. */
public class SVGParseException extends RuntimeException {

    public SVGParseException(String message) {
        super(message);
    }

    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
