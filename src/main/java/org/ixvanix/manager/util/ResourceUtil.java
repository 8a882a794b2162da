package org.ixvanix.manager.util;

import java.io.Closeable;
import java.io.IOException;

public class ResourceUtil {
	/**
	 * Closes the object, ignoring null and any IOException.
	 */
	public static void closeObjectSilently(Closeable c) {
		if (c == null)
			return;
		// Close failures are dropped so cleanup code does not throw; runtime exceptions still
		// propagate.
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
