package jp.gartador.uesugishika.shop;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the app's stamp card as the footer and menu show it (the {@code stamp_card} element of
 * the APPS_REQUEST and STAMP_REQUEST responses).
 * <pre>
 * &lt;root&gt;
 *   &lt;stamp_card&gt;&lt;id&gt;3&lt;/id&gt;&lt;title&gt;来店スタンプ&lt;/title&gt;&lt;max_stamp&gt;10&lt;/max_stamp&gt;&lt;/stamp_card&gt;
 * &lt;/root&gt;
 * </pre>
 * A response without the element leaves no card (id 0, max 0).
 */
public class FooterStateHolder extends DataParser {
    private int cardId = 0;
    private String title = "";
    private int maxStamp = 0;

    /**
     * Forgets the card read from a response.
     */
    public void clear() {
        cardId = 0;
        title = "";
        maxStamp = 0;
    }

    /**
     * Forgets the card, as for another app.
     */
    public void reset() {
        clear();
    }

    /**
     * Same as reset and clear: all three leave id 0, title "" and max 0.
     */
    public void release() {
        reset();
    }

    @Override
    protected void startTag(String tagName) {
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // Only fields of stamp_card are read, so an id or title of another element cannot
        // overwrite the card.
        if (!tagName.equals("stamp_card")) return;
        if (fieldName.equals("id")) {
            cardId = toInt(value);
        } else if (fieldName.equals("title")) {
            title = value;
        } else if (fieldName.equals("max_stamp")) {
            maxStamp = toInt(value);
        }
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * Empty values read as 0; other non-numbers throw NumberFormatException up to the parser.
     */
    private static int toInt(String value) {
        // "" gives 0 and "10" gives 10. parseInt does not trim, so " 10" throws.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
