// Stand-in for the image-recognition server (the app's server_tracking_url): reads the multipart
// upload and recognises the photo by comparing it with the data folder's reference images
// (targets/<assetId>.png). Used by StubServer's POST /track.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Tracker {

    /** Side of the grey thumbnails that are compared. */
    private static final int THUMB = 16;

    private Tracker() {
    }

    /**
     * The asset id of the reference image nearest to the upload, when its mean grey difference
     * (0..255) is below threshold; null when none is near enough.
     *
     * @throws IllegalArgumentException when the upload is not a decodable image
     */
    static String recognise(byte[] upload, File targetsDir, double threshold) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload));
        if (image == null) {
            throw new IllegalArgumentException("image could not be decoded");
        }
        double[] query = thumbnail(image);

        File[] targets = targetsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (targets == null) {
            return null;
        }
        Arrays.sort(targets);
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (File target : targets) {
            BufferedImage reference = ImageIO.read(target);
            if (reference == null) {
                continue;
            }
            double distance = distance(query, thumbnail(reference));
            if (distance < bestDistance) {
                bestDistance = distance;
                String name = target.getName();
                best = name.substring(0, name.length() - ".png".length());
            }
        }
        return bestDistance < threshold ? best : null;
    }

    /** Mean grey value (0..255) of each cell of a THUMB x THUMB grid laid over the whole image. */
    static double[] thumbnail(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        double[] sums = new double[THUMB * THUMB];
        int[] counts = new int[THUMB * THUMB];
        for (int y = 0; y < h; y++) {
            int cy = Math.min(THUMB - 1, y * THUMB / h);
            for (int x = 0; x < w; x++) {
                int cx = Math.min(THUMB - 1, x * THUMB / w);
                int argb = image.getRGB(x, y);
                double alpha = ((argb >>> 24) & 0xff) / 255.0;
                double grey = 0.299 * ((argb >> 16) & 0xff) + 0.587 * ((argb >> 8) & 0xff) + 0.114 * (argb & 0xff);
                // transparent pixels count as white paper
                grey = grey * alpha + 255 * (1 - alpha);
                sums[cy * THUMB + cx] += grey;
                counts[cy * THUMB + cx]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 255 : sums[i] / counts[i];
        }
        return sums;
    }

    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum / a.length;
    }

    /**
     * Parts of a multipart/form-data body by name; null when the content type is not multipart or
     * has no boundary.
     */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length());
                if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            // the CRLF before the next delimiter belongs to the delimiter
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            addPart(parts, Arrays.copyOfRange(body, start, Math.max(start, end)));
            pos = next;
        }
        return parts;
    }

    private static void addPart(Map<String, byte[]> parts, byte[] part) {
        int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int contentStart = headerEnd + 4;
        if (headerEnd < 0) {
            headerEnd = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            contentStart = headerEnd + 2;
        }
        if (headerEnd < 0) {
            return;
        }
        String headers = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
        String name = null;
        for (String line : headers.split("\r?\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                for (String param : line.split(";")) {
                    String p = param.trim();
                    if (p.toLowerCase(Locale.ROOT).startsWith("name=")) {
                        name = p.substring(5);
                        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                            name = name.substring(1, name.length() - 1);
                        }
                    }
                }
            }
        }
        if (name != null) {
            parts.put(name, Arrays.copyOfRange(part, contentStart, part.length));
        }
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
