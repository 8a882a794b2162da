/*
 * Coordinates installing and uninstalling SDK components. It expands a selection into packages and
 * hands each one to DownloadManager, InstallPackageManager or UninstallPackageManager, which work
 * in the background. It then polls per-package progress monitors every 500 ms to report weighted
 * progress, spread cancellation and turn failures into UMExceptions. init must run first: it
 * writes the helper scripts behind the path getters, clears stale temp files, fills a missing
 * distribution ID and loads the auto-install list. Processes are registered in a per-instance
 * InstallProcessQueue, which install and uninstall wait on before touching packages, and run on a
 * static thread pool that every instance shares.
 */
package org.ixvanix.manager.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.ixvanix.manager.core.Install.IInstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.core.Install.InstallPackageManager;
import org.ixvanix.manager.core.Install.InstallProcess;
import org.ixvanix.manager.core.Install.InstallProcessQueue;
import org.ixvanix.manager.core.Install.InstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.core.Install.PackageInstaller;
import org.ixvanix.manager.core.Install.PackageUninstaller;
import org.ixvanix.manager.core.Install.UninstallPackageManager;
import org.ixvanix.manager.core.Install.UninstallProcess;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.download.DownloadManager;
import org.ixvanix.manager.core.download.DownloadPackageProgressMonitor;
import org.ixvanix.manager.core.download.IDownloadPackageProgressMonitor;
import org.ixvanix.manager.core.model.Distribution;
import org.ixvanix.manager.core.model.ImageInformation;
import org.ixvanix.manager.core.nullmonitor.NullDownloadManagerMonitor;
import org.ixvanix.manager.core.nullmonitor.NullDownloadProgressMonitor;
import org.ixvanix.manager.core.nullmonitor.NullInstallUninstallPackageProgressMonitor;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.IMShellCommandFail;
import org.ixvanix.manager.exception.ProgressLog.LogType;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.pkg.PackageManager;
import org.ixvanix.manager.pkg.PackageSet;
import org.ixvanix.manager.pkg.PackageUtil;
import org.ixvanix.manager.util.Downloader;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.PlatformUtil;
import org.ixvanix.manager.util.ShellParser;
import org.ixvanix.manager.util.ShellUtil;
import org.ixvanix.manager.util.ZipLibrary;

/**
 * Controller for Install/Uninstall operations for TizenSDK components.
 */
public class InstallController {

    private static final Logger logger = Log.getLogger(InstallController.class);

    /**
     * Per-phase progress weights for Linux, covering download, extract, copy, script and remove.
     * Each weight is divided by SUM_OF_FACTORS_LINUX, which equals their total (84+7+1+5+0 = 97),
     * so the fractions add up to one. The download and extract phases take 91/97 of a package's
     * share and the install phases the remaining 6/97.
     */
    private static final int DOWNLOAD_FACTOR_LINUX = 84;
    private static final int EXTRACT_FACTOR_LINUX = 7;
    private static final int COPY_FACTOR_LINUX = 1;
    private static final int SCRIPT_FACTOR_LINUX = 5;
    private static final int REMOVE_FACTOR_LINUX = 0;
    private static final int SUM_OF_FACTORS_LINUX = 97;

    /**
     * Windows weights, used the same way: 60+22+0+16+12 = 110, so download and extract take 82/110
     * and copy, script and remove take 28/110; copying adds nothing here.
     */
    private static final int DOWNLOAD_FACTOR_WINDOWS = 60;
    private static final int EXTRACT_FACTOR_WINDOWS = 22;
    private static final int COPY_FACTOR_WINDOWS = 0;
    private static final int SCRIPT_FACTOR_WINDOWS = 16;
    private static final int REMOVE_FACTOR_WINDOWS = 12;
    private static final int SUM_OF_FACTORS_WINDOWS = 110;
    
    /**
     * macOS weights: 63+13+10+13+2 = 101, giving download and extract 76/101 and the install
     * phases 25/101.
     */
    private static final int DOWNLOAD_FACTOR_MACOS = 63;
    private static final int EXTRACT_FACTOR_MACOS = 13;
    private static final int COPY_FACTOR_MACOS = 10;
    private static final int SCRIPT_FACTOR_MACOS = 13;
    private static final int REMOVE_FACTOR_MACOS = 2;
    private static final int SUM_OF_FACTORS_MACOS = 101;
    
    /**
     * The contentProvider.
     */
    private ContentProvider contentProvier;

    /**
     * The pkgMgr.
     */
    private PackageManager packageManager;

    /**
     * The downloadMgr.
     */
    private DownloadManager downloadMgr;

    /**
     * The installPackageManager.
     */
    private InstallPackageManager installPackageManager;

    /**
     * The uninstallPackageManager.
     */
    private UninstallPackageManager uninstallPackageManager;

    /**
     * The WINDOWS_INSTALL_MANAGER_REMOVE_SCRIPT.
     */
    private static String WINDOWS_INSTALL_MANAGER_REMOVE_SCRIPT =
            "/res/desktop_directory/remove.vbs"; //$NON-NLS-1$

    /**
     * The WINDOWS_MAKE_SHORTCUT_PATH.
     */
    private static String WINDOWS_MAKE_SHORTCUT_PATH =
            "/res/desktop_directory/makeshortcut.vbs"; //$NON-NLS-1$

    /**
     * The WINDOWS_REMOVE_SHORTCUT_PATH.
     */
    private static String WINDOWS_REMOVE_SHORTCUT_PATH =
            "/res/desktop_directory/removeshortcut.vbs"; //$NON-NLS-1$
    
    /**
     * The LINUX_INSTALL_MANAGER_REMOVE_SCRIPT.
     */
    private static String LINUX_INSTALL_MANAGER_REMOVE_SCRIPT =
            "/res/desktop_directory/remove.sh"; //$NON-NLS-1$

    /**
     * The LINUX_MAKE_SHORTCUT_PATH.
     */
    private static String LINUX_MAKE_SHORTCUT_PATH =
            "/res/desktop_directory/makeshortcut.sh"; //$NON-NLS-1$

    /**
     * The LINUX_REMOVE_SHORTCUT_PATH.
     */
    private static String LINUX_REMOVE_SHORTCUT_PATH =
            "/res/desktop_directory/removeshortcut.sh"; //$NON-NLS-1$

    /**
     * The LINUX_TSUDO_PATH.
     */
    private static String LINUX_TSUDO_PATH =
            "/res/desktop_directory/tsudo.sh"; //$NON-NLS-1$

    /**
     * The MACOS_MAKE_SHORTCUT_PATH.
     */
    private static String MACOS_MAKE_SHORTCUT_PATH =
            "/res/desktop_directory/makeshortcut_macos.sh"; //$NON-NLS-1$

    /**
     * The MACOS_REMOVE_SHORTCUT_PATH.
     */
    private static String MACOS_REMOVE_SHORTCUT_PATH =
            "/res/desktop_directory/removeshortcut_macos.sh"; //$NON-NLS-1$

    /**
     * The make shortcut script file.
     */
    private File makeShortCutFile = null;

    /**
     * The remove shortcut script file.
     */
    private File removeShortCutFile = null;

    /**
     * The tSudoFile.
     */
    private File tSudoFile = null;

    /**
     * The base script dir path.
     */
    private String baseScriptDir = null;

    /**
     * CLI mode flag.
     */
    private boolean isCLIMode = false;

    /**
     * User Password. - In Linux. This value can used for root authentication.
     */
    private String userPassword = null;

    /**
     * Pool size for the executor below: at most 15 submitted install or uninstall processes run at
     * the same time, and later submissions wait in the executor's queue.
     */
    public static final int MAX_WORKING_THREADS = 15;
    
	/**
	 * Static, so one pool is shared by every InstallController in the JVM. threadForceShutdown
	 * therefore stops it for all instances, and an ExecutorService that has been shut down rejects
	 * any later submit call.
	 */
	private static ExecutorService mainInstallThreadExecutor = Executors.newFixedThreadPool(MAX_WORKING_THREADS);

	/**
	 * Holds the components currently registered for work, keyed by package name with their
	 * monitors. The submit and add methods put entries in, install and uninstall call
	 * removeProcessQueue in their finally blocks, and the cancel and pause checks ask it for
	 * reverse or forward dependents.
	 */
	private InstallProcessQueue processQueue = new InstallProcessQueue();

    /** a list of packages which cannot be installed/uninstalled */
    private ArrayList<String> untouchablePackageList = new ArrayList<String>();

    /**
     * Package names to install automatically. init fills it from the first line of the
     * post-install list, setAutomaticInstallationPackages replaces it, and getAutoInstallPackage
     * hands it out by reference.
     */
    private ArrayList<String> autoInstallPackage = new ArrayList<String>();

    /**
     * Turned on by loadAutoInstallPackages only when the list ended up non-empty; apart from
     * setAutomaticInstallation nothing in this class turns it off.
     */
    private boolean isAutomaticInstallation = false;
    /**
     * Last raw comma-separated value given to setAutomaticInstallationPackages; the parsed names
     * live in autoInstallPackage, not here.
     */
    private String automaticInstallationPackages = ""; //$NON-NLS-1$
    
    /**
     * Instantiates a new install controller.
     * 
     * @param c the content provider
     */
    public InstallController(ContentProvider c) {

        // The three managers are built from the same content provider, while the package manager
        // is the provider's own instance rather than a new one. The three names added below are
        // filtered out of every component uninstall and are installed directly by
        // checkAndInstallUntouchablePackage on an SDK with nothing installed.
        contentProvier = c;
        downloadMgr = new DownloadManager(contentProvier);
        installPackageManager = new InstallPackageManager(contentProvier);
        uninstallPackageManager = new UninstallPackageManager(contentProvier);
        packageManager = contentProvier.getPkgMgr();
        untouchablePackageList.add("package-manager"); //$NON-NLS-1$
        untouchablePackageList.add("uninstaller"); //$NON-NLS-1$
        untouchablePackageList.add("package-manager-cli"); //$NON-NLS-1$
    }

    /**
     * init below package manager in Install Controller
     * - copy built-in scripts for shortcuts (windows, linux)
     * - delete old temp files
     * - refresh config
     * - load auto install packages
     * @throws UMException
     */
    public void init() throws UMException {

        // Create built-in script dir under the manager config home.
        // dir = 'builtin-scripts' / 32-bit hash value of SDK's install path
        baseScriptDir = PathUtil.get(Config.getManagerConfigHome(),
                "builtin-scripts", Long.toString(contentProvier.getSDKInfo().getInstalledPath().hashCode() & 0xFFFFFFFFL));

        // The steps run in a fixed order: baseScriptDir, set just above, must exist before
        // prepareBuiltInScriptFiles, which builds every script path from it. Masking the install
        // path's hashCode with 0xFFFFFFFFL reads it as an unsigned 32-bit value, so a hash of -1
        // becomes 4294967295 and the folder name never carries a minus sign.
        deleteTempFile();
        
        prepareBuiltInScriptFiles();

        // A UMException from any step leaves init at once, so the later steps, including loading
        // the auto-install list, are then skipped.
        refreshConfig();
        
        loadAutoInstallPackages();
    }

    /**
     * Reads only the first line of .info/postinstallpkg.list under the install path, splits it on
     * commas and appends each trimmed piece. So "a, b" gives [a, b], "a,,b" gives [a, , b] with an
     * empty middle entry, and a trailing comma is dropped by String.split. A missing file returns
     * before anything else, leaving the list and flag untouched. Read errors are only logged.
     */
    private void loadAutoInstallPackages() {
    	File postInstallFile = new File(PathUtil.getFromInstalledPath(contentProvier.getSDKInfo(), ".info", "postinstallpkg.list")); //$NON-NLS-1$ //$NON-NLS-2$
        if(postInstallFile.exists() == false) {
        	return;
        }
        
        BufferedReader reader = null;
        try {
			reader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(postInstallFile), "UTF-8")); //$NON-NLS-1$
			String readLine = reader.readLine();
			// An empty or missing first line returns here, but the finally block still runs: it
			// deletes the file and sets the flag only if the list already held names.
			if(readLine == null || readLine.isEmpty() == true) {
				return;
			}
			
			String[] splitPackageName = readLine.trim().split(","); //$NON-NLS-1$
			if(splitPackageName != null && splitPackageName.length > 0) {
				for(String packageName:splitPackageName) {
					autoInstallPackage.add(packageName.trim());
				}
			}
		} catch (FileNotFoundException e) {
			logger.throwing(e);
		} catch (IOException e) {
			logger.throwing(e);
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.throwing(e);
				}
			}
			// Deletion happens even after a read failure, so the file is consumed exactly once and
			// a broken file is not read again on the next start.
			if(postInstallFile.exists() == true) {
				if(postInstallFile.delete() == false) {
					logger.error("delete operation failed!!"); //$NON-NLS-1$
				}
			}
			// This is the only place the flag is set here, and only when at least one entry was
			// collected, even an empty one produced by a double comma.
			if(autoInstallPackage != null && autoInstallPackage.isEmpty() == false) {
				isAutomaticInstallation = true;
			}
		}
	}
    
    public boolean isAutomaticInstallation() {
		return isAutomaticInstallation;
	}

	public void setAutomaticInstallation(boolean isAutomaticInstallation) {
		this.isAutomaticInstallation = isAutomaticInstallation;
	}

    /**
     * Replaces rather than appends: the list is cleared first, so null or empty input leaves it
     * empty. Parsing matches loadAutoInstallPackages, splitting on commas and trimming each piece.
     * isAutomaticInstallation is not changed here, so callers set it separately.
     */
    public void setAutomaticInstallationPackages(String value) {
    	automaticInstallationPackages = value;
    	autoInstallPackage.clear();
    	
    	if(automaticInstallationPackages == null || automaticInstallationPackages.isEmpty() == true) return;
    	
		String[] splitPackageName = automaticInstallationPackages.trim().split(","); //$NON-NLS-1$
		if(splitPackageName != null && splitPackageName.length > 0) {
			for(String packageName:splitPackageName) {
				autoInstallPackage.add(packageName.trim());
			}
		}
    }
    
	/**
	 * Returns the live field, so a caller that adds or removes names changes the list this
	 * controller holds.
	 */
	public ArrayList<String> getAutoInstallPackage() {
		return autoInstallPackage;
	}

	public void clearAutoInstallPackage() {
		autoInstallPackage.clear();
	}

	
	/**
	 * Refresh distribution ID in config.
	 * If the distribution ID is missing, look it up by distribution name and save config.
	 *
	 * @throws UMException 
	 */
	private void refreshConfig() throws UMException {
		// get distribution Id in config
		String distributionId = contentProvier.getConfig().getConfigFile().getDistributionId();
		
		// if distribution ID is null or empty, get new distributon ID and replace
		if(distributionId == null || distributionId.isEmpty() == true) {
			// Reached only when the stored ID is null or empty. The distribution is looked up by
			// the configured name, and the config is written back only when that lookup yields a
			// non-empty ID, so an unknown name leaves the config unchanged and unsaved.
			RepositoryManager instance = contentProvier.getRepoMgr();
			Distribution distributionByName = instance.getDistributionByName(contentProvier.getConfig().getConfigFile().getDistribution());
			if(distributionByName != null) {
				String id = distributionByName.getID();
				if(id != null && id.isEmpty() == false) {
					contentProvier.getConfig().getConfigFile().setDistributionId(id);
					contentProvier.getConfig().saveConfig();
				}
			}
		}
	}

	/**
     * Create built-in script files and copy from jar to filesystem.
     * 
     * @throws UMException the UM exception
     */
    private void prepareBuiltInScriptFiles() throws UMException {

        logger.info("Copying Built-In scripts to " + baseScriptDir);

        // Each copy method sets its File field before writing, so the path getters return a path
        // even when writing was skipped because an old file could not be removed.
        copyMakeShortCutFile();
        copyRemoveShortCutFile();
        
        // The tsudo helper is written only when PlatformUtil.isLinux() is true; on other platforms
        // tSudoFile stays null and getTSudoPath returns an empty string.
        if (PlatformUtil.isLinux()) {
            copyTizenSudoFile();
        }
    }

    /**
     * Delete old temp files used for shortcut creation/deletion and execution.
     * 
     * @throws UMException the UM exception
     */
    private void deleteTempFile() throws UMException {

        // If the temp parent directory cannot be resolved, init fails with
        // CANNOT_CREATE_TEMP_FILE.
        File temp = null;
        try {
            temp = new File(PathUtil.getTempFileParent());
        } catch (IOException e) {
            logger.throwing(e);
            throw new UMException(ErrorCode.CANNOT_CREATE_TEMP_FILE);
        }
        
        // Matching is by name prefix only. Because "install" is itself in the list, every name
        // that begins with it matches, for example "installmanager.repository" or "install_x.log".
        // Only direct children of the temp parent are listed, and File.delete fails on non-empty
        // directories, which is then only logged.
        File[] find = temp.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean bFindPattern = false;
                String[] pattens = {
                        "makeshortcut",     //$NON-NLS-1$
                        "removeshortcut",   //$NON-NLS-1$
                        "installmanager.repository",    //$NON-NLS-1$
                        "Packages",    //$NON-NLS-1$
                        "tizen_installmanager", //$NON-NLS-1$
                        "checkJavaInstallation", //$NON-NLS-1$
                        "install" //$NON-NLS-1$
                };
                for (String pattern : pattens) {
                    bFindPattern = name.startsWith(pattern);
                    if (bFindPattern) {
                        return true;
                    }
                }
                return bFindPattern;
            }
        });
        
        // listFiles returns null when the directory does not exist or cannot be read, and then
        // there is nothing to remove.
        if (find == null) {
            // maybe there is no files.
            return;
        }

        for (File f : find) {
            boolean val = f.delete();
            if (!val) {
                logger.error("Fail to delete file ==> " + f);
            }
        }
    }

    /**
     * Copy make shortcut file.
     * 
     * @throws UMException the UM exception
     */
    private void copyMakeShortCutFile() throws UMException {

        // Chooses the output name and the bundled resource per platform, testing Linux, then
        // Windows, then macOS. Linux and any unrecognised platform use the Linux shell script, and
        // Windows uses a VBScript. macOS uses its own resource but writes it under the same
        // makeshortcut.sh name.
        String scriptResourcePath = null;
        if(PlatformUtil.isLinux() == true) {
            makeShortCutFile = new File(PathUtil.get(baseScriptDir, "makeshortcut.sh")); //$NON-NLS-1$
            scriptResourcePath = LINUX_MAKE_SHORTCUT_PATH;
        } else if(PlatformUtil.isWindows() == true) {
            makeShortCutFile = new File(PathUtil.get(baseScriptDir, "makeshortcut.vbs")); //$NON-NLS-1$
            scriptResourcePath = WINDOWS_MAKE_SHORTCUT_PATH;
        } else if(PlatformUtil.isMacOS() == true) {
        	makeShortCutFile = new File(PathUtil.get(baseScriptDir, "makeshortcut.sh")); //$NON-NLS-1$
        	scriptResourcePath = MACOS_MAKE_SHORTCUT_PATH;
        } else {
            makeShortCutFile = new File(PathUtil.get(baseScriptDir, "makeshortcut.sh")); //$NON-NLS-1$
            scriptResourcePath = LINUX_MAKE_SHORTCUT_PATH;
        }
        createScriptFileFromJarResourcePath(makeShortCutFile, scriptResourcePath);
    }

    /**
     * Copy remove shortcut file.
     * 
     * @throws UMException the UM exception
     */
    private void copyRemoveShortCutFile() throws UMException {

        // Same platform choice as copyMakeShortCutFile: the macOS resource is saved as
        // removeshortcut.sh, and unknown platforms fall back to the Linux script.
        String scriptResourcePath = null;
        if(PlatformUtil.isLinux() == true) {
            removeShortCutFile = new File(PathUtil.get(baseScriptDir, "removeshortcut.sh")); //$NON-NLS-1$
            scriptResourcePath = LINUX_REMOVE_SHORTCUT_PATH;
        } else if(PlatformUtil.isWindows() == true) {
            removeShortCutFile = new File(PathUtil.get(baseScriptDir, "removeshortcut.vbs")); //$NON-NLS-1$
            scriptResourcePath = WINDOWS_REMOVE_SHORTCUT_PATH;
        } else if(PlatformUtil.isMacOS() == true) {
        	removeShortCutFile = new File(PathUtil.get(baseScriptDir, "removeshortcut.sh")); //$NON-NLS-1$
        	scriptResourcePath = MACOS_REMOVE_SHORTCUT_PATH;
        } else {
            removeShortCutFile = new File(PathUtil.get(baseScriptDir, "removeshortcut.sh")); //$NON-NLS-1$
            scriptResourcePath = LINUX_REMOVE_SHORTCUT_PATH;
        }
        createScriptFileFromJarResourcePath(removeShortCutFile, scriptResourcePath);
    }
    
    /**
     * Copy TizenSudo file.
     * 
     * @throws UMException the UM exception
     */
    private void copyTizenSudoFile() throws UMException {
        
        // Called only from prepareBuiltInScriptFiles on Linux; the file is written beside the
        // shortcut scripts under baseScriptDir.
        tSudoFile = new File(PathUtil.get(baseScriptDir, "tsudo.sh")); //$NON-NLS-1$
        createScriptFileFromJarResourcePath(tSudoFile, LINUX_TSUDO_PATH);
    }

    /**
     * Creates an executable script file from a jar resource path.
     * 
     * @param outputFile the output file
     * @param resourcePath the resource path
     * @throws UMException the UM exception
     */
    private void createScriptFileFromJarResourcePath(File outputFile,
            String resourcePath) throws UMException {

        // An existing file is always removed and rewritten, so each init refreshes the script from
        // the jar. If removal fails, the method returns quietly and the stale file stays in use,
        // with the caller's File field still pointing at it.
        if (outputFile.exists()) {
            boolean val = false;
            
            val = PathUtil.remove(outputFile);
            
            if (!val) {
                logger.warn("Failed to remove old script file. " +
                        "Skipped creating script file. " + outputFile.getPath());
                return;
            }
        }
        
        // Create the parent directory if it does not exist.
        File parentDir = outputFile.getParentFile();
        // mkdirs can return false when the directory appeared at the same moment, so existence is
        // checked again before giving up. A still-missing directory is logged and the method
        // returns without throwing, and no file is written.
        if(parentDir != null && !parentDir.exists()) {
            boolean val = parentDir.mkdirs();
            if(!val) {
                if(!parentDir.exists()) {
                    logger.error("directory creation failed!!"); //$NON-NLS-1$
                    return;
                }
            }
        }

        // Write script file from jar resource
        InputStream resourceAsStream =
                PathUtil.getResourceAsStream(resourcePath);
        // A write failure becomes FAILED_TO_CREATE_SHORTCUT_SCRIPT_FILE. The resource stream is
        // closed in finally either way, and close errors are only logged.
        try {
            PathUtil.writeFileFromInputStream(resourceAsStream, outputFile);
        } catch (IOException e) {
            logger.throwing(e);
            throw new UMException(ErrorCode.FAILED_TO_CREATE_SHORTCUT_SCRIPT_FILE, e);
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    logger.throwing(e);
                }
            }
        }
        
        // Check output script file is exist.
        // If not, throw exception.
        if (!outputFile.exists()) {
            // A write that raised no exception but left no file still counts as failure, reported
            // with the same error code and the output path.
            logger.error("Output script file does not exist! : " +
                    outputFile.getPath());
            throw new UMException(ErrorCode.FAILED_TO_CREATE_SHORTCUT_SCRIPT_FILE,
                    outputFile.getPath());
        }

        // The boolean result of setExecutable is ignored, so a file system that refuses the flag
        // does not fail init.
        outputFile.setExecutable(true);
    }

    /**
     * Get TizenSudo file's path.
     * 
     * @return the TizenSudo file - tsudo.sh
     */
    public String getTSudoPath() {
        
        // Returns an empty string, not null, before init or on platforms other than Linux.
        if (tSudoFile == null) {
            return ""; //$NON-NLS-1$
        }
        
        return tSudoFile.getAbsolutePath();
    }
    
    /**
     * Get the path of the make shortcut script.
     * 
     * @return make shortcut path
     */
    public String getMakeShortCutPath() {

        // Returns an empty string until copyMakeShortCutFile has run during init.
        if (makeShortCutFile == null) {
            return ""; //$NON-NLS-1$
        } else {
            return makeShortCutFile.getAbsolutePath();
        }
    }

    /**
     * Get the path of the remove shortcut script.
     * 
     * @return remove shortcut path
     */
    public String getRemoveShortCutPath() {

        if (removeShortCutFile == null) {
            return ""; //$NON-NLS-1$
        } else {
            return removeShortCutFile.getAbsolutePath();
        }
    }

    /***********************************************************************************************
     * Install common api
     **********************************************************************************************/

    /**
     * Install.
     * 
     * @param selectedItemKey the selected item key
     * @param metaPkgNames the list of the names of the selected packages
     * @param monitor the monitor
     * @return true, if successful
     * @throws UMException a UMException
     */
    public boolean install(final String selectedItemKey, final List<String> metaPkgNames, final ICommonProgressMonitor monitor)
            throws UMException {

        logger.info("======== Start Installing ========"); //$NON-NLS-1$
        logger.info("Selected package list => " + metaPkgNames); //$NON-NLS-1$
        logger.info("target path => " + contentProvier.getSDKInfo().getInstalledPath()); //$NON-NLS-1$

        // A null or empty selection returns true before any package lookup or monitor call.
        if (metaPkgNames == null || metaPkgNames.size() == 0) {
            logger.trace("\tNothing to install."); //$NON-NLS-1$
            return true;
        }

        // get installable packages
        PackageSet installablePackages = packageManager.getInstallablePackagesOfMetaPackageNames(metaPkgNames);
        
        // exclude installed packages
        org.ixvanix.manager.pkg.Package mainMetaPkg = packageManager.getPackageByName(selectedItemKey);
        // When the selected item is an extension package, already-installed non-extension packages
        // are dropped, while extension packages stay even if installed. The loop walks a clone so
        // removals do not disturb the iteration. For any other selection, installed packages
        // remain in the set passed on.
        if(mainMetaPkg != null && mainMetaPkg.isExtensionPackage()) {
            PackageSet installedPkgs = packageManager.getInstalledPackages();
            for(org.ixvanix.manager.pkg.Package iPkg : installablePackages.clone()) {
                if(iPkg.isExtensionPackage() == false) {
                    if(installedPkgs.hasPackageByName(iPkg.getPackageName())) {
                        installablePackages.remove(iPkg);                        
                    }
                }
            }
        }
        
        return install(selectedItemKey, installablePackages, monitor);
    }

    /**
     * Install.
     * 
     * @param component a component
     * @param monitor the monitor
     * @throws UMException a UMException
     */
    public void install(final Component component, final ICommonProgressMonitor monitor)
            throws UMException {

        // beginTask declares 100 units; the download and install phases report into that scale
        // through worked.
        monitor.beginTask("Installing", 100); //$NON-NLS-1$
        logger.info("======== Start Installing ========"); //$NON-NLS-1$
        logger.info("Target Component => " + component.getPackageName()); //$NON-NLS-1$

        PackageSet targetPkgs = contentProvier.getCompMgr().getInstallablePackagesOfComponent(component);
        
        boolean bResult = true;

        // updateConfiguration runs only when install returns normally, so a failed install never
        // records a new snapshot.
        try {
            monitor.setProgress("The target packages to install:\n" + targetPkgs); //$NON-NLS-1$
            install(component.getPackageName(), targetPkgs, monitor);
            monitor.setProgress("Updating the installed snapshot information..."); //$NON-NLS-1$
            updateConfiguration(contentProvier.getConfig(), contentProvier.getRepoMgr());
        } catch(UMException e) {
            bResult = false;
            throw e;
        } finally {
            // The finally block runs for both outcomes. Success sets InstallState.UNINSTALL on the
            // component, while failure copies the monitor's error onto it and recomputes its state
            // with calculateInstallState. The component manager is refreshed in every case, and
            // the caught UMException is rethrown unchanged afterwards.
            if(bResult) {
                component.setInstallState(Component.InstallState.UNINSTALL);
            } else {
                component.setError(monitor.getError());
                monitor.setProgress("Recalculating the install state by failure..."); //$NON-NLS-1$
                component.setInstallState(contentProvier.getCompMgr().calculateInstallState(component));
            }
            monitor.setProgress("Refreshing the install state of other packages..."); //$NON-NLS-1$
            contentProvier.getCompMgr().refresh();
        }
    }
    
    /**
     * <a helper> method (private). <br/><br/>
     * wrap the specific install process exception to general exception such as '{@link ErrorCode#FAILED_TO_INSTALL}'
     * 
     * @param e
     * @return
     */
    private UMException wrapExceptionWithGeneralInstallException(UMException e, boolean isUpdate) {
        // Maps a specific failure to a general code. For a fresh install, the two
        // installation-cancel codes pass through, other cancel exceptions become
        // INSTALLATION_CANCELED_BY_FAILURE, and anything else becomes FAILED_TO_INSTALL, each
        // wrapping the original. For an update, the two cancel codes are translated to their
        // UPDATING_ counterparts and carry only the additional message. For example,
        // INSTALLATION_CANCELED_BY_USER during an update becomes UPDATING_CANCELED_BY_USER.
        ErrorCode errCode = e.getErrorCode();
        
        if(!isUpdate) {
            if(errCode == ErrorCode.INSTALLATION_CANCELED_BY_USER || errCode == ErrorCode.INSTALLATION_CANCELED_BY_FAILURE) {
                return e;
            } else {
                if(e.isCancelException() == true) {
                    return new UMException(ErrorCode.INSTALLATION_CANCELED_BY_FAILURE, e);
                } else {
                    return new UMException(ErrorCode.FAILED_TO_INSTALL, e);
                }
            }
        } else {
            if(errCode == ErrorCode.INSTALLATION_CANCELED_BY_USER) {
                return new UMException(ErrorCode.UPDATING_CANCELED_BY_USER, e.getAdditionalMessage());
            } else if(errCode == ErrorCode.INSTALLATION_CANCELED_BY_FAILURE) {
                return new UMException(ErrorCode.UPDATING_CANCELED_BY_FAILURE, e.getAdditionalMessage());
            } else {
                if(e.isCancelException() == true) {
                    return new UMException(ErrorCode.UPDATING_CANCELED_BY_FAILURE, e);
                } else {
                    return new UMException(ErrorCode.FAILED_TO_UPDATE, e);
                }
            }
        }
    }

    /**
     * Install.
     * 
     * @param selectedItemKey the selected item key
     * @param targetPkgs a list of target packages
     * @param monitor the monitor
     * @return true, if successful
     * @throws UMException a UMException
     */
    private boolean install(final String selectedItemKey, PackageSet targetPkgs, final ICommonProgressMonitor monitor)
            throws UMException {
        // isUpdate turns true only once an installed, updatable package is removed in the loop
        // below. A failure during download or queue waiting is therefore always reported with
        // install codes, not update codes.
        boolean isUpdate = false;
        
        try {
            // Checked before any download is requested, so a component canceled while queued
            // starts nothing; pkgToMonitor is null because no downloads exist yet.
            checkCancelInstallation(selectedItemKey, monitor, null);

            // Both totals are computed once from the full target set and serve as the denominators
            // of every package's progress share.
            long totalDownloadSize = PackageManager.getTotalDownloadSize(targetPkgs);
            long totalInstallSize = PackageManager.getTotalInstallSize(targetPkgs);
            
            // Download packages.
            monitor.setProgress("Start to download the target packages."); //$NON-NLS-1$
            HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> pkgToMonitor = requestToDownloadInstallablePackages(targetPkgs, monitor);

            // Wait for finishing the downloads.
            monitor.setProgress("Waiting for finishing the downloads of the packages..."); //$NON-NLS-1$
            waitForDownloadingPackagesDone(selectedItemKey, monitor, pkgToMonitor, totalDownloadSize);

            // Wait for reverse-dependent components.
            processQueue.waitForProcessQueue(selectedItemKey, monitor);
            // Cancellation is checked again after the queue wait, because another component's
            // cancel can mark this one canceled while it waits. After setCancelable(false), this
            // monitor drops out of the cancel lists, which skip non-cancelable monitors.
            checkCancelInstallation(selectedItemKey, monitor, null);

            monitor.setCancelable(false);

            // Old versions of installed, updatable packages are removed one at a time on this
            // thread before any install is requested. Installed packages that are not updatable
            // are not removed.
            for (org.ixvanix.manager.pkg.Package pkg : targetPkgs) {
                // remove existing package
                if (packageManager.isInstalledPackage(pkg)) {
                    if (packageManager.isUpdatable(pkg)) {
                        isUpdate = true;
                        monitor.setProgress("Removing the existing package for update."); //$NON-NLS-1$
                        PackageUninstaller pu = new PackageUninstaller(contentProvier);
                        // The per-package uninstall monitor wraps a null monitor that overrides
                        // only the two-argument setProgress. That override forwards the message to
                        // the component's monitor and drops the log type.
                        IInstallUninstallPackageProgressMonitor iupm = new InstallUninstallPackageProgressMonitor(pkg, new UMNullProgressMonitor() {
                            @Override
                            public void setProgress(String msg, LogType type) {
                                monitor.setProgress(msg);
                            }
                        });
                        pu.uninstall(pkg, iupm);
                    }
                }
            }
            
            // Install packages.
            monitor.setProgress("Start to install the target packages."); //$NON-NLS-1$
            // Download progress filled the monitor first; waitForInstallingPackagesDone reads the
            // current worked value as its base and adds install progress on top.
            HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> pkgToInstallMonitor = requestToInstallInstallablePackages(targetPkgs, monitor);

            // Wait for finishing the installations.
            monitor.setProgress("Waiting for finishing the installations of the packages..."); //$NON-NLS-1$
            waitForInstallingPackagesDone(monitor, pkgToInstallMonitor, totalInstallSize);
        } catch(UMException e) {
            // Any UMException from the steps above, including cancel signals, is wrapped, stored
            // on the monitor and rethrown. install(Component) later copies that stored error onto
            // the component.
            UMException ex = wrapExceptionWithGeneralInstallException(e, isUpdate);
            monitor.setError(ex);
            throw ex;
        } finally {
            // The finally block also runs on success. It writes any stored error and its stack
            // trace into the monitor log, lets PackageUtil uninstall disconnected packages, and
            // calls removeProcessQueue whatever the outcome.
            if(monitor.getError() != null) {
                monitor.setProgress(monitor.getError().getMessage(), LogType.ERROR);
                StringWriter sw = new StringWriter();
                monitor.getError().printStackTrace(new PrintWriter(sw));
                monitor.setProgress(sw.toString(), LogType.ERROR);
            }
            PackageUtil.uninstallDisconnectedPackages(contentProvier);
            processQueue.removeProcessQueue();
        }
        
        // Failure is signalled only by an exception, so a normal return is always true.
        return true;
    }

    /**
     * Returns the list of the reverse-dependent monitors which is own to the installing components to be cancelled.
     */
    private ArrayList<ICommonProgressMonitor> getDependentMonitorsToCancelInstalling(String selectedItemKey,
    		ICommonProgressMonitor monitor) {
        // First collects, without duplicates, the installing monitors that the queue reports as
        // reverse dependents of selectedItemKey; the group step below may add more.
        ArrayList<ICommonProgressMonitor> result = new ArrayList<ICommonProgressMonitor>();
        
        for(ICommonProgressMonitor monitor1 : processQueue.getReverseDependentInstallingProgressMonitors(contentProvier.getCompMgr(), selectedItemKey)) {
            if(!result.contains(monitor1)) {
                result.add(monitor1);
            }
        }

        // check dependency if multi-selected component
        if(monitor.getMonitorGroup() != null && monitor.getError() == null) {
            // Only for a multi-selection group whose monitor has no error yet. Each other group
            // member that is not already listed and not canceled is added when all of its own
            // reverse dependents lie inside the group. Example: in group {A, B}, if B's reverse
            // dependents are only A, B is added; if they include C outside the group, B is left
            // out.
            for(ICommonProgressMonitor monitor1 : monitor.getMonitorGroup()) {
                if(monitor1 != monitor && !result.contains(monitor1) && !monitor1.isCanceled()) {
                    boolean existExternalDep = false;
                    ArrayList<ICommonProgressMonitor> depMonitors = processQueue.getReverseDependentInstallingProgressMonitors(contentProvier.getCompMgr(), monitor1);
                    for(ICommonProgressMonitor depMonitor : depMonitors) {
                        if(!monitor.getMonitorGroup().contains(depMonitor)) {
                            existExternalDep = true;
                            break;
                        }
                    }
                    if(!existExternalDep) {
                    	result.add(monitor1);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the list of the reverse-dependent Components names which is own to the current components to be installing.
     * 
     * @param selectedItemKey
     * @param monitor
     * @return
     */
    public String getCancelListFromInstalling(String selectedItemKey, ICommonProgressMonitor monitor) throws UMException {
    	// Joins, with ", ", the display names of the dependents a cancel would reach, using the
    	// same filter checkCancelInstallation applies: not this monitor, still cancelable, not yet
    	// canceled. Two such dependents give "X, Y" and none gives an empty string. Unlike the
    	// uninstall variant, it never throws the monitor's stored error.
    	StringBuilder componentNames = new StringBuilder(""); //$NON-NLS-1$

        ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelInstalling(selectedItemKey, monitor);
        
        if (!cancelMonitors.isEmpty()) {
            for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                    if (componentNames.length() > 0) {
                        componentNames.append(", ");
                    }
                    componentNames.append(processQueue.getProcessDisplayNameByMonitor(monitor1));
                }
            }
        }

    	return componentNames.toString();
    }
    
    /**
     * Returns the list of the reverse-dependent components which is own to the current components to be installing.
     * 
     * @param selectedItemKey
     * @param monitor
     * @return
     */
    public ArrayList<Component> getCancelComponentListFromInstalling(String selectedItemKey, ICommonProgressMonitor monitor) throws UMException {
    	 // Same filter as getCancelListFromInstalling, but returns the components themselves; the
    	 // list is empty when nothing would be canceled.
    	 ArrayList<Component> list = new ArrayList<Component>();

         ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelInstalling(selectedItemKey, monitor);
         
         if (!cancelMonitors.isEmpty()) {
             for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                 if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                	 list.add(monitor1.getComponent());
                 }
             }
         }

    	 return list;
    }
    
    /**
     * Returns the list of the reverse-dependent Components names which is own to the current components to be uninstalling.
     * 
     * @param selectedItemKey
     * @param monitor
     * @return
     * @throws UMException 
     */
    public String getCancelListFromUninstalling(String selectedItemKey, ICommonProgressMonitor monitor) throws UMException {
    	// Uses forward dependents from getDependentMonitorsToCancelUninstalling, with no group
    	// logic. After building the names, it throws the monitor's stored UMException if one
    	// exists, so a component that has already failed reports that error instead of a list.
    	StringBuilder componentNames = new StringBuilder(""); //$NON-NLS-1$

        ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelUninstalling(selectedItemKey, monitor);
        
        if (!cancelMonitors.isEmpty()) {
            for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                    if (componentNames.length() > 0) {
                        componentNames.append(", ");
                    }
                    componentNames.append(processQueue.getProcessDisplayNameByMonitor(monitor1));
                }
            }
        }
        
        if(monitor.getError() != null && monitor.getError() instanceof UMException) {
        	throw (UMException)monitor.getError();
        }

    	return componentNames.toString();
    }
    
    /**
     * Returns the list of the reverse-dependent components which is own to the current components to be uninstalling.
     * 
     * @param selectedItemKey
     * @param monitor
     * @return
     */
    public ArrayList<Component> getCancelComponentListFromUninstalling(String selectedItemKey, ICommonProgressMonitor monitor) throws UMException {
    	// Same filter and error behaviour as getCancelListFromUninstalling, returning components
    	// instead of names.
    	ArrayList<Component> list = new ArrayList<Component>();

        ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelUninstalling(selectedItemKey, monitor);
        
        if (!cancelMonitors.isEmpty()) {
            for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                	list.add(monitor1.getComponent());
                }
            }
        }

        if(monitor.getError() != null && monitor.getError() instanceof UMException) {
        	throw (UMException)monitor.getError();
        }

    	return list;
    }

    /**
     * Check the component's cancel signal.
     * Also checks the reverse dependent sibling components.
     * Also checks the download monitors.
     */
    private void checkCancelInstallation(String selectedItemKey, ICommonProgressMonitor monitor, HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> pkgToMonitor) throws UMException {
        // Does nothing unless this monitor is canceled, and otherwise always ends by throwing.
        // Each cancelable, not-yet-canceled dependent is canceled with
        // INSTALLATION_CANCELED_BY_FAILURE naming this component. This component itself throws
        // INSTALLATION_CANCELED_BY_USER, unless its monitor already holds a UMException, which is
        // thrown instead.
        if (monitor.isCanceled()) {        	
        	// when need reverse-dependency.
            ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelInstalling(selectedItemKey, monitor);
            
            StringBuilder componentNames = null;
            if (!cancelMonitors.isEmpty()) {
            	componentNames = new StringBuilder("");
                for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                    if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                        if (componentNames.length() > 0) {
                        	componentNames.append(", ");
                        }
                        // The progress message lists the queue's process keys, not the display
                        // names used by getCancelListFromInstalling.
                        componentNames.append(processQueue.getProcessKeyByMonitor(monitor1));
                        monitor1.setCanceled(true);
                        monitor1.setError(new UMException(ErrorCode.INSTALLATION_CANCELED_BY_FAILURE, selectedItemKey));
                    }
                }
                if(componentNames.length() > 0) {
                	StringBuilder progress = new StringBuilder("Sent 'cancel' signal to other working processes... ");
                	monitor.setProgress(progress.append(componentNames).toString());
                }
            }
            
            // Every download first gets the cancel flag, and only then does the method wait, so
            // the downloads wind down in parallel. It then polls every 500 ms until each download
            // monitor reports done. An interrupt during the sleep is logged and the wait
            // continues.
            if(pkgToMonitor != null) {
                // send cancel signal to downloader
                for (Entry<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> entry : pkgToMonitor.entrySet()) {
                    IDownloadPackageProgressMonitor dmProgressMonitor = pkgToMonitor.get(entry.getKey());
                    dmProgressMonitor.setCanceled(true);
                }
                
                // wait all downloaders close
                for (Entry<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> entry : pkgToMonitor.entrySet()) {
                    IDownloadPackageProgressMonitor dmProgressMonitor = pkgToMonitor.get(entry.getKey());
                    while(dmProgressMonitor.getDone() == false) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            logger.throwing(e);
                        }
                    }
                }
            }
            if(monitor.getError() != null && monitor.getError() instanceof UMException) {
            	throw (UMException)monitor.getError();
            } else {
            	throw new UMException(ErrorCode.INSTALLATION_CANCELED_BY_USER);
            }
        }
    }
    
    /**
     * Check the component's pause signal.
     * Counts the cancelable reverse dependent sibling components while paused.
     * 
     * @return the number of cancelable dependent processes
     */
    private int checkPauseInstallation(String selectedItemKey, ICommonProgressMonitor monitor, HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> pkgToMonitor) throws UMException {
    	// Returns 0 unless the monitor is paused. While paused, it counts the dependents that
    	// checkCancelInstallation would cancel but cancels nothing; waitForDownloadingPackagesDone
    	// keeps looping while the count is above zero. A paused monitor holding a UMException
    	// throws it.
    	int retCnt = 0;
        
    	if (monitor.isPause()) {
        	// when need reverse-dependency.
            ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelInstalling(selectedItemKey, monitor);
            
            StringBuilder componentNames = null;
            if (!cancelMonitors.isEmpty()) {
            	componentNames = new StringBuilder("");
                for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                    if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                        if (componentNames.length() > 0) {
                        	componentNames.append(", ");
                        }
                        retCnt++;
                        componentNames.append(processQueue.getProcessKeyByMonitor(monitor1));
                    }
                }
            }
            
            if(monitor.getError() != null && monitor.getError() instanceof UMException) {
            	throw (UMException)monitor.getError();
            }
        }
        
        return retCnt;
    }

    /**
     * Request to download the given packages.
     * 
     * @param targetPkgs the target packages
     * @param monitor the monitor
     * @return a map from package to monitor.
     */
    private HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> requestToDownloadInstallablePackages(
            PackageSet targetPkgs, ICommonProgressMonitor monitor) {

        // Each package gets its own download monitor wrapping the component monitor, stored in the
        // map before its request is made. Every request also receives the whole target set, the
        // install path and the config. The method returns without waiting, and the map is what the
        // wait and cancel code polls.
        HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> result =
                new HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor>();

        for (org.ixvanix.manager.pkg.Package pkg : targetPkgs) {
            IDownloadPackageProgressMonitor dmProgressMonitor = new DownloadPackageProgressMonitor(pkg, monitor);

            result.put(pkg, dmProgressMonitor);
            downloadMgr.requestDownloadPackage(pkg,
                    targetPkgs,
                    contentProvier.getSDKInfo().getInstalledPath(),
                    dmProgressMonitor,
                    contentProvier.getConfig());
        }
        
        return result;
    }

    /**
     * Wait for download packages done
     * 
     * @param selectedItemKey the selected item key
     * @param monitor the monitor
     * @param pkgToMonitor a map from package to monitor
     * @param totalDownloadSize the total download size
     * @throws UMException a UMException
     */
    private void waitForDownloadingPackagesDone(String selectedItemKey, ICommonProgressMonitor monitor,
            HashMap<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> pkgToMonitor,
            long totalDownloadSize) throws UMException {

        // Polls every 500 ms. Each round first honours cancel, then takes the pause count, then
        // recomputes from scratch the sum of each package's weighted share. The first finished
        // download with an error is thrown. The loop ends only when every monitor is done without
        // error and no dependent is pending during a pause, so an empty map ends it in the first
        // round unless paused dependents exist.
        try {
            int monitorCount = pkgToMonitor.values().size();

            while (true) {
            	checkCancelInstallation(selectedItemKey, monitor, pkgToMonitor);
            	// keep waiting while dependent processes are pending during pause
            	int pauseCnt = checkPauseInstallation(selectedItemKey, monitor, pkgToMonitor);
            	
                int successCount = 0;
                double progress = 0;

                for (Entry<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> entry : pkgToMonitor.entrySet()) {
                    IDownloadPackageProgressMonitor dmProgressMonitor = pkgToMonitor.get(entry.getKey());
                    if (dmProgressMonitor.getDone() == true) {
                        Exception err = dmProgressMonitor.getError();
                        if (err != null) {
                            throw err;
                        } else {
                            ++successCount;
                        }
                    }
                    progress += calculateProgressValueOfDownloadExtract(entry.getKey(), totalDownloadSize, dmProgressMonitor);
                }
                // Floor then cast, so a sum of 22.55 reports 22; the value passed to worked is the
                // running total for all packages, not an increment.
                int percent = (int)Math.floor(progress);
                monitor.worked(percent);

                if (monitorCount == successCount && pauseCnt == 0) {
                    break;
                }

                // An interrupt only shortens this sleep; polling and the cancel checks carry on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do noting...
                }
            }
            logger.trace("Download done");
        } catch (Exception e) {
            // Catching Exception brings both a download's stored error and cancel exceptions here.
            // Unfinished downloads are told to cancel but are not waited for. A UMException is
            // rethrown as it is; any other exception becomes FAILED_TO_DOWNLOAD_PACKAGE_FILE.
            for (Entry<org.ixvanix.manager.pkg.Package, IDownloadPackageProgressMonitor> entry : pkgToMonitor.entrySet()) {
                IDownloadPackageProgressMonitor dmProgressMonitor = pkgToMonitor.get(entry.getKey());
                if(dmProgressMonitor.getDone() == false) {
                    dmProgressMonitor.setCanceled(true);
                }
            }
            if(e instanceof UMException) {
                throw (UMException)e;
            } else {
                throw new UMException(ErrorCode.FAILED_TO_DOWNLOAD_PACKAGE_FILE, e);
            }
        }
    }

    /**
     * Request to install the given packages.
     * 
     * @param targetPkgs the target packages
     * @param monitor the monitor
     * @return a map from package to monitor
     */
    private HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> requestToInstallInstallablePackages(
            PackageSet targetPkgs, ICommonProgressMonitor monitor) {
        
        // Same pattern as the download request: one monitor per package, each stored in the map
        // before its request, and no waiting here. Install requests get the install path and
        // config but not the target set.
        HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> result =
                new HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor>();
        
        for (org.ixvanix.manager.pkg.Package pkg : targetPkgs) {
            InstallUninstallPackageProgressMonitor installMonitor =
                    new InstallUninstallPackageProgressMonitor(pkg, monitor);
            result.put(pkg, installMonitor);
            installPackageManager.requestInstallPackage(pkg,
                    contentProvier.getSDKInfo().getInstalledPath(),
                    installMonitor,
                    contentProvier.getConfig());
        }
        
        return result;
    }
    
    /**
     * Waits for installing packages done
     * 
     * @param monitor a progress monitor
     * @param pkgToInstallMonitor a map from package to monitors
     * @param totalInstallSize the total install size
     * @throws UMException a UMException
     */
    private void waitForInstallingPackagesDone(ICommonProgressMonitor monitor,
            HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> pkgToInstallMonitor,
            long totalInstallSize) throws UMException {
        
        // Wait for finishing installations.
        int monitorCount = pkgToInstallMonitor.values().size();
        // The download phase's worked value is read once as the base, and install shares are added
        // on top of it. For example, a base of 90 with install shares summing to 3.4 reports 93.
        int prevProgress = monitor.getWorked();

        Exception err = null;
        while (true) {
            int successCount = 0;
            double progress = 0;
            
            for (Entry<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> entry : pkgToInstallMonitor.entrySet()) {
                InstallUninstallPackageProgressMonitor installPackageProgressMonitor = pkgToInstallMonitor.get(entry.getKey());
                // An unfinished package adds its partial share and the scan moves on. A finished
                // package without error is counted and passed to downloadMgr.packageIsInstalled on
                // every poll, not only the first time it is seen finished. A finished package with
                // an error stops the scan at once, leaving later packages unsummed for that round.
                if (installPackageProgressMonitor.getDone() == false) {
                    progress += calculateProgressValueOfInstall(entry.getKey(), totalInstallSize, installPackageProgressMonitor);
                    continue;
                }
                err = installPackageProgressMonitor.getError();
                if (err == null) {
                    ++successCount;
                    
                    // Remove only downloaded metadata file successfully installed.
                    downloadMgr.packageIsInstalled(entry.getKey());
                    progress += calculateProgressValueOfInstall(entry.getKey(), totalInstallSize, installPackageProgressMonitor);
                    continue;
                } else {
                    break;
                }
            }

            // err can only be non-null after the break above, so this test chooses between
            // reporting progress and failing.
            if (err == null) {
                int percent =
                        (int) Math.floor(progress);
                monitor.worked(prevProgress + percent);

                if (monitorCount == successCount) {
                    logger.trace("Install done");
                    break;
                }                
                
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupted sleep goes straight to the next poll.
                    continue;
                }
            } else {
                // On failure, unfinished installs are flagged canceled but not awaited before the
                // error leaves; an error that is not a UMException becomes FAILED_TO_INSTALL.
                for (Entry<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> entry : pkgToInstallMonitor.entrySet()) {
                    InstallUninstallPackageProgressMonitor installPackageProgressMonitor = pkgToInstallMonitor.get(entry.getKey());
                    if(installPackageProgressMonitor.getDone() == false) {
                        installPackageProgressMonitor.setCanceled(true);
                    }
                }
                // Handle install error.
                if(err instanceof UMException) {
                    throw (UMException)err;
                } else {
                    throw new UMException(ErrorCode.FAILED_TO_INSTALL, err);
                }
            }
        }
    }

    /**
     * Get a download/extract percent of very small range, based on download size of a given package
     * 
     * @param pkg a target package 
     * @param totalDownloadSize a total download size in bytes for all selected packages 
     * @param downloadMonitor a indicator
     * @return a percent
     */
    private double calculateProgressValueOfDownloadExtract(
            org.ixvanix.manager.pkg.Package pkg,
            long totalDownloadSize,
            IDownloadPackageProgressMonitor downloadMonitor) {

        // Returns one package's weighted contribution: its share of the total download size times
        // the platform-weighted download and extract worked values. Example on Linux, size 30 of
        // 120 (share 0.25), download worked 100, extract worked 50: 84/97*100 ≈ 86.60, 7/97*50 ≈
        // 3.61, result 0.25*90.21 ≈ 22.55. Windows is tested before macOS, and any other platform
        // uses the Linux weights.
        int downloadFactor = 0;
        int extractFactor = 0;
        int sumOfFactors = 0;

        if(PlatformUtil.isWindows() == true) {
            downloadFactor = DOWNLOAD_FACTOR_WINDOWS;
            extractFactor = EXTRACT_FACTOR_WINDOWS;
            sumOfFactors = SUM_OF_FACTORS_WINDOWS;
        } else if(PlatformUtil.isMacOS() == true) {
            downloadFactor = DOWNLOAD_FACTOR_MACOS;
            extractFactor = EXTRACT_FACTOR_MACOS;
            sumOfFactors = SUM_OF_FACTORS_MACOS;
        } else {
            downloadFactor = DOWNLOAD_FACTOR_LINUX;
            extractFactor = EXTRACT_FACTOR_LINUX;
            sumOfFactors = SUM_OF_FACTORS_LINUX;
        }

        // Calculate percent of download, extract, based on total size of all packages.
        double pkgRatio = (1.0 * pkg.getPackageSize()) / totalDownloadSize;
        // The size share above uses floating-point division, so a totalDownloadSize of 0 yields
        // Infinity or NaN instead of throwing.
        double downloadRatio = ((1.0 * downloadFactor) / sumOfFactors) *
                downloadMonitor.getDownloadWorked();
        double extractRatio = ((1.0 * extractFactor) / sumOfFactors) *
                downloadMonitor.getExtractWorked();
        
        // return an interpolation value.
        double result = pkgRatio * (downloadRatio + extractRatio);
        return result;
    }

    /**
     * Get an install percent of very small range, based on installing size of a given package
     * 
     * @param pkg a target package 
     * @param totalInstallSize a total install size in bytes for all selected packages 
     * @param installPackageProgressMonitor a indicator 
     * @return a percent
     */
    private double calculateProgressValueOfInstall(
            org.ixvanix.manager.pkg.Package pkg,
            long totalInstallSize,
            InstallUninstallPackageProgressMonitor installPackageProgressMonitor) {

        // Same interpolation for the install phase, using the uncompressed-size share and the
        // copy, script and remove weights. On Linux those weights are 1, 5 and 0 out of 97, so
        // with a share of 0.5 and all three worked values at 100 the result is 0.5*(100/97 +
        // 500/97 + 0) ≈ 3.09. Removal progress adds nothing on Linux.
        int copyFactor = 0;
        int scriptFactor = 0;
        int removeFactor = 0;
        int sumOfFactors = 0;

        if(PlatformUtil.isWindows() == true) {
            copyFactor = COPY_FACTOR_WINDOWS;
            scriptFactor = SCRIPT_FACTOR_WINDOWS;
            removeFactor = REMOVE_FACTOR_WINDOWS;
            sumOfFactors = SUM_OF_FACTORS_WINDOWS;
        } else if(PlatformUtil.isMacOS() == true) {
            copyFactor = COPY_FACTOR_MACOS;
            scriptFactor = SCRIPT_FACTOR_MACOS;
            removeFactor = REMOVE_FACTOR_MACOS;
            sumOfFactors = SUM_OF_FACTORS_MACOS;
        } else {
            copyFactor = COPY_FACTOR_LINUX;
            scriptFactor = SCRIPT_FACTOR_LINUX;
            removeFactor = REMOVE_FACTOR_LINUX;
            sumOfFactors = SUM_OF_FACTORS_LINUX;
        }
        
        // Calculate percent of move, script, remove, based on total size of all packages.
        double pkgRatio = (1.0 * pkg.getUncompressedPackageSize()) / totalInstallSize;
        double moveRatio = ((1.0 * copyFactor) / sumOfFactors) *
                installPackageProgressMonitor.getmoveFilesWorked();
        double scriptRatio = ((1.0 * scriptFactor) / sumOfFactors) *
                installPackageProgressMonitor.getRunScriptWorked();
        double removeRatio = ((1.0 * removeFactor) / sumOfFactors) *
                installPackageProgressMonitor.getRemoveOlddWorked();

        // return an interpolation value.
        double result = pkgRatio * (moveRatio + scriptRatio + removeRatio);
        return result;
    }
    
    /**
     * Get the path of a package download target.
     * 
     * @param pkg a package
     * @return a path
     */
    public String getDownloadTargetPath(org.ixvanix.manager.pkg.Package pkg) {
        // The repository base URL is URL-encoded into one directory name, so packages with the
        // same file name from different repositories land in different folders; for example
        // "a:b/c" becomes "a%3Ab%2Fc". The result is temp download directory / encoded URL /
        // package file name. If UTF-8 is reported unsupported, the method returns null.
        String repository = pkg.getBaseURL().toString();
        String encodeRepository = null;
        
        try {
            encodeRepository = URLEncoder.encode(repository, "UTF-8"); //$NON-NLS-1$ 
        } catch (UnsupportedEncodingException e) {
            logger.throwing(e);
            return encodeRepository;
        }
        
        return PathUtil.get(
                Config.getTempDownloadDirectory(contentProvier.getSDKInfo()),
                encodeRepository,
                pkg.getFileName());
    }

    /**
     * Removes the shortcut menu.
     */
    public void removeShortcutMenu() {
        
        // 1. get remove script
        File removeScript;
        // The remove script is extracted from the jar to a temp file on each call. On macOS
        // getRemoveScript returns null and nothing runs. Extraction and execution failures are
        // only logged, so callers such as removeSDKLegacy always carry on.
        try {
            removeScript = getRemoveScript();
        } catch (IOException e1) {
            logger.throwing(e1);
            return;
        }
        
        if(removeScript == null) {
            return;
        }
        
        // 2. set executable true
        removeScript.setExecutable(true);
        
        // 3. execute !
        try {
            ShellUtil.executeScript(contentProvier.getSDKInfo(),
                    this, removeScript, null, new ShellParser());
        } catch (IMShellCommandFail e) {
            logger.error("Cannot execute InstallManager's remove script.");
            logger.throwing(e);
        } catch (UMException e) {
            logger.throwing(e);
            // do nothing
        }
    }
    
    /**
     * Gets the Install Manager's remove script. This method creates script file from 
     * Jar resources, and returns it.
     * 
     * @return the script file, or null on macOS
     * @throws IOException
     */
    private static File getRemoveScript() throws IOException {
        
        // Linux and Windows each get their own bundled script copied to a temp file with the
        // im_remove prefix; macOS returns null, and any other platform falls back to the Linux
        // shell script.
        if (PlatformUtil.isLinux() == true) {
            return PathUtil.getTempFileFromResource(LINUX_INSTALL_MANAGER_REMOVE_SCRIPT,
                    "im_remove", ".sh"); //$NON-NLS-1$ //$NON-NLS-2$
            
        } else if (PlatformUtil.isWindows() == true) {
            return PathUtil.getTempFileFromResource(WINDOWS_INSTALL_MANAGER_REMOVE_SCRIPT,
                    "im_remove", ".vbs"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (PlatformUtil.isMacOS() == true) {
        	return null;
        }
        
        return PathUtil.getTempFileFromResource(LINUX_INSTALL_MANAGER_REMOVE_SCRIPT,
                "im_remove", ".sh"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    
    /***********************************************************************************************
     * Uninstall common api
     **********************************************************************************************/
    /**
     * Uninstall.
     * 
     * @param component the component to uninstall
     * @param doCleanUp the do clean up
     * @param monitor the monitor
     * @throws UMException a UMException
     */
    public void uninstall(Component component,
            boolean doCleanUp, ICommonProgressMonitor monitor)
            throws UMException {

        // The component's single installed package is wrapped in a set, which the private
        // uninstall expands into removable packages. As with install, the finally block sets
        // InstallState.INSTALL on success, or copies the monitor error and recomputes the state on
        // failure, then refreshes the component manager. No snapshot configuration is saved after
        // an uninstall.
        monitor.beginTask("Uninstalling", 100); //$NON-NLS-1$
        logger.info("======== Start Uninstalling ========"); //$NON-NLS-1$
        logger.info("Target Component => " + component.getPackageName()); //$NON-NLS-1$
        logger.info("target path => " + contentProvier.getSDKInfo().getInstalledPath()); //$NON-NLS-1$
        
        boolean bResult = true;
        try {
            PackageSet targetMetaPkgs = new PackageSet();
            targetMetaPkgs.add(component.getInstalledPackage());
            
            // Uninstall
            uninstall(targetMetaPkgs, doCleanUp, monitor, component.getPackageName());
        } catch(UMException e) {
            bResult = false;
            throw e;
        } finally {
            if(bResult) {
                component.setInstallState(Component.InstallState.INSTALL);
            } else {
                component.setError(monitor.getError());
                component.setInstallState(contentProvier.getCompMgr().calculateInstallState(component));
            }
            contentProvier.getCompMgr().refresh();
        }
    }
    
    /**
     * <a helper> method (private). <br/><br/>
     * wrap the specific uninstall process exception to general exception such as '{@link ErrorCode#FAILED_TO_UNINSTALL}'
     * 
     * @param e
     * @return
     */
    private UMException wrapExceptionWithGeneralUninstallException(UMException e) {
        // The two uninstall-cancel codes pass through unchanged. Any other cancel exception
        // becomes UNINSTALLATION_CANCELED_BY_FAILURE and anything else becomes
        // FAILED_TO_UNINSTALL, both keeping the original as cause.
        ErrorCode errCode = e.getErrorCode();
        
        if(errCode == ErrorCode.UNINSTALLATION_CANCELED_BY_USER || errCode == ErrorCode.UNINSTALLATION_CANCELED_BY_FAILURE) {
            return e;
        } else {
            if(e.isCancelException() == true) {
                return new UMException(ErrorCode.UNINSTALLATION_CANCELED_BY_FAILURE, e);
            } else {
                return new UMException(ErrorCode.FAILED_TO_UNINSTALL, e);
            }
        }
    }
    
    /**
     * Uninstall.
     * 
     * @param targetMetaPkgs ex) "Emulator", "Tools" and "Platforms" 
     * @param doCleanUp clean up directory
     * @param monitor a progress monitor - this is used as a main monitor. it can contain logs and error object.
     * @param selectedItemKey the key of the selected item
     * @throws UMException a UMException
     */
    private void uninstall(PackageSet targetMetaPkgs, boolean doCleanUp, ICommonProgressMonitor monitor, String selectedItemKey) throws UMException {
        try {
	        // Same gating as install: check cancel, wait in the process queue, check cancel again,
	        // then mark the monitor non-cancelable before any package is touched.
	        checkCancelUninstallation(selectedItemKey, monitor);
	        processQueue.waitForProcessQueue(selectedItemKey, monitor);
	        checkCancelUninstallation(selectedItemKey, monitor);
	        monitor.setCancelable(false);
	
	        PackageSet targetPkgs = packageManager.getRemovablePackagesOfMetaPackages(targetMetaPkgs);
	
	        monitor.setProgress("The target packages to uninstall:\n" + targetPkgs); //$NON-NLS-1$
	        // Remove packages.
	        monitor.setProgress("Start to uninstall the target packages."); //$NON-NLS-1$
	        // Untouchable packages are dropped before the requests are made and before
	        // totalInstallSize is summed, so progress shares cover only the packages actually
	        // removed.
	        removeUntouchablePackages(targetPkgs);
	        HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> pkgToMonitors =
	                requestToUninstallRemovablePackages(targetPkgs, monitor);
	        
	        // Wait for finishing the uninstalls.
	        monitor.setProgress("Waiting for finishing the uninstallation of the packages..."); //$NON-NLS-1$
	        long totalInstallSize = PackageManager.getTotalInstallSize(targetPkgs);
	        waitForRemovingPackagesDone(monitor, pkgToMonitors, totalInstallSize);
	        
            // Clean-up runs only after every removal succeeded and only when doCleanUp is true;
            // unlike install, disconnected packages are not cleaned in the finally block.
            if (doCleanUp) {
                monitor.setProgress("Cleaning the garbage files..."); //$NON-NLS-1$
                PackageUtil.deletePackageFilesWhichIsNotInInstalledList(contentProvier.getSDKInfo(),
                        contentProvier.getPkgMgr());
                
                monitor.setProgress("Cleaning the files of disconnected packages..."); //$NON-NLS-1$
                PackageUtil.uninstallDisconnectedPackages(contentProvier);
            }
        } catch(UMException e) {
            UMException ex = wrapExceptionWithGeneralUninstallException(e);
            monitor.setError(ex);
            throw ex;
        } finally {
            // Any stored error and its stack trace are written to the monitor log, and
            // removeProcessQueue runs even after a failure.
            if(monitor.getError() != null) {
                monitor.setProgress(monitor.getError().getMessage(), LogType.ERROR);
                StringWriter sw = new StringWriter();
                monitor.getError().printStackTrace(new PrintWriter(sw));
                monitor.setProgress(sw.toString(), LogType.ERROR);
            }
            processQueue.removeProcessQueue();
        }
    }

    /**
     * @return The list of untouchable package 
     */
    public ArrayList<String> getUntouchablePackageList() {
    	return this.untouchablePackageList;
    }
    
    /**
     * Remove untouchable packages from uninstall packages list.
     * 
     * @param targetPkgs to be uninstalled packages list
     */
    private void removeUntouchablePackages(PackageSet targetPkgs) {
        // Each untouchable name is resolved through the package manager and removed from the
        // target set only if that package object is in it; names the package manager does not know
        // are skipped.
        for (String pname : untouchablePackageList) {
            org.ixvanix.manager.pkg.Package pkg = packageManager.getPackageByName(pname);
            if (pkg != null && targetPkgs.contains(pkg)) {
                targetPkgs.remove(pkg);
                logger.trace("Remove untouchable package from target : " + pkg);
            }
        }
    }

    /**
     * Checks the component's cancel signal.
     * @param selectedItemKey 
     * @throws UMException
     */
    private void checkCancelUninstallation(String selectedItemKey, ICommonProgressMonitor monitor) throws UMException {
        // Mirrors checkCancelInstallation but has no downloads to stop. Cancelable,
        // not-yet-canceled dependents are canceled with UNINSTALLATION_CANCELED_BY_FAILURE naming
        // this component. This component then throws its stored UMException, or
        // UNINSTALLATION_CANCELED_BY_USER when none is stored.
        if (monitor.isCanceled()) {
            // when need reverse-dependency.
            ArrayList<ICommonProgressMonitor> cancelMonitors = getDependentMonitorsToCancelUninstalling(selectedItemKey, monitor);
            
            StringBuilder componentNames = null;
            if (!cancelMonitors.isEmpty()) {
                componentNames = new StringBuilder("");
                for (ICommonProgressMonitor monitor1 : cancelMonitors) {
                    if (monitor != monitor1 && monitor1.isCancelable() && !monitor1.isCanceled()) {
                        if (componentNames.length() > 0) {
                            componentNames.append(", ");
                        }
                        componentNames.append(processQueue.getProcessKeyByMonitor(monitor1));
                        monitor1.setCanceled(true);
                        monitor1.setError(new UMException(ErrorCode.UNINSTALLATION_CANCELED_BY_FAILURE, selectedItemKey));
                    }
                }
                if(componentNames.length() > 0) {
                    StringBuilder progress = new StringBuilder("Sent 'cancel' signal to other working processes... ");
                    monitor.setProgress(progress.append(componentNames).toString());
                }
            }
            if(monitor.getError() != null && monitor.getError() instanceof UMException) {
                throw (UMException)monitor.getError();
            } else {
                throw new UMException(ErrorCode.UNINSTALLATION_CANCELED_BY_USER);
            }
        }
    }
    
    /**
     * Request to uninstall the given packages.
     * 
     * @param targetPkgs the target packages
     * @param monitor the monitor
     * @return a map from package to monitor
     */
    private HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> requestToUninstallRemovablePackages(
            PackageSet targetPkgs, ICommonProgressMonitor monitor) {
        
        // One monitor per package, stored in the map before its request; the uninstall manager
        // receives only the package and that monitor.
        HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> result =
                new HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor>();

        
        for (org.ixvanix.manager.pkg.Package pkg : targetPkgs) {
            InstallUninstallPackageProgressMonitor uninstallMonitor =
                    new InstallUninstallPackageProgressMonitor(pkg, monitor);
            result.put(pkg, uninstallMonitor);
            uninstallPackageManager.requestUninstallPackage(pkg, uninstallMonitor);
        }
        
        return result;
    }
    
    /**
     * Wait for removing packages done
     * 
     * @param monitor a progress monitor
     * @param pkgToMonitors a map from package to monitors
     * @param totalInstallSize the total install size
     * @throws UMException e
     */
    private void waitForRemovingPackagesDone(ICommonProgressMonitor monitor,
            HashMap<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> pkgToMonitors,
            long totalInstallSize) throws UMException {
        // Wait for finishing uninstalls.
        int monitorCount = pkgToMonitors.values().size();
        // Same polling scheme as waitForInstallingPackagesDone, but progress is an int summed from
        // per-package values that are already truncated. Each finished package is passed to
        // uninstallPackageManager.removePackage on every poll. The first finished package with an
        // error ends the scan, unfinished ones are then flagged canceled, and an error that is not
        // a UMException becomes FAILED_TO_UNINSTALL.
        int prevProgress = monitor.getWorked();
        
        Exception err = null;

        while (true) {
            int successCount = 0;
            int progress = 0;
            
            for (Entry<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> entry : pkgToMonitors.entrySet()) {
                InstallUninstallPackageProgressMonitor installPackageProgressMonitor = pkgToMonitors.get(entry.getKey());
                if (installPackageProgressMonitor.getDone() == false) {
                    progress += calculateProgressValueOfUninstall(entry.getKey(), totalInstallSize, installPackageProgressMonitor);
                    continue;
                }

                err = installPackageProgressMonitor.getError();
                if (err == null) {
                    ++successCount;
                    uninstallPackageManager.removePackage(entry.getKey());
                    progress += calculateProgressValueOfUninstall(entry.getKey(), totalInstallSize, installPackageProgressMonitor);
                } else {
                    break;
                }
            }

            if (err == null) {
                monitor.worked(prevProgress + progress);

                if ((monitorCount == successCount)) {
                    logger.trace("Uninstall done");
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // do noting...
                }
            } else {
                for (Entry<org.ixvanix.manager.pkg.Package, InstallUninstallPackageProgressMonitor> entry : pkgToMonitors.entrySet()) {
                    InstallUninstallPackageProgressMonitor installPackageProgressMonitor = pkgToMonitors.get(entry.getKey());
                    if(installPackageProgressMonitor.getDone() == false) {
                        installPackageProgressMonitor.setCanceled(true);
                    }
                }
                if(err instanceof UMException) {
                    throw (UMException)err;
                } else {
                    throw new UMException(ErrorCode.FAILED_TO_UNINSTALL, err);
                }
            }
        }
    }
    
    /**
     * Returns the list of the dependent monitors which is own to the current components to be uninstalling.
     */
    private ArrayList<ICommonProgressMonitor> getDependentMonitorsToCancelUninstalling(String selectedItemKey,
    		ICommonProgressMonitor monitor) {
        // Asks the queue for uninstalling monitors that depend on selectedItemKey and drops
        // duplicates; unlike the install version, there is no multi-selection group step.
        ArrayList<ICommonProgressMonitor> result = new ArrayList<ICommonProgressMonitor>();
        
        for(ICommonProgressMonitor monitor1 : processQueue.getDependentUninstallingProgressMonitors(contentProvier.getCompMgr(), selectedItemKey)) {
            if(!result.contains(monitor1)) {
                result.add(monitor1);
            }
        }
        
        return result;
    }

    /**
     * Get a uninstall percent of very small range, based on installing size of all packages.
     * 
     * @param pkg a target package 
     * @param totalInstallSize a total install size in bytes for all selected packages 
     * @param progressMonitor a indicator 
     * @return a percent
     */
    private int calculateProgressValueOfUninstall(
            org.ixvanix.manager.pkg.Package pkg,
            long totalInstallSize,
            InstallUninstallPackageProgressMonitor progressMonitor) {

        // Only the remove phase counts, and it is unweighted: the uncompressed-size share times
        // getRemoveOlddWorked, truncated to int for each package. For example, size 10 of 30 with
        // remove worked 50 gives 16.67, reported as 16, and a package of size 1 of 100 at 50
        // contributes 0.
        int value = (int)((1.0 * pkg.getUncompressedPackageSize() / totalInstallSize) *
                progressMonitor.getRemoveOlddWorked());

        return value;
    }
    

    /*********************************************************************************************************
     * Others
     ********************************************************************************************************/

    /**
     * Removes the SDK target directory (CLI mode).
     * 
     * @param isRefreshServer the is refresh server
     */
    public void removeSDKLegacyCLI(boolean isRefreshServer) {
    	
    	// Does nothing when the configured target directory is empty or missing. With
    	// isRefreshServer, .info is passed to removeExceptDirectory. Otherwise Windows passes
    	// package-manager there while other platforms remove the target directory outright, and
    	// the SDK data path is then passed with keystore. No removal result is checked, and no
    	// shortcut is removed here.
    	String targetDir = contentProvier.getConfig().getTargetDir();
    	if(targetDir == null || targetDir.isEmpty() == true) return;

    	File targetDirFile = new File(targetDir);
    	if(targetDirFile.exists() == false) return;

        if(isRefreshServer) {
            PathUtil.removeExceptDirectory(targetDir, ".info");
        } else {
            if(PlatformUtil.isWindows()) {
                // keep the package-manager directory on Windows
                PathUtil.removeExceptDirectory(targetDir, "package-manager");
            } else {
            	PathUtil.remove(targetDir);
            }
            PathUtil.removeExceptDirectory(contentProvier.getSDKInfo().getSdkDataPath(), "keystore");
        }
    }

    /**
     * Removes the SDK target directory and, unless refreshing, the data and shortcuts.
     * 
     * @param isRefreshServer the is refresh server
     * @return false if the target directory could not be removed
     */
    public boolean removeSDKLegacy(boolean isRefreshServer) {

    	// An empty target directory counts as success. Outside Windows CLI mode, the whole target
    	// directory is removed, and a failure returns false before the data path or shortcuts are
    	// touched. In Windows CLI mode, package-manager is passed to removeExceptDirectory and its
    	// result is not checked. Only when not refreshing do the data-path step and
    	// removeShortcutMenu run.
    	String targetDir = contentProvier.getConfig().getTargetDir();
    	if(targetDir == null || targetDir.isEmpty() == true) return true;

        if(isCLIMode && PlatformUtil.isWindows()) {
            // keep the package-manager directory on Windows in CLI mode
            PathUtil.removeExceptDirectory(targetDir, "package-manager");
        } else {
            boolean val = PathUtil.remove(targetDir);
            if (!val) {
                return false;
            }
        }

        if (!isRefreshServer) {
            // Delete keystore
            PathUtil.removeExceptDirectory(
                    contentProvier.getSDKInfo().getSdkDataPath(), "keystore"); //$NON-NLS-1$

            // Remove shortcut to launch IM.
            logger.warn("Remove trash shortcuts."); //$NON-NLS-1$
            removeShortcutMenu();
        }
        return true;
    }

    /**
     * Checks if is command line interface mode.
     * 
     * @return true, if is CLI
     */
    public boolean isCLIMode() {

        return isCLIMode;
    }

    /**
     * Set the mode as command line interface mode.
     * 
     * @param isCLI the is cli
     */
    public void setCLIMode(boolean isCLI) {

        isCLIMode = isCLI;
    }

    /**
     * Get user password value.
     * 
     * @return user password
     */
    public String getUserPassword() {
        
        return userPassword;
    }
    
    /**
     * Set user password value.
     * 
     * @param userPassword user password
     */
    public void setUserPassword(String userPassword) {
        
        this.userPassword = userPassword;
    }
    
    /**
     * @return the process which is related with installation of the component.
     */
    public InstallProcess createInstallProcess(Component component, ICommonProgressMonitor monitor) {
    	// Only builds the process; it does no work until passed to submitInstallProcess.
    	return new InstallProcess(this, component, monitor);
    }

    /**
     * This static method is used for saving the information of a installed snapshot into
     * the config.
     * 
     * @throws UMException a UMException
     */
    private static void updateConfiguration(Config config, RepositoryManager repoMgr) throws UMException {
    	// Chooses the snapshot to record. With auto-update on, or a configured path that is null,
    	// empty or the text "null" in any case, the repository's latest snapshot is recorded, but
    	// only for a non-local server that has one. Otherwise the configured path is recorded.
    	// Local-image installs also store the image origin, and the config is saved every time.
    	String snapshotPath = config.getSnapshotPath(); 
        if(config.isAutoUpdate() || snapshotPath == null || snapshotPath.isEmpty() ||
                snapshotPath.equalsIgnoreCase("null")) {
            if(!repoMgr.isLocalServerType()) {
                if(repoMgr.getLatestSnapshot() != null) {
                    config.setInstalledSnapshot(repoMgr.getLatestSnapshot().getPath());
                }
            }
        } else {
            config.setInstalledSnapshot(snapshotPath);
        }
        
        if(config.getFromWhere() == Config.ConfDialog.LOCAL_IMAGE) { 
            ImageInformation info = new ImageInformation();
            config.setSDKImageOrigin(info.getSDKImageInfo());
        }
        
        config.saveConfig();
    }
    
    /**
     * @return the process which is related with uninstallation of the component.
     */
    public UninstallProcess createUninstallProcess(Component component,  ICommonProgressMonitor monitor) {
    	return new UninstallProcess(this, component, monitor);
    }

    /**
     * @return true if there are working processes.
     */
    public boolean existsWorkingProcesses() {
    	// True while any process is registered in the queue, including ones still waiting for a
    	// pool thread.
    	return processQueue.getProcessCount() > 0;
    }

    /*
     * controller only represents the queue manipulation.
     * not the task issue.
     * the task issue will be done by caller.
     */
    
    /**
     * Sends the install process to the queue controller.
     */
    public void submitInstallProcess(InstallProcess installProcess) {
    	// The process is registered in the queue before it is handed to the pool, so other
    	// processes' dependency lookups see it even while it waits for one of the 15 threads.
    	processQueue.addProcessQueue(contentProvier.getCompMgr(), installProcess.getComponent().getPackageName(), installProcess.getMonitor());
    	mainInstallThreadExecutor.submit(installProcess);
    }

    /**
     * Sends the uninstall process to the queue controller.
     */
    public void submitUninstallProcess(UninstallProcess uninstallProcess) {
    	// Same order as submitInstallProcess: register first, then submit.
    	processQueue.addProcessQueue(contentProvier.getCompMgr(), uninstallProcess.getComponent().getPackageName(), uninstallProcess.getMonitor());
    	mainInstallThreadExecutor.submit(uninstallProcess);
    }
    
    /**
     * Manage the list of the sdk components to be worked
     * for default dependency controlling.
     * @param component
     * @param monitor
     */
    public void addComponentToProcessQueue(Component component, ICommonProgressMonitor monitor) {
    	// Registers a component in the queue without submitting any task; the caller runs the work
    	// itself.
    	processQueue.addProcessQueue(contentProvier.getCompMgr(), component.getPackageName(), monitor);
    }
    
    public void threadForceShutdown() {
		// Calls shutdownNow and shutdown repeatedly until the pool reports both shut down and
		// terminated, without sleeping between attempts. Because the pool is static, every
		// controller loses it. The download manager and the install package manager are shut down
		// afterwards.
		while(!mainInstallThreadExecutor.isTerminated() || !mainInstallThreadExecutor.isShutdown()) {
			mainInstallThreadExecutor.shutdownNow();
			mainInstallThreadExecutor.shutdown();
		}
		downloadMgr.shutdown();
		if(installPackageManager != null)
			installPackageManager.shutdown();
	}

    /*
     * APIs related with 'uninstall all'
     */
    public HashMap<String, String> uninstallAll(IProgressMonitor monitor, boolean isRefreshServer) {
        // Works in two passes. First, every installed package's remove script runs in reverse of
        // the order from getOrderedRemovePackageSet. Then each top-level directory under the
        // target directory is deleted with a shell command, while plain files there are left for
        // removeSDKLegacy. Command failures go into the returned map as path to shell output;
        // other exceptions are only logged.
        HashMap<String, String> errorMap = new HashMap<String, String>();
        try {
            PackageSet installedPackages = packageManager.getInstalledPackages();
            PackageSet removablePackages = getOrderedRemovePackageSet(installedPackages);
            List<org.ixvanix.manager.pkg.Package> removalList = new ArrayList<org.ixvanix.manager.pkg.Package>();
            removalList.addAll(removablePackages);
            Collections.reverse(removalList);
            
            for( org.ixvanix.manager.pkg.Package pkg : removalList ) {
                monitor.subTask(String.format("Running remove script - [%s]", pkg.getPackageName()));
                // executeRemoveScriptOnly always returns true and logs its own failures, so one
                // broken script does not stop the rest.
                contentProvier.getInstController().executeRemoveScriptOnly(pkg);
            }
            
        	String targetDir = contentProvier.getConfig().getTargetDir();
        	File targetDirFile = new File(targetDir);
        	if(targetDir != null && !targetDir.isEmpty() && targetDirFile.exists()) {
        		File[] listFiles = targetDirFile.listFiles();
                if( listFiles != null){
                    for ( File file : listFiles ) {
                        if(file.isDirectory()){
                            String[] cmd = null;
                            int exitCode = 0;
                            monitor.subTask(String.format("Removing - [%s]", file.getName()));
                            ShellParser sparser = new ShellParser();
                            try {
                                if(PlatformUtil.isWindows()) {
                                    // in CLI mode, keep the '.old' files of package-manager
                                    if(isCLIMode && file.getName().equals("package-manager")) {
                                        // In Windows CLI mode, the direct children of
                                        // package-manager are deleted except names ending in .old,
                                        // compared case-insensitively. Failures here are logged
                                        // but not added to the error map, and rmdir is not run for
                                        // this directory.
                                        File[] pmFiles = file.listFiles();
                                        if(pmFiles != null) {
                                            for (File pmFile : pmFiles) {
                                                if(pmFile.getName().toLowerCase().endsWith(".old") == false) {
                                                    boolean result = pmFile.delete();
                                                    if(!result) {
                                                        logger.error("Couldn't delete the file: " + pmFile);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // rmdir /s /q removes the whole tree without prompting,
                                        // and rm -rf does the same elsewhere; both report failure
                                        // through the exit code checked below.
                                        cmd = new String[] {"cmd", "/c", "rmdir", "/s", "/q", file.getAbsolutePath()};
                                        exitCode = ShellUtil.execute(cmd, sparser);
                                    }
                                } else {
                                    cmd = new String[] {"rm", "-rf", file.getAbsolutePath()};
                                    exitCode = ShellUtil.execute(cmd, sparser);                                    
                                }
                            } catch (IMShellCommandFail e) {
                                // A failed launch is treated like a non-zero exit, so the path
                                // goes into the error map with whatever output the parser holds.
                                exitCode = -1;
                            } catch (Exception e) {
                                exitCode = -1;
                            }
                            if ( exitCode == 0 ) {
                                logger.trace( "Deleted -> " + file.getAbsolutePath() );
                            }
                            else {
                                logger.error( "Delete failed -> " + file.getAbsolutePath() );
                                logger.trace( sparser.getOutputMessage() );
                                errorMap.put(file.getAbsolutePath(), sparser.getOutputMessage());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.throwing(e);
        } finally {
        	// removeSDKLegacy runs whenever the target directory still exists, even after an
        	// exception in the passes above, and its return value is ignored.
        	String targetDir = contentProvier.getConfig().getTargetDir();
        	if(targetDir != null && !targetDir.isEmpty() && new File(targetDir).exists()) {
        		removeSDKLegacy(isRefreshServer);
        	}
        }
        return errorMap;
    }

    /**
     * Builds an order in which each package follows every name in its getDependentPackageNames. A
     * package moves from original to returnSet once none of those names is still in original.
     * Example: A lists B and B lists nothing; B moves first (in the same pass if visited earlier,
     * otherwise the next pass), giving [B, A], which uninstallAll reverses. The set passed in is
     * emptied as a side effect, and the outer loop stops only when it is empty.
     */
    private PackageSet getOrderedRemovePackageSet(PackageSet original) {
        PackageSet returnSet = new PackageSet();
        
        while ( true ) {
            PackageSet clone = original.clone();
            for ( org.ixvanix.manager.pkg.Package pkg : clone ) {
                Collection<String> dependentPackageNames = pkg.getDependentPackageNames();
                if ( dependentPackageNames != null && !dependentPackageNames.isEmpty() ) {
                    int dependentCount = dependentPackageNames.size();
                    int currentCount = 0;
                    for ( String pkgName : dependentPackageNames ) {
                        // Both increments below fire only when the name is absent from original,
                        // so a name counts as satisfied whether it was ordered earlier or was
                        // never among the packages; names still pending keep the count short.
                        org.ixvanix.manager.pkg.Package packageFromOrignial = original.getPackageByName(pkgName);
                        if ( packageFromOrignial != null ) {
                            // dependency not yet ordered
                        }
                        else{
                            org.ixvanix.manager.pkg.Package packageFromReturn = returnSet.getPackageByName(pkgName);
                            if ( packageFromReturn != null ) {
                                ++ currentCount;
                            }

                            if ( packageFromReturn == null && packageFromOrignial == null ) {
                                ++ currentCount;
                            }
                        }
                    }
                    if ( dependentCount == currentCount ) {
                        returnSet.add(pkg);
                        original.remove(pkg);
                    }
                }
                else{
                    returnSet.add(pkg);
                    original.remove(pkg);
                }
            }
            if ( original.isEmpty() ){
                break;
            }
        }
        return returnSet;
    }
    
    /**
     * Uses the codes from executeRemoveScript: 0 for success, 1 for a false result, 2 for no
     * script file. Any exception is logged and treated as 1. The code is only logged, and the
     * method returns true in every case.
     */
    public boolean executeRemoveScriptOnly( org.ixvanix.manager.pkg.Package pkg ) {
        logger.info( "[" + pkg + "] uninstall start" );

        int resultRemoveScript = 0;
        try {
            // 1. execute a removeScript
            resultRemoveScript = executeRemoveScript( pkg );
        } catch (Exception e) {
            logger.error( e.getMessage() );
            resultRemoveScript = 1;
        }

        if ( resultRemoveScript == 0 )
            logger.info( "Execute remove script success." );
        else if ( resultRemoveScript == 1 )
            logger.error( "Execute remove script fail." );
        else if ( resultRemoveScript == 2 )
            logger.info( "This package does not need a remove script." );

        return true;
    }

    /**
     * The script path comes from PackageUtil.getRemoveScriptLocalPath, and a missing file returns
     * 2. A false result from ShellUtil.executeScript gives 1, and IMShellCommandFail becomes
     * REMOVE_SCRIPT_ERROR for the package. Any other UMException from executeScript propagates
     * unchanged.
     */
    private int executeRemoveScript( org.ixvanix.manager.pkg.Package pkg ) throws UMException {
        logger.info( "executeRemoveScript => " + pkg.getRemoveScript() );

        String script = PathUtil.get( PackageUtil.getRemoveScriptLocalPath(contentProvier.getSDKInfo(), pkg) ); 

        File scriptFile = new File( script );
        if ( scriptFile.exists() ) {
            try {
                ShellParser parser = new ShellParser();
                boolean result =
                        ShellUtil.executeScript(contentProvier.getSDKInfo(), this, scriptFile, pkg.getPackageName(), parser);
                if ( !result ) {
                    return 1;
                }
            } catch (IMShellCommandFail e) {
                logger.throwing( e );
                throw new UMException(ErrorCode.REMOVE_SCRIPT_ERROR,
                		pkg.getPackageName()); 
            }
        } else {
            // no remove script for this package
            return 2;
        }

        return 0;
    }
    
    /**
     * Runs only when no package at all is recorded as installed, and installs the untouchable
     * packages directly on the calling thread. For each name the package manager knows, it fetches
     * the archive and unzips it into install path/temp/<name>. It then moves the files into place,
     * records the file list, checks the files and runs the install script. Last, it saves the
     * remove script, deletes the temp directory and records the package. The first failing step
     * throws a UMException.
     */
    public void checkAndInstallUntouchablePackage() throws UMException {
        // only when no package is installed yet
        PackageSet installedPackages = packageManager.getInstalledPackages();
        if(installedPackages.isEmpty() == true) {
            ArrayList<String> untouchablePackageList = contentProvier.getInstController().getUntouchablePackageList();
            for( String pName : untouchablePackageList ) {
                org.ixvanix.manager.pkg.Package pkg = packageManager.getPackageByName(pName);
                if(pkg == null) continue;
                
                String targetDir = contentProvier.getSDKInfo().getInstalledPath();
                
                String downloadTargetPath = contentProvier.getInstController().getDownloadTargetPath(pkg);
                // A local-server repository is read from its image archive; otherwise the package
                // URL is downloaded to the same target path with Downloader and a null progress
                // monitor.
                if(contentProvier.getRepoMgr().isLocalServerType()) {
                    downloadFromLocal(downloadTargetPath, pkg, false);
                } else {
                    URL downloadFileURL = pkg.getURL();
                    Downloader mDownloader = 
                            new Downloader(contentProvier.getConfig(),
                                                    downloadFileURL, 3);
                    mDownloader.download(downloadTargetPath, 0, -1, new NullDownloadProgressMonitor());
                }
                
                String tempDir = PathUtil.get( targetDir, "temp", pkg.getPackageName() );    
                File tmpDir = new File(tempDir);
                // A leftover temp directory from an earlier attempt is removed first; otherwise
                // its files would be moved into the target along with the new ones. A failed
                // removal is only logged.
                if (tmpDir.exists()) {
                    boolean val = PathUtil.remove(tmpDir);
                    if (!val) {
                        // error message 
                        logger.error("Fail to delete " + tmpDir); 
                    }
                }

                // unzip
                String filePath = contentProvier.getInstController().getDownloadTargetPath(pkg);
                // ZipLibrary receives a file-list path named <package>.list inside the temp
                // directory; movePackageInstalledList works from that temp directory afterwards.
                String installedFileListPath = PathUtil.get(tmpDir.getAbsolutePath(), pkg.getPackageName() + ".list"); //$NON-NLS-1$
                ZipLibrary zlib = null; 
                try {
                    zlib = new ZipLibrary(filePath, installedFileListPath);
                } catch (UMException e) {
                    logger.throwing(e);
                    throw e;
                }
                // An unzip error stops the install before anything is moved or recorded.
                try {
                    // ZipLibrary is closed in finally whether or not unzip succeeded; both
                    // IOException and any other exception become CANNOT_UNZIP_FILE carrying the
                    // archive path.
                    zlib.unzip(tempDir, new NullDownloadManagerMonitor(), pkg.getUncompressedPackageSize());
                } catch (IOException e) {
                    logger.throwing(e);
                    throw new UMException(ErrorCode.CANNOT_UNZIP_FILE, filePath, e);
                } catch (Exception e) {
                    logger.throwing(e);
                    throw new UMException(ErrorCode.CANNOT_UNZIP_FILE, filePath, e);
                } finally {
                    zlib.close();
                }
                
                // move installable files to target directory
                PackageInstaller.moveToTargetDirectoryFromTempDirectory(tempDir, targetDir);
                
                // A false result means the package's file list could not be written, and it is
                // reported with the <name>.list file name.
                if ( !PackageInstaller.movePackageInstalledList(contentProvier.getSDKInfo(), tempDir, pkg) ) {
                    throw new UMException(ErrorCode.FAILED_TO_WRITE_PACKAGE_INSTALL_LIST_FILE,
                            pkg.getPackageName() + ".list");
                }
                
                // Make sure that every installed files are written at installedfile
                // if there are not installed one, install from temp folder
                PackageInstaller.checkAllFilesAreInstalledProperly(contentProvier.getSDKInfo(), 
                		pkg, contentProvier.getInstController(), new NullInstallUninstallPackageProgressMonitor());
                
                try {
                    // A false script result removes the temp directory and throws. That throw, and
                    // any UMException from the script run, are both replaced by a new
                    // INSTALL_SCRIPT_ERROR carrying only the package name. The temp directory is
                    // removed only on the false-result path.
                    if(!PackageInstaller.executeInstallScript(contentProvier.getSDKInfo(),
                    		contentProvier.getInstController(), pkg, tempDir)) {
                        logger.error("Fail to execute install script.");
                        PathUtil.remove(tempDir);
                        throw new UMException(ErrorCode.INSTALL_SCRIPT_ERROR,
                                pkg.getPackageName());
                    }
                } catch (UMException E) { 
                    throw new UMException(ErrorCode.INSTALL_SCRIPT_ERROR,
                            pkg.getPackageName());
                }

                // If the remove script cannot be saved, the temp directory is removed and
                // SAVING_REMOVE_SCRIPT_FAILED is thrown before the package is recorded as
                // installed.
                boolean saveRemoveScript =
                        PackageInstaller.moveRemoveScript(contentProvier.getSDKInfo(),
                        		tempDir, pkg, new NullInstallUninstallPackageProgressMonitor());
                
                // save remove script
                if (!saveRemoveScript) {
                    PathUtil.remove(tempDir);
                    throw new UMException(ErrorCode.SAVING_REMOVE_SCRIPT_FAILED,
                            pkg.getPackageName());
                }
                PathUtil.remove(tempDir);
                
                // The installed list is saved after every package, so a failure on a later package
                // leaves the earlier ones recorded.
                packageManager.addPackageToInstalledPackages(pkg);

                packageManager.saveInstalledList();
            }
        }
    }
    
    /**
     * Extracts one package file from a local archive instead of downloading it. With isExtra, the
     * archive is the extension repository's cached zip located from the base URL; otherwise it is
     * the repository manager's image file. The downloadPath argument is overwritten, and the file
     * goes into temp download directory / URL-encoded base URL, the directory
     * getDownloadTargetPath also uses. Returns the size from unzipSelectedList.
     */
    private long downloadFromLocal(String downloadPath, org.ixvanix.manager.pkg.Package downlodPkg, boolean isExtra) throws UMException {
        long size = 0;
        
        List<String> fileNames = new ArrayList<String>();
        fileNames.add(downlodPkg.getFileName());
        
        String repository = downlodPkg.getBaseURL().toString();
        ZipLibrary zipLibrary = null;
        if(isExtra) {
            String cacheDirPath = null;
            if(repository.startsWith("file:")) { //$NON-NLS-1$
                cacheDirPath = NetworkUtil.getRemoveFileURL(repository);
            } else {
                cacheDirPath = NetworkUtil.getPathFromURL(downlodPkg.getBaseURL().toExternalForm());
            }
            String repoId = downlodPkg.getExtensionServer();
            
            String cachedZipFilePath = PathUtil.get(cacheDirPath, contentProvier.getExtRepoMgr().getExtensionFileName(repoId));
            zipLibrary = new ZipLibrary(cachedZipFilePath, null);
        } else {
            zipLibrary = new ZipLibrary(contentProvier.getRepoMgr().getImageFileName(), null);
        }
        
        String encodeRepository = null;
        try {
            encodeRepository = URLEncoder.encode(repository, "UTF-8"); //$NON-NLS-1$ 
        } catch (UnsupportedEncodingException e) {
            logger.throwing(e);
        }
        
        downloadPath = PathUtil.get(Config.getTempDownloadDirectory(contentProvier.getSDKInfo()), encodeRepository);
        try {
            size = zipLibrary.unzipSelectedList(downloadPath, fileNames);
        } finally {
            zipLibrary.close();
        }
        
        return size;
    }
    
    /**
     * Exposes this controller's own DownloadManager, the same one threadForceShutdown shuts down.
     */
    public DownloadManager getDownloadMgr() {
        return downloadMgr;
    }
    
    /**
     * Exposes the InstallPackageManager that install requests go to and that threadForceShutdown
     * shuts down.
     */
    public InstallPackageManager getInstPkgMgr() {
        return installPackageManager;
    }
}
