/*
 * Fetches one file over HTTP into the app's OBB folder, resuming with a Range request when a
 * partial file matches the saved byte count. run() changes the shared DownloadInfo in place,
 * reports running byte totals to the handler, asks it after each chunk whether to stop, and always
 * writes the final info to DownloadsDB from the finally block.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one expansion file into the OBB folder, resuming a partial one, and saves its
 * progress and final status in DownloadsDB
 */
public class DownloadThread {
    private final IDownloadThreadHandler mHandler;
    private final DownloadInfo mInfo;
    private final Context mContext;

    public DownloadThread(IDownloadThreadHandler handler, DownloadInfo info, Context context) {
        mHandler = handler;
        mInfo = info;
        mContext = context;
    }

    public void run() {
        final File file = new File(Helpers.generateSaveFileName(mContext, mInfo.mFileName));
        // a partial file that is gone or of another length starts over
        if (file.length() != mInfo.mCurrentBytes)
            mInfo.mCurrentBytes = 0;
        // Baseline for the handler: it gets its earlier total plus the bytes added since this
        // point.
        final long startBytes = mInfo.mCurrentBytes;
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            // Only the missing bytes need room: 100,000 total with 40,000 saved needs 60,000 free,
            // otherwise 498 is saved without connecting.
            if (file.getParentFile().getUsableSpace() < mInfo.mTotalBytes - mInfo.mCurrentBytes) {
                mInfo.mStatus = 498;
                return;
            }
            connection = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
            if (mInfo.mCurrentBytes > 0)
                connection.setRequestProperty("Range", "bytes=" + mInfo.mCurrentBytes + "-");
            final int responseCode = connection.getResponseCode();
            // A server ignoring Range answers 200 with the whole file, so the count resets and the
            // file is overwritten; any code but 206 ends the run, 403 kept, others stored as 494.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // the server sends the whole file
                mInfo.mCurrentBytes = 0;
            } else if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                mInfo.mStatus = responseCode == HttpURLConnection.HTTP_FORBIDDEN ? 403 : 494;
                return;
            }
            // Appends only when resuming; a count of 0 truncates leftovers.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, mInfo.mCurrentBytes > 0)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    mInfo.mCurrentBytes += count;
                    mHandler.notifyUpdateBytes(mHandler.getBytesSoFar() + mInfo.mCurrentBytes - startBytes);
                    if (mHandler.mustStop()) {
                        mInfo.mStatus = 193;
                        return;
                    }
                }
            }
            // A stream ending early or running past the listed size leaves 487.
            mInfo.mStatus = mInfo.mCurrentBytes == mInfo.mTotalBytes ? 200 : 487;
        } catch (IOException e) {
            mInfo.mStatus = 195;
        } finally {
            if (connection != null)
                connection.disconnect();
            // Runs on every exit, early returns included, so the database holds this run's status
            // and byte count.
            DownloadsDB.getDB(mContext).updateDownload(mInfo);
        }
    }
}
