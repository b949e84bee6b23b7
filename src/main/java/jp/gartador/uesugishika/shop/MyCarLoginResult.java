package jp.gartador.uesugishika.shop;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Result of the car-service requests that answer with a status only: the car login
 * (MYCAR_LOGIN, RootActivityImpl.CarLoginTask) and the car list update (MYCAR_UPDATE_LIST,
 * RootActivityImpl.CarUpdateListTask).
 * <pre>
 * &lt;response&gt;&lt;status&gt;100&lt;/status&gt;&lt;/response&gt;
 * </pre>
 * 100 is success. The login fails with 111, 112 or 201 (the app shows one error for all); the
 * update answers 203 when the member has no car login any more.
 */
public class MyCarLoginResult extends DataParser {
    /**
     * "" until an answer with a status is parsed.
     */
    private String status = "";

    public void clear() {
        status = "";
    }

    /**
     * Reads the status of message. Each answer starts from no status, so a failed request (an
     * empty message) does not keep the last one.
     */
    @Override
    public boolean parse(String message) {
        status = "";
        return super.parse(message);
    }

    @Override
    protected void startTag(String tagName) {
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // Only a status directly read under response counts. It stays text, so callers compare
        // strings such as "100", "111" or "203".
        if (tagName.equals("response") && fieldName.equals("status")) status = value;
    }

    @Override
    protected void endTag(String tagName) {
    }

    /** The status of the last answer, "" when it had none. */
    public String getStatus() {
        return status;
    }
}
