package org.ixvanix.manager.pkg;

import java.math.BigInteger;

/**
 * A dotted package version such as "1.10.0". Parts are compared one by one: numerically when
 * both are numbers, as strings otherwise. Missing parts count as 0.
 */
public class PackageVersion implements Comparable<PackageVersion> {
	private final String version;
	private final String[] parts;

	public PackageVersion(String version) {
		if (version == null || version.trim().isEmpty()) {
			// A null or blank version is treated and printed as "0.0.0".
			this.version = "0.0.0"; //$NON-NLS-1$
		} else {
			this.version = version.trim();
		}
		this.parts = this.version.split("\\."); //$NON-NLS-1$
	}

	public static int compareTo(PackageVersion a, PackageVersion b) {
		return a.compareTo(b);
	}

	@Override
	public int compareTo(PackageVersion other) {
		// Missing parts count as "0", so "1.0" and "1" compare equal.
		int length = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < length; i++) {
			String a = i < parts.length ? parts[i].trim() : "0"; //$NON-NLS-1$
			String b = i < other.parts.length ? other.parts[i].trim() : "0"; //$NON-NLS-1$
			int result;
			if (isNumber(a) && isNumber(b)) {
				// BigInteger compares numeric parts of any length, so "10" is above "9" where a
				// string comparison would put it below.
				result = new BigInteger(a).compareTo(new BigInteger(b));
			} else {
				// If either part is not all digits, the parts are compared as strings, e.g. "1.a"
				// against "1.10" compares "a" with "10".
				result = a.compareTo(b);
			}
			if (result != 0) {
				// Normalized to -1 or 1 so callers see only -1, 0 or 1.
				return result < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	private static boolean isNumber(String s) {
		if (s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return version;
	}
}
