package jp.gartador.uesugishika.shop;

import java.util.LinkedHashMap;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the base master data (BASE_REQUEST response): the names of the app types and of the
 * app categories, looked up by id. The app data (AppConfig2) names its type and categories by id.
 * <pre>
 * &lt;root&gt;
 *   &lt;types&gt;
 *     &lt;type&gt;&lt;id&gt;1&lt;/id&gt;&lt;name&gt;Shop&lt;/name&gt;&lt;/type&gt;
 *     &lt;type&gt;&lt;id&gt;2&lt;/id&gt;&lt;name&gt;Payment&lt;/name&gt;&lt;/type&gt;
 *   &lt;/types&gt;
 *   &lt;categories&gt;
 *     &lt;category&gt;&lt;id&gt;10&lt;/id&gt;&lt;name&gt;Restaurant&lt;/name&gt;&lt;/category&gt;
 *   &lt;/categories&gt;
 * &lt;/root&gt;
 * </pre>
 * Type names that the app reacts to: "Payment", "reservation", "cart", "hospital" (compared
 * ignoring case in most places).
 */
public class SettingsHolder extends DataParser {
    /**
     * LinkedHashMap keeps the answer's order for iteration; lookups are by boxed id.
     */
    private LinkedHashMap<Integer, String> typeNames = new LinkedHashMap<Integer, String>();
    private LinkedHashMap<Integer, String> categoryNames = new LinkedHashMap<Integer, String>();
    /**
     * The entry being read: its id (null until read) and name.
     */
    private Integer entryId = null;
    private String entryName = "";

    public void clear() {
        typeNames.clear();
        categoryNames.clear();
        entryId = null;
        entryName = "";
    }

    public void release() {
        clear();
    }

    @Override
    protected void startTag(String tagName) {
        // Resets the name too, because an entry without an id leaves its name behind at endTag.
        if (tagName.equals("type") || tagName.equals("category")) {
            entryId = null;
            entryName = "";
        }
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // id and name count only inside type or category, so ids of other elements never start an
        // entry.
        if (!tagName.equals("type") && !tagName.equals("category")) return;
        if (fieldName.equals("id")) {
            // A non-numeric id throws NumberFormatException up to the parser, which stops there.
            entryId = Integer.valueOf(value);
        } else if (fieldName.equals("name")) {
            entryName = value;
        }
    }

    @Override
    protected void endTag(String tagName) {
        // An entry without an id is dropped; a repeated id keeps the later name.
        if (entryId == null) return;
        if (tagName.equals("type")) {
            typeNames.put(entryId, entryName);
            entryId = null;
        } else if (tagName.equals("category")) {
            categoryNames.put(entryId, entryName);
            entryId = null;
        }
    }

    /**
     * The name of the app type with this id, or "" when the id is unknown.
     */
    public String getTypeName(int typeId) {
        // The int is boxed to match the Integer keys. For example, id 2 gives "Payment", and an
        // unknown id gives "".
        String name = typeNames.get(typeId);
        return name == null ? "" : name;
    }

    /**
     * The name of the app category with this id, or "" when the id is unknown.
     */
    public String getCategoryName(int categoryId) {
        String name = categoryNames.get(categoryId);
        return name == null ? "" : name;
    }
}
