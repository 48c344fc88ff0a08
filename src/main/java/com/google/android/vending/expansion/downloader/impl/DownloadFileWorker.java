/*
 * A WorkManager worker that downloads the expansion files recorded in DownloadsDB. When the stored
 * version code differs from the installed app's, it first runs a blocking license check, which
 * writes each file's name, URL and size into the database. It then resets any completed entry
 * whose file is missing, adds up the byte totals, and runs one DownloadThread at a time for each
 * unfinished file. The threads report back through IDownloadThreadHandler, and the worker turns
 * their byte counts into notification updates and WorkManager progress data. The work succeeds
 * with status 5, retries after a 403, or fails with a mapped status.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each worker instance carries the progress state for one run of doWork and shares it with the
 * download threads it starts.
 */
public class DownloadFileWorker extends Worker implements IDownloadThreadHandler {
    private final Context mContext;
    private final PackageInfo mPackageInfo;
    private DownloadNotification mNotification;
    private int mFileCount;
    /**
     * Time and byte count of the previous progress sample; a time of 0 means no sample has been
     * taken yet.
     */
    private long mMillisecondsAtSample;
    private long mBytesAtSample;
    /**
     * Smoothed download speed in bytes per millisecond; 0 until the second progress report.
     */
    private float mAverageDownloadSpeed;
    private long mTotalLength;
    /**
     * Sum of the current bytes of all files, read by the download threads through getBytesSoFar.
     */
    private long mBytesSoFar;

    public DownloadFileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        // Read once here, for the version-code comparisons; GetPackageInfo returns null if the
        // package lookup fails.
        mPackageInfo = GetPackageInfo();
    }
    @NonNull
    @Override
    public Result doWork() {
        // Set up first, because the license result, the download threads and the final state all
        // report through mNotification.
        InitializeNotification();

        DownloadsDB db = DownloadsDB.getDB(mContext);
        // The check runs only when the stored version code differs from the app's. A successful
        // check stores the current version, so later runs skip it.
        if (isLVLCheckRequired(db, mPackageInfo)) {
            if (!CheckLicense(db))
                return Result.failure();
        }

        DownloadInfo[] infos = db.getDownloads();
        mBytesSoFar = 0;
        mTotalLength = 0;
        // The totals are rebuilt from the database on every run. For example, two files of 100 and
        // 50 bytes with 40 and 50 bytes done give mTotalLength 150 and mBytesSoFar 90.
        mFileCount = infos.length;
        for (DownloadInfo info : infos) {
            // a completed download whose file is missing or has the wrong size starts over
            if (info.mStatus == 200 && !Helpers.doesFileExist(mContext, info.mFileName, info.mTotalBytes, true)) {
                info.mStatus = 0;
                info.mCurrentBytes = 0;
            }
            mTotalLength += info.mTotalBytes;
            mBytesSoFar += info.mCurrentBytes;
        }

        // Files are handled one after another on the worker thread. The first file that does not
        // end as completed stops the run, and the files after it are left for a later run.
        for (DownloadInfo info : infos) {
            // Saved so that only the bytes added during this run are counted, on top of what was
            // already counted.
            final long previousBytes = info.mCurrentBytes;
            if (info.mStatus != 200) {
                DownloadThread dt = new DownloadThread(this, info, mContext);
                dt.run();
            }

            db.updateFromDb(info);
            if (info.mStatus == 200) {
                // Adds only the new bytes. For example, a 100-byte file that stood at 40 and is
                // now complete adds 60.
                mBytesSoFar += info.mCurrentBytes - previousBytes;
                // Records the current version with 0 as the second value, the same pair that allow
                // writes when nothing remains to download.
                db.updateMetadata(mPackageInfo.versionCode, 0);
                continue;
            }
            if (info.mStatus == 403) {
                // reset the metadata so the licence check runs again
                db.updateMetadata(-1, -1);
                mNotification.onDownloadStateChanged(1);
                // Retrying lets the next run repeat the license check, since the stored version no
                // longer matches.
                return Result.retry();
            } else if (info.mStatus == 487) {
                // restart this file from the beginning
                info.mCurrentBytes = 0;
                db.updateDownload(info);
            }
            // Every failure status, including 487 after its reset, is turned into a client state
            // and returned as the DOWNLOAD_STATUS output.
            final int error =  ProcessDownloadErrorAndReturnStatus(info.mStatus);

            mNotification.onDownloadStateChanged(error);
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putInt("DOWNLOAD_STATUS", error);
            return Result.failure(dataBuilder.build());
        }
        // must have downloaded everything properly at this point
        mNotification.onDownloadStateChanged(5);
        // Success carries status 5 under the same DOWNLOAD_STATUS key that failures use.
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("DOWNLOAD_STATUS", 5);
        return Result.success(dataBuilder.build());
    }

    /**
     * Nothing to release here; the download threads notice a stop by polling mustStop, which reads
     * isStopped.
     */
    @Override
    public void onStopped() {
    }

    /**
     * Returns the amount of bytes that have been downloaded so far
     *
     * @return accumulated length of bytes
     */
    @Override
    public long getBytesSoFar() {
        return mBytesSoFar;
    }

    /**
     * Returns if the worker has been stopped
     *
     * @return true if the download must stop
     */
    @Override
    public boolean mustStop() {
        return isStopped();
    }

    /**
     * Reports the amount of bytes an individual thread has downloaded
     *
     * @param bytesSoFar amount of bytes this thread has downloaded
     */
    @Override
    public void notifyUpdateBytes(long bytesSoFar) {
        // Computes a smoothed speed and the time remaining. For example, from 1000 bytes at 2000
        // ms to 3000 bytes at 2500 ms the sample is 4 bytes/ms. With a previous average of 2 the
        // new average is 0.995*2 + 0.005*4 = 2.01, and with 10000 bytes in total about 3482 ms
        // remain.
        final long now = SystemClock.uptimeMillis();
        // Stays -1 on the first report, when there is no earlier sample to measure a speed from.
        long timeRemaining = -1;
        if (0 != mMillisecondsAtSample) {
            float currentSpeedSample = (float) (bytesSoFar -
                    mBytesAtSample) / (now - mMillisecondsAtSample);
            if (0 != mAverageDownloadSpeed) {
                mAverageDownloadSpeed = 0.995f * mAverageDownloadSpeed +
                        0.005f * currentSpeedSample;
            } else {
                mAverageDownloadSpeed = currentSpeedSample;
            }
            timeRemaining = (long) ((mTotalLength - bytesSoFar) / mAverageDownloadSpeed);
        }
        mMillisecondsAtSample = now;
        mBytesAtSample = bytesSoFar;

        // The same numbers go to the notification and, through setProgressAsync, to WorkManager
        // observers under four keys.
        mNotification.onDownloadProgress(new DownloadProgressInfo(mTotalLength, bytesSoFar, timeRemaining, mAverageDownloadSpeed));

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putLong("TOTAL_LENGTH", mTotalLength);
        dataBuilder.putLong("TOTAL_BYTES_SO_FAR", bytesSoFar);
        dataBuilder.putLong("TIME_REMAINING", timeRemaining);
        dataBuilder.putFloat("AVERAGE_DOWNLOAD_SPEED", mAverageDownloadSpeed);

        setProgressAsync(dataBuilder.build());
    }

    /**
     * Blocks the worker thread on the latch until one of the three license callbacks runs. It
     * returns true only after allow has written the file entries and metadata.
     */
    private boolean CheckLicense(DownloadsDB db) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The salt and the public key come from the worker's input data, set when the work is
        // enqueued.
        final byte[] SALT = getInputData().getByteArray("SALT");
        final String PUBLIC_KEY = getInputData().getString("PUBLIC_KEY");

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        APKExpansionPolicy aep = new APKExpansionPolicy(mContext, new AESObfuscator(SALT, mContext.getPackageName(), deviceId));
        aep.resetPolicy();
        // Holds the callback's answer across threads, because the callback may run on a different
        // thread from the one waiting on the latch.
        final AtomicReference<Boolean> result = new AtomicReference<>();


        LicenseChecker checker = new LicenseChecker(mContext, aep, PUBLIC_KEY);
        checker.checkAccess(new LicenseCheckerCallback() {
            public void allow(int policyReason) {
                // -1 marks that at least one file still has to be downloaded
                int seconds = 0;

                // With no expansion URLs, nothing is written to the database apart from the
                // metadata below.
                int expansionURLCount = aep.getExpansionURLCount();
                if (expansionURLCount != 0) {
                    // at least one file
                    for (int i = 0; i < expansionURLCount; i++) {
                        final String fileName = aep.getExpansionFileName(i);
                        // go through all the files in the reply
                        if (fileName == null) {
                            // skip entries without a file name
                            continue;
                        }
                        final DownloadInfo info = new DownloadInfo(i, fileName, mContext.getPackageName());

                        long fileSize = aep.getExpansionFileSize(i);
                        // The file must be downloaded, so the entry is reset and filled from the
                        // license reply with status -1.
                        if (handleFileUpdated(mContext, db, i, fileName, fileSize)) {
                            seconds = -1;
                            info.resetDownload();
                            info.mUri = aep.getExpansionURL(i);
                            info.mTotalBytes = fileSize;
                            info.mStatus = seconds;
                            db.updateDownload(info);
                        } else {
                            // The file does not need downloading. If there is no entry yet, the
                            // file is recorded as complete at its full size. If an unfinished
                            // entry exists, only its URL is refreshed, so earlier progress is
                            // kept.
                            final DownloadInfo currentInfo = db.getDownloadInfoByFileName(info.mFileName);

                            if (currentInfo == null) {
                                info.mStatus = 200;
                                info.mTotalBytes = fileSize;
                                info.mCurrentBytes = fileSize;
                                info.mUri = aep.getExpansionURL(i);
                                db.updateDownload(info);

                            } else if (currentInfo.mStatus != 200) {
                                currentInfo.mUri = aep.getExpansionURL(i);
                                db.updateDownload(currentInfo);
                                seconds = -1;
                            }

                        }
                    }
                }
                // Stores the app's version together with -1 if any file still has to be
                // downloaded, or 0 if none does.
                db.updateMetadata(mPackageInfo.versionCode, seconds);
                result.set(true);
                countDownLatch.countDown();
            }

            public void dontAllow(int policyReason) {
                result.set(false);
                countDownLatch.countDown();
            }

            public void applicationError(int errorCode) {
                result.set(false);
                countDownLatch.countDown();
            }
        });
        try {
            // The latch is released by whichever callback runs first; an interrupt while waiting
            // counts as a failed check.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return result.get();
    }

    private void InitializeNotification() {
        final ApplicationInfo info = mContext.getApplicationInfo();
        CharSequence applicationLabel = mContext.getPackageManager().getApplicationLabel(info);
        mNotification = new DownloadNotification(mContext, applicationLabel);

    }

    // Maps a download status code to the state reported to the client
    private int ProcessDownloadErrorAndReturnStatus(int status) {
        // Statuses 196 and 197 give 9 or 8 depending on whether Wi-Fi is on; any status not listed
        // gives 19.
        switch (status) {
            case 487:
                return 13;
            case 490:
                return 18;
            case 498:
                return 17;
            case 499:
                return 14;
            case 193:
                return 7;
            case 194:
            case 195:
                return 6;
            case 196:
            case 197:
                return IsWifiEnabled() ? 9 : 8;
            default:
                return 19;
        }
    }


    private PackageInfo GetPackageInfo() {

        try {
            // From API 33 on, the PackageInfoFlags overload of getPackageInfo is called instead of
            // the int-flag one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            else
                return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.PackageInfoFlags.of(0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean IsWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is treated as Wi-Fi being off.
        return wifiManager != null ? wifiManager.isWifiEnabled() : false;
    }

    /**
     * Returns true when the file has to be downloaded, meaning it is absent or its size differs
     * from fileSize. If the stored entry has a different file name, the file saved under that old
     * name is deleted first.
     */
    private boolean handleFileUpdated(Context context, DownloadsDB db, final int index, final String file, final long fileSize) {
        final DownloadInfo currentInfo = db.getDownloadInfoByFileName(file);
        if (currentInfo != null && currentInfo.mFileName != null) {

            if (file.equals(currentInfo.mFileName)) {
                return false;
            } else {
                // delete the file saved under the previous name
                final String filename =  Helpers.generateSaveFileName(context, currentInfo.mFileName);
                File fileToDelete = new File(filename);

                if (fileToDelete.exists()) {
                   fileToDelete.delete();
                }
            }


        }

        return !Helpers.doesFileExist(context, file, fileSize, true);


    }

    private static boolean isLVLCheckRequired(DownloadsDB db, PackageInfo info) {
        // Differs on a first run, after an app update, and after a 403 stores -1 as the version,
        // so the license check runs again in each of these cases.
        return db.mVersionCode != info.versionCode;
    }
}
