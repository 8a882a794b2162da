/*
 * Runs each command of the command line start against a sample repository and SDK folder that
 * SampleRepo builds under a temporary folder. Each test then checks the exit code, the printed
 * output and the installed package list. Exit code 0 marks success, and 4 marks each error these
 * tests provoke. Some tests change the repository between runs: they publish a second snapshot,
 * damage an archive, raise the manager's version, or point the repository at a host that only a
 * local proxy answers for.
 */
package org.ixvanix.packagemanager.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * One test a command, through the start, against the sample repository built in a temporary folder.
 */
public class CLIMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installsAPackageWithItsDependencyFirst() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// --accept-license is needed because the docs dependency carries a license, as the
		// refusing test shows.
		assertEquals(0, repo.run("install", "tools", "--accept-license"));

		// the dependency is printed (and installed) before the package that needs it
		assertTrue(repo.output, repo.output.indexOf("* docs") < repo.output.indexOf("* tools"));
		assertTrue(new File(repo.sdk, "hello-tool/installed.flag").exists());
		assertTrue(new File(repo.sdk, "docs/sample-docs.txt").exists());
		String installed = repo.installedList();
		for (String name : new String[] { "package-manager-cli", "docs", "sample-docs", "tools", "hello-tool" }) {
			// The trailing newline keeps a name from matching the start of a longer name, so
			// "tools" cannot match a name that merely begins with tools.
			assertTrue(name, installed.contains("Package : " + name + "\n"));
		}
	}

	@Test
	public void stopsWhenADefaultComponentCannotBeUnpacked() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// an archive that opens, but whose compressed data is damaged
		File archive = new File(repo.dir, "repo/stable/snapshots/s1/binary/package-manager_2.0.0.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			out.putNextEntry(new ZipEntry("data/package-manager/readme.txt"));
			// A thousand lines make the compressed data long enough. The local header is 30 bytes
			// plus the 31-character name, so data starts at byte 61 and bytes 70 to 89 fall inside
			// it. The central directory at the end stays intact, so the archive still opens.
			for (int i = 0; i < 1000; i++) {
				out.write(("line " + i + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		byte[] bytes = Files.readAllBytes(archive.toPath());
		Arrays.fill(bytes, 70, 90, (byte) 0xff);
		Files.write(archive.toPath(), bytes);

		// The damaged package-manager archive makes the install stop with 4 before tools is
		// unpacked.
		assertEquals(4, repo.run("install", "tools", "--accept-license"));
		assertTrue(repo.output, repo.output.contains("Cannot extract the archive file."));
		assertFalse(repo.installedList().contains("Package : package-manager\n"));
		assertFalse(new File(repo.sdk, "hello-tool").exists());
	}

	@Test
	public void refusesALicensedPackageWithoutTheAcceptOption() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// Without --accept-license the licensed docs package is refused, and the output names the
		// option.
		assertEquals(4, repo.run("install", "docs"));
		assertTrue(repo.output.contains("--accept-license"));
		assertFalse(repo.installedList().contains("Package : sample-docs"));
	}

	@Test
	public void updatesToTheNewerSnapshot() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		assertEquals(0, repo.run("install", "tools", "--accept-license"));
		// Rewrites the repository with snapshot 2, in which hello-tool is at 1.1.0.
		repo.publish("2");

		assertEquals(0, repo.run("update"));
		assertTrue(repo.output.contains("* tools"));
		assertTrue(repo.installedList().contains("Package : hello-tool\nLabel : Hello tool\nVersion : 1.1.0"));
		assertTrue(new File(repo.sdk, "hello-tool/installed.flag").exists());
		// A second update right after the first finds the installed versions current.
		assertEquals(0, repo.run("update"));
		assertTrue(repo.output.contains("Nothing to update."));
	}

	@Test
	public void uninstallsAPackageAndRunsItsRemoveScript() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		assertEquals(0, repo.run("install", "tools", "--accept-license"));

		assertEquals(0, repo.run("uninstall", "tools"));
		assertFalse(new File(repo.sdk, "hello-tool").exists());
		// The package's entry under .info goes too, not only its installed folder.
		assertFalse(new File(repo.sdk, ".info/hello-tool").exists());
		String installed = repo.installedList();
		assertFalse(installed.contains("Package : hello-tool"));
		assertFalse(installed.contains("Package : tools"));
		// the documentation was installed as a component of its own and stays
		assertTrue(installed.contains("Package : docs"));
	}

	@Test
	public void reportsUnknownPackagesAndUsage() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// Each of the three errors here (an unknown package, an unknown command and an unknown
		// option) ends with 4.
		assertEquals(4, repo.run("uninstall", "no-such-package"));
		assertTrue(repo.output.contains("no-such-package is not installed."));
		assertEquals(4, repo.run("frobnicate"));
		assertTrue(repo.output.contains("Usage:"));
		assertEquals(4, repo.run("install", "tools", "--bogus"));
		assertTrue(repo.output.contains("Unknown option: --bogus"));
	}

	@Test
	public void managesExtensionRepositories() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		String zip = new File(repo.dir, "repo/extensions/sample-extension.zip").getAbsolutePath();

		// The default extension entry is listed before any entry is added.
		assertEquals(0, repo.run("extra", "--list"));
		assertTrue(repo.output.contains("Default      : true"));

		assertEquals(0, repo.run("extra", "--add", "-n", "zipped", "-f", zip));
		assertTrue(repo.output.contains("New extension is successfully added."));
		assertEquals(0, repo.run("extra", "--list"));
		// The added entry gets index 2, after the default at 1.
		assertTrue(repo.output.contains("Index        : 2\nName         : zipped"));

		assertEquals(0, repo.run("extra", "--modify", "2", "-n", "renamed"));
		assertTrue(repo.output.contains("Name         : renamed"));

		assertEquals(0, repo.run("extra", "--deactivate", "2"));
		assertTrue(repo.output.contains("Activation status : false"));
		// -act is the short form that reactivates the entry.
		assertEquals(0, repo.run("extra", "-act", "2"));
		assertTrue(repo.output.contains("Activation status : true"));

		// the default entry cannot be removed, the added one can
		assertEquals(0, repo.run("extra", "--remove", "1", "2"));
		assertTrue(repo.output.contains("Can not remove default extra server"));
		assertTrue(repo.output.contains("renamed is removed."));
		assertEquals(0, repo.run("extra", "--list"));
		assertFalse(repo.output.contains("renamed"));

		// --remove with no index fails with 4.
		assertEquals(4, repo.run("extra", "--remove"));
		assertTrue(repo.output.contains("Index value is required."));
	}

	@Test
	public void refusesAnExtensionSourceWithoutAPackageList() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		File empty = tmp.newFolder("empty-extension");

		// An empty folder has no package list, so it is refused with 4 and never listed.
		assertEquals(4, repo.run("extra", "--add", "-n", "empty", "-f", empty.getAbsolutePath()));
		assertEquals(0, repo.run("extra", "--list"));
		assertFalse(repo.output.contains("empty"));
	}

	@Test
	public void updatesItselfFirstWhenTheRepositoryHasANewerManager() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "2");
		File snapshot = new File(repo.dir, "repo/stable/snapshots/s2");
		File list = new File(snapshot, "pkg_list_ubuntu-64");
		String text = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
		// Cutting at the CLI's entry makes replaceFirst change that entry's Version and Path, not
		// those of a package listed earlier.
		int cli = text.indexOf("Package : package-manager-cli\n");
		Files.write(list.toPath(), (text.substring(0, cli) + text.substring(cli).replaceFirst("Version : [0-9.]+", "Version : 9.9.9")
				.replaceFirst("Path : \\S+", "Path : binary/new-cli.zip")).getBytes(StandardCharsets.UTF_8));
		// The new archive carries the manager jar under data, and unpacking places it at
		// package-manager/PackageManagerV2-cli.jar in the SDK.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(snapshot, "binary/new-cli.zip")))) {
			out.putNextEntry(new ZipEntry("data/package-manager/PackageManagerV2-cli.jar"));
			out.write("new".getBytes(StandardCharsets.UTF_8));
		}

		assertEquals(0, repo.run("update"));
		assertTrue(repo.output.contains("Latest version [9.9.9]"));
		assertEquals("new", new String(Files.readAllBytes(new File(repo.sdk, "package-manager/PackageManagerV2-cli.jar").toPath())));
		// The update ends after the manager updates itself, without starting on other packages.
		assertFalse(repo.output.contains("Start to update packages"));
	}

	@Test
	public void downloadsThroughTheGivenProxy() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// a repository host that cannot be resolved here: only the proxy can answer for it
		Files.write(new File(repo.sdk, ".info/repository.info").toPath(),
				"Repository : http://sample-repo.invalid\nDistribution : stable\nAuto-update : true\n".getBytes(StandardCharsets.UTF_8));
		// Synchronized because the handler adds from the server's thread while the test thread
		// reads the list afterwards.
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// A proxy receives the absolute URL, so the full address is recorded while its path
			// maps into the repo folder.
			asked.add(exchange.getRequestURI().toString());
			File file = new File(repo.dir, "repo" + exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		proxy.start();
		try {
			assertEquals(0, repo.run("install", "tools", "--accept-license", "--proxy", "127.0.0.1:" + proxy.getAddress().getPort()));
		} finally {
			proxy.stop(0);
		}
		// The recorded URL shows that hello-tool's archive came through the proxy under the
		// unresolvable host.
		assertTrue(asked.toString(), asked.contains("http://sample-repo.invalid/stable/snapshots/s1/binary/hello-tool_1.0.0.zip"));
		assertTrue(new File(repo.sdk, "hello-tool/installed.flag").exists());

		// A proxy given without a port is refused with 4.
		assertEquals(4, repo.run("update", "--proxy", "127.0.0.1"));
		assertTrue(repo.output.contains("expected host:port"));
	}
}
