/*
 * Shows download state in a single system notification. The constructor sets up the channel where
 * needed and one shared builder, and each progress or state call rewrites the builder's text and
 * bar and posts it again.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * The one notification of the download: the app label, the state and a progress bar
 */
public class DownloadNotification {
    private static final String CHANNEL_ID = "expansion_download";
    /**
     * Every post uses this one ID, so each update replaces the previous notification rather than
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    private final NotificationManager mNotificationManager;
    private final Notification.Builder mBuilder;

    public DownloadNotification(Context context, CharSequence applicationLabel) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; older versions build without a channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, applicationLabel, NotificationManager.IMPORTANCE_LOW));
            mBuilder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            mBuilder = new Notification.Builder(context);
        }
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(applicationLabel);
    }

    /**
     * A maximum and progress of 0 in determinate mode remove the bar, leaving only the state text.
     */
    public void onDownloadStateChanged(int newState) {
        // 5 is done; from 13 on the download failed
        mBuilder.setContentText(newState == 5 ? "Download complete" : newState >= 13 ? "Download failed" : "Download paused")
                .setProgress(0, 0, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Whole percent from the running totals, e.g. 25,000 of 100,000 bytes gives 25; a total of
        // 0 gives 0 rather than dividing by zero.
        final int percent = progress.mOverallTotal > 0 ? (int) (progress.mOverallProgress * 100 / progress.mOverallTotal) : 0;
        mBuilder.setContentText("Downloading").setProgress(100, percent, false);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
