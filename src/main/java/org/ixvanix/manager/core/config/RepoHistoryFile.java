package org.ixvanix.manager.core.config;

import java.io.File;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;

/**
 * The repositories used before, kept in {@code <installed>/.info/repository_history}, one URL per
 * line.
 */
public class RepoHistoryFile implements Cloneable {
	private static final String REPO_HISTORY_FILE_NAME = "repository_history";

	private static final Logger logger = Log.getLogger(RepoHistoryFile.class);

	private ArrayList<String> repoHistory = new ArrayList<String>();

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		RepoHistoryFile copy = (RepoHistoryFile) super.clone();
		// ArrayList.clone is shallow, so the copy gets its own list of the same immutable strings.
		// URLs added to the copy do not change this history.
		copy.repoHistory = (ArrayList<String>) this.repoHistory.clone();
		return copy;
	}

	private static String getHistoryFilePath(SDKInfo sdkInfo) {
		return PathUtil.getFromInstalledPath(sdkInfo, Config.INFO_DIRECTORY, REPO_HISTORY_FILE_NAME);
	}

	/**
	 * Replaces the history with the file's content; a missing file gives an empty history.
	 */
	public void load(SDKInfo sdkInfo) throws UMException {
		// Reset before the existence check, so a missing file leaves an empty history rather than
		// the previous one.
		repoHistory = new ArrayList<String>();

		String path = getHistoryFilePath(sdkInfo);
		if (!new File(path).exists()) {
			return;
		}
		String text = PathUtil.readAllTextFromFile(path, true);
		// Accepts both LF and CRLF files. Blank lines and repeated URLs are dropped, and the first
		// occurrence keeps its place.
		for (String line : text.split("\r?\n")) {
			String url = line.trim();
			if (!url.isEmpty() && !repoHistory.contains(url)) {
				repoHistory.add(url);
			}
		}
	}

	/**
	 * Adds each URL of a comma-separated list that is not in the history yet, and saves the
	 * history when it changed. Save errors are only logged.
	 */
	public void addRepoHistory(SDKInfo sdkInfo, String urls) {
		if (urls == null) {
			return;
		}
		boolean changed = false;
		for (String part : urls.split(",")) {
			String url = part.trim();
			if (!url.isEmpty() && !repoHistory.contains(url)) {
				repoHistory.add(url);
				changed = true;
			}
		}
		// No write when every URL was blank or already known, e.g. "a, a" when "a" is already in
		// the history.
		if (!changed) {
			return;
		}

		StringBuilder text = new StringBuilder();
		for (String url : repoHistory) {
			// Always written with "\n" line ends; load reads them back.
			text.append(url).append("\n");
		}
		try {
			PathUtil.writeAllTextToFile(getHistoryFilePath(sdkInfo), text.toString());
		} catch (UMException e) {
			// The in-memory history keeps the new URLs even when this write fails.
			logger.error("Cannot save the repository history: " + e.getMessage() + " " + e.getAdditionalMessage());
		}
	}

	/**
	 * @return the live history list, oldest first
	 */
	public ArrayList<String> getRepoHistory() {
		return repoHistory;
	}
}
