package com.telrorix.shield.downloads.manager;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Owns the ExoPlayer download manager, its database and the cache that downloaded media is kept in,
 * and makes the data source factories that read the network.
 */
public class DlmWrapper {

    private static final String DOWNLOADS_FOLDER = "downloads";

    private static DlmWrapper instance;

    private final Context context;
    private DownloadManager downloadManager;

    public DlmWrapper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DlmWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new DlmWrapper(context);
        }
        return instance;
    }

    /**
     * Made on first use, so that only one cache ever opens the downloads folder.
     */
    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            DatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
            Cache cache = new SimpleCache(new File(context.getFilesDir(), DOWNLOADS_FOLDER), new NoOpCacheEvictor(), databaseProvider);
            downloadManager = new DownloadManager(context, databaseProvider, cache, buildHttpDataSourceFactory(null), Executors.newFixedThreadPool(2));
        }
        return downloadManager;
    }

    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        return new DefaultDataSourceFactory(context, listener, buildHttpDataSourceFactory(listener));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, context.getPackageName()))
                .setTransferListener(listener);
    }
}
