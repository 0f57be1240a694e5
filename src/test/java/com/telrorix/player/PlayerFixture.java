/*
 * Builds the environment each player test runs in: a local HTTP server answering from an in-memory
 * path map, a Robolectric activity showing a DicePlayerView, and an ExoDoris player joined to that
 * view. A controls listener and a seek listener record what happens into calls and seeks. Tests
 * put bytes on the server with url, load them with play or playWav, and drive the UI with click,
 * tap and touch, all of which go through the activity's own touch dispatch. Main-looper time is
 * virtual and only moves through idle and waitFor, so every interaction idles afterwards to let
 * posted work run. close must run after each test to release the player, stop the server and clear
 * shared process state.
 */
package com.telrorix.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.exoplayer2.Player;
import com.ixvotro.dicemobile.ProcessReset;
import com.sun.net.httpserver.HttpServer;
import com.telrorix.player.translations.DiceLocalizedStrings;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * An activity holding a DicePlayerView with a player, as RNDicePlayerView joins them, and a local
 * server for the media that the test writes.
 */
class PlayerFixture {
    /**
     * Keyed by request path. The server returns whatever url puts here and answers 404 for any
     * other path.
     */
    final Map<String, byte[]> files = new HashMap<>();
    final HttpServer server;
    final AppCompatActivity activity;
    final DicePlayerView view;
    final ExoDoris player;
    /** The target of every seek, in order. */
    final List<Long> seeks = new ArrayList<>();
    /** What the view told its controls listener, in order. */
    final List<String> calls = new ArrayList<>();

    PlayerFixture() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 means the 404 is sent with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        // Requests are served on pool threads, so they are answered even while the main looper
        // waits between idles.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Fresco is initialised only by the first fixture in the process; later fixtures skip it.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(activity.getApplicationContext());
        }
        view = new DicePlayerView(activity);
        activity.setContentView(view);
        // The player is built paused, so nothing plays until a test asks for it.
        player = new ExoDorisBuilder(activity).setPlayWhenReady(false).build();
        view.setPlayer(player, player.getTrackSelector(), null);
        view.setControlsListener(new DicePlayerView.ControlsListener() {
            public void onBackClicked() { calls.add("back"); }
            public void onRetryClicked(long positionMs) { calls.add("retry " + positionMs); }
            public void onFullScreenClicked(boolean isFullScreen) { calls.add("fullscreen " + isFullScreen); }
            public void onAnnotationsSwitchClicked(boolean isOn) { calls.add("annotations " + isOn); }
            public void onInfoButtonClicked() { calls.add("info"); }
            public void onFavButtonClicked() { calls.add("fav"); }
            public void onStatsButtonClicked() { calls.add("stats"); }
            public void onZoomClicked() { calls.add("zoom"); }
        });
        // Only seeks are recorded; discontinuities with any other reason are left out.
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    seeks.add(newPosition.positionMs);
                }
            }
        });
        // Runs what the view and the player posted while being joined, before any test acts.
        idle(0);
    }

    String url(String path, byte[] body) {
        files.put(path, body);
        // A later call with the same path replaces the body, since it is the same map key.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A silent mono 8-bit WAV of the given length. */
    static byte[] wav(int seconds) {
        // 4000 one-byte samples per second, so 300 s gives n = 1,200,000 data bytes after the
        // 44-byte header.
        int rate = 4000;
        int n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // A standard RIFF/WAVE header: chunk size 36 + n, then a 16-byte PCM format chunk. The
        // format chunk holds format 1, one channel, the rate, a byte rate equal to the rate, block
        // align 1 and 8 bits, and the data chunk of n bytes follows it.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            // In unsigned 8-bit PCM, 128 is the midpoint, so the whole clip is silent.
            b.put((byte) 128);
        }
        return b.array();
    }

    void play(Source source) throws Exception {
        player.load(source);
        // Loading is asynchronous, so this returns only once the player reports READY.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
    }

    void playWav(int seconds) throws Exception {
        play(new SourceBuilder(url("/video.wav", wav(seconds)), "video").build());
    }

    void idle(long ms) {
        // Advances the paused main looper by ms of virtual time, running every task that falls
        // due; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 10 s of real time. The condition is checked first, so one that is already
        // true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real sleep lets the server and loader threads progress. The idle lets
            // main-looper callbacks, such as state changes, get delivered.
            Thread.sleep(10);
            idle(10);
        }
    }

    <T extends View> T find(int id) {
        return view.findViewById(id);
    }

    /** A finger's tap on the middle of the view of this id. */
    void click(int id) {
        // Runs pending layout first, so the target's size and position are current before the tap
        // is aimed.
        idle(0);
        View target = find(id);
        tap(target, target.getWidth() / 2f, target.getHeight() / 2f);
    }

    /** A finger's tap at this point of the player view. */
    void tap(float x, float y) {
        tap(view, x, y);
    }

    void tap(View target, float x, float y) {
        touch(target, MotionEvent.ACTION_DOWN, x, y);
        touch(target, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    /** A finger's event at (x, y) of the target, dispatched through the activity at its screen position. */
    void touch(View target, int action, float x, float y) {
        int[] at = new int[2];
        // Screen coordinates are needed because the event enters at the activity, which routes it
        // to whichever view lies at that point.
        target.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
    }

    void close() {
        player.release();
        server.stop(0);
        // The translations singleton and whatever ProcessReset clears outlive this fixture in the
        // shared process, so both are reset for the next test.
        DiceLocalizedStrings.getInstance().updateTranslations(null);
        ProcessReset.reset();
    }
}
