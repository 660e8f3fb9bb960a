/*
 * Stand-in written for this project: a small replacement for a text helper library that this
 * project cannot get. Only the members the program calls are here.
 */
package jp.ac.tokushima_u.db.common;

import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TextUtility {

	private TextUtility() {
	}

	/** True when cs is not null and not empty. */
	public static boolean textIsValid(CharSequence cs) {
		return cs != null && cs.length() > 0;
	}

	/**
	 * Converts the full-width ASCII forms (U+FF01–U+FF5E) and the ideographic space (U+3000) to
	 * their half-width (ASCII) counterparts. The flag (true: the reverse direction) is not read:
	 * the program always passes false.
	 */
	public static String textConversion(CharSequence cs, boolean toWide) {
		if(cs == null) return null;
		String s = cs.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(ch == '\u3000') ch = ' ';
			else if(ch >= '\uFF01' && ch <= '\uFF5E') ch = (char)(ch - '\uFF01' + '!');
			sb.append(ch);
		}
		return sb.toString();
	}

	/** A blank: a space, tab or line break, an ideographic or no-break space. */
	public static boolean isBlank(int ch) {
		return Character.isWhitespace(ch) || Character.isSpaceChar(ch) || ch == '\u3000' || ch == '\u00A0';
	}

	/** Removes every blank: spaces, tabs, line breaks, ideographic and no-break spaces. */
	public static String textToOneWord(CharSequence s) {
		if(s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		s.codePoints().filter(ch -> !isBlank(ch)).forEach(sb::appendCodePoint);
		return sb.toString();
	}

	/** Turns line breaks and runs of blanks into one space each, and trims both ends. */
	public static String textToOneLine(CharSequence s) {
		if(s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean blank = false;
		for(int ch : s.codePoints().toArray()) {
			if(isBlank(ch)) {
				blank = true;
			} else {
				if(blank && sb.length() > 0) sb.append(' ');
				blank = false;
				sb.appendCodePoint(ch);
			}
		}
		return sb.toString();
	}

	/** True for an ASCII letter or digit. */
	public static boolean textIsAlNum(int ch) {
		return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
	}

	/** True for an ASCII digit. */
	public static boolean textIsDigit(int ch) {
		return ch >= '0' && ch <= '9';
	}

	/** The value with exactly n decimals (half up) and the integer part grouped by thousands. */
	public static String textFromReal3g(int n, double v) {
		if(Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
		if(n < 0) n = 0;
		StringBuilder pattern = new StringBuilder("#,##0");
		if(n > 0) {
			pattern.append('.');
			for(int i = 0; i < n; i++) pattern.append('0');
		}
		DecimalFormat df = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setRoundingMode(RoundingMode.HALF_UP);
		String s = df.format(v);
		if(s.matches("-[0,.]*")) s = s.substring(1); // no "-0"
		return s;
	}

	/** URL encoding of s in UTF-8 (form style: a space becomes "+"). */
	public static String textURLEncode(CharSequence s) {
		if(s == null) return "";
		return URLEncoder.encode(s.toString(), StandardCharsets.UTF_8);
	}

}
