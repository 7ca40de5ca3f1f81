package com.fennoria.BibleReader.Common.Tools;

public class BookTools {
	/**
	 * The part of src from open to close. A null open starts at the beginning, a null close runs
	 * to the end; close is looked for after open. Inclusive keeps both markers. Null when open or
	 * close is not found.
	 */
	public static String subString(String src, String open, String close, boolean inclusive) {
		return cut(src, open == null ? 0 : src.indexOf(open), open, close, inclusive);
	}

	/**
	 * Like subString, from the last occurrence of open.
	 */
	public static String subStringFromLast(String src, String open, String close, boolean inclusive) {
		return cut(src, open == null ? 0 : src.lastIndexOf(open), open, close, inclusive);
	}

	public static String subSequence(StringBuilder src, String open, String close, boolean inclusive) {
		return cut(src, open == null ? 0 : src.indexOf(open), open, close, inclusive);
	}

	/**
	 * Replaces every occurrence of target in src, in place, and gives src back.
	 */
	public static StringBuilder replaceBuilder(StringBuilder src, String target, String repl) {
		int idx = src.indexOf(target);
		while (idx >= 0) {
			src.replace(idx, idx + target.length(), repl);
			idx = src.indexOf(target, idx + repl.length());
		}
		return src;
	}

	/**
	 * Replaces the first occurrence of target in src, in place, and gives src back.
	 */
	public static StringBuilder replaceBuilderFirst(StringBuilder src, String target, String repl) {
		int idx = src.indexOf(target);
		if (idx >= 0) src.replace(idx, idx + target.length(), repl);
		return src;
	}

	private static String cut(CharSequence src, int start, String open, String close, boolean inclusive) {
		if (start < 0) return null;
		int from = start + (open == null ? 0 : open.length());
		int end = src.length();
		if (close != null) {
			end = src instanceof StringBuilder ? ((StringBuilder) src).indexOf(close, from) : src.toString().indexOf(close, from);
			if (end < 0) return null;
		}
		if (inclusive) return src.subSequence(start, end + (close == null ? 0 : close.length())).toString();
		return src.subSequence(from, end).toString();
	}
}
