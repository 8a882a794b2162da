package org.ixvanix.manager.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL string helpers.
 */
public class NetworkUtil {

	/**
	 * Joins the parts with a single "/", skipping null or empty parts; "" when none is left.
	 */
	public static String getURL(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isEmpty())
				continue;
			// The first part is kept as given, leading slash included.
			if (sb.length() == 0) {
				sb.append(part);
				continue;
			}
			boolean endsWithSlash = sb.charAt(sb.length() - 1) == '/';
			boolean startsWithSlash = part.charAt(0) == '/';
			if (endsWithSlash && startsWithSlash)
				sb.append(part.substring(1));
			else if (endsWithSlash || startsWithSlash)
				sb.append(part);
			else
				sb.append('/').append(part);
		}
		return sb.toString();
	}

	/**
	 * Absolute "file:" URL of a local path, without a trailing "/"; null for null.
	 */
	public static String getFileURL(String localPath) {
		if (localPath == null)
			return null;
		String url = new File(localPath).getAbsoluteFile().toURI().toString();
		// The root URL "file:/" keeps its slash.
		if (url.endsWith("/") && !url.equals("file:/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	/**
	 * Trimmed URL without trailing "/"; "" for null or blank.
	 */
	public static String normalizeURL(String url) {
		if (url == null)
			return "";
		url = url.trim();
		while (url.endsWith("/") && !url.endsWith(":/") && !url.endsWith("://"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	/**
	 * True when both URLs name the same address: compared after normalizeURL, with scheme and host
	 * case-insensitive; file: URLs are compared by their local paths.
	 */
	public static boolean isSameURL(String url1, String url2) {
		if (url1 == null || url2 == null)
			return false;
		String a = normalizeURL(url1);
		String b = normalizeURL(url2);
		// Case-insensitive, so "FILE:" also counts as a file URL.
		if (a.regionMatches(true, 0, "file:", 0, 5) && b.regionMatches(true, 0, "file:", 0, 5))
			return new File(getRemoveFileURL(a)).getAbsolutePath().equals(new File(getRemoveFileURL(b)).getAbsolutePath());
		return lowerSchemeAndHost(a).equals(lowerSchemeAndHost(b));
	}

	private static String lowerSchemeAndHost(String url) {
		int start = url.indexOf("://");
		int end;
		if (start < 0) {
			// Without "://" only the text up to the first ':' is lowered.
			end = url.indexOf(':');
		} else {
			end = url.indexOf('/', start + 3);
			if (end < 0)
				end = url.length();
		}
		if (end < 0)
			return url;
		return url.substring(0, end).toLowerCase() + url.substring(end);
	}

	/**
	 * Local path of a "file:" URL (file:/a, file:///a, percent-encoded or not).
	 */
	public static String getRemoveFileURL(String fileUrl) {
		if (fileUrl == null)
			return null;
		try {
			return new File(new URI(fileUrl)).getPath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			String path = fileUrl.substring(fileUrl.indexOf(':') + 1);
			if (path.startsWith("///"))
				path = path.substring(2);
			return new File(path).getPath();
		}
	}

	/**
	 * Decoded path part of a URL as a local path, e.g. "http://host/a/b" gives "/a/b".
	 */
	public static String getPathFromURL(String url) {
		if (url == null)
			return null;
		String path = null;
		try {
			path = new URI(url).getPath();
		} catch (URISyntaxException e) {
			// not a valid URI, e.g. unencoded spaces
		}
		if (path == null) {
			try {
				// URL accepts some strings that URI rejects. As a last resort the whole string is
				// taken as the path.
				path = new URL(url).getPath();
			} catch (MalformedURLException e) {
				path = url;
			}
		}
		// new File converts the separators to the local form.
		return new File(path).getPath();
	}
}
