/*
 * Wraps an ExoPlayer DownloadHelper built for one media URI with default renderers and the given
 * data source factory. prepare loads the media asynchronously and reports to the callback. Read
 * getManifest only after preparation completes; it casts to DashManifest, so a non-DASH manifest
 * makes the cast throw ClassCastException. release frees the helper once it is no longer needed.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;

class ManifestFetcher {

    private final DownloadHelper helper;

    ManifestFetcher(Context context, Uri url, DataSource.Factory dataSourceFactory) {
        helper = DownloadHelper.forMediaItem(context, MediaItem.fromUri(url), new DefaultRenderersFactory(context), dataSourceFactory);
    }

    void prepare(DownloadHelper.Callback caller) {
        helper.prepare(caller);
    }

    void release() {
        helper.release();
    }

    public DashManifest getManifest() {
        return (DashManifest) helper.getManifest();
    }

}
