/*
 * Runs DownloadFileWorker synchronously against ExpansionFileHost's local HTTP server and checks
 * its result, the files in the OBB folder and the rows left in DownloadsDB. Each test lists files
 * through the host, which also saves the app version as a licence check would, may seed a saved
 * row or partial file, then runs the worker once. Results carry DOWNLOAD_STATUS, 5 on success and
 * 13 or more on failure.
 */
package com.google.android.vending.expansion.downloader.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileWorkerTest {
    private static final byte[] MAIN = "main expansion file".getBytes();
    private static final byte[] PATCH = "patch".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private ExpansionFileHost host;

    @Before
    public void setUp() throws Exception {
        // A new server on a free loopback port for each test, stopped in tearDown.
        host = new ExpansionFileHost(context);
    }

    @After
    public void tearDown() {
        host.close();
    }

    // as WorkManager runs it
    private Result runWorker() {
        // Runnable::run executes the worker on the test thread, so doWork returns only when it is
        // finished.
        return TestWorkerBuilder.from(context, DownloadFileWorker.class, Runnable::run).build().doWork();
    }

    private static Result failure(int downloadStatus) {
        return Result.failure(new Data.Builder().putInt("DOWNLOAD_STATUS", downloadStatus).build());
    }

    private File obbFile(String fileName) {
        return new File(Helpers.generateSaveFileName(context, fileName));
    }

    private byte[] obbBytes(String fileName) throws Exception {
        return Files.readAllBytes(obbFile(fileName).toPath());
    }

    @Test
    public void freshInstallIsRefusedByTheLicenceCheck() {
        // With no version saved, the worker fails without output data and creates no OBB folder.
        assertEquals(Result.failure(), runWorker());
        assertEquals(-1, DownloadsDB.getDB(context).mVersionCode);
        assertFalse(obbFile("").exists());
    }

    @Test
    public void downloadsListedFilesIntoObbFolder() throws Exception {
        host.list(0, "main.obb", host.serve("main.obb", MAIN), MAIN.length);
        host.list(1, "patch.obb", host.serve("patch.obb", PATCH), PATCH.length);

        assertEquals(Result.success(new Data.Builder().putInt("DOWNLOAD_STATUS", 5).build()), runWorker());
        assertArrayEquals(MAIN, obbBytes("main.obb"));
        assertArrayEquals(PATCH, obbBytes("patch.obb"));
        for (DownloadInfo info : DownloadsDB.getDB(context).getDownloads())
            assertEquals(200, info.mStatus);
    }

    @Test
    public void completedFileThatIsMissingIsFetchedAgain() throws Exception {
        DownloadInfo info = host.list(0, "main.obb", host.serve("main.obb", MAIN), MAIN.length);
        // The database says finished while no file exists, yet the worker fetches it again.
        info.mStatus = 200;
        info.mCurrentBytes = MAIN.length;
        DownloadsDB.getDB(context).updateDownload(info);

        assertEquals(5, runWorker().getOutputData().getInt("DOWNLOAD_STATUS", 0));
        assertArrayEquals(MAIN, obbBytes("main.obb"));
    }

    @Test
    public void partlyFetchedFileResumes() throws Exception {
        DownloadInfo info = host.list(0, "main.obb", host.serve("main.obb", MAIN), MAIN.length);
        // The saved count and the 4-byte partial file agree, so the request asks for bytes=4- and
        // the remaining bytes are appended.
        info.mCurrentBytes = 4;
        DownloadsDB.getDB(context).updateDownload(info);
        obbFile("").mkdirs();
        try (FileOutputStream out = new FileOutputStream(obbFile("main.obb"))) {
            out.write(MAIN, 0, 4);
        }

        assertEquals(5, runWorker().getOutputData().getInt("DOWNLOAD_STATUS", 0));
        assertEquals("bytes=4-", host.mLastRange);
        assertArrayEquals(MAIN, obbBytes("main.obb"));
    }

    @Test
    public void forbiddenRetriesWithTheLicenceCheckDue() throws Exception {
        // A null body makes the server answer 403; the worker asks for a retry and the saved
        // version ends at -1.
        host.list(0, "main.obb", host.serve("main.obb", null), MAIN.length);

        assertEquals(Result.retry(), runWorker());
        assertEquals(-1, DownloadsDB.getDB(context).mVersionCode);
    }

    @Test
    public void sizeMismatchFailsAndStartsTheFileOver() throws Exception {
        // One byte more than served makes the stream end short, so 487 is saved; the worker fails
        // with 13 and the row is back at 0 bytes.
        host.list(0, "main.obb", host.serve("main.obb", MAIN), MAIN.length + 1);

        assertEquals(failure(13), runWorker());
        DownloadInfo info = DownloadsDB.getDB(context).getDownloadInfoByFileName("main.obb");
        assertEquals(0, info.mCurrentBytes);
        assertEquals(487, info.mStatus);
    }

    @Test
    public void unknownUrlFails() throws Exception {
        // The path was never served, so the server answers 404 and the worker fails with 19.
        host.list(0, "main.obb", host.serve("main.obb", MAIN).replace("main", "other"), MAIN.length);

        assertEquals(failure(19), runWorker());
    }
}
