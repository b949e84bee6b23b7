/*
 * Holds one menu setting whose setters all take strings, as a parser would supply them. Numeric
 * setters parse the text into int fields and the two flag setters turn it into booleans, so the
 * getters return typed values.
 */
package jp.gartador.uesugishika.shop;

public class MenuSetting {
    private int id;
    private String label = "";
    private String value = "";
    private String text = "";
    private String subtitle = "";
    private String title = "";
    private int order;
    private boolean active = false;
    private String detail = "";
    private boolean enabled = false;

    public int getId() {
        return id;
    }

    /**
     * Integer.valueOf parses the text, so "12" stores 12, while null or non-numeric text throws
     * NumberFormatException and leaves id unchanged.
     */
    public void setId(String value) {
        this.id = Integer.valueOf(value);
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String value) {
        this.subtitle = value;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Parsed like setId: "3" gives order 3, and bad text throws before the field changes.
     */
    public void setOrder(String value) {
        this.order = Integer.valueOf(value);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Only the exact string "1" turns the flag on; "0", "true" and "" all give false, and a null
     * value throws NullPointerException.
     */
    public void setActive(String value) {
        if (value.equals("1"))
            this.active = true;
        else
            this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setDetail(String value) {
        this.detail = value;
    }

    public String getDetail() {
        return this.detail;
    }

    /**
     * Same rule as setActive: only the exact string "1" enables.
     */
    public void setEnabled(String value) {
        if(value.equals("1")) {
            this.enabled = true;
        } else {
            this.enabled = false;
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
