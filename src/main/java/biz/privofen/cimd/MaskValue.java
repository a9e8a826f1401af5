package biz.privofen.cimd;

/**
 * Maskiert Backslash, Doppelpunkt und Gänsefüßchen mit einem Backslash.
 */
public class MaskValue {

    private final String raw;

    public MaskValue(
            String raw) {
        // die maskierung erst bei get/to
        this.raw = raw;
    }

    public String getMaskValue() {
        String x = this.raw;
        if (null != x) {
            // backslash zuerst, damit die folgenden maskierungen nicht doppelt maskiert werden
            x = x.replaceAll("\\\\",
                    "\\\\\\\\");

            // doppelpunkt
            x = x.replaceAll("\\:",
                    "\\\\:");

            // gänsefüßchen
            x = x.replaceAll("\"",
                    "\\\\\"");
        }
        return x;
    }
}
