/*
 * Robolectric tests drive the React Native download module end to end. The real app starts, and
 * the module talks to a local VideoPlatformServer that plays the video API, the licence host and
 * the media host; results come back through RecordingPromise objects. Every wait goes through
 * await(), which hands started-service intents to DownloadService and advances the main looper
 * until a condition holds. State is read back three ways: getDownload JSON, the server's record of
 * requests and tracking calls, and downloadUpdate or tokenExpired events parsed from the
 * ReactNativeJS log. The network type is faked through shadowed capabilities and callbacks.
 */
package com.telrorix.shield;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.ReactApplication;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.dicemobile.ProcessReset;
import com.ixvotro.dicemobile.RecordingPromise;
import com.telrorix.platform.VideoPlatformServer;
import com.telrorix.shield.downloads.DownloadProviderMock;
import com.telrorix.shield.downloads.DownloadService;
import com.telrorix.shield.downloads.dash.DashManifestHelper;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;

import io.reactivex.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RNDiceShieldModuleTest {

    /**
     * The only token the server accepts; any other token set on the module draws unauthorized
     * answers.
     */
    private static final String TOKEN = "token-1";
    /**
     * Start of the log line that a JS event emission writes; events() strips this and the event
     * name to leave the payload.
     */
    private static final String EMIT = "RCTDeviceEventEmitter.emit [";

    private final Application app = RuntimeEnvironment.getApplication();
    private VideoPlatformServer server;
    private RNDiceShieldModule module;
    /**
     * Created from the first started-service intent and reused for later ones; null until then.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void startApp() throws IOException {
        // Wi-Fi is set before the app starts, so the module sees a Wi-Fi network from the
        // beginning.
        setWiFi(true);
        server = new VideoPlatformServer().start();
        server.acceptToken(TOKEN);
        // Setting up MainActivity builds the React context, from which the live module instance is
        // taken.
        Robolectric.buildActivity(MainActivity.class).setup();
        module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(RNDiceShieldModule.class);
        // The X-App header given here is the one that setHeaders replaces in
        // setupAndHeadersReachTheApi.
        module.setup(server.url(""), "dce.test", "api-key", "device-1", JavaOnlyMap.of("X-App", "dice"));
        module.setToken(TOKEN);
        // Tests get downloadUpdate events unless they stop them.
        module.startDownloadsNotifications();
    }

    @After
    public void endProcess() {
        // Released while the server still answers; ProcessReset then drops DlmWrapper's singleton
        // along with the rest.
        DlmWrapper.getInstance(app).getDownloadManager().release();
        server.stop();
        ProcessReset.reset();
    }

    @Test
    public void addDownloadStoresClearAssetsWithImagesAndSubtitles() throws Exception {
        // Each add resolves once the download is accepted, before it finishes; the finished states
        // are awaited in the next loop.
        for (String id : new String[]{"vod-1", "vod-2"}) {
            putVod(id, true, false);
            assertNull(call(add(id)).rejected);
        }
        for (String id : new String[]{"vod-1", "vod-2"}) {
            awaitState(id, "DOWNLOADED");
            JSONObject asset = new JSONObject(download(id));
            assertEquals("Title " + id, asset.getString("title"));
            assertEquals("HIGH", asset.getString("quality"));
            assertEquals("eng", asset.getString("language"));
            assertEquals(1.0, asset.getDouble("downloadProgress"), 0);
            assertEquals(server.url("/media/" + id + "/manifest.mpd"), asset.getString("url"));
            assertFileHolds(asset.getJSONObject("images").getString("poster"), "poster of " + id);
            // The add asks for "vtt" subtitles and the only VTT entry is English, so no "de" key
            // is stored.
            assertFileHolds(asset.getJSONObject("subtitles").getString("en"), "WEBVTT\n\nSubtitle of " + id);
            assertFalse(asset.getJSONObject("subtitles").has("de"));
            // seg2 is fetched exactly once over the whole download.
            assertEquals(1, server.received("/media/" + id + "/seg2.m4s").size());
            assertTrue(updates(id).contains("DOWNLOADED"));
            final String downloadId = asset.getString("downloadId");
            // The tracking call follows the state change, so it is awaited; its first recorded
            // action is DOWNLOADED.
            await(() -> server.tracked(downloadId).size() == 1);
            assertEquals("DOWNLOADED", server.tracked(downloadId).get(0).getString("action"));
        }
        // Events arrive in order, with DOWNLOADING before DOWNLOADED.
        assertTrue(updates("vod-1").indexOf("DOWNLOADING") < updates("vod-1").indexOf("DOWNLOADED"));
    }

    @Test
    public void setupAndHeadersReachTheApi() throws Exception {
        // setHeaders replaces the headers given to setup, so X-App is gone, while addHeaders adds
        // X-B to them.
        module.setHeaders(JavaOnlyMap.of("X-A", "1"));
        module.addHeaders(JavaOnlyMap.of("X-B", "2"));
        putVod("vod-1", true, false);

        assertNull(call(add("vod-1")).rejected);

        // The add's language "en" becomes "eng" in the API path, as it does in the stored asset.
        VideoPlatformServer.Request request = server.received("/api/v2/download/vod/vod-1/HIGH/eng").get(0);
        assertEquals("Bearer " + TOKEN, request.header("Authorization"));
        assertEquals("dce.test", request.header("Realm"));
        assertEquals("api-key", request.header("x-api-key"));
        assertEquals("device-1", request.header("X-Device-Id"));
        assertEquals("1", request.header("X-A"));
        assertEquals("2", request.header("X-B"));
        assertNull(request.header("X-App"));
    }

    @Test
    public void resetFailsParkedRequestsAndForgetsTheToken() {
        putVod("vod-1", true, false);
        // With a refused token the API request is held by the module, waiting for a new token,
        // instead of failing.
        module.setToken("stale");
        RecordingPromise parked = add("vod-1");
        await(() -> !server.received("/api/v2/download/vod/").isEmpty());

        // reset rejects the held request with kind -110 and forgets the token, so a later add
        // rejects with the same kind.
        module.reset();

        await(() -> parked.settled);
        assertKind(-110, parked.rejected);
        assertKind(-110, call(add("vod-1")).rejected);
    }

    @Test
    public void unauthorizedEmitsTokenExpiredAndSetTokenReplays() {
        putVod("vod-1", true, false);
        module.setToken("stale");
        RecordingPromise answer = add("vod-1");

        // The tokenExpired payload is the refused token, and the add promise stays pending
        // meanwhile.
        await(() -> events("tokenExpired").contains("stale"));
        assertFalse(answer.settled);

        // Supplying the accepted token replays the held request; the add then resolves and the
        // download completes.
        module.setToken(TOKEN);
        await(() -> answer.settled);
        assertNull(answer.rejected);
        awaitState("vod-1", "DOWNLOADED");
    }

    @Test
    public void queriesAnswerFromTheStore() throws Exception {
        putVod("vod-1", true, false);
        call(add("vod-1"));
        awaitState("vod-1", "DOWNLOADED");

        assertEquals("vod-1", new JSONObject(download("vod-1")).getString("id"));
        // The state filters count the finished asset under "downloaded" only.
        assertEquals(1, downloads("downloaded").size());
        assertEquals(0, downloads("downloading").size());
        RecordingPromise all = new RecordingPromise();
        module.getAllDownloads(all);
        await(() -> all.settled);
        assertEquals(1, ((JavaOnlyArray) all.resolved).size());
        RecordingPromise unknown = new RecordingPromise();
        // An unknown id rejects with kind -100.
        module.getDownload("vod-9", unknown);
        await(() -> unknown.settled);
        assertKind(-100, unknown.rejected);
    }

    @Test
    public void pauseAndResumeOneAndAll() {
        // Without seg2 on the server the download can't finish, which keeps it in DOWNLOADING with
        // progress between 0 and 1 for the pause and resume checks.
        putVod("vod-1", false, false);
        call(add("vod-1"));
        await(() -> lastUpdate("vod-1", "DOWNLOADING").optDouble("progress") > 0);
        assertTrue(lastUpdate("vod-1", "DOWNLOADING").optDouble("progress") < 1);

        // Each pause or resume resolves, and the asset moves between PAUSED and DOWNLOADING; the
        // "all" variants do the same.
        assertNull(call(answer -> module.pauseDownload("vod-1", answer)).rejected);
        awaitState("vod-1", "PAUSED");
        call(answer -> module.resumeDownload("vod-1", answer));
        awaitState("vod-1", "DOWNLOADING");
        call(answer -> module.pauseAllDownloads(answer));
        awaitState("vod-1", "PAUSED");
        call(answer -> module.resumeAllDownloads(answer));
        awaitState("vod-1", "DOWNLOADING");
        Locale home = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // where "downloading" upper-cases with a dotted capital I
        try {
            // The "downloading" filter has to match whatever the default locale is: one asset is
            // in that state.
            assertEquals(1, downloads("downloading").size());
        } finally {
            Locale.setDefault(home);
        }

        // Serving seg2 lets the resumed download complete.
        putSegments("vod-1");
        awaitState("vod-1", "DOWNLOADED");
    }

    @Test
    public void mockProviderLeavesAPausedAssetPausedWhenAnotherIsAdded() {
        // The mock provider is used directly, without the module or the server; first() waits for
        // each Observable's first item.
        DownloadProviderMock mock = new DownloadProviderMock(app);
        first(mock.addDownload(spec("mock-1")));
        await(() -> first(mock.getDownload("mock-1")).getDownloadProgress() > 0);
        first(mock.pauseDownload("mock-1"));
        double pausedAt = first(mock.getDownload("mock-1")).getDownloadProgress();

        first(mock.addDownload(spec("mock-2")));
        // Waits until the second asset has progressed or the first has moved; the first must then
        // still be where it was paused.
        await(() -> first(mock.getDownload("mock-2")).getDownloadProgress() > 0
                || first(mock.getDownload("mock-1")).getDownloadProgress() != pausedAt);
        assertEquals(pausedAt, first(mock.getDownload("mock-1")).getDownloadProgress(), 0);
        first(mock.pauseAllDownloads());
    }

    @Test
    public void cancelAllAndRemoveDeleteAssetsAndFiles() throws Exception {
        // cancelAll resolves even on an empty store.
        assertNull(call(answer -> module.cancelAllDownloads(answer)).rejected);
        putVod("vod-1", true, false);
        putVod("vod-2", false, false);
        call(add("vod-1"));
        awaitState("vod-1", "DOWNLOADED");
        call(add("vod-2"));
        // vod-2 has no seg2, so it stays DOWNLOADING while vod-1 is already DOWNLOADED.
        awaitState("vod-2", "DOWNLOADING");
        String poster2 = new JSONObject(download("vod-2")).getJSONObject("images").getString("poster");

        // cancelAll removes the unfinished vod-2 and its poster file and emits NOT_DOWNLOADED, but
        // leaves the finished vod-1 in place.
        assertNull(call(answer -> module.cancelAllDownloads(answer)).rejected);
        assertNull(download("vod-2"));
        assertFalse(new File(poster2).exists());
        assertTrue(updates("vod-2").contains("NOT_DOWNLOADED"));

        JSONObject asset = new JSONObject(download("vod-1"));
        // removeDownload deletes the finished asset and its poster; the server then records a
        // second tracking action, DELETED, after the earlier DOWNLOADED.
        assertNull(call(answer -> module.removeDownload("vod-1", answer)).rejected);
        assertNull(download("vod-1"));
        assertFalse(new File(asset.getJSONObject("images").getString("poster")).exists());
        await(() -> server.tracked(asset.optString("downloadId")).size() == 2);
        assertEquals("DELETED", server.tracked(asset.getString("downloadId")).get(1).getString("action"));
    }

    @Test
    public void notificationsFollowStartAndStop() {
        // With notifications stopped, a whole download emits no downloadUpdate event.
        module.stopDownloadsNotifications();
        putVod("vod-1", true, false);
        call(add("vod-1"));
        awaitState("vod-1", "DOWNLOADED");
        assertTrue(events("downloadUpdate").isEmpty());

        module.startDownloadsNotifications();
        call(answer -> module.removeDownload("vod-1", answer));
        // After notifications restart, removal emits only NOT_DOWNLOADED states for the asset.
        assertEquals(Collections.singleton("NOT_DOWNLOADED"), new HashSet<>(updates("vod-1")));
    }

    @Test
    public void wiFiOnlyDownloadsPauseOffWiFiAndResumeOnIt() {
        // Wi-Fi-only mode is set on a download that the missing seg2 holds in DOWNLOADING.
        module.setWiFiOnlyDownloads(true);
        putVod("vod-1", false, false);
        call(add("vod-1"));
        awaitState("vod-1", "DOWNLOADING");

        // Losing Wi-Fi pauses the download, and resumeAll refuses with kind -112 while off Wi-Fi.
        setWiFi(false);
        awaitState("vod-1", "PAUSED");
        assertKind(-112, call(answer -> module.resumeAllDownloads(answer)).rejected);

        // Regaining Wi-Fi resumes the download without any call.
        setWiFi(true);
        awaitState("vod-1", "DOWNLOADING");
        putSegments("vod-1");
        awaitState("vod-1", "DOWNLOADED");

        // Once the queue has drained, a new add reads the network as it is.
        await(() -> DlmWrapper.getInstance(app).getDownloadManager().isIdle());
        putVod("vod-2", true, false);
        assertNull(call(add("vod-2")).rejected);
        awaitState("vod-2", "DOWNLOADED");
        // Waits for the queue to drain again so vod-2's work can't overlap the switch to mobile;
        // vod-3's add is then refused with -112.
        await(() -> DlmWrapper.getInstance(app).getDownloadManager().isIdle());
        setWiFi(false);
        putVod("vod-3", true, false);
        assertKind(-112, call(add("vod-3")).rejected);
    }

    @Test
    public void extraDataAndActionTokens() throws Exception {
        putVod("vod-1", true, false);
        call(add("vod-1"));

        // updateExtraData replaces the add's {"season":1} with the given string; a clear asset has
        // no offlineLicense field.
        assertNull(call(answer -> module.updateExtraData("vod-1", "{\"season\":2}", answer)).rejected);
        JSONObject asset = new JSONObject(download("vod-1"));
        assertEquals("{\"season\":2}", asset.getString("extra"));
        assertFalse(asset.has("offlineLicense"));

        // The offline token is JSON holding the scheme given at add time.
        RecordingPromise offline = call(answer -> module.getOfflineActionToken("vod-1", answer));
        assertEquals("widevine", new JSONObject((String) offline.resolved).getString("drmScheme"));
        // The online token carries the licence URL passed in and checks as valid; empty manifest
        // and licence URLs make the call reject.
        RecordingPromise online = call(answer -> module.getOnlineActionToken("vod-1", server.url("/media/vod-1/manifest.mpd"),
                server.url("/license"), "jwt", "widevine", answer));
        ActionToken token = ActionToken.fromJson((String) online.resolved);
        assertTrue(token.checkIsValid());
        assertEquals(server.url("/license"), token.getLicensingServerUrl());
        assertNotNull(call(answer -> module.getOnlineActionToken("vod-1", "", "", "jwt", "widevine", answer)).rejected);

        // A clear asset has no licence to renew or to read the expiry of.
        assertNotNull(call(answer -> module.refreshExpiryDate("vod-1", answer)).rejected);
        assertKind(-107, call(answer -> module.renewLicense("vod-1", answer)).rejected);
        // The first request to this API path is the add's; the second, from one of the calls
        // since, carries the stored downloadId as a query parameter.
        assertEquals(asset.getString("downloadId"),
                server.received("/api/v2/download/vod/vod-1/HIGH/eng").get(1).query.get("downloadId"));
    }

    @Test
    public void drmAssetAsksForALicenceWithTokenAndKeyIds() throws Exception {
        // The DRM manifest carries a default key id and a Widevine PSSH, and the vod entry adds a
        // licence URL and a per-asset JWT.
        putVod("vod-1", true, true);

        // Robolectric has no Widevine CDM: the licence session cannot open, so the add fails.
        assertKind(-104, call(add("vod-1")).rejected);
        // The add fails before any media segment is fetched.
        assertTrue(server.received("/media/vod-1/seg1.m4s").isEmpty());

        // The headers that the licence request is sent with.
        DashManifest manifest = new DashManifestParser().parse(Uri.parse(server.url("/media/vod-1/manifest.mpd")),
                new ByteArrayInputStream(manifest(true).getBytes(UTF_8)));
        ActionToken token = new ActionToken("vod-1", "", server.url("/license"), "jwt-vod-1", Utils.DRM_SCHEME);
        // The token's JWT goes out as a bearer Authorization parameter.
        assertEquals("Bearer jwt-vod-1", Utils.getParams(token).get("Authorization"));
        // The x-drm-info JSON names the Widevine system and lists the manifest's default key id.
        JSONObject drmInfo = new JSONObject(Utils.createXDrmInfoHeader(Utils.getSystem(token.getDrmScheme()),
                DashManifestHelper.getDefaultKIds(manifest)));
        assertEquals(C.WIDEVINE_UUID.toString(), drmInfo.getString("system"));
        assertEquals("[\"10000000-1000-1000-1000-100000000001\"]", drmInfo.getJSONArray("key_ids").toString());
    }

    // ---- the app's surroundings: network, server content, the service launcher and JS ----

    private RecordingPromise add(String id) {
        // Starts an add and returns its pending promise without waiting, with language "en",
        // quality HIGH, extra {"season":1}, a poster on the server and VTT subtitles.
        RecordingPromise answer = new RecordingPromise();
        module.addDownload(id, "widevine", "HIGH", "en", "Title " + id, "{\"season\":1}",
                JavaOnlyMap.of("poster", server.url("/media/" + id + "/poster.png")), "vtt", answer);
        return answer;
    }

    /**
     * Lets a lambda call any promise-taking module method with a fresh promise.
     */
    private interface ModuleCall {
        void run(RecordingPromise answer);
    }

    private RecordingPromise call(ModuleCall moduleCall) {
        RecordingPromise answer = new RecordingPromise();
        moduleCall.run(answer);
        await(() -> answer.settled);
        return answer;
    }

    /**
     * For promises that are already started, such as add(), this only waits.
     */
    private RecordingPromise call(RecordingPromise pending) {
        await(() -> pending.settled);
        return pending;
    }

    /** The first item that the source emits, waiting on the main looper for it. */
    private <T> T first(Observable<T> source) {
        List<T> items = new ArrayList<>();
        // Subscribes and collects every item; the wait ends at the first one.
        source.subscribe(items::add);
        await(() -> !items.isEmpty());
        return items.get(0);
    }

    private static AssetSpec spec(String id) {
        // Only the id, URL and title are set; the mock gets no images or subtitles.
        return new AssetSpec(id, "https://media.test/" + id, "Title " + id, null,
                new HashMap<>(), new HashMap<>(), null);
    }

    /** The asset's JSON from getDownload, or null when it rejects. */
    private String download(String id) {
        return (String) call(answer -> module.getDownload(id, answer)).resolved;
    }

    private JavaOnlyArray downloads(String state) {
        // Resolves with the JS array for a state filter such as "downloaded".
        return (JavaOnlyArray) call(answer -> module.getDownloads(state, answer)).resolved;
    }

    private void awaitState(String id, String state) {
        // Polls getDownload, which itself waits inside call(), and matches the compact
        // "downloadState":"STATE" text; a rejected lookup gives null and keeps the wait going.
        await(() -> {
            String json = download(id);
            return json != null && json.contains("\"downloadState\":\"" + state + "\"");
        });
    }

    /** A DASH manifest (one audio representation of an init and two segments), a poster and subtitles. */
    private void putVod(String id, boolean withSegments, boolean withDrm) {
        // Files sit under /media/<id>/, and the manifest names them relative to that path.
        String base = "/media/" + id + "/";
        server.putFile(base + "manifest.mpd", manifest(withDrm).getBytes(UTF_8));
        // init and seg1 are always served, seg2 only with withSegments; otherwise a download
        // stalls until putSegments adds it.
        server.putFile(base + "init.mp4", media(256));
        server.putFile(base + "seg1.m4s", media(4096));
        if (withSegments) {
            putSegments(id);
        }
        server.putFile(base + "poster.png", ("poster of " + id).getBytes(UTF_8));
        server.putFile(base + "en.vtt", ("WEBVTT\n\nSubtitle of " + id).getBytes(UTF_8));
        try {
            // The vod entry lists an English VTT and a German SRT, but de.srt is never put on the
            // server.
            JSONObject dash = new JSONObject()
                    .put("url", server.url(base + "manifest.mpd"))
                    .put("subtitles", new JSONArray()
                            .put(new JSONObject().put("format", "vtt").put("language", "en").put("url", server.url(base + "en.vtt")))
                            .put(new JSONObject().put("format", "srt").put("language", "de").put("url", server.url(base + "de.srt"))));
            if (withDrm) {
                dash.put("drm", new JSONObject().put("url", server.url("/license")).put("jwtToken", "jwt-" + id));
            }
            // Registers the vod as GRANTED, with this dash block as its playback data.
            server.putVod(id, "GRANTED", new JSONObject().put("dash", dash).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String manifest(boolean withDrm) {
        // With DRM, a cenc default key id and a Widevine PSSH box built from 16 pattern bytes are
        // added to the adaptation set.
        String protection = withDrm
                ? "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"10000000-1000-1000-1000-100000000001\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>"
                + Base64.encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, media(16)), Base64.NO_WRAP)
                + "</cenc:pssh></ContentProtection>"
                : "";
        // A static 4 s period: at timescale 1000 each 2000-unit segment lasts 2 s, so seg1 and
        // seg2 cover it after init.mp4.
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT2S\"><Period duration=\"PT4S\">"
                + "<AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"en\">" + protection
                + "<Representation id=\"a1\" bandwidth=\"64000\" audioSamplingRate=\"44100\">"
                + "<SegmentList timescale=\"1000\" duration=\"2000\"><Initialization sourceURL=\"init.mp4\"/>"
                + "<SegmentURL media=\"seg1.m4s\"/><SegmentURL media=\"seg2.m4s\"/></SegmentList>"
                + "</Representation></AdaptationSet></Period></MPD>";
    }

    private void putSegments(String id) {
        // Serves the missing second segment so that a stalled download can finish.
        server.putFile("/media/" + id + "/seg2.m4s", media(4096));
    }

    private static byte[] media(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeatable pattern of i * 31 cut to a byte; for example, i = 9 gives 279, which is
            // stored as 23.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    /** Makes the active network Wi-Fi or mobile (both validated) and tells the network callbacks. */
    private void setWiFi(boolean wiFi) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // Fresh capabilities each time, so the old transport is replaced rather than added to.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wiFi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // The mobile network is also internet-capable and validated, so only the transport type
        // differs.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // Callbacks are told by hand: turning Wi-Fi off reports the network lost, even though it
        // stays active with cellular capabilities.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (wiFi) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /** Android's part: each service start intent reaches the download service. */
    private void deliverServiceIntents() {
        Intent intent;
        // Robolectric only records startService intents; this drains them in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // The service is created once, from the first intent, and then gets every intent
                // through startCommand.
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    private void await(BooleanSupplier done) {
        // Fails after 30 s of wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round delivers pending service starts, advances the main looper by 50 ms and
            // sleeps 10 ms of real time, so the server and download threads can move.
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The payloads of the JS events of this name, in order. */
    private static List<String> events(String name) {
        List<String> payloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            if (item.msg.startsWith(EMIT + name + ", ")) {
                // For "RCTDeviceEventEmitter.emit [tokenExpired, stale]" this gives "stale": the
                // prefix, the name and ", " are cut from the front and the closing "]" from the
                // end.
                payloads.add(item.msg.substring((EMIT + name + ", ").length(), item.msg.length() - 1));
            }
        }
        return payloads;
    }

    /** The states that downloadUpdate events told for the asset. */
    private static List<String> updates(String id) {
        List<String> states = new ArrayList<>();
        // Collected in emission order, so a state can repeat.
        for (String payload : events("downloadUpdate")) {
            JSONObject update = json(payload);
            if (id.equals(update.optString("id"))) {
                states.add(update.optString("state"));
            }
        }
        return states;
    }

    private static JSONObject lastUpdate(String id, String state) {
        // Starts from an empty object, so with no match optDouble("progress") is NaN and a > 0
        // check stays false.
        JSONObject last = new JSONObject();
        for (String payload : events("downloadUpdate")) {
            JSONObject update = json(payload);
            if (id.equals(update.optString("id")) && state.equals(update.optString("state"))) {
                last = update;
            }
        }
        return last;
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertKind(int kind, Throwable error) {
        // String.valueOf prints the error, or "null" when the promise didn't reject, as the
        // failure message.
        assertTrue(String.valueOf(error), DiceShieldError.isOfKinds(error, kind));
    }

    private static void assertFileHolds(String path, String content) throws IOException {
        // Reads the whole stored file as UTF-8 and compares it exactly.
        assertEquals(content, new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), UTF_8));
    }
}
