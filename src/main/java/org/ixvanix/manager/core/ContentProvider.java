package org.ixvanix.manager.core;

import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.pkg.ComponentManager;
import org.ixvanix.manager.pkg.PackageManager;

/**
 * Holds the one instance of each manager used by a package manager session. The constructor does
 * no I/O: callers initialise the parts in order (SDK info, config, repositories, ...).
 */
public class ContentProvider {
	private SDKInfo sdkInfo;
	private Config config;
	private RepositoryManager repoMgr;
	private ExtRepositoryManager extRepoMgr;
	private PackageManager pkgMgr;
	private ComponentManager compMgr;
	private InstallController instController;

	/**
	 * Each manager gets this provider before the later fields are assigned, so a constructor may
	 * only read managers created above it. Getters for the later ones still return null while the
	 * constructor runs.
	 */
	public ContentProvider() {
		sdkInfo = new SDKInfo();
		config = new Config(this);
		repoMgr = new RepositoryManager(this);
		extRepoMgr = new ExtRepositoryManager(this);
		pkgMgr = new PackageManager(this);
		compMgr = new ComponentManager(this);
		// Last: its constructor reads getPkgMgr().
		instController = new InstallController(this);
	}

	public SDKInfo getSDKInfo() {
		return sdkInfo;
	}

	public Config getConfig() {
		return config;
	}

	public RepositoryManager getRepoMgr() {
		return repoMgr;
	}

	public ExtRepositoryManager getExtRepoMgr() {
		return extRepoMgr;
	}

	public PackageManager getPkgMgr() {
		return pkgMgr;
	}

	public ComponentManager getCompMgr() {
		return compMgr;
	}

	public InstallController getInstController() {
		return instController;
	}
}
