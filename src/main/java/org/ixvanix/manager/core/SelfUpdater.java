/*
 * Updates the package manager itself. It compares the configured manager version with the version
 * of the matching package in the package list, downloads that package into a self-update directory
 * tied to this installation, unpacks it and picks a JDK. It then either starts the new GUI jar in
 * a separate JVM or puts the new CLI jar in place of the installed one. The update methods call
 * installToTemporaryDirectory before runNewManager, and that order matters because copyJDK sets
 * jdkPath, which the GUI launch reads.
 */
package org.ixvanix.manager.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.pkg.Package;
import org.ixvanix.manager.pkg.PackageVersion;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Downloader;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.PlatformUtil;
import org.ixvanix.manager.util.ZipLibrary;
import org.ixvanix.packagemanager.ui.util.CopyDir;

public class SelfUpdater {
    private static final Logger logger = Log.getLogger(SelfUpdater.class);
    /**
     * Package names looked up in the package manager for the GUI update and the CLI update
     * respectively.
     */
    static final String MANAGER_PACKAGE_NAME = "package-manager";
    static final String MANAGER_CLI_PACKAGE_NAME = "package-manager-cli";
    /**
     * Self-update working directory <manager config home>/self-update/<n>, where n is the
     * installed SDK path's hash code read as an unsigned 32-bit number, so each installation gets
     * its own directory.
     */
    private final String SELF_UPDATE_DIR_PATH;
    private ContentProvider contentProvider;
    /**
     * Java home used to launch the new GUI manager; it stays null until copyJDK runs.
     */
    private Path jdkPath = null;

    public SelfUpdater(ContentProvider contentProvider) {
        this.contentProvider = contentProvider;
        // Masking with 0xffffffffL turns a negative int hash into its unsigned value, so the
        // directory name never has a minus sign; for example, a hash of -1 gives 4294967295.
        SELF_UPDATE_DIR_PATH = PathUtil.get(Config.getManagerConfigHome(), "self-update",
                Long.toString(this.contentProvider.getSDKInfo().getInstalledPath().hashCode() & 0xffffffffl));
    }

    /**
     * Returns true only when the manager package is listed, the configured manager version is
     * non-empty, and that version compares lower than the package version; an equal or higher
     * version gives false.
     */
    public boolean canManagerUpdate() {
        Package pkg = contentProvider.getPkgMgr().getPackageByName(MANAGER_PACKAGE_NAME);
        if (pkg == null) {
            return false;
        }
        logger.info("Checking installer can update....");

        String version = this.contentProvider.getConfig().getManagerVersion();
        logger.trace("\tCurrent Package Manager => " + version);
        if (version == null || version.isEmpty()) {
            logger.trace("\tPackage Manager version is null. cannot update itself.");
            return false;
        }
        logger.trace("\tUpdate version => " + pkg.getVersion().toString());

        if (PackageVersion.compareTo(
                new PackageVersion(version),
                pkg.getVersion()) < 0) {
            logger.trace("\tUpdate version is higher than current version. So, manager will be updated.");
            return true;
        }
        return false;
    }

    /**
     * Runs the same check as canManagerUpdate against the CLI package, still comparing with the
     * configured manager version, and on success also prints both versions to standard output.
     */
    public boolean canCliManagerUpdate() {
        Package pkg = contentProvider.getPkgMgr().getPackageByName(MANAGER_CLI_PACKAGE_NAME);
        if (pkg == null) {
            return false;
        }
        logger.info("Checking installer can update....");

        String version = this.contentProvider.getConfig().getManagerVersion();
        logger.trace("\tCurrent Package Manager => " + version);
        if (version == null || version.isEmpty()) {
            logger.trace("\tPackage Manager version is null. cannot update itself.");
            return false;
        }
        logger.trace("\tUpdate version => " + pkg.getVersion().toString());

        if (PackageVersion.compareTo(
                new PackageVersion(version),
                pkg.getVersion()) < 0) {
            logger.trace("\tUpdate version is higher than current version. So, manager will be updated.");
            System.out.println(
                    "There is a new version of Package Manager. Now it is updating to the latest version.");
            System.out.println("Installed version[" + version + "]" + ", Latest version [" + pkg.getVersion() + "]");
            return true;
        }
        return false;
    }

    /**
     * Unpacks the CLI package and then puts it over the installed CLI jar; nothing is relaunched.
     * Throws NO_MANAGER when the package is not listed.
     */
    public void updateCliManager(String[] args) throws UMException {
        logger.trace("\tPackage Manager will update itself");
        Package pkg = contentProvider.getPkgMgr().getPackageByName(MANAGER_CLI_PACKAGE_NAME);
        if (pkg == null) {
            throw new UMException(ErrorController.ErrorCode.NO_MANAGER);
        }
        installToTemporaryDirectory(pkg);
        logger.trace("\t## Success to update the Manager, and restart now.");
        runNewManager(pkg, args, true);
    }

    /**
     * Unpacks the GUI package and starts it as a new process; returns as soon as the process is
     * launched.
     */
    public void updateManager(String[] args) throws UMException {
        logger.trace("\tPackage Manager will update itself");
        Package pkg = contentProvider.getPkgMgr().getPackageByName(MANAGER_PACKAGE_NAME);
        if (pkg == null) {
            throw new UMException(ErrorController.ErrorCode.NO_MANAGER);
        }
        installToTemporaryDirectory(pkg);
        logger.trace("\t## Success to update the Manager, and restart now.");
        runNewManager(pkg, args);
    }

    /**
     * Order is: clear old binaries and jdk, download, unzip, then choose the JDK. copyJDK must run
     * before runNewManager, since it sets jdkPath.
     */
    private void installToTemporaryDirectory(Package pkg) throws UMException {
        cleanTempDirForSelfUpdate();

        String downloadFilePath;
        // download manager package in manager directory
        downloadFilePath = downloadToTemporaryDirectory(pkg);
        // extracting manager binary
        extractToTemporaryDirectory(downloadFilePath);
        logger.trace("\tSuccess to extract updatable Package Manager.");

        // Copy JDK
        copyJDK();
    }

    /**
     * Downloads the archive into SELF_UPDATE_DIR_PATH under the file-name part of
     * pkg.getFileName() and returns that path. A leftover file of that name is removed first; if
     * the removal fails, this is only logged and the download goes ahead.
     */
    private String downloadToTemporaryDirectory(Package pkg) throws UMException {
        // Check parameters
        if (pkg == null) {
            logger.error("Cannot get manager package from repository.");
            throw new UMException(ErrorController.ErrorCode.CANNOT_DOWNLOAD_MANAGER, "Invalid arguments -pkg is null");
        }
        String packageFileName = pkg.getFileName();
        if (packageFileName == null) {
            logger.error("Cannot get manager package from repository.");
            throw new UMException(ErrorController.ErrorCode.CANNOT_DOWNLOAD_MANAGER,
                    "Invalid arguments -pkg name is null");
        }
        // Execute downloader.
        String downloadFilePath = PathUtil.get(SELF_UPDATE_DIR_PATH, PathUtil.getFileName(packageFileName));
        File downloadFile = new File(downloadFilePath);
        if (downloadFile.exists()) {
            if (!PathUtil.remove(downloadFilePath)) {
                logger.error("Cannot remove installmanager. => " + downloadFilePath);
            }
        }

        Downloader downloader = new Downloader(this.contentProvider.getConfig(), pkg.getURL());
        long size = downloader.download(downloadFilePath, new DownloadProgressMonitor());
        if (size <= 0) {
            throw new UMException(ErrorController.ErrorCode.CANNOT_DOWNLOAD_MANAGER, "Downloaded size is zero.");
        }
        return downloadFilePath;
    }

    /**
     * Check clean the temporary for self update and return the result.
     *
     * @return There is whether the binary installmanager and the jdk directory or not.
     *         true if the installmanager and the jdk directory do not exist.
     *         false if the installmanager or the jdk directory exists.
     */
    private boolean cleanTempDirForSelfUpdate() {
        int cntBinary = 0;
        int cntJDK = 0;
        File managerBinary = null;

        // Windows and any unrecognised platform look in the binary subdirectory, while Linux and
        // macOS look in the self-update directory itself.
        if (PlatformUtil.isWindows()) {
            managerBinary = new File(PathUtil.get(SELF_UPDATE_DIR_PATH, "binary"));
        } else if (PlatformUtil.isLinux() || PlatformUtil.isMacOS()) {
            managerBinary = new File(SELF_UPDATE_DIR_PATH);
        } else {
            managerBinary = new File(PathUtil.get(SELF_UPDATE_DIR_PATH, "binary"));
        }

        // The first pass deletes each entry whose name starts with the manager binary name or is
        // exactly jdk, and the second listing counts what survived. A missing directory lists as
        // null, which leaves both counts at zero and reports clean.
        File[] umBinariesBefore = managerBinary.listFiles();
        if (umBinariesBefore != null) {
            for (File file : umBinariesBefore) {
                if (file.getName().startsWith(ManagerConstants.MANAGER_BINARY_NAME) || file.getName().equals("jdk")) {
                    if (!PathUtil.remove(file)) {
                        logger.error("Cannot delete " + file.getAbsolutePath());
                    }
                }
            }
        }

        File[] files = managerBinary.listFiles();
        if (files != null) {
            for (File rest : files) {
                if (rest.getName().startsWith(ManagerConstants.MANAGER_BINARY_NAME)) {
                    cntBinary++;
                }
                if (rest.getName().equals("jdk")) {
                    cntJDK++;
                }
            }
        }
        if (cntBinary == 0 && cntJDK == 0) {
            logger.trace("\tSuccess to clean up temporary downloaded Package Manager. =>"
                    + managerBinary.getAbsolutePath());
            return true;
        } else {
            logger.error("Fail to clean up temporary downloaded Package Manager. => "
                    + managerBinary.getAbsolutePath());
            return false;
        }
    }

    /**
     * Removes the previously unpacked manager and any top-level PackageManagerV2.jar, then unzips
     * into SELF_UPDATE_DIR_PATH. Any exception from unzip and any non-positive unpacked size both
     * end as CANNOT_UNPACK_MANAGER.
     */
    private void extractToTemporaryDirectory(String filePath) throws UMException {
        // remove previous manager binaries in self-update dir
        removeUMBinaryInTemp();

        ZipLibrary zipLibrary = new ZipLibrary(filePath, null);
        long size = 0;
        try {
            size = zipLibrary.unzip(SELF_UPDATE_DIR_PATH, null);
        } catch (Exception e) {
            throw new UMException(ErrorController.ErrorCode.CANNOT_UNPACK_MANAGER, "Size is zero!");
        }
        if (size <= 0) {
            throw new UMException(ErrorController.ErrorCode.CANNOT_UNPACK_MANAGER, "Size is zero!");
        }
    }

    /**
     * A jdk directory already in the manager config home is used as is. Otherwise the candidate is
     * <installed path>/jdk, replaced by the SDK info's JDK path when that exists, and then by this
     * JVM's java.home if the candidate is missing.
     */
    private void copyJDK() {
        Path targetDir = Paths.get(Config.getManagerConfigHome(), "jdk").normalize();
        File target = new File(targetDir.toUri());
        if (target.exists()) {
            jdkPath = targetDir;
            logger.trace("JDK folder already preset at " + jdkPath.toAbsolutePath() + " for self update.");
            return;
        }

        boolean toCopy = false;
        Path installedPath = Paths.get(contentProvider.getSDKInfo().getInstalledPath()).normalize();
        jdkPath = Paths.get(installedPath.toAbsolutePath().toString(), "jdk").normalize();
        String infoJdkStr = contentProvider.getSDKInfo().getJdkPath();
        if (!infoJdkStr.isEmpty()) {
            File infoJdkFile = new File(infoJdkStr);
            if (infoJdkFile.exists()) {
                jdkPath = Paths.get(infoJdkStr);
            }
        }

        File jdkFile = new File(jdkPath.toUri());
        if (!jdkFile.exists()) {
            jdkPath = Paths.get(System.getProperty("java.home")).normalize();
        }
        logger.trace("Using JDK at " + jdkPath.toAbsolutePath() + " to self update.");

        // Walks up the chosen JDK's parents and sets toCopy only if one of them equals the
        // installed SDK path. For example, with the SDK at /opt/sdk, a JDK at /opt/sdk/jdk is
        // copied, while one at /usr/lib/jvm/x is used where it is.
        for (Path parentPath = jdkPath.getParent(); parentPath != null; parentPath = parentPath.getParent()) {
            if (parentPath.equals(installedPath)) {
                toCopy = true;
                break;
            }
        }

        try {
            if (toCopy) {
                // Copies the whole JDK tree to <config home>/jdk and points jdkPath at the copy;
                // if the copy fails, jdkPath falls back to this JVM's java.home.
                Files.walkFileTree(jdkPath, new CopyDir(jdkPath, targetDir));
                jdkPath = targetDir;
                logger.trace("Copied JDK to " + jdkPath.toAbsolutePath() + " to self update.");
            }
        } catch (IOException e) {
            logger.error(e);
            jdkPath = Paths.get(System.getProperty("java.home")).normalize();
        }
    }

    /**
     * Deletes the unpacked data/package-manager tree and each top-level file that isUMBinary
     * accepts.
     */
    private void removeUMBinaryInTemp() {
        File fileList[];
        File tempDirFile = new File(SELF_UPDATE_DIR_PATH);
        File managerDir = new File(PathUtil.get(SELF_UPDATE_DIR_PATH, "data", "package-manager"));
        if (managerDir.exists()) {
            if (!PathUtil.remove(managerDir)) {
                logger.error("Cannot delete " + managerDir.getAbsolutePath());
            }
        }
        if (tempDirFile.exists()) {
            fileList = tempDirFile.listFiles();
            assert fileList != null;
            // With assertions disabled, a null listing (an I/O error or a path that is not a
            // directory) just ends the cleanup.
            if (fileList == null) {
                return;
            }
            for (File childFile : fileList) {
                String fileName = childFile.getName();
                if (isUMBinary(fileName)) {
                    if (!childFile.delete()) {
                        logger.error("Cannot delete " + childFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Matches only the exact name PackageManagerV2.jar; the CLI jar is not matched.
     */
    private boolean isUMBinary(String fileName) {
        if (fileName.equals("PackageManagerV2.jar")) {
            return true;
        } else {
            return false;
        }
    }

    private void runNewManager(Package pkg, String[] args) throws UMException {
        runNewManager(pkg, args, false);
    }

    /**
     * Expects the unzipped jar under data/package-manager in the self-update directory (the -cli
     * jar for CLI, the plain jar otherwise) and fails with CANNOT_EXECUTE_MANAGER when it is
     * absent.
     */
    private void runNewManager(Package pkg, String[] args, boolean isCli) throws UMException {
        File tempUMJarFile = null;
        if (isCli) {
            tempUMJarFile = new File(
                    PathUtil.get(SELF_UPDATE_DIR_PATH, "data", "package-manager", "PackageManagerV2-cli.jar"));
        } else {
            tempUMJarFile = new File(
                    PathUtil.get(SELF_UPDATE_DIR_PATH, "data", "package-manager", "PackageManagerV2.jar"));
        }

        logger.info("New Package Manager will start. => " + tempUMJarFile.getAbsolutePath());

        if (!tempUMJarFile.exists()) {
            throw new UMException(ErrorController.ErrorCode.CANNOT_EXECUTE_MANAGER,
                    "The downloaded Package Manager does not exists.");
        }

        // For the CLI, the installed jar in Config.executablePath is deleted and then replaced by
        // a file copy on Windows or a hard link elsewhere; a failed delete is only logged.
        if (isCli) {
            File installedCli = new File(PathUtil.get(Config.executablePath, "PackageManagerV2-cli.jar"));
            if (installedCli.exists()) {
                if (!installedCli.delete()) {
                    logger.error("Couldn't delete the file: " + installedCli);
                }
            }
            if (PlatformUtil.isWindows()) {
                PathUtil.fileCopy(tempUMJarFile.getAbsolutePath(), installedCli.getAbsolutePath());
            } else {
                PathUtil.copyHardLink(tempUMJarFile, installedCli, true);
            }
            System.out.println("Updating has been completed.");
        } else {
            try {
                ArrayList<String> commands = new ArrayList<String>();
                String javaHome = jdkPath.toAbsolutePath().toString();
                File javaExecutable = null;

                // The java binary is bin/java on Linux, Contents/Home/bin/java on macOS and
                // bin/java.exe on Windows. Off Windows, a missing or unset path falls back to
                // bin/java, and if the final file does not exist the command uses plain java from
                // the PATH.
                if (PlatformUtil.isLinux()) {
                    javaExecutable = new File(PathUtil.get(javaHome, "bin", "java"));
                } else if (PlatformUtil.isMacOS()) {
                    javaExecutable = new File(PathUtil.get(javaHome, "Contents", "Home", "bin", "java"));
                }

                if (PlatformUtil.isWindows()) {
                    javaExecutable = new File(PathUtil.get(javaHome, "bin", "java.exe"));
                } else if (javaExecutable == null || !javaExecutable.exists()) {
                    javaExecutable = new File(PathUtil.get(javaHome, "bin", "java"));
                }
                // Keeps the same data model as this JVM, for example -d64 when sun.arch.data.model
                // is 64; -XX:+IgnoreUnrecognizedVMOptions asks the JVM to ignore VM options it
                // does not recognise.
                String forceBitOption = "-d" + System.getProperty("sun.arch.data.model");
                String jarPath = PathUtil.get(tempUMJarFile.getAbsolutePath());
                if (javaExecutable != null) {
                    if (javaExecutable.exists()) {
                        commands.add(javaExecutable.getAbsolutePath());
                    } else {
                        commands.add("java");
                    }
                }
                commands.add("-XX:+IgnoreUnrecognizedVMOptions");
                if (PlatformUtil.isMacOS()) {
                    commands.add("-XstartOnFirstThread");
                }
                commands.add(forceBitOption);
                commands.add("-jar");
                commands.add(jarPath);
                // -path is added here from Config.executablePath when it is set, which is why the
                // loop below drops any -path pair from the caller's arguments.
                if (Config.executablePath != null) {
                    commands.add("-path");
                    commands.add(Config.executablePath);
                }
                commands.add("-noJavaVersionCheck");
                commands.add("-noDuplicateCheck");
                if (args != null && args.length > 0) {
                    // pass the original arguments on, skipping "-path" and its value
                    for (int i = 0; i < args.length; i++) {
                        // Skips -path together with its value. For example, with args [-path, /x,
                        // -v], i=0 matches and jumps to 2, only -v is added, and the loop's own
                        // i++ ends the loop at 3.
                        if ("-path".equals(args[i])) {
                            i++;
                            i++;
                        }
                        if (i < args.length) {
                            commands.add(args[i]);
                        }
                    }
                }
                logger.trace("\tUpdatable commands => " + commands);
                ProcessBuilder pb = new ProcessBuilder(commands);
                // Runs the new manager from the jar's own directory; start() does not wait, so the
                // current process carries on while the new one starts.
                pb.directory(tempUMJarFile.getParentFile());

                pb.start();

            } catch (IOException e) {
                logger.throwing(e);
                throw new UMException(ErrorController.ErrorCode.CANNOT_EXECUTE_MANAGER, e);
            }
        }

    }

}
