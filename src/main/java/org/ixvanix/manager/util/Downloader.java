/*
 * Fetches a URL, or a byte range of it, into a local file while reporting progress to a monitor.
 * download prepares the target folder and calls downloadOnce once per attempt. openConnection adds
 * timeouts, the getProxy proxy and a Range header for HTTP(S), and downloadOnce checks the
 * response, announces the expected size and copies the stream. Failures return -1 with a log
 * entry; only a target folder that cannot be created throws.
 */
package org.ixvanix.manager.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.ProxyConfigFile;
import org.ixvanix.manager.core.nullmonitor.NullDownloadProgressMonitor;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;

/**
 * Downloads one http(s) or file: URL to a local file, retrying failed attempts. The HTTP proxy of
 * the config is used when its type is "manual" with a server and a port.
 */
public class Downloader {
	private static final Logger logger = Log.getLogger(Downloader.class);
	private static final int DEFAULT_MAX_RETRY_COUNT = 3;
	private static final int TIMEOUT_MILLIS = 30000;
	private static final int BUFFER_SIZE = 64 * 1024;

	private final Config config;
	private final URL url;
	private final int maxRetryCount;

	public Downloader(Config config, URL url) {
		this(config, url, DEFAULT_MAX_RETRY_COUNT);
	}

	public Downloader(Config config, URL url, int maxRetryCount) {
		this.config = config;
		this.url = url;
		this.maxRetryCount = Math.max(1, maxRetryCount);
	}

	public long download(String targetPath, IDownloadProgressMonitor monitor) throws UMException {
		return download(targetPath, 0, -1, monitor);
	}

	/**
	 * Writes maxBytes bytes (-1 = up to the end) of the URL, starting at byte skipBytes, into a new
	 * file targetPath. Returns the bytes written, or -1 when the source is missing, every attempt
	 * failed, or the monitor was canceled (or the thread interrupted).
	 */
	public long download(String targetPath, long skipBytes, long maxBytes, IDownloadProgressMonitor monitor)
			throws UMException {
		if (url == null) {
			logger.error("No URL to download to " + targetPath);
			return -1;
		}
		if (monitor == null)
			monitor = new NullDownloadProgressMonitor();

		File target = new File(targetPath);
		File parent = target.getAbsoluteFile().getParentFile();
		// mkdirs returns false for a folder that already exists, so isDirectory separates that
		// from a failure.
		if (parent != null && !parent.mkdirs() && !parent.isDirectory())
			throw new UMException(ErrorCode.CANNOT_WRITE_FILE, parent.getPath());

		for (int attempt = 1; attempt <= maxRetryCount; attempt++) {
			try {
				// Each attempt starts over: the target is reopened and truncated, and setTotalSize
				// resets the monitor's count.
				return downloadOnce(target, skipBytes, maxBytes, monitor);
			} catch (FileNotFoundException e) {
				logger.error("Not found: " + url + " (" + e.getMessage() + ")");
				return -1;
			} catch (IOException e) {
				logger.warn("Download of " + url + " failed (attempt " + attempt + "/" + maxRetryCount + "): " + e);
			}
		}
		logger.error("Cannot download " + url + " to " + targetPath);
		return -1;
	}

	private long downloadOnce(File target, long skipBytes, long maxBytes, IDownloadProgressMonitor monitor)
			throws IOException {
		URLConnection connection = openConnection(skipBytes, maxBytes);
		long toSkip = skipBytes;
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			int code = http.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
				throw new FileNotFoundException("HTTP " + code);
			if (code >= 400)
				throw new IOException("HTTP " + code);
			// A 206 means the server applied the Range header and the body already starts at
			// skipBytes. Otherwise the body is read from its start, and skipBytes are skipped
			// locally.
			if (code == HttpURLConnection.HTTP_PARTIAL)
				toSkip = 0;
		}

		long length = connection.getContentLengthLong();
		// Expected bytes: after a 206 the length already covers the range; a 200 reply of 1000
		// bytes with skipBytes 100 gives 900.
		long total = length < 0 ? -1 : length - toSkip;
		// With maxBytes 50, the 900 above becomes 50, and an unknown length also becomes 50.
		if (maxBytes >= 0 && (total < 0 || total > maxBytes))
			total = maxBytes;
		monitor.setTotalSize(total);

		long written = 0;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
			skipFully(in, toSkip);
			byte[] buffer = new byte[BUFFER_SIZE];
			long remaining = maxBytes >= 0 ? maxBytes : Long.MAX_VALUE;
			int read;
			// Each read asks for at most the remaining bytes, so no more than maxBytes are ever
			// written.
			while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
				// Checked after a read and before writing it, so that chunk is dropped and -1 is
				// returned without a retry.
				if (monitor.isCanceled() || Thread.currentThread().isInterrupted()) {
					logger.info("Download canceled: " + url);
					return -1;
				}
				out.write(buffer, 0, read);
				written += read;
				remaining -= read;
				monitor.worked(read);
			}
		}
		return written;
	}

	private URLConnection openConnection(long skipBytes, long maxBytes) throws IOException {
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			return url.openConnection();

		Proxy proxy = getProxy();
		HttpURLConnection http = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		http.setConnectTimeout(TIMEOUT_MILLIS);
		http.setReadTimeout(TIMEOUT_MILLIS);
		if (skipBytes > 0 || maxBytes >= 0) {
			// Range ends are inclusive: skipBytes 100 and maxBytes 50 request "bytes=100-149";
			// without maxBytes the range stays open after its start.
			String end = maxBytes > 0 ? Long.toString(skipBytes + maxBytes - 1) : "";
			http.setRequestProperty("Range", "bytes=" + skipBytes + "-" + end);
		}
		return http;
	}

	private Proxy getProxy() {
		ProxyConfigFile proxyConfig = config == null ? null : config.getProxyConfig();
		if (proxyConfig == null
				|| !ProxyConfigFile.ProxyType.MANUAL.toString().equalsIgnoreCase(proxyConfig.getProxyType()))
			return null;
		String server = proxyConfig.getProxyServer();
		String port = proxyConfig.getProxyPort();
		if (server == null || server.trim().isEmpty() || port == null || port.trim().isEmpty())
			return null;
		try {
			// A non-numeric port makes parseInt throw, and a port outside 0-65535 makes
			// InetSocketAddress throw; both fall back to a direct connection.
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.trim(), Integer.parseInt(port.trim())));
		} catch (IllegalArgumentException e) {
			logger.error("Invalid proxy setting " + server + ":" + port);
			return null;
		}
	}

	private static void skipFully(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			// skip may return 0 before the end of the stream; reading one byte tells a stalled
			// skip from a real end.
			if (skipped <= 0) {
				if (in.read() == -1)
					throw new IOException("Source is shorter than the bytes to skip");
				skipped = 1;
			}
			count -= skipped;
		}
	}
}
