/*
 * A single process-wide instance wraps a SQLite database with a Downloads table, one row per file
 * keyed by index and unique file name, and a Metadata table holding one version and status row.
 * The constructor loads the saved version into mVersionCode, query turns rows into DownloadInfo
 * objects in index order, and updateDownload and updateMetadata write back, replacing rows rather
 * than duplicating them.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the expansion files to fetch and the app version that the licence check last ran for
 */
public class DownloadsDB {
    private static final String[] DOWNLOADS_COLUMNS = {"FILEIDX", "FN", "URI", "TOTALBYTES", "CURRENTBYTES", "STATUS"};
    /**
     * Shared instance, guarded by getDB's class lock.
     */
    private static DownloadsDB sInstance;

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    /**
     * Stays -1 until a Metadata row exists; updateMetadata keeps it in step with the table.
     */
    public int mVersionCode = -1;

    public static synchronized DownloadsDB getDB(Context context) {
        final Context appContext = context.getApplicationContext();
        // A different application context replaces the instance and closes the old helper, so an
        // earlier instance must not be used after that.
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null)
                sInstance.mHelper.close();
            sInstance = new DownloadsDB(appContext);
        }
        return sInstance;
    }

    private DownloadsDB(Context context) {
        mContext = context;
        mHelper = new SQLiteOpenHelper(context, "DownloadsDB", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Downloads (FILEIDX INTEGER PRIMARY KEY, FN TEXT UNIQUE, URI TEXT, "
                        + "TOTALBYTES INTEGER, CURRENTBYTES INTEGER, STATUS INTEGER)");
                db.execSQL("CREATE TABLE Metadata (APKVERSION INTEGER, DOWNLOADSTATUS INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database here runs onCreate on first use, so the Metadata table always
        // exists for this query; an empty table leaves -1.
        try (Cursor cursor = mHelper.getReadableDatabase().rawQuery("SELECT APKVERSION FROM Metadata", null)) {
            if (cursor.moveToFirst())
                mVersionCode = cursor.getInt(0);
        }
    }

    private DownloadInfo[] query(String selection, String... selectionArgs) {
        try (Cursor cursor = mHelper.getReadableDatabase().query("Downloads", DOWNLOADS_COLUMNS,
                selection, selectionArgs, null, null, "FILEIDX")) {
            // Sized from the row count and filled by cursor position, so results follow FILEIDX
            // order; no rows gives an empty array.
            final DownloadInfo[] infos = new DownloadInfo[cursor.getCount()];
            while (cursor.moveToNext()) {
                final DownloadInfo info = new DownloadInfo(cursor.getInt(0), cursor.getString(1), mContext.getPackageName());
                info.mUri = cursor.getString(2);
                info.mTotalBytes = cursor.getLong(3);
                info.mCurrentBytes = cursor.getLong(4);
                info.mStatus = cursor.getInt(5);
                infos[cursor.getPosition()] = info;
            }
            return infos;
        }
    }

    public DownloadInfo[] getDownloads() {
        return query(null);
    }

    public DownloadInfo getDownloadInfoByFileName(String fileName) {
        final DownloadInfo[] infos = query("FN = ?", fileName);
        // File names are unique, so at most one row matches; null when none does.
        return infos.length == 0 ? null : infos[0];
    }

    /**
     * Saves a file's entry, in place of the one with the same index or file name
     */
    public void updateDownload(DownloadInfo info) {
        final ContentValues values = new ContentValues();
        values.put("FILEIDX", info.mIndex);
        values.put("FN", info.mFileName);
        values.put("URI", info.mUri);
        values.put("TOTALBYTES", info.mTotalBytes);
        values.put("CURRENTBYTES", info.mCurrentBytes);
        values.put("STATUS", info.mStatus);
        // REPLACE deletes any row clashing on the index or the unique file name before inserting,
        // so an entry moved to a new index leaves no duplicate.
        mHelper.getWritableDatabase().insertWithOnConflict("Downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads a file's saved progress and status back into info
     */
    public void updateFromDb(DownloadInfo info) {
        final DownloadInfo saved = getDownloadInfoByFileName(info.mFileName);
        // An unknown name leaves info untouched.
        if (saved != null) {
            info.mUri = saved.mUri;
            info.mTotalBytes = saved.mTotalBytes;
            info.mCurrentBytes = saved.mCurrentBytes;
            info.mStatus = saved.mStatus;
        }
    }

    public void updateMetadata(int apkVersion, int downloadStatus) {
        final ContentValues values = new ContentValues();
        values.put("APKVERSION", apkVersion);
        values.put("DOWNLOADSTATUS", downloadStatus);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // Deleting first keeps Metadata at one row, the one the constructor reads.
        db.delete("Metadata", null, null);
        db.insert("Metadata", null, values);
        mVersionCode = apkVersion;
    }
}
