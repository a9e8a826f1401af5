/*
 * Collects the index fields of one JPL file and renders them as name = "value" lines ending in
 * CRLF. Fields are set by number or by their dok_dat_feld name, with null removing them. getText
 * writes the header lines first, then the single fields, then the numbered multi fields, each
 * group in the order its keys were first set.
 */
package biz.privofen.cimd;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class JplContent {
    
    public enum Status { Freigabe, Archiv, NoStatus }

    /**
     * CRLF is used regardless of the platform's line separator.
     */
    private final String lineBreak = "\r\n";

    private final String dokuart;
    private final Status status;
    private final String zeichNr;
    private final boolean supportNewVersion;

    /**
     * Single fields are keyed by number; multi fields are keyed "dbpos:count", which getText
     * splits back at the colon.
     */
    private final Map<Integer, String> values;
    private final Map<String, String> multies;

    public JplContent(String dokuart, Status status, String zeichNr, boolean supportNewVersion) {
        
        values = new LinkedHashMap<>();
        multies = new LinkedHashMap<>();
        
        this.dokuart = dokuart;
        this.status = status;
        this.zeichNr = zeichNr;
        this.supportNewVersion = supportNewVersion;
    }

    public void set(int dbpos, String value) {

        Integer key = dbpos;

        if (null != value) {
            values.put(key, value);
        } else {
            values.remove(key);
        }
    }
    
    public void set(int dbpos, int count, String value) {

        String key = String.format("%d:%d", dbpos, count);

        if (null != value) {
            multies.put(key, value);
        } else {
            multies.remove(key);
        }
    }

    /**
     * Accepts dok_dat_feld[N] with one or two digits, and dok_dat_feld_6X[N] for the fields 60 to
     * 69. Example: "dok_dat_feld_61[3]" sets dbpos 61 and count 3; any other name throws
     * IllegalArgumentException.
     */
    public void set(String dokfield, String value) {

        Objects.requireNonNull(dokfield);
                
        if (dokfield.matches("^dok_dat_feld\\[[0-9]{1,2}\\]$")) {
            String dbposText = dokfield.replaceFirst("^dok_dat_feld\\[", "");
            dbposText = dbposText.replaceFirst("\\]$", "");
            int dbpos = Integer.parseInt(dbposText);
            set(dbpos, value);
        } else {
            if (dokfield.matches("^dok_dat_feld_6[0-9]\\[[0-9]+\\]$")) {
                
                String dbposStr = dokfield.replaceFirst("^dok_dat_feld_", "");
                dbposStr = dbposStr.replaceFirst("\\[[0-9]+\\]$", "");
                int dbpos = Integer.parseInt(dbposStr);
                
                String countStr = dokfield.replaceFirst("^dok_dat_feld_6[0-9]\\[", "");
                countStr = countStr.replaceFirst("\\]$", "");
                int count = Integer.parseInt(countStr);
                
                set(dbpos, count, value);                
            } else {
                throw new IllegalArgumentException("[dokfield] unknown: " + dokfield);
            }
        }
    }

    /**
     * The placeholders NOZEICHNR and NODOKUART, in any case, drop their line; without zeich_nr the
     * HOSTIMP_SUPPORT_NEW_VERSION line is dropped too. logi_verzeichnis takes the enum constant's
     * name, and every field value passes through MaskValue.
     */
    public String getText() {

        StringBuffer sb = new StringBuffer();

        if (!"NOZEICHNR".equalsIgnoreCase(zeichNr)) {
            if (supportNewVersion) {
                sb.append("HOSTIMP_SUPPORT_NEW_VERSION = \"1\"").append(lineBreak);
            }
            sb.append("zeich_nr = \"").append(zeichNr).append("\"").append(lineBreak);
        }

        if (!"NODOKUART".equalsIgnoreCase(dokuart)) {
            sb.append("dokuart = \"").append(dokuart).append("\"").append(lineBreak);
        }
        
        if (Status.NoStatus != status) {
            sb.append("logi_verzeichnis = \"").append(status).append("\"").append(lineBreak);
        }
        
        for (var e : values.entrySet()) {
            sb.append("dok_dat_feld[").append(e.getKey()).append("] = \"");
            sb.append(new MaskValue(e.getValue()).getMaskValue()).append("\"");
            sb.append(lineBreak);
        }
        
        for (var e : multies.entrySet()) {
            String[] k = e.getKey().split(":");
            sb.append("dok_dat_feld_").append(k[0]).append("[").append(k[1]).append("] = \"");
            sb.append(new MaskValue(e.getValue()).getMaskValue()).append("\"");
            sb.append(lineBreak);
        }
        
        return sb.toString();
    }
}
