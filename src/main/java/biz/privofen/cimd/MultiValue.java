/*
 * Splits a semicolon-separated string into trimmed values and joins them again with a chosen
 * separator.
 */
package biz.privofen.cimd;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class MultiValue {

    private final List<String> values = new LinkedList<>();

    /**
     * StringTokenizer skips empty segments, so "a;;b" gives [a, b] and ";" gives none, while ""
     * with no semicolon gives one empty value; null gives none.
     */
    public MultiValue(
            String raw) {
        if (null != raw) {
            if (-1 == raw.indexOf(";")) {
                values.add(raw.trim());
            } else {
                StringTokenizer t = new StringTokenizer(raw, ";");
                while (t.hasMoreTokens()) {
                    values.add(t.nextToken().trim());
                }
            }
        }
    }

    public int getSize() {
        return this.values.size();
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * A separator is written only once the buffer holds text, so leading empty values add none:
     * ["", "b"] joined with "," gives "b".
     */
    public String toConcatenate(String separator) {
        StringBuffer x = new StringBuffer();
        for (String oneValue : this.values) {
            if (0 < x.length()) {
                x.append(separator);
            }

            x.append(oneValue);
        }
        return x.toString();
    }

}
