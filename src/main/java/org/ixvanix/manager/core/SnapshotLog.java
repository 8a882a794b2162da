/*
 * Fetches the change log of one snapshot, <repo>/changes/<snapshot>.log, through a temporary file
 * and returns its text. getSnapshotLog builds the file name, downloadSnapshotLog downloads and
 * reads the file into the snapshotLog field, and getSnapshotLog then returns that field, or null
 * when any step fails.
 */
package org.ixvanix.manager.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Downloader;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;

public class SnapshotLog {
    private static final Logger logger = Log.getLogger(SnapshotLog.class);
    /**
     * Holds the last text read successfully; only downloadSnapshotLog sets it, and getSnapshotLog
     * returns it.
     */
    private String snapshotLog;
    private String SNAPSHOT_LOG_FILE_SUFFIX = ".log";
    private String SNAPSHOT_LOG_FILE_DIRECTORY = "changes";
    private String repository = null;

    public SnapshotLog(String repo) {
        repository = repo;
    }

    /**
     * For example, snapshot 2.1 fetches changes/2.1.log. A failed download is logged and gives
     * null rather than an exception.
     */
    public String getSnapshotLog(Config config, String snapshot) throws UMException {
        String snapshotLogFileName = snapshot + SNAPSHOT_LOG_FILE_SUFFIX;
        if (downloadSnapshotLog(config, snapshotLogFileName)) {
            logger.trace("\tSuccess to load " + snapshotLogFileName);
            return snapshotLog;
        } else {
            logger.error("Fail to load " + snapshotLogFileName + "(Ignore it)");
            return null;
        }
    }

    private boolean downloadSnapshotLog(Config config, String snapshotLogFileName) throws UMException {
        // Create a temporary file
        File tmp = null;
        try {
            tmp = File.createTempFile("snapshotLog", SNAPSHOT_LOG_FILE_SUFFIX);
            tmp.deleteOnExit();
        } catch (IOException e) {
            logger.throwing(e);
            return false;
        }

        URL snapshotLogFileURL = getSnapshotLogFileURL(repository, snapshotLogFileName);
        // Download the snapshot log file
        long size;
        try {
            Downloader downloader = new Downloader(config, snapshotLogFileURL);
            size = downloader.download(tmp.getAbsolutePath(), new DownloadProgressMonitor());
        } catch (UMException e) {
            logger.throwing(e);
            return false;
        }
        // A download of zero bytes or less returns false and leaves snapshotLog as it was;
        // getSnapshotLog then returns null.
        if (size <= 0) {
            return false;
        }
        // Read the downloaded log text.
        String snapshotLogText = PathUtil.readAllTextFromFile(tmp.getAbsolutePath(), true);
        // An empty file still counts as success, and a placeholder message is stored in place of
        // the text.
        if (snapshotLogText.isEmpty()) {
            snapshotLog = "Thers is no log information about " + snapshotLogFileName;
            logger.trace("\tThers is no log information about " + snapshotLogFileName);
        } else {
            snapshotLog = snapshotLogText;
        }
        if (tmp.exists()) {
            if (!tmp.delete()) {
                logger.error("Fail to delete file ==> " + tmp);
            }
        }
        return true;
    }

    /**
     * Joins the repository, the changes directory and the file name with NetworkUtil.getURL; a
     * malformed result is logged and gives null.
     */
    private URL getSnapshotLogFileURL(String repo, String snapshotLogFileName) {
        String snapshotLogFilePath = NetworkUtil.getURL(repo, SNAPSHOT_LOG_FILE_DIRECTORY, snapshotLogFileName);
        try {
            return new URL(snapshotLogFilePath);
        } catch (MalformedURLException e) {
            logger.error("Cannot connect snapshot log file in repository(" + snapshotLogFilePath + ")");
            return null;
        }
    }
}
