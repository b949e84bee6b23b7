// Stand-in for org.json.XML, which Android's bundled org.json lacks: only toJSONObject(String),
// which turns an XML document into a JSONObject the way org.json does it (an element's children
// become keys, repeated names become arrays, text-only elements become their text, attributes
// become keys).
package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject root = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(string));
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return root;
            }
            String name = parser.getName();
            root.accumulate(name, readElement(parser));
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }
        return root;
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object readElement(XmlPullParser parser) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.accumulate(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                object.accumulate(name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // Values stay strings here, while org.json's XML.toJSONObject turns numeric and true/false
        // text, attributes included, into numbers and booleans.
        String content = text.toString().trim();
        if (object.length() == 0) return content;
        if (content.length() > 0) object.accumulate("content", content);
        return object;
    }
}
