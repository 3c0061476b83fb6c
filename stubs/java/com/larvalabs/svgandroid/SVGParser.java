// Stand-in for svg-android's SVGParser (com.larvalabs.svgandroid; the only served svg-android lacks
// getSVGFromAsset): only the members this app calls, backed by a small parser of its own.
package com.larvalabs.svgandroid;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads a subset of SVG into a {@link Picture}: root width/height/viewBox; rect (rx/ry), circle,
 * ellipse, line, polyline, polygon and path (M L H V C S Q T A Z, absolute and relative); g/a/svg
 * groups; transform (translate, scale, rotate, matrix, skewX, skewY); fill, stroke, stroke-width,
 * opacity, fill-opacity, stroke-opacity, fill-rule, stroke-linecap, stroke-linejoin, display, as
 * attributes or in style="". Colours: #rgb, #rrggbb, rgb(), named colours, none. Everything else
 * (defs, gradients, text, clip paths, ...) is skipped; a url(...) paint is drawn black.
 */
public class SVGParser {

    private static final Set<String> SHAPES = new HashSet<>(Arrays.asList(
            "rect", "circle", "ellipse", "line", "polyline", "polygon", "path"));
    private static final Set<String> GROUPS = new HashSet<>(Arrays.asList("svg", "g", "a", "switch"));

    private SVGParser() {
    }

    /** Parses the asset at path (e.g. "icons/star.svg"). */
    public static SVG getSVGFromAsset(AssetManager assetManager, String path) throws SVGParseException, IOException {
        InputStream in = assetManager.open(path);
        try {
            return parse(in);
        } finally {
            in.close();
        }
    }

    static SVG parse(InputStream in) throws IOException {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xml.setInput(in, null);
            return new SVG(new Renderer().run(xml));
        } catch (XmlPullParserException | RuntimeException e) {
            if (e instanceof SVGParseException) throw (SVGParseException) e;
            throw new SVGParseException("Cannot parse SVG: " + e.getMessage(), e);
        }
    }

    /** Inherited paint state of one element. */
    private static final class Style {
        Integer fill = Color.BLACK, stroke = null;
        float strokeWidth = 1, opacity = 1, fillOpacity = 1, strokeOpacity = 1;
        boolean evenOdd;
        Paint.Cap cap = Paint.Cap.BUTT;
        Paint.Join join = Paint.Join.MITER;

        Style copy() {
            Style s = new Style();
            s.fill = fill; s.stroke = stroke; s.strokeWidth = strokeWidth; s.opacity = opacity;
            s.fillOpacity = fillOpacity; s.strokeOpacity = strokeOpacity; s.evenOdd = evenOdd;
            s.cap = cap; s.join = join;
            return s;
        }
    }

    private static final class Renderer {
        private Picture picture;
        private Canvas canvas;
        private final ArrayDeque<Style> styles = new ArrayDeque<>();
        private final ArrayDeque<Boolean> saved = new ArrayDeque<>();
        private int skipDepth;

        Picture run(XmlPullParser xml) throws IOException, XmlPullParserException {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) start(xml);
                else if (event == XmlPullParser.END_TAG) end();
            }
            if (picture == null) throw new SVGParseException("No <svg> element");
            if (canvas != null) picture.endRecording();
            return picture;
        }

        private void start(XmlPullParser xml) {
            if (skipDepth > 0) { skipDepth++; return; }
            String name = xml.getName();
            Map<String, String> a = attributes(xml);
            if (picture == null) {
                if (!"svg".equals(name)) throw new SVGParseException("Root element is <" + name + ">, not <svg>");
                begin(a);
                styles.push(new Style());
            } else if ((!GROUPS.contains(name) && !SHAPES.contains(name)) || "none".equals(a.get("display"))) {
                // Elements outside the shape and group sets are skipped here together with all
                // their children. That includes defs, linearGradient and radialGradient, so no
                // gradient is ever defined; svg-android reads those definitions so that url(#id)
                // paints can use them.
                skipDepth = 1;
                return;
            }
            Style style = apply(styles.peek().copy(), a);
            styles.push(style);
            String transform = a.get("transform");
            saved.push(transform != null);
            if (transform != null) {
                canvas.save();
                transform(transform);
            }
            if (SHAPES.contains(name)) draw(shape(name, a), style);
        }

        private void end() {
            if (skipDepth > 0) { skipDepth--; return; }
            if (saved.isEmpty()) return;
            styles.pop();
            if (saved.pop()) canvas.restore();
        }

        private void begin(Map<String, String> a) {
            float[] box = null;
            if (a.get("viewBox") != null) {
                box = numbers(a.get("viewBox"));
                if (box.length != 4 || box[2] <= 0 || box[3] <= 0) box = null;
            }
            float w = length(a.get("width"), box == null ? 100 : box[2]);
            float h = length(a.get("height"), box == null ? 100 : box[3]);
            picture = new Picture();
            canvas = picture.beginRecording(Math.max(1, Math.round(w)), Math.max(1, Math.round(h)));
            if (box != null) {
                canvas.scale(w / box[2], h / box[3]);
                canvas.translate(-box[0], -box[1]);
            }
        }

        private static Map<String, String> attributes(XmlPullParser xml) {
            Map<String, String> a = new HashMap<>();
            for (int i = 0; i < xml.getAttributeCount(); i++) {
                String ns = xml.getAttributeNamespace(i);
                if (ns == null || ns.isEmpty()) a.put(xml.getAttributeName(i), xml.getAttributeValue(i).trim());
            }
            String style = a.get("style");
            if (style != null) {
                for (String declaration : style.split(";")) {
                    int colon = declaration.indexOf(':');
                    if (colon > 0) a.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
            return a;
        }

        private static Style apply(Style s, Map<String, String> a) {
            String v;
            if ((v = a.get("fill")) != null && !v.equals("inherit")) s.fill = color(v);
            if ((v = a.get("stroke")) != null && !v.equals("inherit")) s.stroke = color(v);
            if ((v = a.get("stroke-width")) != null) s.strokeWidth = length(v, s.strokeWidth);
            if ((v = a.get("opacity")) != null) s.opacity *= length(v, 1);
            if ((v = a.get("fill-opacity")) != null) s.fillOpacity = length(v, 1);
            if ((v = a.get("stroke-opacity")) != null) s.strokeOpacity = length(v, 1);
            if ((v = a.get("fill-rule")) != null) s.evenOdd = v.equals("evenodd");
            if ((v = a.get("stroke-linecap")) != null)
                s.cap = v.equals("round") ? Paint.Cap.ROUND : v.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
            if ((v = a.get("stroke-linejoin")) != null)
                s.join = v.equals("round") ? Paint.Join.ROUND : v.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER;
            return s;
        }

        private void draw(Path path, Style s) {
            if (path == null) return;
            path.setFillType(s.evenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
            if (s.fill != null) canvas.drawPath(path, paint(s.fill, s.opacity * s.fillOpacity, Paint.Style.FILL));
            if (s.stroke != null && s.strokeWidth > 0) {
                Paint p = paint(s.stroke, s.opacity * s.strokeOpacity, Paint.Style.STROKE);
                p.setStrokeWidth(s.strokeWidth);
                p.setStrokeCap(s.cap);
                p.setStrokeJoin(s.join);
                canvas.drawPath(path, p);
            }
        }

        private static Paint paint(int color, float opacity, Paint.Style style) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(style);
            p.setColor(color);
            p.setAlpha(Math.round(Color.alpha(color) * Math.max(0, Math.min(1, opacity))));
            return p;
        }

        private static Path shape(String name, Map<String, String> a) {
            Path p = new Path();
            switch (name) {
                case "rect": {
                    float x = length(a.get("x"), 0), y = length(a.get("y"), 0);
                    float w = length(a.get("width"), 0), h = length(a.get("height"), 0);
                    if (w <= 0 || h <= 0) return null;
                    float rx = length(a.get("rx"), -1), ry = length(a.get("ry"), -1);
                    if (rx < 0) rx = Math.max(ry, 0);
                    if (ry < 0) ry = rx;
                    RectF r = new RectF(x, y, x + w, y + h);
                    if (rx > 0) p.addRoundRect(r, Math.min(rx, w / 2), Math.min(ry, h / 2), Path.Direction.CW);
                    else p.addRect(r, Path.Direction.CW);
                    return p;
                }
                case "circle": {
                    float r = length(a.get("r"), 0);
                    if (r <= 0) return null;
                    p.addCircle(length(a.get("cx"), 0), length(a.get("cy"), 0), r, Path.Direction.CW);
                    return p;
                }
                case "ellipse": {
                    float cx = length(a.get("cx"), 0), cy = length(a.get("cy"), 0);
                    float rx = length(a.get("rx"), 0), ry = length(a.get("ry"), 0);
                    if (rx <= 0 || ry <= 0) return null;
                    p.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
                    return p;
                }
                case "line":
                    p.moveTo(length(a.get("x1"), 0), length(a.get("y1"), 0));
                    p.lineTo(length(a.get("x2"), 0), length(a.get("y2"), 0));
                    return p;
                case "polyline":
                case "polygon": {
                    float[] n = numbers(a.get("points"));
                    if (n.length < 2) return null;
                    p.moveTo(n[0], n[1]);
                    for (int i = 2; i + 1 < n.length; i += 2) p.lineTo(n[i], n[i + 1]);
                    if (name.equals("polygon")) p.close();
                    return p;
                }
                default:
                    return a.get("d") == null ? null : new PathData(a.get("d")).toPath();
            }
        }

        private void transform(String list) {
            int i = 0;
            while (i < list.length()) {
                int open = list.indexOf('(', i), close = list.indexOf(')', open + 1);
                if (open < 0 || close < 0) return;
                String op = list.substring(i, open).replace(",", " ").trim();
                float[] n = numbers(list.substring(open + 1, close));
                i = close + 1;
                if (op.equals("translate") && n.length > 0) canvas.translate(n[0], n.length > 1 ? n[1] : 0);
                else if (op.equals("scale") && n.length > 0) canvas.scale(n[0], n.length > 1 ? n[1] : n[0]);
                else if (op.equals("rotate") && n.length > 0) {
                    if (n.length >= 3) canvas.rotate(n[0], n[1], n[2]);
                    else canvas.rotate(n[0]);
                } else if (op.equals("skewX") && n.length > 0) canvas.skew((float) Math.tan(Math.toRadians(n[0])), 0);
                else if (op.equals("skewY") && n.length > 0) canvas.skew(0, (float) Math.tan(Math.toRadians(n[0])));
                else if (op.equals("matrix") && n.length == 6) {
                    Matrix m = new Matrix();
                    m.setValues(new float[]{n[0], n[2], n[4], n[1], n[3], n[5], 0, 0, 1});
                    canvas.concat(m);
                }
            }
        }
    }

    static Integer color(String v) {
        v = v.trim();
        if (v.equals("none") || v.equals("transparent")) return null;
        try {
            if (v.startsWith("#") && v.length() == 4) {
                int r = Character.digit(v.charAt(1), 16), g = Character.digit(v.charAt(2), 16), b = Character.digit(v.charAt(3), 16);
                if (r >= 0 && g >= 0 && b >= 0) return Color.rgb(r * 17, g * 17, b * 17);
            } else if (v.startsWith("#") && v.length() == 7) {
                return 0xFF000000 | Integer.parseInt(v.substring(1), 16);
            } else if (v.startsWith("rgb(") && v.endsWith(")")) {
                String[] parts = v.substring(4, v.length() - 1).split(",");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    String part = parts[i].trim();
                    float f = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f : Float.parseFloat(part);
                    c[i] = Math.max(0, Math.min(255, Math.round(f)));
                }
                return Color.rgb(c[0], c[1], c[2]);
            } else if (!v.startsWith("url(") && !v.equals("currentColor")) {
                return Color.parseColor(v);
            }
        } catch (RuntimeException ignored) {
            // unknown colour: black below
        }
        // A url(...) paint, like any colour this stub cannot read, ends here as opaque black;
        // svg-android instead resolves url(#id) to the linear or radial gradient it names, so
        // gradient fills look different under this stub.
        return Color.BLACK;
    }

    /** The leading number of a length such as "24", "24px" or "1.5e1"; fallback when absent or a percentage. */
    static float length(String v, float fallback) {
        if (v == null || v.trim().isEmpty() || v.trim().endsWith("%")) return fallback;
        PathData d = new PathData(v);
        return d.hasNumber() ? d.number() : fallback;
    }

    static float[] numbers(String v) {
        if (v == null) return new float[0];
        PathData d = new PathData(v);
        float[] out = new float[16];
        int n = 0;
        while (d.hasNumber()) {
            if (n == out.length) out = Arrays.copyOf(out, n * 2);
            out[n++] = d.number();
        }
        return Arrays.copyOf(out, n);
    }

    /** Scanner for numbers and path commands. */
    private static final class PathData {
        private final String s;
        private int pos;

        PathData(String s) {
            this.s = s;
        }

        private void skipSeparators() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
        }

        boolean hasNumber() {
            skipSeparators();
            if (pos >= s.length()) return false;
            char c = s.charAt(pos);
            return Character.isDigit(c) || c == '-' || c == '+' || c == '.';
        }

        float number() {
            skipSeparators();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            boolean dot = false;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || (!dot && s.charAt(pos) == '.'))) {
                if (s.charAt(pos) == '.') dot = true;
                pos++;
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E') && pos + 1 < s.length()
                    && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+')) {
                pos += 2;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            }
            try {
                return Float.parseFloat(s.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new SVGParseException("Bad number at " + start + " in \"" + s + "\"");
            }
        }

        private boolean flag() {
            skipSeparators();
            if (pos >= s.length()) throw new SVGParseException("Missing arc flag in \"" + s + "\"");
            return s.charAt(pos++) == '1';
        }

        Path toPath() {
            Path p = new Path();
            float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
            char cmd = 0, last = 0;
            while (true) {
                skipSeparators();
                if (pos >= s.length()) break;
                char c = s.charAt(pos);
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    cmd = c;
                    pos++;
                } else if (cmd == 0) {
                    throw new SVGParseException("Path data must start with a command: \"" + s + "\"");
                } else if (cmd == 'Z' || cmd == 'z') {
                    throw new SVGParseException("Number after Z in \"" + s + "\"");
                } else if (cmd == 'M') {
                    cmd = 'L';
                } else if (cmd == 'm') {
                    cmd = 'l';
                }
                boolean rel = Character.isLowerCase(cmd);
                float ox = rel ? x : 0, oy = rel ? y : 0;
                char up = Character.toUpperCase(cmd);
                boolean smoothCubic = last == 'C' || last == 'S', smoothQuad = last == 'Q' || last == 'T';
                switch (up) {
                    case 'M':
                        x = ox + number(); y = oy + number();
                        p.moveTo(x, y);
                        startX = x; startY = y;
                        break;
                    case 'L': x = ox + number(); y = oy + number(); p.lineTo(x, y); break;
                    case 'H': x = ox + number(); p.lineTo(x, y); break;
                    case 'V': y = oy + number(); p.lineTo(x, y); break;
                    case 'Z':
                        p.close();
                        x = startX; y = startY;
                        break;
                    case 'C': case 'S': {
                        float x1 = up == 'S' ? (smoothCubic ? 2 * x - ctrlX : x) : ox + number();
                        float y1 = up == 'S' ? (smoothCubic ? 2 * y - ctrlY : y) : oy + number();
                        ctrlX = ox + number(); ctrlY = oy + number();
                        x = ox + number(); y = oy + number();
                        p.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                        break;
                    }
                    case 'Q': case 'T': {
                        if (up == 'Q') { ctrlX = ox + number(); ctrlY = oy + number(); }
                        else if (smoothQuad) { ctrlX = 2 * x - ctrlX; ctrlY = 2 * y - ctrlY; }
                        else { ctrlX = x; ctrlY = y; }
                        x = ox + number(); y = oy + number();
                        p.quadTo(ctrlX, ctrlY, x, y);
                        break;
                    }
                    case 'A': {
                        float rx = number(), ry = number(), angle = number();
                        boolean large = flag(), sweep = flag();
                        float ex = ox + number(), ey = oy + number();
                        arc(p, x, y, rx, ry, angle, large, sweep, ex, ey);
                        x = ex; y = ey;
                        break;
                    }
                    default:
                        throw new SVGParseException("Unsupported path command '" + cmd + "'");
                }
                last = up;
            }
            return p;
        }

        /** Elliptical arc from (x0,y0) to (x,y) as cubic segments (SVG implementation notes, F.6). */
        private static void arc(Path p, float x0, float y0, float rx, float ry, float angle,
                                boolean large, boolean sweep, float x, float y) {
            if (x0 == x && y0 == y) return;
            rx = Math.abs(rx); ry = Math.abs(ry);
            if (rx == 0 || ry == 0) { p.lineTo(x, y); return; }
            double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
            double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
            double lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
            double rX = rx, rY = ry;
            if (lambda > 1) { rX *= Math.sqrt(lambda); rY *= Math.sqrt(lambda); }
            double num = rX * rX * rY * rY - rX * rX * y1 * y1 - rY * rY * x1 * x1;
            double den = rX * rX * y1 * y1 + rY * rY * x1 * x1;
            double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
            double cxp = coef * rX * y1 / rY, cyp = -coef * rY * x1 / rX;
            double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0, cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
            double t1 = Math.atan2((y1 - cyp) / rY, (x1 - cxp) / rX);
            double dt = Math.atan2((-y1 - cyp) / rY, (-x1 - cxp) / rX) - t1;
            if (sweep && dt < 0) dt += 2 * Math.PI;
            else if (!sweep && dt > 0) dt -= 2 * Math.PI;
            int segments = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-9);
            double step = dt / segments, k = 4.0 / 3.0 * Math.tan(step / 4);
            for (int i = 0; i < segments; i++) {
                double a1 = t1 + i * step, a2 = a1 + step;
                double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
                // point(t) = c + R(phi) (rX cos t, rY sin t); derivative(t) = R(phi) (-rX sin t, rY cos t)
                double p1x = cx + rX * c1 * cos - rY * s1 * sin, p1y = cy + rX * c1 * sin + rY * s1 * cos;
                double p2x = cx + rX * c2 * cos - rY * s2 * sin, p2y = cy + rX * c2 * sin + rY * s2 * cos;
                double d1x = -rX * s1 * cos - rY * c1 * sin, d1y = -rX * s1 * sin + rY * c1 * cos;
                double d2x = -rX * s2 * cos - rY * c2 * sin, d2y = -rX * s2 * sin + rY * c2 * cos;
                p.cubicTo((float) (p1x + k * d1x), (float) (p1y + k * d1y),
                        (float) (p2x - k * d2x), (float) (p2y - k * d2y), (float) p2x, (float) p2y);
            }
        }
    }
}
