package jp.gartador.uesugishika.shop;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Result status of an API response. onApiResponse parses every response with it first, so a
 * response that is not well-formed XML reaches its IOException / XmlPullParserException handlers.
 * <p>
 * The status is an optional {@code status} element directly under the document element:
 * <pre>
 * &lt;root&gt;&lt;status&gt;1&lt;/status&gt; ... &lt;/root&gt;
 * </pre>
 * "1" or "ok" (any case) means success, any other value failure. A response without a status
 * element counts as a success, since most responses carry only their data.
 * <p>
 * It does not extend DataParser, because parse reports a malformed response to the caller as the
 * XmlPullParser's own exceptions.
 */
public class ResponseStatus {
    private boolean success = true;

    /**
     * Returns whether the response reports success. A null or blank message reads nothing and
     * returns false. A message that is not well-formed XML throws.
     */
    public boolean parse(String message) throws IOException, XmlPullParserException {
        // Reset first so a response without a status does not keep the previous result.
        success = true;
        if (message == null || message.trim().length() == 0) {
            success = false;
            return false;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(message));
        // The loop runs to the end of the document, so malformed XML after the status still
        // throws.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Depth 1 is the document element, so its children are at depth 2.
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2 && parser.getName().equals("status")) {
                // Trimmed so " 1 " counts, and "OK" counts too. nextText throws
                // XmlPullParserException when status holds child elements. A later status at depth
                // 2 overwrites an earlier one.
                String value = parser.nextText().trim();
                success = value.equals("1") || value.equalsIgnoreCase("ok");
            }
        }
        return success;
    }
}
