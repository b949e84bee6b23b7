package jp.gartador.uesugishika.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Base of the models that read the server's XML.
 * Every element is reported to startTag and endTag; an element that holds only text is a field,
 * reported to readField with the name of the element that encloses it.
 */
public abstract class DataParser {

    protected abstract void startTag(String tagName);

    protected abstract void readField(String tagName, String fieldName, String value);

    protected abstract void endTag(String tagName);

    /**
     * Returns false when the message is null or not well-formed XML; fields read before the fault
     * stay set.
     */
    public boolean parse(String message) {
        if (message == null) return false;
        // tags and hasChildren are parallel stacks with one entry per open element.
        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<Boolean> hasChildren = new ArrayList<Boolean>();
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(message));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // A child opening marks its parent, so the parent is never reported as a
                    // field.
                    if (!hasChildren.isEmpty()) hasChildren.set(hasChildren.size() - 1, true);
                    tags.add(parser.getName());
                    hasChildren.add(false);
                    // Text before a child element is discarded.
                    text.setLength(0);
                    startTag(parser.getName());
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String name = tags.remove(tags.size() - 1);
                    // For <user><id>42</id></user> this reports readField("user", "id", "42") and
                    // no field for user. A childless root element reports with the parent "".
                    if (!hasChildren.remove(hasChildren.size() - 1)) {
                        String parent = tags.isEmpty() ? "" : tags.get(tags.size() - 1);
                        readField(parent, name, text.toString().trim());
                    }
                    text.setLength(0);
                    endTag(name);
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception ends parsing, including a NumberFormatException thrown by a subclass's
            // readField.
            return false;
        }
    }
}
