/*
 * Stand-in for the versioned jar repository, which cannot be had: see the README.
 */
package com.ralnoro.app;

/**
 * A range of versions: {@code [1.0,2.0)} with inclusive {@code []} or exclusive {@code ()} ends,
 * a bare version meaning that version or newer, or nothing meaning any version.
 */
public class VersionRange {

	private final String text;
	private final String low;
	private final boolean lowInclusive;
	private final String high;
	private final boolean highInclusive;

	VersionRange(String text) {
		this.text = text;
		if (text.isEmpty()) {
			low = null;
			lowInclusive = true;
			high = null;
			highInclusive = false;
		} else if (text.startsWith("[") || text.startsWith("(")) {
			String[] ends = text.substring(1, text.length() - 1).split(",", -1);
			low = ends[0].trim().isEmpty() ? null : ends[0].trim();
			lowInclusive = text.startsWith("[");
			high = ends.length < 2 || ends[1].trim().isEmpty() ? null : ends[1].trim();
			highInclusive = text.endsWith("]");
		} else {
			low = text;
			lowInclusive = true;
			high = null;
			highInclusive = false;
		}
	}

	boolean contains(String version) {
		if (low != null) {
			int c = compare(version, low);
			if (c < 0 || (c == 0 && !lowInclusive)) {
				return false;
			}
		}
		if (high != null) {
			int c = compare(version, high);
			if (c > 0 || (c == 0 && !highInclusive)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers.
	 */
	static int compare(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			String x = i < as.length ? as[i] : "0";
			String y = i < bs.length ? bs[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	public String toVersionString() {
		return text.isEmpty() ? "any" : text;
	}
}
