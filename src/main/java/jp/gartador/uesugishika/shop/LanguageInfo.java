package jp.gartador.uesugishika.shop;

import java.util.ArrayList;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the languages an app offers (GET_LANGUAGE response).
 * <pre>
 * &lt;root&gt;
 *   &lt;languages&gt;&lt;language&gt;ja&lt;/language&gt;&lt;language&gt;en&lt;/language&gt;&lt;/languages&gt;
 * &lt;/root&gt;
 * </pre>
 * Codes are the ones the language dialog knows: "ja", "en", "vi", "th", "zh_TW", "yo". With more
 * than one code the user picks one; with exactly one it is used directly.
 */
public class LanguageInfo extends DataParser {
    /**
     * getLanguages hands out this same list, and clear empties it in place, so the list is never
     * replaced.
     */
    private ArrayList<String> languages = new ArrayList<String>();

    /**
     * Empties the list in place, so a list obtained earlier from getLanguages is emptied too.
     */
    public void clear() {
        languages.clear();
    }

    @Override
    protected void startTag(String tagName) {
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // Only "language" entries of a "languages" list count. Empty codes and repeats are
        // skipped, so a repeated code cannot make the user choose between equal entries.
        if (!tagName.equals("languages") || !fieldName.equals("language")) return;
        // contains compares exactly, so "ja" and "JA" would both be kept.
        if (value.length() == 0 || languages.contains(value)) return;
        // Codes keep the order in which each first appears.
        languages.add(value);
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * The codes in server order; empty until a response with languages is parsed.
     */
    public ArrayList<String> getLanguages() {
        return languages;
    }
}
