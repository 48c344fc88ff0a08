/*
 * Lets a download thread report progress and ask whether to stop.
 */
package com.google.android.vending.expansion.downloader.impl;

public interface IDownloadThreadHandler {
    long getBytesSoFar();
    boolean mustStop();
    void notifyUpdateBytes(long totalBytesSoFar);
}
