/*
 * Sends a stream to the collector as one HTTP POST marked as UTF-8 CSV, with the auth key and
 * client id from the two setters as headers. Set both before calling post. A response outside
 * 200–299 becomes an IOException, and the connection is disconnected on every path.
 */
package com.evsalia.nest.analytics;

import com.evsalia.nest.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpAdapter {
	private String authKey;
	private String clientId;

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	// POSTs the stream to the collector named by the system property nest.apm.url.
	public void post(InputStream stream) throws IOException {
		// The property is read on every call, so a change takes effect at the next post, and the
		// localhost default applies while it is unset.
		URL url = new URL(System.getProperty("nest.apm.url", "http://localhost:8080/"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/csv; charset=utf-8");
			conn.setRequestProperty("X-Auth-Key", authKey);
			conn.setRequestProperty("X-Client-Id", clientId);

			OutputStream out = conn.getOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until end of stream; the input stream is not closed here,
				// so the caller keeps ownership of it.
				while((n = stream.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				IOUtils.close(out);
			}

			int code = conn.getResponseCode();
			// Integer division keeps the hundreds digit: 204 gives 2 and passes, while 401 gives 4
			// and throws.
			if(code / 100 != 2) {
				throw new IOException("POST " + url + " answered " + code);
			}
		} finally {
			conn.disconnect();
		}
	}
}
