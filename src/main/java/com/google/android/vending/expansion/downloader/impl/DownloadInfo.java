/*
 * Carries one file's index, name, URI, byte counts and status between DownloadsDB rows and
 * DownloadThread, which changes the progress fields in place.
 */
package com.google.android.vending.expansion.downloader.impl;

/**
 * One expansion file to fetch, as DownloadsDB keeps it
 */
public class DownloadInfo {
    public final int mIndex;
    public final String mFileName;
    public String mUri;
    public long mTotalBytes;
    public long mCurrentBytes;
    public int mStatus;

    public DownloadInfo(int index, String fileName, String packageName) {
        mIndex = index;
        mFileName = fileName;
    }

    /**
     * Zero progress makes the next DownloadThread run overwrite the file from the start.
     */
    public void resetDownload() {
        mCurrentBytes = 0;
        mStatus = 0;
    }
}
