package jp.gartador.uesugishika.shop;

import org.json.JSONObject;

/**
 * Model for the app's customization file (app_customize_&lt;appId&gt;.dat, JSON once decrypted):
 * whether the customized drawer is on, and the drawer buttons it adds.
 * <pre>
 * {
 *   "enabled": "1",
 *   "drawer_buttons": {
 *     "button1": {"drawer_index": 1, "type": "C2W"},
 *     "button2": {"drawer_index": 4, "type": "SETTING"}
 *   }
 * }
 * </pre>
 * "enabled" is on for "1", 1 or true, off otherwise and when missing. The buttons are read in
 * number order from button1 up to the first missing number; each goes to drawer_index in the menu.
 */
public class CustomizeData {
    /**
     * Whether the customized drawer is used.
     */
    public boolean enabled = false;
    /**
     * The "drawer_buttons" object as read; empty when the file has none. Never null.
     */
    public JSONObject drawerButtons = new JSONObject();

    /**
     * Back to no customization, as when the app has no customization file.
     */
    public void reset() {
        enabled = false;
        drawerButtons = new JSONObject();
    }

    /**
     * Replaces the data with the file's; a null json resets.
     */
    public void setFromJson(JSONObject json) {
        reset();
        if (json == null) return;
        Object flag = json.opt("enabled");
        // String.valueOf(null) gives "null", so a missing flag reads off; 1 and "1" both give "1"
        // and read on. A string "true" reads off, because only Boolean.TRUE counts.
        enabled = Boolean.TRUE.equals(flag) || "1".equals(String.valueOf(flag));
        JSONObject buttons = json.optJSONObject("drawer_buttons");
        // optJSONObject yields null when the key is missing or not an object, so the empty object
        // from reset stays.
        if (buttons != null) drawerButtons = buttons;
    }
}
