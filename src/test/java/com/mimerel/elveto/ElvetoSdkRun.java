/*
 * Shared base for the SDK's Robolectric tests. Each test gets a fresh server that records the
 * SDK's web service calls, and the SDK's process-wide objects are reset before and after it.
 * Helpers launch the app, poll for conditions, find received events and count locally stored rows.
 * A test calls launch first, which blocks until the server has seen a PartnerAppConfig.Read call
 * and the SDK is either disabled or holds a session that is no longer delayed. The test then
 * drives the returned module and checks what reached the server or the database with await, event
 * or storedRows. The server and permissions are set up before any activity is built, so the SDK's
 * first requests during launch find them.
 */
package com.mimerel.elveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.logic.events.EventReporter;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.cmsdkCore.scheduling.AlarmProcessingService;
import com.elveto.cmsdkCore.scheduling.AlarmReceiver;
import com.elveto.webservice.CmsdkWebService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs the app against the SDK's web service stand-in: starts the server at the SDK's setting, turns on
 * the SDK's HTTP switch, launches the app and waits for the SDK to be ready.
 */
public abstract class ElvetoSdkRun {

    /**
     * Created fresh in startServer for every test and stopped in stop; subclasses read its
     * recorded calls and events.
     */
    protected CmsdkWebService server;

    @Before
    public void startServer() throws Exception {
        ProcessReset.resetAnalyticsSdk(); // in case the previous test's background work made SDK objects again
        // The server is built from the same string resource that holds the SDK's web service URL,
        // so the SDK's requests reach it without further setup.
        server = new CmsdkWebService(RuntimeEnvironment.getApplication().getString(com.elveto.cmsdkCore.R.string.web_service_url));
        // Android defines these permissions; Robolectric's package manager does not.
        for (String permission : Configuration.VALIDATE_PERMISSION) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission;
            info.packageName = "android";
            // Each permission is registered as owned by the android package before the SDK checks
            // the permissions in Configuration.VALIDATE_PERMISSION.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
        // The service's operator lets the SDK flush its stored events every second.
        server.setAppConfig(new JSONObject().put("batch_time_sec", 1));
        // The stand-in serves plain HTTP: the SDK's own switch for it.
        Configuration.activateFallbackToHttp();
    }

    /**
     * Runs after every test, pass or fail: it stops this test's server first and then calls
     * ProcessReset.reset.
     */
    @After
    public void stop() {
        server.stop();
        ProcessReset.reset();
    }

    /** Launches the app and returns the SDK module that its React host registered. */
    protected RNDiceElvetoSdkModule launch() throws Exception {
        // setup() drives the activity through create, start and resume, which brings up the React
        // host whose current context holds the native modules.
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext context = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        RNDiceElvetoSdkModule module = context.getNativeModule(RNDiceElvetoSdkModule.class);
        CMSDKCoreManager sdk = CMSDKCoreManager.getInstance();
        // Ready means at least one PartnerAppConfig.Read has reached the server, and then either
        // the SDK reports itself disabled or it has an active session and is not delayed.
        await(() -> !server.calls("PartnerAppConfig.Read").isEmpty() && (sdk.isDisabled()
                || (sdk.getActiveSession() != null && !sdk.isDelayed())));
        return module;
    }

    /** Runs the main looper until the condition holds (the SDK works on background threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition gets 40 seconds of wall-clock time. Each round idles the main looper for
        // 100 ms of simulated time and sleeps 20 ms of real time so background threads can post
        // results. A condition that is already true returns at once, without idling.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            // Fails the test with the message timed out once the deadline passes while the
            // condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected JSONObject event(String type) throws Exception {
        // Matches the first event of the type whatever its action.
        return event(type, null);
    }

    /** The first event of the type (and app action, if named) that the server received. */
    protected JSONObject event(String type, String action) throws Exception {
        // Scans server.events() in order and returns the first match. An event without an
        // extra_event_data object matches only when action is null. Null comes back when nothing
        // matches, which the await conditions compare against.
        for (JSONObject event : server.events()) {
            JSONObject extra = event.optJSONObject("extra_event_data");
            if (type.equals(event.optString("event_type"))
                    && (action == null || extra != null && action.equals(extra.optString("action")))) return event;
        }
        return null;
    }

    protected static long storedRows(String table) {
        // Opens the SDK's database file read-only and counts the table's rows; the finally block
        // closes it even when the query throws, so repeated polling from await leaves no handle
        // open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("cmsdk_data_v2.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }
}
