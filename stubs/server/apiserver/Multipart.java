// Stand-in for the app's web API, which cannot be had: reads the multipart/form-data body that
// the app's UploadTask sends (one part, "uploadFile", with a filename) to the replacement server.
package apiserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds one named part in a multipart/form-data body. */
public final class Multipart {

    /** One part: its form name, the file name it came with, and its bytes. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** The part called partName, or null when the body is not multipart or has no such part. */
    public static Part find(String contentType, byte[] body, String partName) {
        String boundary = boundary(contentType);
        if (boundary == null || body == null) return null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] closing = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int lineEnd = at + delimiter.length;
            // "--boundary--" ends the body
            if (lineEnd + 1 < body.length && body[lineEnd] == '-' && body[lineEnd + 1] == '-') return null;
            int headersStart = lineEnd + 2; // skip CRLF
            int headersStop = indexOf(body, headerEnd, headersStart);
            if (headersStop < 0) return null;
            String headers = new String(body, headersStart, headersStop - headersStart, StandardCharsets.UTF_8);
            int dataStart = headersStop + headerEnd.length;
            int dataStop = indexOf(body, closing, dataStart);
            if (dataStop < 0) return null;
            String name = group(NAME, headers);
            if (partName.equals(name)) {
                return new Part(name, group(FILE, headers), Arrays.copyOfRange(body, dataStart, dataStop));
            }
            at = dataStop + 2;
        }
        return null;
    }

    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) return null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    private static String group(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Multipart() {
    }
}
