package org.ixvanix.manager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.ixvanix.manager.core.Install.ManagerableInstallerCallable;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.core.nullmonitor.NullInstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Package;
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
			assertTrue(path, path.startsWith(home));
			assertTrue(path, new File(path).canExecute());
		}
	}

	@Test
	public void aFailingInstallScriptIsAnInstallScriptError() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		ContentProvider cp = repo.prepare();
		Package pkg = new Package(Arrays.asList(new Property("Package", "broken"), new Property("Version", "1.0.0"),
				new Property("Install-script", "install.sh")));
		pkg.setBaseURL(repo.dir.toURI().toURL());
		// the unpacked archive as the download step leaves it: an empty file list and the script
		File temp = new File(repo.sdk, "temp/broken");
		temp.mkdirs();
		Files.write(new File(temp, "broken.list").toPath(), new byte[0]);
		Files.write(new File(temp, "install.sh").toPath(), "exit 3\n".getBytes(StandardCharsets.UTF_8));

		try {
			new ManagerableInstallerCallable(cp, pkg, repo.sdk.getAbsolutePath(),
					new NullInstallUninstallPackageProgressMonitor()).call();
			fail();
		} catch (UMException e) {
			assertEquals(ErrorCode.INSTALL_SCRIPT_ERROR, e.getErrorCode());
		}
		assertTrue(cp.getPkgMgr().isInstallablePackage("broken"));
	}
}
