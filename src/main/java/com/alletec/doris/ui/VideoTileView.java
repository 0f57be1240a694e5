/*
 * Shows a video's thumbnail, title and subtitle as one tile. setVideoTile sets the text at once
 * and starts an asynchronous thumbnail load through one Picasso instance that every tile shares.
 * When the image arrives, the callback caps the title and subtitle widths to the width the
 * thumbnail has at the fixed maximum height. The shared Picasso downloads through an OkHttp client
 * that uses the platform's default trust managers.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.databinding.VideoTileViewBinding;
import com.alletec.doris.ui.entity.VideoTile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class VideoTileView extends ConstraintLayout {

    private static final int THUMBNAIL_IMAGE_VIEW_MAX_WIDTH = 500;
    private static final int THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT = 200;
    private static final String TAG = VideoTileView.class.getName();

    private final VideoTileViewBinding binding;
    /**
     * Static, so it is built once by the first tile constructed and reused by every later tile.
     */
    private static Picasso picasso;
    private VideoTile videoTile;
    private String currentThumbnailUrl = "";
    private Bitmap currentBitmap;

    private Callback imageLoadedCallback = new Callback() {

        @Override
        public void onSuccess() {
            // Float division keeps the aspect ratio: a 1600x900 image gives 1600/900 ≈ 1.778,
            // times 200 ≈ 355.6, cast down to 355. Integer division would give 1 and so 200.
            int tileWidth = (int) (((float) binding.thumbnailImageView.getDrawable().getIntrinsicWidth() /
                    (float) binding.thumbnailImageView.getDrawable().getIntrinsicHeight()) * THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT);

            binding.titleTextView.setMaxWidth(tileWidth);
            binding.subtitleTextView.setMaxWidth(tileWidth);
        }

        @Override
        public void onError(Exception ex) {
            // String.valueOf turns a null message into the text "null".
            Log.e(TAG, String.valueOf(ex.getMessage()));
        }
    };

    public VideoTileView(Context context) {
        this(context, null);
    }

    public VideoTileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTileView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoTileView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The first tile builds the OkHttp client and Picasso instance that all tiles share.
        if (picasso == null) {
            // createBuilderWithTrustManager throws a RuntimeException if the TLS setup fails. This
            // aborts the constructor and leaves picasso null, so the next tile tries again.
            OkHttpClient httpClient = createBuilderWithTrustManager().build();
            picasso = new Picasso.Builder(context)
                    .loggingEnabled(false)
                    .listener((picasso1, uri, exception) -> {
                        Log.e(TAG, "uri was {" + uri + "} and exception = " + exception, exception);
                    })
                    .downloader(new OkHttp3Downloader(httpClient))
                    .build();
        }

        // Attaches the inflated views to this layout, so the sizes set below apply to views
        // already in the tile.
        binding = VideoTileViewBinding.inflate(LayoutInflater.from(context), this, true);
        // Children get focus first; the tile itself takes focus only when no child does.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        videoTile = null;

        // These caps fix the height of 200 that onSuccess uses to derive the text width.
        binding.thumbnailImageView.setMaxWidth(THUMBNAIL_IMAGE_VIEW_MAX_WIDTH);
        binding.thumbnailImageView.setMaxHeight(THUMBNAIL_IMAGE_VIEW_MAX_HEIGHT);
    }

    public VideoTile getVideoTile() {
        return videoTile;
    }

    /**
     * videoTile must be non-null, since its getters are called directly. The text is set whether
     * or not the thumbnail loads.
     */
    public void setVideoTile(VideoTile videoTile) {
        this.videoTile = videoTile;

        // The load runs asynchronously, so imageLoadedCallback fires after this method returns.
        picasso.load(videoTile.getThumbnailUrl())
                .into(binding.thumbnailImageView, imageLoadedCallback);

        binding.thumbnailImageView.getMeasuredWidth();

        binding.titleTextView.setText(videoTile.getTitle());
        binding.subtitleTextView.setText(videoTile.getSubtitle());
    }

    private OkHttpClient.Builder createBuilderWithTrustManager() {
        OkHttpClient.Builder toReturn = new OkHttpClient.Builder();
        try {
            // Use the platform's default trust store so server certificates are verified
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp takes the trust manager with the socket factory. The cast requires the
            // default factory's first trust manager to be an X509TrustManager.
            toReturn.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

            return toReturn;
        } catch (Exception e) {
            // Wraps the checked exceptions from the factory and context setup as unchecked, so the
            // constructor need not declare them.
            throw new RuntimeException(e);
        }
    }
}
