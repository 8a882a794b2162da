/*
 * Checks the downloader against a local HTTP server and a local file. The first test serves ten
 * bytes at /pkg_list and 404 elsewhere, then runs a whole download, a ranged download into the
 * same file, and a failed one. The second test starts eight copies of one file at once into a
 * folder that does not exist yet, over ten rounds.
 */
package org.ixvanix.manager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Repositories served over http: whole files, byte ranges and missing files; downloads started
 * together into one new folder.
 */
public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsOverHttp() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress; backlog 0 takes
		// the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "0123456789".getBytes(StandardCharsets.UTF_8);
			if (!exchange.getRequestURI().getPath().equals("/pkg_list")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			Config config = new ContentProvider().getConfig();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The cache folder is not created here, so the first assertion also expects the
			// download to make the parent folder.
			File target = new File(tmp.getRoot(), "cache/pkg_list");

			assertEquals(10, new Downloader(config, new URL(base + "/pkg_list")).download(target.getPath(), new DownloadProgressMonitor()));
			// Offset 2 and length 3 of "0123456789" give "234". The handler ignores ranges and
			// always sends all ten bytes, yet the file must afterwards hold only those three
			// bytes, not the earlier ten.
			assertEquals(3, new Downloader(config, new URL(base + "/pkg_list")).download(target.getPath(), 2, 3, new DownloadProgressMonitor()));
			assertEquals("234", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
			assertTrue(new Downloader(config, new URL(base + "/missing"), 1).download(target.getPath(), new DownloadProgressMonitor()) < 0);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadsStartedTogetherIntoANewFolder() throws Exception {
		File source = tmp.newFile("archive.zip");
		Files.write(source.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
		Config config = new ContentProvider().getConfig();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (int round = 0; round < 10; round++) {
				// Each round uses a folder that does not exist yet, so all eight downloads race to
				// create it.
				File folder = new File(tmp.getRoot(), "round" + round + "/download");
				CountDownLatch start = new CountDownLatch(1);
				List<Future<Long>> downloads = new ArrayList<>();
				for (int i = 0; i < 8; i++) {
					String target = new File(folder, "pkg" + i + ".zip").getPath();
					downloads.add(pool.submit(() -> {
						// Every task blocks here until countDown, so the eight downloads start as
						// close together as the pool allows; eight threads let all of them wait at
						// once.
						start.await();
						return new Downloader(config, source.toURI().toURL()).download(target, new DownloadProgressMonitor());
					}));
				}
				start.countDown();
				for (Future<Long> download : downloads)
					assertEquals(10L, (long) download.get());
			}
		} finally {
			pool.shutdownNow();
		}
	}
}
