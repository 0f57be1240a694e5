/*
 * End-to-end tests of the React Native SDK module against the recording server set up by
 * ElvetoSdkRun. Each test launches the app, drives the module or the SDK manager directly, then
 * waits with await until the expected call or event reaches the server before asserting.
 * Assertions read server.calls by service name, each call carrying credentials and a descriptor
 * JSON. They compare these with the manager's own state, such as its active session, app code or
 * hardware id. Events are stored first and sent in batches, so every check on sent data follows an
 * await rather than a single read.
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
import com.ixvotro.dicemobile.RecordingPromise;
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

@RunWith(RobolectricTestRunner.class)
public class ElvetoSdkTest extends ElvetoSdkRun {

    @Test
    public void startRegistersAndReportsStartupInSession() throws Exception {
        launch();
        // launch waits only for the session, so the startup app_action event is awaited separately
        // before it is read.
        await(() -> event("app_action") != null);

        assertEquals("_startup_seq", event("app_action").getJSONObject("extra_event_data").getString("action"));
        // Exactly one device registration is expected during startup.
        assertEquals(1, server.calls("ConsumerDevice.RegisterSDK").size());
        String session = CMSDKCoreManager.getInstance().getActiveSession();
        // The first AppEvent.Create must carry the session the manager now holds, which shows the
        // startup events were sent inside that session.
        assertEquals(session, server.calls("AppEvent.Create").get(0).credentials.getString("session_id"));
    }

    @Test
    public void expiredSessionIsCreatedAgain() throws Exception {
        RNDiceElvetoSdkModule module = launch();
        String first = CMSDKCoreManager.getInstance().getActiveSession();
        // After the server invalidates its sessions, the next report must lead to a new
        // Session.Create rather than being sent under the old id.
        server.expireSessions();

        module.reportAppEventWithType("search", null);
        await(() -> event("search") != null);

        assertEquals(1, server.calls("Session.Create").size());
        String second = CMSDKCoreManager.getInstance().getActiveSession();
        assertNotEquals(first, second);
        // The last AppEvent.Create, the one that delivered the search event, must use the new
        // session id.
        assertEquals(second, server.calls("AppEvent.Create").get(server.calls("AppEvent.Create").size() - 1)
                .credentials.getString("session_id"));
    }

    @Test
    public void appEventIsStoredThenSentInABatch() throws Exception {
        RNDiceElvetoSdkModule module = launch();

        module.reportAppEventWithType("purchase", JavaOnlyMap.of("item", "season-pass"));
        // Checked right after the call with no waiting: the event must already be in the local
        // AppEvents table before any flush.
        assertTrue(storedRows("AppEvents") >= 1);
        await(() -> event("purchase") != null);

        assertEquals("season-pass", event("purchase").getJSONObject("extra_event_data").getString("item"));
        boolean batched = false;
        // Any AppEvent.Create whose event_data_arr contains the item counts, since a batch can
        // hold several events and need not be the first call.
        for (CmsdkWebService.Call call : server.calls("AppEvent.Create")) {
            batched |= call.descriptor.getJSONArray("event_data_arr").toString().contains("season-pass");
        }
        assertTrue(batched);
        // Rows leave the table after they are sent, so the table drains back to zero.
        await(() -> storedRows("AppEvents") == 0);
    }

    @Test
    public void mediaEventCarriesMediaIdAndType() throws Exception {
        RNDiceElvetoSdkModule module = launch();

        // The media type is passed as the enum's value; the server must receive it as media_kind
        // film, with ws set to MediaEvent and the id as media_id.
        module.reportMediaEventWithID("download", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeFilm.getValue(),
                "vod-42", JavaOnlyMap.of("quality", "hd"));
        await(() -> event("download") != null);

        JSONObject sent = event("download");
        assertEquals("vod-42", sent.getString("media_id"));
        assertEquals("film", sent.getString("media_kind"));
        assertEquals("MediaEvent", sent.getString("ws"));
    }

    @Test
    public void setUserLogsInAndUnsetUserReturnsToSilentSession() throws Exception {
        RNDiceElvetoSdkModule module = launch();
        CMSDKCoreManager sdk = CMSDKCoreManager.getInstance();
        String silentSession = sdk.getActiveSession();
        module.setSilentUser("partner-7"); // the device is registered already: kept as it is

        RecordingPromise promise = new RecordingPromise();
        module.setUser("fan@example.com", "email", JavaOnlyMap.of("tier", "gold"), false, promise);
        // The promise is checked straight after setUser, before the login is awaited, so it must
        // already be resolved and not rejected.
        assertTrue(promise.settled && promise.rejected == null);
        // isUserRegistered is polled because the login completes on a background thread.
        await(sdk::isUserRegistered);
        assertEquals("fan@example.com", sdk.getConsumerUsername());

        CmsdkWebService.Call login = server.calls("ConsumerDevice.LoginSDK").get(0);
        // The map passed to setUser travels as consumer_extra_data in the LoginSDK descriptor.
        assertEquals("gold", login.descriptor.getJSONObject("consumer_extra_data").getString("tier"));
        String userSession = sdk.getActiveSession();
        assertNotEquals(silentSession, userSession);

        // Unsetting must clear the username, report a logout app_action and return to the session
        // held before login, all without registering the device again.
        module.unsetUser();
        await(() -> sdk.getConsumerUsername().isEmpty() && event("app_action", "logout") != null);
        assertEquals(silentSession, sdk.getActiveSession());
        assertEquals(1, server.calls("ConsumerDevice.RegisterSDK").size());
    }

    @Test
    public void setUserRejectsWhenSdkWasNotStarted() throws Exception {
        // Reflection writes the static instance field before any activity is built, so the module
        // later finds a manager that was never initialised.
        Field instance = DiceElvetoSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, CMSDKCoreManager.getInstance()); // made, never initialised
        // launch is bypassed because its wait requires the SDK to read the app config, which needs
        // the setup this test leaves out.
        Robolectric.buildActivity(MainActivity.class).setup();
        RNDiceElvetoSdkModule module = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule(RNDiceElvetoSdkModule.class);

        RecordingPromise promise = new RecordingPromise();
        module.setUser("fan@example.com", null, null, false, promise);

        // The promise must be rejected by the time setUser returns, with a message that begins
        // with Failure.
        assertTrue(promise.rejected.getMessage().startsWith("Failure"));
    }

    @Test
    public void extraDataAndAppCodeReachServer() throws Exception {
        launch();
        CMSDKCoreManager sdk = CMSDKCoreManager.getInstance();
        HashMap<String, String> user = new HashMap<>();
        user.put("plan", "gold");
        HashMap<String, String> device = new HashMap<>();
        device.put("screen", "tv");

        // User extra data, device extra data and the app code must reach the server through
        // Consumer.Update, Device.Create and Session.Create, and the wait covers all three.
        sdk.updateUserExtraData(user);
        sdk.updateDeviceExtraData(device);
        sdk.changeAppCode("dice_tv");
        await(() -> !server.calls("Consumer.Update").isEmpty() && !server.calls("Device.Create").isEmpty()
                && "dice_tv".equals(sdk.getAppCode()));

        // The server keys consumer data by session id and device data by hardware id, so these
        // lookups read what the server stored for this SDK.
        String session = server.calls("Consumer.Update").get(0).credentials.getString("session_id");
        assertEquals("gold", server.consumerExtraData(session).getString("plan"));
        assertEquals("tv", server.deviceExtraData(sdk.getHardwareId()).getString("screen"));
        assertEquals("dice_tv", server.calls("Session.Create").get(0).descriptor.getString("app_code"));
    }

    @Test
    public void alarmFlushesSpecialEventsInTheBackground() throws Exception {
        launch();
        android.app.Application app = RuntimeEnvironment.getApplication();
        EventReporter.onNotificationReceived(app, "note-1"); // stores the event and schedules the flush alarm

        // The next scheduled alarm must target AlarmReceiver. Sending its PendingIntent and idling
        // the main looper delivers the broadcast, which must leave a pending job for
        // AlarmProcessingService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(AlarmProcessingService.class.getName(), job.getService().getClassName());

        // The pending job is not run by the test environment, so the service is built and its
        // onHandleWork is invoked by reflection with the deliver-events action, as the job would
        // do.
        AlarmProcessingService service = Robolectric.buildService(AlarmProcessingService.class).create().get();
        Method work = AlarmProcessingService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(AlarmProcessingService.CMSDK_ACTION_DELIVER_EVENTS));
        // The test passes once the notification_rcpt event reaches the server; otherwise await
        // fails with timed out.
        await(() -> event("notification_rcpt") != null);
    }

    @Test
    public void serverSideDisableStopsReporting() throws Exception {
        // disabled_mode is set before launch so that it is in the first config the SDK reads;
        // batch_time_sec is given again alongside it.
        server.setAppConfig(new JSONObject().put("batch_time_sec", 1).put("disabled_mode", "true"));
        RNDiceElvetoSdkModule module = launch();

        module.reportAppEventWithType("purchase", null);
        // A fixed sleep longer than the one-second batch time, because nothing is expected to
        // arrive that await could wait for.
        Thread.sleep(1500);

        // Disabled means no device registration, no stored rows and no events at the server.
        assertTrue(server.calls("ConsumerDevice.RegisterSDK").isEmpty());
        assertEquals(0, storedRows("AppEvents"));
        assertTrue(server.events().isEmpty());
    }
}
