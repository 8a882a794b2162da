/*
 * Checks that Config settings survive a save followed by a fresh init, and that cloning a Config
 * keeps its image file.
 */
package org.ixvanix.manager.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.model.ImageFileInfo;
import org.ixvanix.manager.core.model.ImageInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call builds a new ContentProvider, so the second init in a test reads only what the
	 * first one saved.
	 */
	private Config init() throws Exception {
		Config.executablePath = new File(tmp.getRoot(), "package-manager").getAbsolutePath();
		ContentProvider cp = new ContentProvider();
		cp.getSDKInfo().init();
		cp.getConfig().init();
		return cp.getConfig();
	}

	@Test
	public void settingsSurviveSavingAndANewInit() throws Exception {
		// Points user.home into the temporary folder for every init that follows.
		System.setProperty("user.home", new File(tmp.getRoot(), "home").getAbsolutePath());
		File info = tmp.newFolder(".info");
		// Two repository URLs separated by a comma; the assertion below shows that the first one
		// is used.
		Files.write(new File(info, "repository.info").toPath(),
				"Repository : http://repo.invalid/sdk , http://mirror.invalid/sdk\n".getBytes(StandardCharsets.UTF_8));

		Config config = init();
		// with no distribution set, the default one is used, on the first repository
		assertEquals("http://repo.invalid/sdk/develop", config.getDistributionURL());

		config.saveSnapshotSettings(null, "stable", "snapshots/s1", null, "id-1", false);
		config.saveConfig();

		config = init();
		assertEquals("http://repo.invalid/sdk/stable", config.getDistributionURL());
		assertEquals("snapshots/s1", config.getSnapshotPath());
		assertFalse(config.isAutoUpdate());
		assertEquals("id-1", config.getConfigFile().getDistributionId());
		// With executablePath at tmp/package-manager, the target directory is its parent folder,
		// tmp.
		assertEquals(tmp.getRoot().getAbsolutePath(), config.getTargetDir());
	}

	@Test
	public void aConfigWithAnImageNotYetReadIsCopied() throws Exception {
		Config config = init();
		config.setImageFileInfo(new ImageFileInfo("image.zip", new ImageInformation()));
		// The copy is made with a different ContentProvider, and the image path must come through
		// even though the ImageInformation is empty.
		Config copy = (Config) config.clone(new ContentProvider());
		assertEquals("image.zip", copy.getImageFileInfo().getImageFilePath());
	}
}
