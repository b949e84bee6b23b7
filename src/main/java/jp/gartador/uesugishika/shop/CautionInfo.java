package jp.gartador.uesugishika.shop;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Model for the caution notice (maintenance or service notice) that the server may attach to any
 * API response. onApiResponse parses every non-null response into it and, while a notice is on,
 * shows its message instead of handling the response.
 * <p>
 * The notice is a {@code caution} element directly under the document element, whatever that
 * element is called; {@code caution} elements deeper in the document are ignored:
 * <pre>
 * &lt;root&gt;
 *   &lt;caution&gt;&lt;flag&gt;1&lt;/flag&gt;&lt;message&gt;ただいまメンテナンス中です&lt;/message&gt;&lt;/caution&gt;
 *   ...
 * &lt;/root&gt;
 * </pre>
 * Only flag "1" turns the notice on. A response without a caution element has no notice.
 * <p>
 * It does not extend DataParser, because parse reports a malformed response to the caller as the
 * XmlPullParser's own exceptions.
 */
public class CautionInfo {
    private boolean caution = false;
    private String message = "";

    public void clear() {
        caution = false;
        message = "";
    }

    /**
     * Reads the notice from message. Returns false, reading nothing, for a null or blank message.
     * A message that is not well-formed XML throws, with the fields read before the fault kept.
     */
    public boolean parse(String message) throws IOException, XmlPullParserException {
        if (message == null || message.trim().length() == 0) return false;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(message));
        boolean inCaution = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Depth 1 is the document element, so its children are at depth 2.
                if (parser.getDepth() == 2) {
                    inCaution = name.equals("caution");
                } else if (inCaution && parser.getDepth() == 3) {
                    if (name.equals("flag")) {
                        this.caution = parser.nextText().trim().equals("1");
                    } else if (name.equals("message")) {
                        this.message = parser.nextText().trim();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 2) {
                inCaution = false;
            }
        }
        return true;
    }

    public boolean hasCaution() {
        return caution;
    }

    /**
     * The notice text; empty when the response carried none.
     */
    public String getMessage() {
        return message;
    }
}
