package com.zenrano.util;

/**
 * Builds an equals() result from field pairs, in the manner of commons-lang's EqualsBuilder. Each
 * call ANDs one comparison into the result and returns this builder; the first difference settles
 * the result and later pairs are not compared. Strings are compared after trimming, with null
 * counted as the empty string, so " a" equals "a" and null equals "" and "  ".
 */
public class TrimmedEqualsBuilder {

	private boolean isEquals = true;

	public TrimmedEqualsBuilder append(String lhs, String rhs) {
		if (isEquals) {
			isEquals = trimmed(lhs).equals(trimmed(rhs));
		}
		return this;
	}

	public TrimmedEqualsBuilder append(Object lhs, Object rhs) {
		if (isEquals) {
			if (lhs instanceof String && rhs instanceof String) {
				return append((String) lhs, (String) rhs);
			}
			isEquals = lhs == rhs || (lhs != null && lhs.equals(rhs));
		}
		return this;
	}

	public TrimmedEqualsBuilder append(int lhs, int rhs) {
		if (isEquals) {
			isEquals = lhs == rhs;
		}
		return this;
	}

	public TrimmedEqualsBuilder append(long lhs, long rhs) {
		if (isEquals) {
			isEquals = lhs == rhs;
		}
		return this;
	}

	public TrimmedEqualsBuilder append(boolean lhs, boolean rhs) {
		if (isEquals) {
			isEquals = lhs == rhs;
		}
		return this;
	}

	public TrimmedEqualsBuilder appendInt(int lhs, int rhs) {
		return append(lhs, rhs);
	}

	public TrimmedEqualsBuilder isEqualValue(int lhs, int rhs) {
		return append(lhs, rhs);
	}

	public TrimmedEqualsBuilder appendString(String lhs, String rhs) {
		return append(lhs, rhs);
	}

	public TrimmedEqualsBuilder isMeaningfulValue(String lhs, String rhs) {
		return append(lhs, rhs);
	}

	public boolean isEquals() {
		return isEquals;
	}

	public boolean isEqual() {
		return isEquals;
	}

	public boolean build() {
		return isEquals;
	}

	private static String trimmed(String value) {
		return value == null ? "" : value.trim();
	}
}
