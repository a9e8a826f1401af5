package biz.privofen.cimd;

import java.math.BigDecimal;

/**
 * Reads the values that ArgsProcessor has already checked against its patterns.
 */
public class StringUtil {

	/**
	 * "true" in any case gives true, everything else false.
	 */
	public static boolean parseBoolean(String text) {
		return Boolean.parseBoolean(text);
	}

	/**
	 * A comma counts as the decimal separator, so "1,5" gives 1.5.
	 */
	public static BigDecimal parseBigDecimal(String text) {
		return new BigDecimal(text.replace(',', '.'));
	}

}
