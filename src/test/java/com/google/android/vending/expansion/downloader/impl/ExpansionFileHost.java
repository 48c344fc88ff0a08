package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of the download: serves expansion files on 127.0.0.1, answering a Range
 * request with the rest of the file, and lists them in DownloadsDB as an earlier licence check
 * leaves it
 */
public class ExpansionFileHost implements AutoCloseable {
    private final Context mContext;
    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new HashMap<>();
    public String mLastRange;

    public ExpansionFileHost(Context context) throws IOException {
        mContext = context;
        // Port 0 takes a free port on the loopback address; a backlog of 0 uses the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // An unknown path also gives null, so containsKey below tells a forbidden file from an
            // unknown one.
            final byte[] body = mFiles.get(path);
            // Kept from the last request, so tests can check the resume offset.
            mLastRange = exchange.getRequestHeaders().getFirst("Range");
            if (body == null) {
                // a file served as null is forbidden
                exchange.sendResponseHeaders(mFiles.containsKey(path) ? 403 : 404, -1);
                exchange.close();
                return;
            }
            // Every non-digit is stripped, so "bytes=4-" gives 4. Only the open-ended form
            // bytes=N- is read correctly.
            final int from = mLastRange == null ? 0 : Integer.parseInt(mLastRange.replaceAll("\\D", ""));
            // Any Range gets 206 with the remaining length: 19 bytes served from byte 4 sends 15.
            exchange.sendResponseHeaders(mLastRange == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        mServer.start();
    }

    /** Serves body at /fileName and returns its URL */
    public String serve(String fileName, byte[] body) {
        mFiles.put("/" + fileName, body);
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + fileName;
    }

    /** Lists a file to fetch for this app version, as an allowed licence check does */
    public DownloadInfo list(int index, String fileName, String url, long size) throws Exception {
        final DownloadsDB db = DownloadsDB.getDB(mContext);
        // Stores the installed version code as the one the licence check last ran for.
        db.updateMetadata(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode, -1);
        final DownloadInfo info = new DownloadInfo(index, fileName, mContext.getPackageName());
        info.mUri = url;
        info.mTotalBytes = size;
        info.mStatus = -1;
        db.updateDownload(info);
        return info;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }
}
