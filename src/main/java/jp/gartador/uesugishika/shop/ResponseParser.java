package jp.gartador.uesugishika.shop;

import java.util.ArrayList;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for a user search result, such as the answer to USER_CHECK_REQUEST (the users whose
 * attribute has the given value; used to check that a new transfer code is not taken).
 * <pre>
 * &lt;root&gt;
 *   &lt;users&gt;
 *     &lt;user&gt;&lt;id&gt;42&lt;/id&gt;&lt;/user&gt;
 *   &lt;/users&gt;
 * &lt;/root&gt;
 * </pre>
 * An empty {@code users} element (or none) means no user matched.
 * <p>
 * It also reads the answer to IMAGE_REGIST: {@code <root><image_id>12</image_id></root>}, the id
 * of the stored image.
 * <p>
 * An answer that refuses a change (USER_UPDATE_REQUEST with a membership number already taken)
 * holds an {@code error} element: {@code <response><error>duplicate</error></response>}.
 */
public class ResponseParser extends DataParser {
    private ArrayList<String> users = new ArrayList<String>();
    private boolean error = false;
    private String imageId = "";

    /**
     * Same as parse(message); the second argument changes nothing.
     */
    public boolean parse(String message, boolean withErrors) {
        // Delegates to DataParser.parse.
        return parse(message);
    }

    @Override
    protected void startTag(String tagName) {
        // Every user element counts, even one without an id.
        if (tagName.equals("user")) users.add("");
        // Only the presence of an error element counts; its text, such as "duplicate", is not
        // read.
        if (tagName.equals("error")) error = true;
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // image_id is read under any element, not only directly under root.
        if (fieldName.equals("image_id")) imageId = value;
        if (!tagName.equals("user") || users.isEmpty()) return;
        // The id goes to the last user opened, replacing the "" added at its start.
        if (fieldName.equals("id")) users.set(users.size() - 1, value);
    }

    @Override
    protected void endTag(String tagName) {
    }

    /**
     * The ids of the users found, one entry per user element ("" for one without an id).
     */
    public ArrayList<String> getUsers() {
        return users;
    }

    /**
     * The id of the image stored by IMAGE_REGIST; "" when the answer holds none.
     */
    public String getImageId() {
        return imageId;
    }

    /**
     * True when the answer holds an error element: the server refused the change.
     */
    public boolean hasError() {
        return error;
    }
}
