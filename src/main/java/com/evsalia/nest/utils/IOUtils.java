/*
 * Lets finally blocks, as in HttpAdapter.post, close a stream without any Exception escaping.
 */
package com.evsalia.nest.utils;

import java.io.Closeable;

public class IOUtils {

	// Closes a stream that may be null; a failing close is ignored.
	public static void close(Closeable closeable) {
		if(closeable == null) return;
		try {
			closeable.close();
		} catch(Exception ex) {
		}
	}
}
