package org.ixvanix.manager.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.core.config.PropertyParser;
import org.ixvanix.manager.core.model.Distribution;
import org.ixvanix.manager.core.model.PropertySection;
import org.ixvanix.manager.core.model.Snapshot;
import org.ixvanix.manager.exception.ErrorController;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.DownloadProgressMonitor;
import org.ixvanix.manager.util.Downloader;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;

/**
 * Static helpers that download a repository description file into a temp file and parse its
 * property sections into model objects.
 */
public class RepositoryUtil {
    private static final Logger logger = Log.getLogger(RepositoryUtil.class);

    /**
     * Read distribution information from {@code repoBaseURL}
     * @param config an instance of {@link Config} to download files
     * @param repoBaseURL server address to be retrieved a distribution.info
     * @return list of new {@link Distribution} instance
     * @throws UMException if error occurred while downloading or reading distribution.info
     */
    public static ArrayList<Distribution> readDistributionListFromRepository(Config config, String repoBaseURL)
            throws UMException {
        ArrayList<Distribution> result = new ArrayList<Distribution>();

        // Create a temporary file
        File tmp = null;
        try {
            // A fresh temp file per call, so concurrent reads don't share a path.
            tmp = File.createTempFile("dist", ".info");
            // Covers early exits such as a failed download or parse, where the explicit delete
            // below is never reached.
            tmp.deleteOnExit();
        } catch (IOException e) {
            logger.throwing(e);
            throw new UMException(ErrorController.ErrorCode.CANNOT_CREATE_TEMP_FILE, e);
        }
        // Download a configuration file that contains distribution information(ex, distribution.info)
        URL distInfoFileURL = getDistributionInfoFileURL(repoBaseURL);
        // getDistributionInfoFileURL returns null rather than throwing on a malformed URL, so null
        // must be turned into an exception here.
        if (distInfoFileURL == null) {
            throw new UMException(ErrorController.ErrorCode.INVALID_REPO_URL_FORMAT, repoBaseURL);
        }
        try {
            Downloader downloader = new Downloader(config, distInfoFileURL);
            long size = downloader.download(tmp.getAbsolutePath(), new DownloadProgressMonitor());
            // Only a negative size counts as a failed download here. An empty file still reaches
            // the parser, where an empty section list is rejected below.
            if (size < 0) {
                throw new UMException(ErrorController.ErrorCode.CANNOT_DOWNLOAD_FILE);
            }
        } catch (UMException e) {
            logger.throwing(e);
            throw new UMException(ErrorController.ErrorCode.FAILED_TO_DOWNLOAD_REPO_CONFIG_FILE,
                    distInfoFileURL.toString(), e);
        }
        // Parse the downloaded distribution.info
        PropertyParser parser = new PropertyParser();
        List<PropertySection> sections = parser.readFromFile(tmp);
        // The temp file is removed before the section check, so it also goes on the load-failure
        // path.
        tmp.delete();
        // A repository must describe at least one distribution. Each section becomes one
        // Distribution that keeps repoBaseURL.
        if (sections == null || sections.isEmpty()) {
            throw new UMException(ErrorController.ErrorCode.FAILED_TO_LOAD_REPO_CONFIG_FILE,
                    distInfoFileURL.toString());
        }
        for (PropertySection section : sections) {
            result.add(new Distribution(repoBaseURL, section.getProperties()));
        }
        return result;
    }

    /**
     * Joins repoBaseURL and "distribution.info" with NetworkUtil.getURL. Returns null on a
     * malformed result instead of throwing.
     */
    private static URL getDistributionInfoFileURL(String repoBaseURL) {
        String distInfoFilePath = NetworkUtil.getURL(repoBaseURL, "distribution.info");
        try {
            return new URL(distInfoFilePath);
        } catch (MalformedURLException e) {
            logger.error("Cannot connect distribution file in repository(" + distInfoFilePath + ")");
            return null;
        }

    }

    /**
     * Read snapshot information from the repository at {@code repoURL}
     * @param config an instance of {@link Config} to download files
     * @param repoURL server address to be retrieved a snapshot.info
     * @return list of new {@link Snapshot} instance
     * @throws UMException if error occurred while downloading or reading snapshot.info
     */
    static ArrayList<Snapshot> readSnapshotListFromRepository(Config config, String repoURL) throws UMException {
        ArrayList<Snapshot> result = new ArrayList<Snapshot>();

        // Create a temporary file
        File tmp = null;
        try {
            tmp = File.createTempFile("snapshot", ".info");
            tmp.deleteOnExit();
        } catch (IOException e) {
            logger.throwing(e);
            throw new UMException(ErrorController.ErrorCode.CANNOT_CREATE_TEMP_FILE, e);
        }
        // Download a configuration file that contains snapshot list information(ex, snapshot.info)
        URL snapshotListURL = getSnapshotListFileURL(repoURL);
        if (snapshotListURL == null) {
            throw new UMException(ErrorController.ErrorCode.INVALID_REPO_URL_FORMAT, repoURL);
        }
        try {
            Downloader downloader = new Downloader(config, snapshotListURL);
            long size = downloader.download(tmp.getAbsolutePath(), new DownloadProgressMonitor());
            if (size < 0) {
                throw new UMException(ErrorController.ErrorCode.CANNOT_DOWNLOAD_FILE);
            }
        } catch (UMException e) {
            logger.error("[" + repoURL + "] " + e.getMessage());
            throw new UMException(ErrorController.ErrorCode.FAILED_TO_DOWNLOAD_REPO_CONFIG_FILE,
                    snapshotListURL.toString(), e);
        }
        // Parse the downloaded snapshot.info
        PropertyParser parser = new PropertyParser();
        List<PropertySection> sections = parser.readFromFile(tmp);
        tmp.delete();
        // Unlike distribution.info, an empty section list is accepted and gives an empty result.
        // readLatestSnapshot turns emptiness into an error.
        if (sections == null) {
            throw new UMException(ErrorController.ErrorCode.FAILED_TO_LOAD_REPO_CONFIG_FILE,
                    snapshotListURL.toString());
        }
        for (PropertySection section : sections) {
            result.add(new Snapshot(section.getProperties()));
        }
        return result;
    }

    private static URL getSnapshotListFileURL(String repoURL) {
        // Only checked when assertions are enabled. Without -ea, null or empty input reaches
        // NetworkUtil.getURL.
        assert repoURL != null && !repoURL.isEmpty();

        String snapshotListPath = NetworkUtil.getURL(repoURL, "snapshot.info");
        try {
            return new URL(snapshotListPath);
        } catch (MalformedURLException e) {
            logger.throwing(e);
            return null;
        }
    }

    /**
     * Read the latest snapshot from the repository at {@code repoURL}
     * @param config an instance of {@link Config} to download files
     * @param repoURL server address to be retrieved a snapshot.info
     * @return a new {@link Snapshot} instance
     * @throws UMException if error occurred while downloading or reading snapshot.info, or there is no snapshot
     */
    public static Snapshot readLatestSnapshot(Config config, String repoURL) throws UMException {
        // The result depends on Snapshot's natural ordering. The first non-temp entry in sorted
        // order wins.
        Snapshot latestSnapshot = null;
        ArrayList<Snapshot> snapshotList = readSnapshotListFromRepository(config, repoURL);
        if (!snapshotList.isEmpty()) {
            Collections.sort(snapshotList);
            // Find latest snapshot which has type other than temp.
            for (Snapshot snapshot : snapshotList) {
                String type = snapshot.getType();
                // Snapshots with a null type are skipped, the same as temp ones.
                if (type != null) {
                    // Case-insensitive substring match, so "TEMP", "temporary" and "nightly-temp"
                    // are all skipped.
                    if (!type.toLowerCase().contains("temp")) {
                        latestSnapshot = snapshot;
                        break;
                    }
                }
            }
            // Reached when every snapshot has a null or temp type. The first entry in sorted order
            // is used.
            if (latestSnapshot == null) {
                // In case that all snapshots have temp type.
                latestSnapshot = snapshotList.get(0); // the first for most recent is stored.
            }
            return latestSnapshot;
        } else {
            throw new UMException(ErrorController.ErrorCode.FAILED_TO_LOAD_REPO_CONFIG_FILE, "No snapshot!");
        }
    }
}
