package com.mimerel.elveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.webservice.CmsdkWebService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.dicemobile.ProcessReset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ElvetoSdkTest {

    private CmsdkWebService server;

    @Before
    public void startServer() throws Exception {
        ProcessReset.resetAnalyticsSdk(); // in case the previous test's background work made SDK objects again
        server = new CmsdkWebService(RuntimeEnvironment.getApplication().getString(com.elveto.cmsdkCore.R.string.web_service_url));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Android defines these permissions; Robolectric's package manager does not.
        for (String permission : Configuration.VALIDATE_PERMISSION) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.packageName = "android";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
        // The service's operator lets the SDK flush its stored events every second.
        server.setAppConfig(new JSONObject().put("batch_time_sec", 1));
        // The stand-in serves plain HTTP: the SDK's own switch for it.
        Configuration.activateFallbackToHttp();
    }

    @After
    public void stop() {
        server.stop();
        ProcessReset.reset();
    }

    /** Launches the app and returns the SDK module that its React host registered. */
    private RNDiceElvetoSdkModule launch() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext context = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        RNDiceElvetoSdkModule module = context.getNativeModule(RNDiceElvetoSdkModule.class);
        CMSDKCoreManager sdk = CMSDKCoreManager.getInstance();
        await(() -> !server.calls("PartnerAppConfig.Read").isEmpty() && (sdk.isDisabled()
                || (sdk.getActiveSession() != null && !sdk.isDelayed())));
        return module;
    }

    /** Runs the main looper until the condition holds (the SDK works on background threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private JSONObject event(String type) throws Exception {
        for (JSONObject event : server.events()) {
            if (type.equals(event.optString("event_type"))) return event;
        }
        return null;
    }

    @Test
    public void startRegistersAndReportsStartupInSession() throws Exception {
        launch();
        await(() -> event("app_action") != null);

        assertEquals("_startup_seq", event("app_action").getJSONObject("extra_event_data").getString("action"));
        assertEquals(1, server.calls("ConsumerDevice.RegisterSDK").size());
        String session = CMSDKCoreManager.getInstance().getActiveSession();
        assertEquals(session, server.calls("AppEvent.Create").get(0).credentials.getString("session_id"));
    }

    @Test
    public void expiredSessionIsCreatedAgain() throws Exception {
        RNDiceElvetoSdkModule module = launch();
        String first = CMSDKCoreManager.getInstance().getActiveSession();
        server.expireSessions();

        module.reportAppEventWithType("search", null);
        await(() -> event("search") != null);

        assertEquals(1, server.calls("Session.Create").size());
        String second = CMSDKCoreManager.getInstance().getActiveSession();
        assertNotEquals(first, second);
        assertEquals(second, server.calls("AppEvent.Create").get(server.calls("AppEvent.Create").size() - 1)
                .credentials.getString("session_id"));
    }

    private static long storedRows(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("cmsdk_data_v2.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    @Test
    public void appEventIsStoredThenSentInABatch() throws Exception {
        RNDiceElvetoSdkModule module = launch();

        module.reportAppEventWithType("purchase", JavaOnlyMap.of("item", "season-pass"));
        assertTrue(storedRows("AppEvents") >= 1);
        await(() -> event("purchase") != null);

        assertEquals("season-pass", event("purchase").getJSONObject("extra_event_data").getString("item"));
        boolean batched = false;
        for (CmsdkWebService.Call call : server.calls("AppEvent.Create")) {
            batched |= call.descriptor.getJSONArray("event_data_arr").toString().contains("season-pass");
        }
        assertTrue(batched);
        await(() -> storedRows("AppEvents") == 0);
    }

    @Test
    public void mediaEventCarriesMediaIdAndType() throws Exception {
        RNDiceElvetoSdkModule module = launch();

        module.reportMediaEventWithID("download", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeFilm.getValue(),
                "vod-42", JavaOnlyMap.of("quality", "hd"));
        await(() -> event("download") != null);

        JSONObject sent = event("download");
        assertEquals("vod-42", sent.getString("media_id"));
        assertEquals("film", sent.getString("media_kind"));
        assertEquals("MediaEvent", sent.getString("ws"));
    }
}
