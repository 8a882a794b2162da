/*
 * Installs tools through the CLI, then checks the JSON that PackageInfoJSON writes for the
 * installed packages.
 */
package org.ixvanix.manager.svc.sdkutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.ixvanix.packagemanager.cli.SampleRepo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;

public class PackageInfoJSONTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheInstalledPackagesAndReadsThemBack() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		assertEquals(0, repo.run("install", "tools", "--accept-license"));

		// init gets the SDK's package-manager folder and must report success before the JSON path
		// is read.
		assertTrue(PackageInfoJSON.init(new File(repo.sdk, "package-manager").getAbsolutePath()));
		String path = PackageInfoJSON.getInstalledPackageInfo();
		String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		// Gson reads the file into SDKPackageMap, which is keyed by package name.
		Map<String, SDKPackage> packages = new Gson().fromJson(json, SDKPackageMap.class).getSdkPackages();

		assertEquals("1.0.0", packages.get("hello-tool").getVersion());
		assertTrue(packages.get("hello-tool").isInstalled());
		assertTrue(packages.get("tools").isMetaPkg());
		// hello-tool is installed at 1.0.0, tools is a meta package, and sample-sdk is not present
		// in the file.
		assertFalse(packages.containsKey("sample-sdk"));
	}
}
