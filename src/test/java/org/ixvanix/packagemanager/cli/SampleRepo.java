package org.ixvanix.packagemanager.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;

/**
 * Test helper: builds the sample repository and SDK folder of stubs/ in a temporary folder and runs
 * the command line start against it.
 */
public class SampleRepo {
	public final File dir;
	public final File sdk;
	public String output;

	public SampleRepo(File dir, String snapshot) throws Exception {
		this.dir = dir;
		this.sdk = new File(dir, "sdk");
		// the manager's own files (built-in scripts, caches) go under the temporary folder too
		System.setProperty("user.home", new File(dir, "home").getAbsolutePath());
		publish(snapshot);
	}

	/** Runs stubs/make_sample_repo.py again, e.g. to publish the second snapshot. */
	public void publish(String snapshot) throws Exception {
		// The relative script path needs the working directory to be the project root and python3
		// on the PATH.
		Process p = new ProcessBuilder("python3", "stubs/make_sample_repo.py", dir.getAbsolutePath(), "--snapshot", snapshot)
				.redirectErrorStream(true).start();
		// Output is read before waitFor so a full pipe cannot stall the script.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IllegalStateException(out);
		}
	}

	/** Runs the start with -path pointing at the sample SDK; keeps what it printed in output. */
	public int run(String... args) {
		// -path is appended after the caller's arguments so every command runs against the sample
		// SDK.
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-path";
		all[args.length + 1] = new File(sdk, "package-manager").getAbsolutePath();
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush keeps everything printed in the buffer even if the command throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			return CLIMain.run(all);
		} finally {
			// Restored in finally so a failing command does not leave the capture in place for
			// later tests.
			System.setOut(old);
			output = buffer.toString();
			// Echoed to the real output so test logs still show what the command printed.
			old.print(output);
		}
	}

	/** A content provider prepared as the start prepares it, without running a command. */
	public ContentProvider prepare() throws Exception {
		// Static, so it must be set before the provider and its parts are created and initialised.
		Config.executablePath = new File(sdk, "package-manager").getAbsolutePath();
		ContentProvider cp = new ContentProvider();
		// Same order as the start. Later parts read what earlier ones loaded.
		cp.getSDKInfo().init();
		cp.getConfig().init();
		cp.getRepoMgr().init();
		cp.getInstController().init();
		cp.getExtRepoMgr().init(true);
		cp.getPkgMgr().init(true);
		return cp;
	}

	public String installedList() throws IOException {
		File list = new File(sdk, ".info/installedpackage.list");
		// A missing list gives an empty string, so every "contains" check on it is false.
		return list.exists() ? new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8) : "";
	}
}
