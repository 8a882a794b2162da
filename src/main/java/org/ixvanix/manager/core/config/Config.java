package org.ixvanix.manager.core.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.model.ImageFileInfo;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.PlatformUtil;

public class Config implements Cloneable {
	// //////////////////////////////////////////////////////////////////////////
	/*
	 * Properties
	 */
	public static int timer = 30;
	
	/**
	 * Internal variable.
	 */
	private static final String MANAGER_CONFIG_DIRECTORY = ".package-manager";
	public static final String IMAGE_EXTRACT_CACHE_DIRECTORY = "image-cache";
	public static final String EXTENSION_CACHE_DIRECTORY = "extension-cache";
	public static final String INFO_DIRECTORY = ".info";
	private static final String MANAGER_VERSION_FILE = "VERSION";
	public static final String REPOSITORY_DISTRIBUTION_INFO_FILE = "distribution.info";
	public static final String REPOSITORY_SNAPSHOT_INFO_FILE = "snapshot.info";
	public static final String EXTENSION_INFO_XML_FILE = "extension_info.xml";
	public static final String ALTERNATIVE_INFO_XML_FILE = "alternative_info.xml";
	private static final String REPOSITORY_DEFAULT_TYPE = "develop";
	private static final String TEMP_DOWNLOAD_DIRECTORY = ".downloads";
	private static final String MANAGER_DEFAULT_REPO_CONFIG_FILE_NAME = "repository.info";
	private static final String PROXY_CONFIGURATION_FILE_NAME = "proxy.conf";
	private static final String INSTALL_MANAGER_IMAGE_DOWNLOAD_DIRECTORY_NAME = "image";

	public static final String PACKAGE_LIST_FILE_LINUX_32 = "pkg_list_ubuntu-32";
	public static final String PACKAGE_LIST_FILE_LINUX_64 = "pkg_list_ubuntu-64";
	public static final String PACKAGE_LIST_FILE_WINDOWS_32 = "pkg_list_windows-32";
	public static final String PACKAGE_LIST_FILE_WINDOWS_64 = "pkg_list_windows-64";
	public static final String PACKAGE_LIST_FILE_MACOS_64 = "pkg_list_macos-64";
	
	public static final String INSTALLED_PACKAGE_LIST_FILE_NAME = "installedpackage.list";
	public static final String TEMP_DIRECTORY = "temp";
	public static final String DATA_DIRECTORY = "data";
	
	/**
	 * An empty string means no local repository is selected.
	 */
	private String localRepository = "";
	
	public enum ConfDialog {
		NORMAL, SNAPSHOT, LOCAL_IMAGE
	};

	private ConfDialog fromWhere = ConfDialog.NORMAL;

	/*
	 * Define Enum type for differentiate Type.
	 */
	public enum ServerType {
		SNAPSHOT("snapshot"), LOCAL("local");

		private String type = "";

		//constructor
		ServerType(String type) 
		{
			this.type = type;
		}

		//method
		public String toString() {
			return type;
		}
	}

	private ConfigFile installedConfigFile = null;
	private ProxyConfigFile proxyConfig = null;
	private RepoHistoryFile repoHistoryFile = null;
	private String managerVersion = null;
	private String mTargetDir = "";
	private String mSdkDataDir = "";
	private ServerType currentServerType = ServerType.SNAPSHOT;
	private ImageFileInfo currentImageFileInfo = null;

	// //////////////////////////////////////////////////////////////////////////
	/*
	 * ContentProvider field
	 */
	private ContentProvider contentProvider;
	// //////////////////////////////////////////////////////////////////////////
	
	// //////////////////////////////////////////////////////////////////////////
	/*
	 * Install Manager executable path
	 */
	public static String executablePath = null;
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Exit Code for Installer
	 */
	public static final int EXITCODE_NORMAL = 0;
	public static final int EXITCODE_ERROR = 4;

	// //////////////////////////////////////////////////////////////////////////
	/*
	 * Log4j Logging
	 */
	private static final Logger logger = Log.getLogger(Config.class);
	// //////////////////////////////////////////////////////////////////////////


	/**
	 * Constructor
	 */
	public Config(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;

		this.installedConfigFile = new ConfigFile();
		this.proxyConfig = new ProxyConfigFile();
		this.repoHistoryFile = new RepoHistoryFile();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Returns a copy bound to the given provider. super.clone() is shallow, so the four mutable
	 * members are cloned here; otherwise the copy and the original would share and change the same
	 * config, proxy, history and image objects. The strings and enums left shared are immutable.
	 */
	public Object clone(ContentProvider contentProvider) throws CloneNotSupportedException {
		Config config = (Config)this.clone();
		config.contentProvider = contentProvider;
		
		if( this.installedConfigFile != null )
			config.installedConfigFile = (ConfigFile) this.installedConfigFile.clone();
		
		if( this.proxyConfig != null )
			config.proxyConfig = (ProxyConfigFile) this.proxyConfig.clone();
		
		if( this.repoHistoryFile != null) 
			config.repoHistoryFile = (RepoHistoryFile) this.repoHistoryFile.clone();
		
		if( this.currentImageFileInfo != null)
			config.currentImageFileInfo = (ImageFileInfo) this.currentImageFileInfo.clone();
		
		return config;
	}

	/**
	 * Init Config.
	 * 
	 * @throws UMException
	 */
	public void init() throws UMException {
		/*
		 * Load installed configuration file.
		 */
		logger.trace("\tLoad installed configuration file. => " + installedConfigFile.getConfigPath());
		// This must run before the history step below, which records
		// installedConfigFile.getRepository(). getConfigFilePath returns null when repository.info
		// is absent.
		installedConfigFile.load(Config.getConfigFilePath(contentProvider.getSDKInfo()));
		
		/*
		 * Load Package Manager version.
		 */
		logger.trace("\tSet Package Manager version.");
		loadManagerVerion();

		/*
		 * Load proxy configuration.
		 */
		logger.trace("\tLoad proxy configuration.");
		// Proxy settings are loaded only if proxy.conf already exists; otherwise proxyConfig keeps
		// its defaults.
		if (Config.getProxyConfFilePath(contentProvider.getSDKInfo()) != null) {
			proxyConfig.load(Config.getProxyConfFilePath(contentProvider.getSDKInfo()));
		}
		

		/*
		 * Load repository history information.
		 * Set current repository history
		 */
		logger.trace("\tLoad repository history and set current repository history.");
		repoHistoryFile.load(contentProvider.getSDKInfo());
		repoHistoryFile.addRepoHistory(contentProvider.getSDKInfo(), installedConfigFile.getRepository());
		
		/*
		 * Load SDK installed path and data path.
		 */
		logger.trace("\tLoad SDK installed path and data path.");
		// An empty installed path leaves the target directory unchanged, which is "" unless
		// setTargetDir was called earlier. The data directory is always overwritten.
		if( !contentProvider.getSDKInfo().getInstalledPath().isEmpty() )
			this.setTargetDir(contentProvider.getSDKInfo().getInstalledPath());
		
		this.setSdkDatatDir(contentProvider.getSDKInfo().getSdkDataPath());
	}

	/**
	 * Get Package Manager configuration home directory.
	 * 
	 * @return configuration home directory path
	 */
	public static String getManagerConfigHome() {
		// Platforms other than Linux, macOS and Windows fall back to the home directory, as Linux
		// does.
		if( PlatformUtil.isLinux() || PlatformUtil.isMacOS() ) {
			return PathUtil.getFromHome(MANAGER_CONFIG_DIRECTORY);
		} else if(PlatformUtil.isWindows()) {
			return PathUtil.getFromAppData(MANAGER_CONFIG_DIRECTORY);
		} else {
			return PathUtil.getFromHome(MANAGER_CONFIG_DIRECTORY);
		}
	}

	/**
	 * Set target directory which Package Manager will manage.
	 * 
	 * @param targetDir
	 *            target directory path.
	 */
	public void setTargetDir(String targetDir) {
		this.mTargetDir = targetDir;
	}

	/**
	 * Set target data directory for user
	 * 
	 * @param dataDir
	 */
	public void setSdkDatatDir(String dataDir) {
		this.mSdkDataDir = dataDir;
	}

	/**
	 * Get {@link ConfigFile} object.
	 * 
	 * @return
	 */
	public ConfigFile getConfigFile() {
		return this.installedConfigFile;
	}

	/**
	 * Get {@link ProxyConfigFile} object.
	 * 
	 * @return
	 */
	public ProxyConfigFile getProxyConfig() {
		return this.proxyConfig;
	}

	private String[] getSDKRepositories() {
		String repo = installedConfigFile.getRepository();
		
		String[] repos = repo.split(",");
		
		for( int i=0; i < repos.length; i++ ) {
			repos[i] = repos[i].trim();
		}

		return repos;
	}

	/**
	 * Get current repository list.
	 * 
	 * @return Collection of repository strings.
	 */
	public Collection<String> getSDKRepositoryList() {
		String[] repos = getSDKRepositories();
		
		// Arrays.asList returns a fixed-size view of the array; add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(repos);
	}

	/**
	 * Get snapshot repository path.
	 * 
	 * @return String of snapshot repository path.
	 */
	public String getSnapshotPath() {
		return installedConfigFile.getSnapshotPath();
	}

	/**
	 * Get AutoUpdate setting.
	 * 
	 * @return boolean of AutoUpdate setting.
	 */
	public boolean isAutoUpdate() {
		return installedConfigFile.isAutoUpdate();
	}

	/**
	 * Set snapshot path.
	 * 
	 * @param snapshotPath
	 */
	public void setSnapshotPath(String snapshotPath) {
		installedConfigFile.setSnapshotPath(snapshotPath);
	}

	/**
	 * Get installed snapshot path.
	 * 
	 * @return String of installed snapshot path.
	 */
	public String getInstalledSnapshot() {
		return installedConfigFile.getInstalledSnapshot();
	}

	/**
	 * Set installed snapshot path.
	 * 
	 * @param snapshot
	 */
	public void setInstalledSnapshot(String snapshot) {
		installedConfigFile.setInstalledSnapshot(snapshot);
	}

	/**
	 * Get SDK Image Origin
	 * 
	 * @return String of SDK Image Origin.
	 */
	public String getSDKImageOrigin() {
		return installedConfigFile.getSDKImageOrigin();
	}

	/**
	 * Set SDK Image Origin
	 * 
	 * @param imageOrigin
	 */
	public void setSDKImageOrigin(String imageOrigin) {
		installedConfigFile.setSDKImageOrigin(imageOrigin);
	}

	/**
	 * Get current SDK distribution server URL.
	 * 
	 * @return String of current SDK distribution server URL.
	 */
	public String getDistributionURL() {
		String distributionURL = null;
		
		if( currentServerType == ServerType.SNAPSHOT ) {
			String[] repos = getSDKRepositories();
			// This is true only for settings such as "," that split into no entries at all.
			if( repos.length <= 0 )
				return null;
			
			// Every entry gets the distribution appended, but only the first repository is
			// returned.
			for( int i=0; i < repos.length; i++ ) {
				repos[i] = addDistribution(repos[i]);
			}
			
			distributionURL = repos[0];
		} else {
			// In local mode, a local repository chosen through saveSnapshotSettings takes
			// precedence over the recorded SDK image origin.
			if(localRepository.isEmpty())
				distributionURL = getSDKImageOrigin();
			else
				distributionURL = localRepository;
		}

		return distributionURL;
	}

	/**
	 * Get current release note file URL.
	 * 
	 * @return String
	 */
	public String getReleaseNoteUrl() {
		return installedConfigFile.getReleaseNoteUrl();
	}

	/**
	 * add Distribution URL to repository URL.
	 * 
	 * @param repository
	 * @return String
	 */
	private String addDistribution(String repository) {
		// Null or empty repositories are passed through unchanged, so no URL is built from just
		// the distribution.
		if (repository == null || repository.isEmpty()) {
			return repository;
		}

		String distribution = installedConfigFile.getDistribution();

		// With no distribution configured, the "develop" distribution is used.
		if (distribution == null || distribution.isEmpty()) {
			return NetworkUtil.getURL(repository, REPOSITORY_DEFAULT_TYPE);

		} else
			return NetworkUtil.getURL(repository, distribution);
	}

	/**
	 * Apply snapshot settings to the configuration.
	 * 
	 * @param repository
	 * @param distribution
	 * @param snapshotPath
	 * @param originRepo
	 * @param distributionId
	 * @param isAutoUpdate
	 */
	public void saveSnapshotSettings(String repository, String distribution,
			String snapshotPath, String originRepo, String distributionId,
			boolean isAutoUpdate) {
		// Snapshot mode keeps the existing repository when the argument is null or empty. It also
		// clears localRepository so a later switch to local mode does not reuse a stale path.
		if( currentServerType == ServerType.SNAPSHOT ) {
			if (repository != null && !repository.isEmpty())
				installedConfigFile.setRepository(repository);
	
			if (isAutoUpdate)
				installedConfigFile.setAutoUpdate(true);
			else
				installedConfigFile.setAutoUpdate(false);
	
			installedConfigFile.setSnapshotPath(snapshotPath);
			this.localRepository = "";
		} else {
			// Local mode stores the repository as a file URL and turns off snapshot path and auto
			// update. The configured repository becomes originRepo, so the remote server is kept
			// for later.
			localRepository = NetworkUtil.getFileURL(repository);
			installedConfigFile.setSnapshotPath("");
			installedConfigFile.setAutoUpdate(false);
			if( originRepo != null && !originRepo.isEmpty() ) {
				installedConfigFile.setRepository(originRepo);
			}
		}
		
		if (distribution != null && !distribution.isEmpty())
			installedConfigFile.setDistribution(distribution);
		
		// A null id is stored as "", so the distribution id is always overwritten, unlike the
		// distribution itself.
		if( distributionId == null )
			distributionId = "";
		
		installedConfigFile.setDistributionId(distributionId);
	}

	/**
	 * Apply proxy settings to the proxy configuration.
	 * 
	 * @param proxyType
	 * @param proxyHost
	 * @param proxyPort
	 */
	public void saveProxySettings(ProxyConfigFile.ProxyType proxyType, String proxyHost,
			String proxyPort) {
		// Each null argument leaves the current proxy value unchanged, so callers can update one
		// field at a time.
		if (proxyType != null)
			proxyConfig.setProxyType(proxyType.toString());

		if (proxyHost != null)
			proxyConfig.setProxyServer(proxyHost);

		if (proxyPort != null)
			proxyConfig.setProxyPort(proxyPort);
	}

	/**
	 * Get target directory property
	 * 
	 * @return
	 */
	public String getTargetDir() {
		return mTargetDir;
	}

	/**
	 * Get SDK User Data Home Directory
	 * 
	 * @return SDK User Data Home Directory path
	 */
	public String getSdkDataDir() {
		return mSdkDataDir;
	}

	/**
	 * Load Package Manager version from {@link #MANAGER_VERSION_FILE} file
	 */
	private void loadManagerVerion() {
		// Sources are tried in order: the VERSION file next to the executable jar, then the
		// bundled resource copied to a temp file, then "0.0.0". After this method, managerVersion
		// is never null.
		File versionFile = new File(PathUtil.get(PathUtil.getExecutableJarParentDir(), MANAGER_VERSION_FILE));
		loadManagerVerionFromFile(versionFile);
		if (this.managerVersion == null) {
			try {
				versionFile = PathUtil.getTempFileFromResource("/" + MANAGER_VERSION_FILE, "im_version", "");
				this.loadManagerVerionFromFile(versionFile);
			} catch (IOException e) {
				this.managerVersion = null;
			}
		}
		if (this.managerVersion == null) {
			this.managerVersion = "0.0.0";
		}
	}
	
	/**
	 * Reads only the first line of the file. Any read failure is logged, and managerVersion then
	 * keeps its previous value, which lets the caller try the next source.
	 */
	private void loadManagerVerionFromFile(File versionFile) {
		if( versionFile != null && versionFile.exists() ) {
			FileReader fReader = null;
			BufferedReader bReader = null;
			String line = "";
			try {
				fReader = new FileReader(versionFile);
				bReader = new BufferedReader(fReader);
				line = bReader.readLine();
				// An empty first line still counts as a version, so managerVersion becomes "" and
				// the "0.0.0" default is not applied.
				if (line != null) {
					this.managerVersion = line;
					logger.trace("\tCurrent version file path => " + versionFile.getCanonicalPath());
					logger.trace("\tPackage Manager version : " + this.managerVersion);
				}
			} catch (Throwable e1) {
				logger.error(e1.getMessage());
			} finally {
				// Both readers are closed separately, and close failures are ignored so one
				// failure does not skip the other close.
				if (fReader != null)
					try {
						fReader.close();
					} catch (IOException e) {
						
					}
				if (bReader != null)
					try {
						bReader.close();
					} catch (IOException e) {
						
					}
			}
		}
	}

	/**
	 * Get current Package Manager version
	 * 
	 * @return Package Manager version.
	 */
	public String getManagerVersion() {
		return this.managerVersion;
	}

	/**
	 * Configuration file path for installer home.
	 * 
	 * @param sdkInfo
	 * @return configuration file full path, or null if the file does not exist
	 */
	private static String getConfigFilePath(SDKInfo sdkInfo) {
		// Returns null and logs an error when repository.info is missing; callers receive the
		// null.
		File installedConfFile = new File(PathUtil.getFromInstalledPath(sdkInfo, INFO_DIRECTORY, MANAGER_DEFAULT_REPO_CONFIG_FILE_NAME));

		if (installedConfFile.exists())
			return installedConfFile.getAbsolutePath();
		else
			logger.error("Cannot get configuration file.(" + MANAGER_DEFAULT_REPO_CONFIG_FILE_NAME + ") => " + installedConfFile.getAbsolutePath());

		return null;
	}

	/**
	 * Default proxy configuration file path for installer home.
	 * 
	 * @param sdkInfo
	 * @return configuration file full path, or null if the file does not exist
	 */
	private static String getProxyConfFilePath(SDKInfo sdkInfo) {
		File proxyConfFile = new File(PathUtil.getFromInstalledPath(sdkInfo, INFO_DIRECTORY, PROXY_CONFIGURATION_FILE_NAME));
		if (proxyConfFile.exists()) {
			return proxyConfFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Save configuration to file.
	 */
	public void saveConfig() throws UMException {
		// Unlike init, this writes to the fixed path even if the file does not exist yet.
		String confFilePath = PathUtil.getFromInstalledPath(contentProvider.getSDKInfo(), PathUtil.get(INFO_DIRECTORY, MANAGER_DEFAULT_REPO_CONFIG_FILE_NAME));
		
		this.installedConfigFile.saveConfig(confFilePath);			
	}

	/**
	 * Save proxy configuration.
	 */
	public void saveProxyConfig() throws UMException {
		logger.trace("Save proxy configuration.");
		// When proxy.conf does not exist yet, the same path under the info directory is built so
		// the save creates it there.
		if (Config.getProxyConfFilePath(contentProvider.getSDKInfo()) == null) {
			File proxyConf = new File(PathUtil.getFromInstalledPath(contentProvider.getSDKInfo(), INFO_DIRECTORY, PROXY_CONFIGURATION_FILE_NAME));
			this.proxyConfig.saveProxyConfig(proxyConf.getAbsolutePath());
		} else {
			this.proxyConfig.saveProxyConfig(Config.getProxyConfFilePath(contentProvider.getSDKInfo()));
		}
	}

	/**
	 * Get temp download directory (.downloads).
	 * 
	 * @param sdkInfo
	 * @return temp download directory full path
	 */
	public static String getTempDownloadDirectory(SDKInfo sdkInfo) {
		return PathUtil.getFromInstalledPath(sdkInfo, INFO_DIRECTORY, TEMP_DOWNLOAD_DIRECTORY);
	}

	/**
	 * Get download package path.
	 * 
	 * @return download package full path
	 */
	public String getDownloadPkgPath() {
		String repository = null;
		
		// Local images share one fixed download folder, "image", whatever their source.
		if( currentServerType == ServerType.LOCAL ) {
			repository = INSTALL_MANAGER_IMAGE_DOWNLOAD_DIRECTORY_NAME;
		} else {
			String repo = getConfigFile().getRepository();
			String distribution = getConfigFile().getDistribution();
	
			repository = NetworkUtil.getURL(repo, distribution);
		}
		
		String encodeRepository = null;
		try {
			encodeRepository = URLEncoder.encode(repository, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.throwing(e);
			// Returns null here, as encodeRepository is still unset.
			return encodeRepository;
		}

		return PathUtil.get(getTempDownloadDirectory(contentProvider.getSDKInfo()), encodeRepository);
	}
	
	/**
	 * Get local repository path.
	 * 
	 * @return local repository path
	 */
	public String getLocalRepository() {
		return this.localRepository;
	}
	
	/**
	 * Get repository history.
	 * 
	 * @return ArrayList<String> of repository history.
	 */
	public ArrayList<String> getRepoHistory() {
		return this.repoHistoryFile.getRepoHistory();
	}
	
	/**
	 * Add new repository history.
	 * 
	 * @param changeServerUrl
	 */
	public void addRepoHistory(String changeServerUrl) {
		this.repoHistoryFile.addRepoHistory(contentProvider.getSDKInfo(), changeServerUrl);
	}
	
	/**
	 * Set Server Type(Snapshot, Local)
	 * 
	 * @param sType
	 */
	public void setServerType(ServerType sType) {
		this.currentServerType = sType;
	}

	/**
	 * Get Server Type
	 * 
	 * @return current ServerType.
	 */
	public ServerType getServerType() {
		return this.currentServerType;
	}

	/**
	 * Set ImageFileInfo object.
	 * 
	 * @param info
	 */
	public void setImageFileInfo(ImageFileInfo info) {
		this.currentImageFileInfo = info;
	}

	/**
	 * Get ImageFileInfo object.
	 * 
	 * @return ImageFileInfo object.
	 */
	public ImageFileInfo getImageFileInfo() {
		return this.currentImageFileInfo;
	}

	/**
	 * Get the value of fromWhere
	 * 
	 * @return the fromWhere
	 */
	public ConfDialog getFromWhere() {
		return fromWhere;
	}

	/**
	 * @param fromWhere
	 *            the fromWhere to set
	 */
	public void setFromWhere(ConfDialog fromWhere) {
		this.fromWhere = fromWhere;
	}
}
