/*
 * Tests Component: how it picks versions and its display name from two packages, its install
 * states after a SampleRepo install and a second published snapshot, a popup offered through the
 * parent component, and an uninstall that keeps a dependency until no installed package still
 * needs it.
 */
package org.ixvanix.manager.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.pkg.Component.InstallState;
import org.ixvanix.packagemanager.cli.SampleRepo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComponentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * All packages are named "p" and marked meta, and the label carries the version, so the
	 * display name shows which package was chosen.
	 */
	private static Package pkg(String version) {
		return new Package(Arrays.asList(new Property("Package", "p"), new Property("Label", "P " + version),
				new Property("Version", version), new Property("Attribute", "meta")));
	}

	@Test
	public void componentShowsTheNewerOfRepositoryAndInstalledPackage() {
		// The third argument holds the installed version. 1.10.0 is newer than 1.9.2 because the
		// parts compare as numbers, so the repository package supplies the latest version and the
		// label.
		Component newerRepo = new Component(null, pkg("1.10.0"), pkg("1.9.2"), InstallState.UPDATE);
		assertEquals("1.10.0", newerRepo.getLatestVersion());
		assertEquals("1.9.2", newerRepo.getInstalledVersion());
		assertEquals("P 1.10.0", newerRepo.getDisplayName());

		// The installed 1.0.1 is newer than the repository's 1.0.0, so it is the version reported
		// as latest.
		Component newerInstalled = new Component(null, pkg("1.0.0"), pkg("1.0.1"), InstallState.UNINSTALL);
		assertEquals("1.0.1", newerInstalled.getLatestVersion());
	}

	@Test
	public void installStatesFollowTheRepository() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// Snapshot 1 is installed first; publishing snapshot 2 afterwards gives the update state
		// that the next assertions check.
		assertEquals(0, repo.run("install", "tools", "--accept-license"));
		repo.publish("2");

		ComponentManager compMgr = repo.prepare().getCompMgr();
		// hello-tool, a package of tools, has a newer version in the second snapshot
		assertEquals(InstallState.UPDATE, compMgr.getComponentByName("tools").getInstallState());
		assertEquals(InstallState.UNINSTALL, compMgr.getComponentByName("docs").getInstallState());
		assertEquals(InstallState.INSTALL, compMgr.getComponentByName("sample-sdk").getInstallState());
		assertEquals("sample-sdk", compMgr.getComponentByName("tools").getParent().getPackageName());
	}

	@Test
	public void aPopupOfAPackageStillToInstallIsOffered() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// The ubuntu-64 package list of snapshot s1 gets a Popup line inserted just after
		// hello-tool's Package line.
		File list = new File(repo.dir, "repo/stable/snapshots/s1/pkg_list_ubuntu-64");
		String text = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
		Files.write(list.toPath(), text.replace("Package : hello-tool\n", "Package : hello-tool\nPopup : Restart the shell.\n")
				.getBytes(StandardCharsets.UTF_8));

		// The popup was set on hello-tool but is read from its parent component tools.
		Component tools = repo.prepare().getCompMgr().getComponentByName("tools");
		assertTrue(tools.hasPopup());
		assertTrue(tools.getPopupString().contains("Restart the shell."));
	}

	@Test
	public void uninstallKeepsAPackageAnotherInstalledPackageNeeds() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		File info = new File(repo.sdk, ".info");
		// A hand-written installed list: the meta packages a and b both depend on lib.
		Files.write(new File(info, "installedpackage.list").toPath(), String.join("\n",
				"Package : a", "Version : 1.0.0", "Attribute : meta", "Install-dependency : lib", "",
				"Package : b", "Version : 1.0.0", "Attribute : meta", "Install-dependency : lib", "",
				"Package : lib", "Version : 1.0.0", "").getBytes(StandardCharsets.UTF_8));
		// Each package gets a .list file under .info; only lib's file lists anything, its folder
		// and lib/lib.txt.
		for (String name : new String[] { "a", "b", "lib" }) {
			new File(info, name).mkdirs();
			Files.write(new File(info, name + "/" + name + ".list").toPath(),
					(name.equals("lib") ? "lib\nlib/lib.txt\n" : "").getBytes(StandardCharsets.UTF_8));
		}
		new File(repo.sdk, "lib").mkdirs();
		Files.write(new File(repo.sdk, "lib/lib.txt").toPath(), new byte[] { 1 });

		// Removing a must keep lib and its file, because b still depends on lib.
		assertEquals(0, repo.run("uninstall", "a"));
		assertFalse(repo.installedList().contains("Package : a\n"));
		assertTrue(repo.installedList().contains("Package : lib\n"));
		assertTrue(new File(repo.sdk, "lib/lib.txt").exists());

		// b was the last package needing lib, so lib leaves the installed list and its folder is
		// deleted.
		assertEquals(0, repo.run("uninstall", "b"));
		assertFalse(repo.installedList().contains("Package : lib\n"));
		assertFalse(new File(repo.sdk, "lib").exists());
	}
}
