/*
 * Reads a ticket-use answer: of the fields passed to readField, only "result" matters, and the
 * value "1" means success.
 */
package jp.gartador.uesugishika.fragment.ticket;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * The answer to TICKET_USE_REQUEST: {@code <root><result>1</result></root>}; "1" means the
 * tickets were used.
 */
public class TicketUseResult extends DataParser {
    private boolean success = false;

    @Override
    protected void startTag(String tagName) {
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // A later result field overwrites an earlier one, and any value other than "1" counts as
        // failure.
        if (fieldName.equals("result")) success = value.equals("1");
    }

    @Override
    protected void endTag(String tagName) {
    }

    public boolean isSuccess() {
        return success;
    }
}
