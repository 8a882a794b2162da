/*
 * Tests the install controller on a SampleRepo built in a temporary folder. The cases are: the
 * built-in scripts are copied and made executable, a failing install script gives its own error
 * code, a monitor is still marked done when its install is removed, a package installs from a
 * zipped local image after the repository folder is deleted, and uninstallAll deletes the SDK but
 * keeps only the keystore in the data folder.
 */
package org.ixvanix.manager.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.ixvanix.manager.core.Install.InstallPackageManager;
import org.ixvanix.manager.core.Install.InstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.core.Install.ManagerableInstallerCallable;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.core.nullmonitor.NullInstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.packagemanager.cli.SampleRepo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initCopiesTheBuiltInScripts() throws Exception {
		ContentProvider cp = new SampleRepo(tmp.getRoot(), "1").prepare();
		String home = new File(tmp.getRoot(), "home/.package-manager/builtin-scripts").getAbsolutePath();
		for (String path : new String[] { cp.getInstController().getMakeShortCutPath(),
				cp.getInstController().getRemoveShortCutPath(), cp.getInstController().getTSudoPath() }) {
			// Each script path must lie under home/.package-manager/builtin-scripts in the
			// temporary folder and be executable.
			assertTrue(path, path.startsWith(home));
			assertTrue(path, new File(path).canExecute());
		}
	}

	@Test
	public void aFailingInstallScriptIsAnInstallScriptError() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		ContentProvider cp = repo.prepare();
		// The Install-script property names the script that the installer runs from the unpacked
		// folder.
		Package pkg = new Package(Arrays.asList(new Property("Package", "broken"), new Property("Version", "1.0.0"),
				new Property("Install-script", "install.sh")));
		pkg.setBaseURL(repo.dir.toURI().toURL());
		// the unpacked archive as the download step leaves it: an empty file list and the script
		File temp = new File(repo.sdk, "temp/broken");
		temp.mkdirs();
		Files.write(new File(temp, "broken.list").toPath(), new byte[0]);
		Files.write(new File(temp, "install.sh").toPath(), "exit 3\n".getBytes(StandardCharsets.UTF_8));

		try {
			// call() runs on the test's own thread, so the script's failure arrives here as a
			// UMException.
			new ManagerableInstallerCallable(cp, pkg, repo.sdk.getAbsolutePath(),
					new NullInstallUninstallPackageProgressMonitor()).call();
			fail();
		} catch (UMException e) {
			assertEquals(ErrorCode.INSTALL_SCRIPT_ERROR, e.getErrorCode());
		}
		// After the failed script the package is still reported as installable, so it was not
		// recorded as installed.
		assertTrue(cp.getPkgMgr().isInstallablePackage("broken"));
	}

	@Test
	public void anInstallRemovedWhileRunningStillTellsItsMonitorItIsDone() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		ContentProvider cp = repo.prepare();
		Package pkg = new Package(Arrays.asList(new Property("Package", "empty"), new Property("Version", "1.0.0")));
		// The test polls this monitor to see whether the install reported done.
		InstallUninstallPackageProgressMonitor monitor = new InstallUninstallPackageProgressMonitor(pkg, new UMNullProgressMonitor());

		InstallPackageManager manager = new InstallPackageManager(cp);
		// the worker cannot report before both calls are made
		synchronized (manager) {
			manager.requestInstallPackage(pkg, repo.sdk.getAbsolutePath(), monitor, cp.getConfig());
			manager.removePackage(pkg);
		}
		// Polls at most 100 times, 100 ms apart, which waits up to about ten seconds for the
		// worker.
		for (int i = 0; i < 100 && !monitor.getDone(); i++) {
			Thread.sleep(100);
		}
		assertTrue(monitor.getDone());
	}

	@Test
	public void installsFromALocalImageWithNoServer() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// the image: the snapshot folder zipped, package lists at its root and archives under binary/
		Path snapshot = new File(repo.dir, "repo/stable/snapshots/s1").toPath();
		File image = new File(repo.dir, "image.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(image))) {
			// Files.walk gives a Stream; the method reference casts it to an Iterable for the
			// for-each loop. The entry names are relative to the snapshot, so the package lists
			// sit at the zip's root.
			for (Path file : (Iterable<Path>) Files.walk(snapshot).filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(snapshot.relativize(file).toString()));
				out.write(Files.readAllBytes(file));
			}
		}
		ContentProvider cp = repo.prepare();
		// The repository folder is deleted after prepare, so the install below can only read from
		// the image.
		PathUtil.remove(new File(repo.dir, "repo"));

		cp.getConfig().setServerType(Config.ServerType.LOCAL);
		// The image path is the first argument; the repository and package managers are then
		// initialised again so that they read the image.
		cp.getConfig().saveSnapshotSettings(image.getAbsolutePath(), null, null, null, null, false);
		cp.getRepoMgr().init();
		cp.getPkgMgr().init(true);
		cp.getInstController().checkAndInstallUntouchablePackage();
		// Installing the "tools" component must install its package hello-tool, which the two
		// assertions below check.
		assertTrue(cp.getInstController().install("tools", Arrays.asList("tools"), new UMNullProgressMonitor()));

		assertTrue(new File(repo.sdk, "hello-tool/installed.flag").exists());
		assertTrue(repo.installedList().contains("Package : hello-tool\n"));
	}

	@Test
	public void uninstallAllRemovesTheSDKAndKeepsOnlyTheKeystore() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// The CLI install must exit with 0 before uninstallAll has anything to remove.
		assertEquals(0, repo.run("install", "tools", "--accept-license"));
		File data = new File(repo.dir, "sdk-data");
		new File(data, "keystore").mkdirs();
		Files.write(new File(data, "settings").toPath(), new byte[0]);
		// the kept remove script of hello-tool also leaves a mark outside the SDK folder
		Files.write(new File(repo.sdk, ".info/hello-tool/remove.sh").toPath(),
				"touch \"$INSTALLED_PATH/../removed\"\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		ContentProvider cp = repo.prepare();
		cp.getInstController().uninstallAll(new NullProgressMonitor(), false);

		assertTrue(new File(repo.dir, "removed").exists());
		assertFalse(repo.sdk.exists());
		// Of the two entries made in sdk-data, only the keystore folder remains.
		assertArrayEquals(new String[] { "keystore" }, data.list());
	}
}
