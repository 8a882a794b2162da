/*
 * Writes a JSON snapshot of the package manager's recent packages into a cache directory kept for
 * each SDK install, and returns paths to the newest snapshot. The directory sits under the manager
 * config home and is named by the MD5 hex of the SDK install path. Each snapshot name carries a
 * millisecond timestamp, so sorting the names sorts the snapshots by age. savePackageInfoToFile
 * trims old snapshots, turns each recent package into an SDKPackage, serializes them as an
 * SDKPackageMap with Gson and moves a temp file into place. getLatesCache and the two
 * get...PackageInfo methods read back the newest name, and every member is static.
 */
package org.ixvanix.manager.svc.sdkutils;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.pkg.PackageManager;
import org.ixvanix.manager.pkg.PackageSet;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.ProgramController;

public class PackageInfoJSON {

	private static final Logger logger = Log.getLogger(PackageInfoJSON.class);

	/**
	 * Number of snapshots kept once a new one is saved; removeOldCaches keeps one fewer, because
	 * it runs before the new file is written.
	 */
	public static final int	MAX_SAVE_CACHE_NUM	= 20;

	/**
	 * Directory under the manager config home that holds one subdirectory per hashed SDK install
	 * path.
	 */
	public static final String SDK_UTILS_CACHE = "sdk-utils-cache";
	/**
	 * Prefix of snapshot file names; getCacheFiles matches it followed by an underscore, the
	 * timestamp and .json.
	 */
	public static final String ALL_PKG_INFO_NAME = "all_packageinfo";
	/**
	 * Prefix of the file written first and then moved to the snapshot name; it doesn't match the
	 * snapshot pattern, so a half-written file is never picked up as a snapshot.
	 */
	public static final String PKG_INFO_NAME_TEMP = "temp_file";

	/**
	 * set the package manager executable path
	 *
	 * @return true if the given path was set, false if it is null or empty
	 *
	 */
	public static boolean init(String pkgMgrDirPath) {
		boolean retSuccess = false;

		if(null != pkgMgrDirPath && !pkgMgrDirPath.isEmpty()){
			// A process-wide static setting; a later successful call overwrites it.
			Config.executablePath = pkgMgrDirPath;
			retSuccess = true;
		}

		return retSuccess;
	}

	/**
	 * Returns the path of the new cache file, or null when a directory can't be made, the temp
	 * file can't be written or it can't be moved into place.
	 */
	public static String savePackageInfoToFile(SDKInfo sdkInfo, PackageManager pkgmgr){
		String savePath = null;
		String cacheFielName = ALL_PKG_INFO_NAME;
		// Trimming runs before the new snapshot exists, so the old files it keeps plus the new one
		// add up to MAX_SAVE_CACHE_NUM.
		removeOldCaches(sdkInfo, cacheFielName);

		List<SDKPackage> pkgList = makeSDKPackageList(pkgmgr);
		SDKPackageMap pkgMap = new SDKPackageMap();
		Map<String, SDKPackage> pkgMaps = new HashMap<String, SDKPackage>();

		// Keys are package names; if two recent packages share a name, the later one in iteration
		// order replaces the earlier.
		for(SDKPackage sdkPkg : pkgList) {
			pkgMaps.put(sdkPkg.getName(), sdkPkg);
		}

		pkgMap.setSdkPackages(pkgMaps);

		Gson gson = new Gson();
		// Gson writes the fields of SDKPackageMap and SDKPackage under their field names and by
		// default leaves out null fields, so renaming a field changes the JSON keys that readers
		// see.
		String jsonStr = gson.toJson(pkgMap);

		String tempPath = null;
		// Gives 8 digits of year, month and day, a hyphen, then 9 digits of hour, minute, second
		// and millisecond; the regex in getCacheFiles and its name sort rely on exactly this
		// shape.
		String curTime = new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date());
		String tempName = PKG_INFO_NAME_TEMP + "_" + curTime;
		// This is the same hash that getCacheFiles and removeAllCaches compute, so all three
		// address the same directory for one install path.
		String dirPath = getDigestHashString(sdkInfo.getInstalledPath(), "MD5");
		tempPath = PathUtil.get(Config.getManagerConfigHome(), SDK_UTILS_CACHE, dirPath, tempName);

		BufferedWriter writer = null;
		File tempFile = null;
		try {
			tempFile = new File(tempPath);
			File parentDirectory = tempFile.getParentFile();
			if(parentDirectory != null) {
				File grandParentDirectory = parentDirectory.getParentFile();
				// The shared cache root is created only if absent and is then reused by every
				// install's subdirectory.
				if(null != grandParentDirectory && !grandParentDirectory.exists()){
					if(!grandParentDirectory.mkdirs()){
						logger.error("Couldn't make directory : " + grandParentDirectory);
						return savePath;
					}
				}

				// sdk.info is copied only when the hash directory is first created; later saves
				// don't refresh the copy.
				if(!parentDirectory.exists()){
					if(!parentDirectory.mkdirs()){
						logger.error("Couldn't make directory : " + parentDirectory);
						return savePath;
					}
					String sdkInfoPath = PathUtil.get(sdkInfo.getInstalledPath(), "sdk.info");
					String copySdkInfoPath = PathUtil.get(Config.getManagerConfigHome(), SDK_UTILS_CACHE, dirPath, "sdk.info");
					PathUtil.fileCopy(sdkInfoPath, copySdkInfoPath);
				}
			}
			// UTF-8 is set explicitly so the JSON bytes don't depend on the platform's default
			// charset.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempPath), "UTF-8"));
			writer.write(jsonStr);
		} catch (IOException e) {
			logger.error("savePackageInfoToFile IOException: " + e.getMessage());
			// a partly written temp file is not moved into place
			tempFile.delete();
		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				logger.error("savePackageInfoToFile IOException: " + e.getMessage());
				// A failed close may leave unflushed data, so the temp file is dropped and the
				// existence check below then reports failure.
				tempFile.delete();
			}
		}


		// The final name reuses the temp file's timestamp, so the snapshot's place in the age
		// order is the moment this save began.
		String saveName = cacheFielName + "_" + curTime + ".json";
		savePath = PathUtil.get(Config.getManagerConfigHome(), SDK_UTILS_CACHE, dirPath, saveName);

		File saveFile = new File(savePath);

		// Without a written temp file there is no new cache, and null is returned.
		if(tempFile.exists()){
			// If the move fails, the temp file is deleted so stray temp files don't pile up in the
			// cache directory.
			if(!PathUtil.move(tempFile, saveFile)){
				logger.error("savePackageInfoToFile rename from temp error!!");
				savePath = null;
				if(!tempFile.delete()){
					logger.error("Couldn't delete the file: " + tempFile);
				}
			}
		}else{
			logger.error("temp file is not exist!!");
			savePath = null;
		}

		if(savePath != null)
			logger.info("savePackageInfoToFile path is: " + savePath);
		else
			logger.info("savePackageInfoToFile failed!!");

		return savePath;
	}

	/**
	 * Returns the absolute path of the newest snapshot, or null when the directory is missing or
	 * holds none; getCacheFiles sorts oldest first, so the last entry is the newest.
	 */
	public static String getLatesCache(SDKInfo sdkInfo, String cacheName) {
		String retPath = null;
		File[] caches = getCacheFiles(sdkInfo, cacheName);
		if (caches != null && caches.length > 0) {
			retPath = caches[(caches.length) - 1].getAbsolutePath();
		}
		if(retPath != null)
			logger.info("getLatesCache path is: " + retPath);
		else
			logger.info("getLatesCache is not exist");

		return retPath;
	}

	/**
	 * When a package manager process is listed, this returns the newest existing snapshot without
	 * initializing the config or the managers. Otherwise it loads them and returns the newest
	 * snapshot only if both installed and recent packages are non-empty. It never writes a
	 * snapshot itself, and any exception is logged and yields null.
	 */
	public static String getRecentPackageInfo(){
		String retSavePath = null;

		try {
			ContentProvider contentProvider = new ContentProvider();
			contentProvider.getSDKInfo().init();
			ProgramController controller = ProgramController.createProgramController(contentProvider.getSDKInfo());

			List<String> pkgMgrProcessList = controller.getPkgMgrProcessList();

			if(pkgMgrProcessList != null && !pkgMgrProcessList.isEmpty()) {
				retSavePath = getLatesCache(contentProvider.getSDKInfo(), ALL_PKG_INFO_NAME);
			} else {
				contentProvider.getConfig().init();
				contentProvider.getRepoMgr().init();
				contentProvider.getExtRepoMgr().init(true);
				contentProvider.getPkgMgr().init(true);

				if(!contentProvider.getPkgMgr().getInstalledPackages().isEmpty()) {
					if(!contentProvider.getPkgMgr().getRecentPackages().isEmpty()) {
						retSavePath = getLatesCache(contentProvider.getSDKInfo(), ALL_PKG_INFO_NAME);
					}
				}
			}
		} catch (Exception e) {
			logger.error("init exeption: " + e.getMessage());
		}

		if(retSavePath != null)
			logger.info("recentPckageInfo: " + retSavePath);

		return retSavePath;
	}

	/**
	 * Like getRecentPackageInfo, except that with no package manager process listed it loads the
	 * package manager with init(false), writes a fresh snapshot and returns the newest one. If
	 * that save fails, an older snapshot may be returned instead; exceptions are logged and give
	 * null.
	 */
	public static String getInstalledPackageInfo() {
		String retSavePath = null;

		try {
			ContentProvider contentProvider = new ContentProvider();
			contentProvider.getSDKInfo().init();
			ProgramController controller = ProgramController.createProgramController(contentProvider.getSDKInfo());

			List<String> pkgMgrProcessList = controller.getPkgMgrProcessList();

			if(pkgMgrProcessList != null && !pkgMgrProcessList.isEmpty()) {
				retSavePath = getLatesCache(contentProvider.getSDKInfo(), ALL_PKG_INFO_NAME);
			} else {
				contentProvider.getConfig().init();
				contentProvider.getPkgMgr().init(false);
				savePackageInfoToFile(contentProvider.getSDKInfo(), contentProvider.getPkgMgr());

				retSavePath = getLatesCache(contentProvider.getSDKInfo(), ALL_PKG_INFO_NAME);
			}
		} catch (Exception e) {
			logger.error("init exeption: " + e.getMessage());
		}

		if(retSavePath != null)
			logger.info("getOnlyInstalledPackageInfo: " + retSavePath);

		return retSavePath;
	}

	/**
	 * Builds one SDKPackage per recent package, in the set's iteration order; a null or empty set
	 * gives an empty list.
	 */
	private static List<SDKPackage> makeSDKPackageList(final PackageManager pkgmgr) {
		List<SDKPackage> pkgList = new ArrayList<SDKPackage>();

		PackageSet allPkgs = pkgmgr.getRecentPackages();

		if(allPkgs != null && allPkgs.size() > 0) {
			for(Package recentPkg : allPkgs) {
				SDKPackage sdkPkg = new SDKPackage();
				Package pkg = recentPkg;
				String pkgName = pkg.getPackageName();
				boolean isInstalled = pkgmgr.isInstalledPackage(pkg);
				// For an installed package, every field below comes from the installed copy looked
				// up by name, not from the recent entry.
				pkg = isInstalled ? pkgmgr.getInstalledPackageByName(pkgName) : pkg;
				sdkPkg.setName(pkgName);
				sdkPkg.setLabel(pkg.getLabel());
				sdkPkg.setVersion(pkg.getVersion().toString());
				// Each collection is copied into a new ArrayList, so the serialized object holds
				// plain lists.
				sdkPkg.setOs(new ArrayList<String>(pkg.getOS()));
				sdkPkg.setBuildHostOs(pkg.getBuildHostOS());
				sdkPkg.setMaintainer(pkg.getMaintainer());
				sdkPkg.setAttribute(pkg.getAttribute());
				sdkPkg.setSha256(pkg.getSHA256());
				sdkPkg.setSize(pkg.getPackageSize().toString());
				sdkPkg.setPath(pkg.getFileName());
				sdkPkg.setInstallDependency(new ArrayList<String>(pkg.getDependentPackageNames()));
				sdkPkg.setBuildDependency(new ArrayList<String>(pkg.getBuildDependency()));
				sdkPkg.setSourceDependency(new ArrayList<String>(pkg.getSourcedDependency()));
				sdkPkg.setDescription(pkg.getDescription());
				sdkPkg.setMetaPkg(pkg.isMeta());
				sdkPkg.setExtension(pkg.isExtensionPackage());
				sdkPkg.setFormattedDescription(pkg.getFormattedDescription());
				sdkPkg.setExtName(pkg.getExtensionName());
				sdkPkg.setExtPlatform(pkg.getExtensionPlatform());
				sdkPkg.setExtProfile(pkg.getExtensionProfile());
				sdkPkg.setExtSubProfile(pkg.getExtensionSubProfile());
				sdkPkg.setExtDevelopEnv(pkg.getExtensionDevEnv());
				sdkPkg.setExtPath(pkg.getExtensionPath());
				sdkPkg.setInstalled(isInstalled);
				// Because pkg was swapped above, an installed package is checked through its
				// installed copy.
				sdkPkg.setUpdateable(isUpdateable(pkgmgr, pkg));

				pkgList.add(sdkPkg);
			}
		}

		return pkgList;
	}


	/**
	 * A meta package is not updateable when it is deprecated or has meta packages among its
	 * children; otherwise the manager's meta or plain update check decides, and a null package
	 * gives false.
	 */
	private static boolean isUpdateable(final PackageManager pkgmgr, Package pkg){
		boolean isUpdateable = false;
		if(pkg != null) {
			if(pkg.isMeta()) {
				PackageSet deprecatedPkgs = pkgmgr.getDeprecatedPackages();
				if (deprecatedPkgs != null && deprecatedPkgs.contains(pkg)) {
					isUpdateable = false;
				} else {
					isUpdateable = pkgmgr.hasMetaPackagesInChildren(pkg) ? false
							: pkgmgr.isMetaUpdatable(pkg);
				}
			} else {
				isUpdateable = pkgmgr.isUpdatable(pkg);
			}
		} else {
			logger.info("package is NULL!!");
		}

		return isUpdateable;
	}

	/**
	 * Returns null when the directory doesn't exist or can't be listed, and an empty array when no
	 * name matches.
	 */
	private static File[] getCacheFiles(SDKInfo sdkInfo, final String cacheName) {
		File[] retCaches = null;

		String dirPath = getDigestHashString(sdkInfo.getInstalledPath(), "MD5");

		String cacheDirPath = PathUtil.get(Config.getManagerConfigHome(), SDK_UTILS_CACHE, dirPath);

		if(cacheDirPath != null && !cacheDirPath.isEmpty()){
			File cacheDir = new File(cacheDirPath);

			retCaches = cacheDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					// Needs the prefix, an underscore, the 8-digit and 9-digit timestamp and
					// .json, so temp files and the sdk.info copy are skipped.
					return file.getName().matches(cacheName + "_[0-9]{8}-[0-9]{9}.json");
				}
			});

			if (retCaches != null) {
				Arrays.sort(retCaches, new Comparator<File>() {
					@Override
					public int compare(File file, File otherFile) {
						// Files in one directory with one prefix differ only in the timestamp, so
						// path order is age order, oldest first.
						return file.compareTo(otherFile);
					}
				});
			}
		}

		return retCaches;
	}
	/**
	 * removes the oldest cache files so that "MAX_SAVE_CACHE_NUM" files
	 * remain once a new cache file is saved.
	 *
	 */
	private static void removeOldCaches(SDKInfo sdkInfo, final String cacheName) {
		File[] caches = getCacheFiles(sdkInfo, cacheName);
		if (caches != null && caches.length > 0) {
			// With 25 snapshots, remCount is 5 and indices 0 to 5 are deleted, leaving 19, which
			// the new save brings to 20. With exactly 20, one file goes; below 20, remCount is
			// negative and nothing is deleted.
			int remCount = caches.length - MAX_SAVE_CACHE_NUM;
			for (int i = 0; i <= remCount; i++) {
				if(!caches[i].delete()){
					logger.error("Couldn't delete the cache : " + caches[i]);
				}
			}
		}
	}

	/**
	 * Deletes the whole hash directory for this install, including its sdk.info copy; the next
	 * save recreates it.
	 */
	public static void removeAllCaches(SDKInfo sdkInfo) {
		String dirPath = getDigestHashString(sdkInfo.getInstalledPath(), "MD5");
		String rmPath = PathUtil.get(Config.getManagerConfigHome(), SDK_UTILS_CACHE, dirPath);

		File rmDirFile = new File(rmPath);
		PathUtil.remove(rmDirFile);
	}

	/**
	 * Returns the digest as lowercase hex, or null if the algorithm is unavailable; the input is
	 * encoded with the platform's default charset.
	 */
	private static String getDigestHashString(String input, String algorithm) {
		String result = null;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

			messageDigest.update(input.getBytes());

			byte[] byteData = messageDigest.digest();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// each byte gives exactly two: 0x0a becomes 10a, then 0a, and -1 masks to 255,
				// giving 1ff, then ff.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}

			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}
}
