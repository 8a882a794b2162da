/*
 * Tests RepositoryUtil's choice of the latest snapshot from a snapshot.info file, its error code
 * when a file URL is missing, and how SnapshotLog reads a snapshot's change log from a SampleRepo
 * distribution.
 */
package org.ixvanix.manager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixvanix.manager.core.config.Config;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.packagemanager.cli.SampleRepo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A Config that is never initialised; every test passes this one to the calls under test.
	 */
	private final Config config = new ContentProvider().getConfig();

	/**
	 * Writes the given sections, separated by blank lines, to snapshot.info in the temporary
	 * folder and returns the folder as a file URL. Each call overwrites the earlier file.
	 */
	private String snapshots(String... sections) throws Exception {
		Files.write(new File(tmp.getRoot(), "snapshot.info").toPath(),
				String.join("\n\n", sections).getBytes(StandardCharsets.UTF_8));
		return NetworkUtil.getFileURL(tmp.getRoot().getAbsolutePath());
	}

	@Test
	public void latestSnapshotIsTheNewestThatIsNotTemporary() throws Exception {
		// s3 has the newest time but is of type temp, so s2, newer than s1, is expected.
		String url = snapshots("name : s1\ntype : manual\npath : snapshots/s1\ntime : 20260101000000",
				"name : s3\ntype : temp\npath : snapshots/s3\ntime : 20260301000000",
				"name : s2\ntype : auto\npath : snapshots/s2\ntime : 20260201000000");
		assertEquals("s2", RepositoryUtil.readLatestSnapshot(config, url).getName());

		// when every snapshot is temporary, the newest one is taken
		url = snapshots("name : t1\ntype : temp\ntime : 20260101000000", "name : t2\ntype : temp\ntime : 20260201000000");
		assertEquals("t2", RepositoryUtil.readLatestSnapshot(config, url).getName());

		// snapshots without a readable time sort after those with one
		url = snapshots("name : s1\ntype : manual\ntime : 20260101000000", "name : s2\ntype : manual\ntime : 20260201000000",
				"name : x1\ntype : manual", "name : x2\ntype : manual\ntime : someday");
		assertEquals("s2", RepositoryUtil.readLatestSnapshot(config, url).getName());
	}

	@Test
	public void aMissingFileUrlFailsToDownload() {
		try {
			// The folder does not exist, so reading the distribution list must fail with
			// FAILED_TO_DOWNLOAD_REPO_CONFIG_FILE.
			RepositoryUtil.readDistributionListFromRepository(config,
					NetworkUtil.getFileURL(new File(tmp.getRoot(), "missing").getAbsolutePath()));
			fail();
		} catch (UMException e) {
			assertEquals(ErrorCode.FAILED_TO_DOWNLOAD_REPO_CONFIG_FILE, e.getErrorCode());
		}
	}

	@Test
	public void snapshotChangeLogIsReadFromTheDistribution() throws Exception {
		SampleRepo repo = new SampleRepo(tmp.getRoot(), "1");
		// The log is read from the stable distribution folder of the sample repository.
		SnapshotLog log = new SnapshotLog(NetworkUtil.getFileURL(new File(repo.dir, "repo/stable").getAbsolutePath()));

		assertEquals("s1: first release of the sample SDK.\n", log.getSnapshotLog(config, "s1"));
		// only s1 is published
		assertNull(log.getSnapshotLog(config, "s2"));
	}
}
