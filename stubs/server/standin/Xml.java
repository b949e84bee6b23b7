/*
 * Stand-in for the app's server (part of stubs/server): a small builder of the XML answers.
 * Every API answer is one document whose element is <response>; the app's models read the leaf
 * elements inside it (see shop/*.java in the app).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/** Builds one XML document; text is escaped, booleans are written "1"/"0" like the app's flags. */
final class Xml {
    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    Xml open(String tag) {
        out.append('<').append(tag).append('>');
        return this;
    }

    Xml close(String tag) {
        out.append("</").append(tag).append('>');
        return this;
    }

    /** A leaf element; a null value gives an empty element. */
    Xml leaf(String tag, String value) {
        if (value == null || value.isEmpty()) {
            out.append('<').append(tag).append("/>");
        } else {
            out.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
        }
        return this;
    }

    /** A leaf element holding a JSON value: primitives as text, objects and arrays as JSON text. */
    Xml leaf(String tag, JsonElement value) {
        return leaf(tag, text(value));
    }

    /**
     * The object as an element: its primitive members first, as leaves in their order, then each
     * array member's objects as elements named like the member (so "menu": [{..}, {..}] gives two
     * &lt;menu&gt; elements). Member names that are not XML names are skipped.
     */
    Xml object(String tag, JsonObject object) {
        open(tag);
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (!isName(e.getKey())) continue;
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() || v.isJsonNull()) leaf(e.getKey(), v);
        }
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (!isName(e.getKey())) continue;
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                for (JsonElement item : v.getAsJsonArray()) {
                    if (item.isJsonObject()) object(e.getKey(), item.getAsJsonObject());
                    else leaf(e.getKey(), item);
                }
            } else if (v.isJsonObject()) {
                object(e.getKey(), v.getAsJsonObject());
            }
        }
        return close(tag);
    }

    /** Each object of the array as an element named tag. */
    Xml objects(String tag, JsonArray array) {
        if (array == null) return this;
        for (JsonElement item : array) {
            if (item.isJsonObject()) object(tag, item.getAsJsonObject());
        }
        return this;
    }

    @Override
    public String toString() {
        return out.toString();
    }

    /** The text of a JSON value: "" for null, "1"/"0" for booleans, JSON text for objects/arrays. */
    static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean() ? "1" : "0";
            return p.getAsString();
        }
        return value.toString();
    }

    static boolean isName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_.-]*");
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default:
                    // XML 1.0 cannot hold most control characters; drop them.
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') b.append(c);
            }
        }
        return b.toString();
    }
}
