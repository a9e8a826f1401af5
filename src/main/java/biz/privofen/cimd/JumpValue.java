/*
 * Parses a text of the form key(zero)[target1][target2]...(larger) and picks one of its parts by a
 * count. The constructor searches the value with find, so the pattern may sit inside longer text,
 * and it stores the parts; get then maps a count to the zero text, a target or the larger text.
 */
package biz.privofen.cimd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JumpValue {
    
    // key(zero)[target1][target2]...(larger)
    private static final String REGEX = "([^\\[\\]\\(\\)]+)(\\([^\\(\\)]+\\))?(\\[[^\\[\\]]+\\])(\\[[^\\[\\]]+\\])+(\\([^\\(\\)]+\\))?";

    private final String value;

    private final boolean find;
    private String key;
    private String zero;
    private String[] targets;
    private String larger;
    
    public JumpValue(String value) {
        
        this.key = null;
        this.zero = null;
        this.targets = null;
        this.larger = null;

        this.value = value;
        if (null == value) {
            this.find = false;
        } else {

            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(value);
            // At least two bracket groups are needed for a match, so "k[a]" alone does not match,
            // and the key takes all the characters before the first parenthesis or bracket.
            this.find = matcher.find();

            if (find) {
                this.key = matcher.group(1);

                this.zero = matcher.group(2);
                if (null != zero) {
                    zero = zero.substring(1, zero.length()-1);
                }

                // Targets run from the first "[" to the last "]" of the match. "k(z)[a][b](l)"
                // yields "a][b", which splits into a and b.
                String targetsPart = value.substring(matcher.start(3) + 1, matcher.end(4) - 1);
                this.targets = targetsPart.split("\\]\\[");

                this.larger = matcher.group(5);
                if (null != larger) {
                    larger = larger.substring(1, larger.length()-1);
                }
            }
        }
    }
    
    public boolean find() {
        return find;
    }

    public String getKey() {
        return key;
    }

    public String getZero() {
        return null == zero ? "" : zero;
    }

    public String getLarger() {
        return null == larger ? "" : larger;
    }

    public String[] getTargets() {
        return targets;
    }

    /**
     * Counts below 1 give the zero text, counts above the number of targets give the larger text,
     * and others give the target at count-1. Example: for "anz(keine)[eins][zwei](viele)", get(0)
     * is keine, get(2) is zwei and get(5) is viele. A count of 1 or more needs a match, as targets
     * stays null otherwise.
     */
    public String get(int count) {

        String result;

        if (1 > count) {
            result = getZero();
        } else if (targets.length < count) {
            result = getLarger();
        } else {
            result = targets[count-1];
        }

        return result;
    }
}
