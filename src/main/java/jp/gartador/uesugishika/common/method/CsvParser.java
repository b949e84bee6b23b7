package jp.gartador.uesugishika.common.method;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one CSV record into its fields. Fields are separated by commas; a field in double
 * quotes may hold commas and line breaks, and "" inside it stands for one quote. The quotes
 * themselves are not part of the value.
 */
public final class CsvParser {

    private CsvParser() {
    }

    /**
     * Returns the fields of the record in line. An empty line gives one empty field; a quote left
     * open at the end keeps the rest of the line in the last field.
     */
    public static List<String> parse(String line) {
        List<String> fields = new ArrayList<String>();
        // null gives no fields, while "" gives one empty field.
        if (line == null) {
            return fields;
        }
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int length = line.length();
        for (int i = 0; i < length; i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // Inside quotes, a doubled quote is one literal quote, so "a""b" gives a"b.
                    // The second quote is skipped.
                    if (i + 1 < length && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so "a," gives a and an empty field.
        fields.add(field.toString());
        return fields;
    }
}
