package com.elveto.cmsdkCore.managers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.R;
import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.consumption.ConsumptionStateReadCallback;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.events.AppEvent;
import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.events.Event;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.integrations.exoplayer.ExoPlayerEventsIntegration;
import com.elveto.cmsdkCore.integrations.mediaplayer.MediaPlayerEventsIntegration;
import com.elveto.cmsdkCore.logic.events.ActiveConsumptionEventsTracker;
import com.elveto.cmsdkCore.logic.events.EventReporter;
import com.elveto.cmsdkCore.logic.location.LocationFetchManager;
import com.elveto.cmsdkCore.logic.partnerAppConfig.PartnerAppConfigFetcher;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.events.ConsumptionStateManager;
import com.elveto.cmsdkCore.managers.events.EventManager;
import com.elveto.cmsdkCore.managers.tags.TagManager;
import com.elveto.cmsdkCore.managers.tags.TagReadingManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.managers.util.ConnectivityControlManager;
import com.elveto.cmsdkCore.managers.util.ToastManager;
import com.elveto.cmsdkCore.scheduling.AlarmReceiver;
import com.elveto.cmsdkCore.tags.ConsumerTag;
import com.elveto.cmsdkCore.tags.MediaItemHolder;
import com.elveto.cmsdkCore.tags.MediaTag;
import com.elveto.cmsdkCore.tags.TagReadCallback;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;
import com.google.android.exoplayer2.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Entry point of the core SDK: initialization, users, tags, events and player integrations.
 */
public class CMSDKCoreManager extends BaseManager implements Application.ActivityLifecycleCallbacks, PartnerAppConfigFetcher.AppConfigChangesListener {

    public static final String TAG = "CMSDKCoreManager";

    private static final long DELAY_APP_SESSION_RECREATE_MS = 2 * 1000;
    private static final long DELAY_APP_IS_RESUMED_MS = 3 * 1000;
    private static final long DELAY_APP_IS_PAUSED_MS = 2 * 1000;
    protected CMSDKTypes.InitializationParams mSdkInitializationParams;
    private Handler mActivityLifecycleHandler;
    private static final long DELAY_APP_IS_EXITED_MS = 2 * 1000;
    private long mActivityWorkDuration;
    private long mActivityStartTimestamp;
    private SDKMode mSdkMode = SDKMode.undefined;
    private boolean mNextAppGuiStartIsFromBackground = false;
    private SignupHandler mSignupHandler;
    private ConnectivityHandler mConnectivityHandler;
    private ManagerHandler mSessionCreateSpawnHandler;
    private Handler mRefreshHandler;
    private boolean mStartupSequenceEventSent = false;
    private boolean mSafetyCheckRunIfCorrectManagerIsUsed = false;
    private Runnable mOnAppExitedRunnable = new Runnable() {
        @Override
        public void run() {
            onAppGUIExited();
            // After the GUI exits, pending registration or session runnables are dropped so they
            // do not run while the app is in the background.
            if (mSessionCreateSpawnHandler != null)
                mSessionCreateSpawnHandler.removePushedRunnables();
        }
    };
    private Runnable mOnAppResumedRunnable = new Runnable() {
        @Override
        public void run() {
            onAppResumedRunnable();
        }
    };
    private Runnable mOnAppPausedRunnable = new Runnable() {
        @Override
        public void run() {
            onAppPausedRunnable();
        }
    };

    private Runnable mOnAppRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            onAppRefreshNeeded();
        }
    };
    private long mLastActivityResumedTimestamp;
    private WeakReference<Activity> mLastResumedActivity;

    private Runnable mOnAppThrottledRegistrationRunnable = new Runnable() {
        @Override
        public void run() {
            // The throttled registration retry runs only once a silent user is available, if
            // required, and the SDK is not disabled.
            if (!shouldWaitForSilentUser() && !PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
                doRegisterSDK();
            }
        }
    };

    protected void onInit(Application context) {

    }

    protected void initialize() {

    }

    private boolean shouldBeMultiplePlayersAllowed() {
        return mSdkInitializationParams != null && mSdkInitializationParams.multiplePlayersAllowed;
    }

    /* -- ActivityLifecycle callbacks-- */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.log(TAG, "onActivityCreated:" + mActivityWorkDuration);
        // Creating or starting any activity within the exit delay cancels a pending exit, so
        // recreation (e.g. on rotation) is not reported as leaving the app.
        mActivityLifecycleHandler.removeCallbacks(mOnAppExitedRunnable);
    }

    public void onActivityStarted(Activity activity) {
        mActivityLifecycleHandler.removeCallbacks(mOnAppExitedRunnable);
    }

    public void onActivityResumed(Activity activity) {
        Logger.log(TAG, "onActivityResumed:" + mActivityWorkDuration);
        // A resume cancels any pending exit or pause check, since the app is visibly in the
        // foreground again.
        mActivityLifecycleHandler.removeCallbacks(mOnAppExitedRunnable);
        mActivityLifecycleHandler.removeCallbacks(mOnAppPausedRunnable);

        // The resumed runnable fires only if no pause arrives within three seconds;
        // onActivityPaused removes it, so quick activity switches do not count as a resume.
        mActivityLifecycleHandler.postDelayed(mOnAppResumedRunnable, DELAY_APP_IS_RESUMED_MS);

        // Foreground time is zero only before the first resume or after
        // reportUserWorkedWithAppDuration() reset it, so this detects a fresh GUI start.
        if (mActivityWorkDuration <= 0L) {
            onAppGUIStarted();
        }

        mLastActivityResumedTimestamp = System.nanoTime();
        mLastResumedActivity = new WeakReference<Activity>(activity);
    }

    protected void onAppPausedRunnable() {

    }

    protected void onAppResumedRunnable() {

    }

    public void onActivityPaused(Activity activity) {
        Logger.log(TAG, "onActivityPaused:" + mActivityWorkDuration + "/" + mLastActivityResumedTimestamp);

        // A zero timestamp means no resume was recorded since the last pause, so there is no
        // interval to add.
        if (mLastActivityResumedTimestamp > 0) {
            // Convert the nanoTime span of this resume into accumulated foreground time; the
            // timestamp is zeroed so a second pause without a resume adds nothing.
            mActivityWorkDuration += Math.abs(System.nanoTime() - mLastActivityResumedTimestamp);
            mLastActivityResumedTimestamp = 0;
        }

        mLastResumedActivity = null;

        mActivityLifecycleHandler.removeCallbacks(mOnAppResumedRunnable);
        // Pause handling is delayed by two seconds so a following resume of another activity can
        // cancel it through removeCallbacks.
        mActivityLifecycleHandler.postDelayed(mOnAppPausedRunnable, DELAY_APP_IS_PAUSED_MS);
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.log(TAG, "onActivityDestroyed:" + mActivityWorkDuration + "/" + mLastActivityResumedTimestamp);

        // A destroyed activity only triggers the exit check when no activity is currently resumed,
        // so finishing one activity while another is on screen does not end the GUI session.
        if (mLastResumedActivity == null) {
            // remove any scheduled checks for app-gone handler
            mActivityLifecycleHandler.removeCallbacks(mOnAppExitedRunnable);
            // schedule checking activity being gone
            if (mActivityStartTimestamp > 0)
                mActivityLifecycleHandler.postDelayed(mOnAppExitedRunnable, DELAY_APP_IS_EXITED_MS);
        }
    }

    /* -- end of ActivityLifecycle callbacks-- */

    /**
     * Gets a dedicated instance of CMSDKCoreManager
     */
    public static CMSDKCoreManager getInstance() {
        // Double-checked locking; mInstance is volatile, so the second check inside the lock
        // prevents two instances when threads race.
        if (mInstance == null) { // We do the checking twice to optimize speed.
            synchronized (CMSDKCoreManager.class) {
                if (mInstance == null) {
                    mInstance = new CMSDKCoreManager();
                    // initialize() runs inside the lock before the instance is returned, so
                    // subclasses can set up state once.
                    mInstance.initialize();
                }
            }
        }
        // The subclass check needs the global context, so it is deferred until
        // Configuration.init() has set it.
        if (Configuration.GLOBALCONTEXT != null) {
            mInstance.safetyCheckIfCorrectManagerIsUsed();
        }

        return mInstance;
    }

    private SessionCreatorRunnable createSessionCreatorRunnable(boolean includeRefreshSequence) {
        return new SessionCreatorRunnable(includeRefreshSequence);
    }

    private static volatile CMSDKCoreManager mInstance;

    public void init(Application application) {
        init(application, new CMSDKTypes.InitializationParams());
    }

    public void init(Application application, boolean waitForSilentUser) {
        init(application, new CMSDKTypes.InitializationParams(waitForSilentUser));
    }

    public void init(Application application, CMSDKTypes.InitializationParams initParams) {
        // Any mode other than undefined means init() already ran; a repeat call is logged and
        // ignored.
        if (!isNotReady()) {
            Log.e(TAG, "init(context) is called when one of the init() has already been called");
            return;
        }

        // The mode is set before the null check on application, so a null application throws after
        // the SDK has already left the undefined mode.
        mSdkMode = initParams != null && initParams.waitForSilentUser ? SDKMode.waitForSilentUser : SDKMode.selfContained;
        mSdkInitializationParams = initParams;

        if (application == null) {
            throw new IllegalArgumentException("Provided context reference should not be null!");
        }

        Configuration.init(application);

        if (mSdkInitializationParams != null && !TextUtils.isEmpty(mSdkInitializationParams.tag)) {
            // Creating the tagged PersistentConfiguration instance early makes later getInstance()
            // calls use that tag.
            PersistentConfiguration.getInstance(mSdkInitializationParams.tag);
            Logger.log(TAG, "Process tag set: " + mSdkInitializationParams.tag + ". Process iD=" + android.os.Process.myPid());
        } else {
            Logger.log(TAG, "Process tag is empty. Process ID=" + android.os.Process.myPid());
        }

        // With the compile-time disable switch, init stops after configuration; handlers are not
        // created, so lifecycle callbacks are never registered.
        if (Configuration.isInDisabledMode()) {
            Logger.log(TAG, "SDK is disabled (compile-time option)");
            return;
        }

        Logger.log(TAG, "Checking if library is in DEBUG mode and app is debuggable: false vs. " + Configuration.isAppDebuggable());

        safetyCheckIfCorrectManagerIsUsed();

        SignupManager.getInstance().setSdkInitializationParams(mSdkInitializationParams);

        if (mSdkInitializationParams != null && !mSdkInitializationParams.syncTimeWithNtpServer) {
            Logger.log(TAG, "CMSDK is requested not to sync time with NTP server!");
        } else {
            Utils.getCurrentNtpTime();
        }

        mActivityWorkDuration = 0;
        // All handlers use the main looper, so lifecycle, registration and refresh callbacks run
        // on the main thread.
        mActivityLifecycleHandler = new Handler(application.getMainLooper());
        mSessionCreateSpawnHandler = new ManagerHandler(application.getMainLooper());
        mRefreshHandler = new Handler(application.getMainLooper());

        application.registerActivityLifecycleCallbacks(this);

        // The flag stores whether the first login was already reported, so onAppFirstLogin fires
        // once per installation's stored configuration.
        if (!PersistentConfiguration.getInstance().getFirstLogin()) {
            EventReporter.onAppFirstLogin();
            PersistentConfiguration.getInstance().setFirstLogin(true);
        }

        mSignupHandler = new SignupHandler(application.getMainLooper());
        SignupManager.getInstance().addHandler(TAG, mSignupHandler);

        onInit(application);

        if (shouldBeMultiplePlayersAllowed()) {
            ActiveConsumptionEventsTracker.getInstance().setMultiplePlayersAllowedMode(true);
        }

        mConnectivityHandler = new ConnectivityHandler(application.getMainLooper());
        ConnectivityControlManager.getInstance().addHandler(TAG, mConnectivityHandler);

        // An app code override is applied directly only without an active session; with a session
        // it is queued and applied later in onSessionReady.
        if (mSdkInitializationParams != null && !TextUtils.isEmpty(mSdkInitializationParams.overrideAppCode)) {
            String overrideAppCode = mSdkInitializationParams.overrideAppCode;
            if (!overrideAppCode.equals(PersistentConfiguration.getInstance().getAppCode())) {
                if (!SignupManager.getInstance().hasActiveSession()) {
                    PersistentConfiguration.getInstance().setOverriddenAppCode(overrideAppCode);
                } else {
                    PersistentConfiguration.getInstance().setAppCodeForOverride(overrideAppCode);
                }
            }
        }

        // Blocking partner info must be fetched before the first registration; with an existing
        // session the requirement is dropped and startup continues normally.
        if (PersistentConfiguration.getInstance().shouldUseBlockingPartnerInfo()) {
            if (!SignupManager.getInstance().hasActiveSession()) {
                // registration continues in onAppConfigFetched()
                mSdkMode = mSdkMode == SDKMode.waitForSilentUser
                        ? SDKMode.fetchingBlockingPartnerInfoAndWaitForSilentUser : SDKMode.fetchingBlockingPartnerInfo;
                PartnerAppConfigFetcher.getInstance().executeReadAppConfig(true, this);
                return;
            }
            PersistentConfiguration.getInstance().setShouldUseBlockingPartnerInfo(false);
        }

        // In wait-for-silent-user mode registration starts later from setSilentUser().
        if (!shouldWaitForSilentUser()) {
            doRegisterSDK();
        }
    }

    public void changeAppCode(String appCode) {
        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return;
        }
        // An empty or unchanged app code is ignored before the readiness check, so these calls
        // never throw.
        if (TextUtils.isEmpty(appCode) || appCode.equals(PersistentConfiguration.getInstance().getAppCode())) {
            return;
        }

        if (isNotReady()) {
            throw new IllegalStateException("init() has not been called before changeAppCode()!");
        }

        // Only one app code change runs at a time; later requests during it are dropped, not
        // queued.
        if (SignupManager.getInstance().isChangingAppCode()) {
            Logger.log(TAG, "changeAppCode(" + appCode + ") is blocked on another app code change running");
            return;
        }

        // Without a usable session the code is stored and onSessionReady applies it once the
        // session is ready.
        if (!SignupManager.getInstance().hasActiveSession() || shouldWaitForSilentUser() || checkIfNotReadyForAction()) {
            PersistentConfiguration.getInstance().setAppCodeForOverride(appCode);
            Logger.log(TAG, "changeAppCode(" + appCode + ") no valid session yet");
            return;
        }

        // A pending setUser relogin must finish first; the code is stored for onSessionReady.
        if (PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin() && !SignupManager.getInstance().isSettingUser()) {
            PersistentConfiguration.getInstance().setAppCodeForOverride(appCode);
            Logger.log(TAG, "changeAppCode(" + appCode + ") hasConsumerUsernameToRelogin!");
            return;
        }

        if (!Utils.isDeviceOnline()) {
            PersistentConfiguration.getInstance().setAppCodeForOverride(appCode);
            Logger.log(TAG, "changeAppCode(" + appCode + ") device is offline!");
            return;
        }

        // The override is stored even when processed immediately, so it survives if the change
        // does not complete.
        PersistentConfiguration.getInstance().setAppCodeForOverride(appCode);
        SignupManager.getInstance().processChangeAppCodeLogic(appCode);
    }

    public void onAppTerminate() {
        Logger.log(TAG, "onAppTerminate");
        SignupManager.getInstance().removeHandler(TAG);
        mSignupHandler = null;
        ConnectivityControlManager.getInstance().close();
        // Termination reports foreground time, which also resets the counter and marks the next
        // start as from the background.
        reportUserWorkedWithAppDuration();
        LocationFetchManager.getInstance().close();
    }

    protected void onAppGUIStarted() {
        Logger.log(TAG, "onAppGUIStarted");

        LocationFetchManager.getInstance().register();

        if (!isDisabled() && !isDelayed()) {
            EventReporter.onAppStart();
        }

        // Wall-clock start of the GUI session, sent with the stop event and used as the marker
        // that a session was started.
        mActivityStartTimestamp = new Date().getTime();

        // register user
        spawnRegistrationOrSessionCreation(!mNextAppGuiStartIsFromBackground);

        // start ConnectivityControlManager
        ConnectivityControlManager.getInstance().register();

        // Events queued while in the background are sent right away if a session can accept them.
        if (SignupManager.getInstance().hasActiveSessionForEventsAndTags()) {
            EventManager.getInstance().flushEventsAsync(true, true);
        }
    }

    private void onAppGUIExited() {
        Logger.log(TAG, "onAppGUIExited");

        reportUserWorkedWithAppDuration();

        // deregister from connectivity changes
        ConnectivityControlManager.getInstance().unregister();

        // On exit, consumption events tracked in memory are also reported (storedOnly false) and
        // the flush is forced.
        flushEventsAndTags(false, "onAppGuiExited", /* force flush for events*/true);

        LocationFetchManager.getInstance().close();
    }

    private void reportUserWorkedWithAppDuration() {
        if (!isDisabled() && !isDelayed()) {
            if (mActivityStartTimestamp > 0) {
                // Work duration is stored in nanoseconds; dividing by 10^9 sends whole seconds,
                // e.g. 90,500,000,000 ns reports 90.
                EventReporter.onAppStop(mActivityStartTimestamp, mActivityWorkDuration / (1000 * 1000 * 1000));
            }
        }

        // The counter is cleared even when nothing was reported, so a later resume is treated as a
        // new GUI start.
        mActivityWorkDuration = 0;
        mNextAppGuiStartIsFromBackground = true;
    }

    private void onAppRefreshNeeded() {
        Logger.log(TAG, "onAppRefreshNeeded");

        doRefresh(/*afterSessionCreated*/true, /*forceUpdateBasicInformation*/true);

        // Each refresh reschedules itself, giving a periodic refresh while the delay stays
        // positive.
        doScheduleRefresh();
    }

    private void doScheduleThrottledRegistration() {
        // Only one throttled registration can be pending; a new schedule replaces the old one.
        mRefreshHandler.removeCallbacks(mOnAppThrottledRegistrationRunnable);

        long throttledMoment = PersistentConfiguration.getInstance().getThrottleRegistrationMoment();
        // A non-positive moment means no throttling deadline is stored, so nothing is scheduled.
        if (throttledMoment <= 0) {
            Logger.log(TAG, "doScheduleThrottledRegistration: has invalid moment: " + throttledMoment);
            return;
        }

        long now = new Date().getTime();
        if (throttledMoment > now) {
            // The delay is the time left until the stored moment, e.g. a moment 90,000 ms ahead
            // posts the retry in 90 seconds.
            long tm = throttledMoment - now;
            Logger.log(TAG, "doScheduleThrottledRegistration: scheduling in " + (tm / 1000) + " seconds");
            mRefreshHandler.postDelayed(mOnAppThrottledRegistrationRunnable, tm);
        } else {
            // A deadline that has already passed does not trigger registration here.
            Logger.log(TAG, "doScheduleThrottledRegistration: has moment in the past: " + throttledMoment);
        }
    }

    private void doScheduleRefresh() {
        // Removing first keeps at most one refresh pending when both app config changes and
        // sessions reschedule it.
        mRefreshHandler.removeCallbacks(mOnAppRefreshRunnable);

        int delayMins = PersistentConfiguration.getInstance().getRefreshStartupSeqMinutes();
        // The app config interval wins when positive; the init parameter is only a fallback, e.g.
        // config 0 and params 15 gives a 15 minute timer.
        if (delayMins <= 0 && mSdkInitializationParams != null && mSdkInitializationParams.refreshTimerDelayMinutes > 0) {
            delayMins = mSdkInitializationParams.refreshTimerDelayMinutes;
            Logger.log(TAG, "doScheduleRefresh: using InitParams delayMinutes=" + delayMins);
        } else if (delayMins > 0) {
            Logger.log(TAG, "doScheduleRefresh: using AppConfig delayMinutes=" + delayMins);
        }

        if (delayMins > 0) {
            // Minutes to milliseconds in long arithmetic, e.g. 15 becomes 900,000 ms; the 1000L
            // suffix avoids int overflow for large values.
            mRefreshHandler.postDelayed(mOnAppRefreshRunnable, delayMins * 60 * 1000L);
        } else {
            Logger.log(TAG, "doScheduleRefresh: invalid delayMinutes=" + delayMins);
        }
    }

    protected void doRefresh(boolean afterSessionCreated, boolean forceUpdateBasicInformation) {
        if (mSdkInitializationParams != null && mSdkInitializationParams.withCampaigns) {
            // Campaign refresh needs coarse location permission; without it only the app config
            // and profile steps run.
            if (Utils.checkCoarseLocationPermission()) {
                SignupManager.getInstance().sendCampaignListReadToRefreshGeo();
            } else {
                Logger.log(TAG, "CampaignListReadRequestBuilder - no permission to get locations");
            }
        } else {
            Logger.log(TAG, "CampaignListReadRequestBuilder disabled");
        }

        doRefreshComplete();
    }

    protected void doRefreshComplete() {
        // read app config after session is ready
        PartnerAppConfigFetcher.getInstance().executeReadAppConfig(false, this);

        // read recommendation profile after session is ready
        if (mSdkInitializationParams != null && mSdkInitializationParams.withRecoProfile) {
            TagReadingManager.getInstance().readRecoProfileConsumerTag();
        }

        // deliver the STARTUP sequence once
        if (!mStartupSequenceEventSent && !isDisabled() && !isDelayed()) {
            EventReporter.onAppStartupSequence();
            // Only stored events are flushed here, so in-memory consumption tracking is left
            // untouched.
            flushEventsAndTags(/*storedOnly*/true, "doRefreshComplete", /*forceFlush*/true);
            mStartupSequenceEventSent = true;
        }
    }

    private void flushEventsAndTags(boolean storedOnly, String reason, boolean forceFlush) {
        // Without an active session there is nowhere to send events, so nothing is flushed.
        if (!SignupManager.getInstance().hasActiveSession()) {
            Logger.log(TAG, "flushEventsAndTags - Invalid Session.");
            return;
        }

        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return;
        }

        if (isDelayed()) {
            Logger.log(TAG, "CMSDK is in throttled mode");
            return;
        }

        Logger.log(TAG, "flushEventsAndTags: reason=" + reason);
        // Consumption events kept in memory are reported first so the following flush includes
        // them.
        if (!storedOnly && Configuration.GLOBALCONTEXT != null) {
            ActiveConsumptionEventsTracker.getInstance().reportStoredConsumptionEvents(Configuration.GLOBALCONTEXT);
        }

        EventManager.getInstance().flushEventsAsync(false, forceFlush);
        TagManager.getInstance().flushTagsAsync(forceFlush);
    }

    /**
     * Called when the partner app config has been fetched; throttles or continues registration
     */
    @Override
    public void onAppConfigFetched(boolean networkFailure) {
        // A successful fetch continues startup; a network failure continues only if registration
        // is not throttled, otherwise it is delayed.
        if (!networkFailure || !PersistentConfiguration.getInstance().shouldThrottleRegistration()) {
            // The blocking fetch is requested again next launch only when the SDK became disabled
            // before any session existed.
            PersistentConfiguration.getInstance().setShouldUseBlockingPartnerInfo(isDisabled() && !SignupManager.getInstance().hasActiveSession());

            if (mSdkMode == SDKMode.fetchingBlockingPartnerInfoAndWaitForSilentUser) {
                mSdkMode = SDKMode.waitForSilentUser;
                // A silent user stored during the fetch is applied now that the mode is back to
                // waiting for it.
                if (!TextUtils.isEmpty(PersistentConfiguration.getInstance().getExternalSilentUsername())) {
                    setSilentUser(PersistentConfiguration.getInstance().getExternalSilentUsername());
                }
            } else if (mSdkMode == SDKMode.fetchingBlockingPartnerInfo) {
                if (!shouldWaitForSilentUser() && !isDisabled()) {
                    doRegisterSDK();
                }
            }
        } else {
            // Throttled mode makes isDelayed() true while there is no session, blocking events and
            // tags until the scheduled retry.
            mSdkMode = SDKMode.delayedByPartnerInfo;

            doScheduleThrottledRegistration();
        }
    }

    @Override
    public void onAppConfigChanged() {
        doScheduleRefresh();
    }

    @Override
    public void onDisabledModeTurnedOff() {
        // Leaving disabled mode restarts registration without forced server refresh.
        spawnRegistrationOrSessionCreation(false);
    }

    public String getAppConfigString(String name, String defaultValue) {
        return PersistentConfiguration.getInstance().getAppConfigNamedValue(name, defaultValue);
    }

    /**
     * Gets the id namespace currently being used
     */
    public String getIdNamespace() {
        return null;
    }

    /**
     * Gets the sdk version currently being used
     */
    public String getSdkVersion() {
        return Configuration.getSdkVersion();
    }

    /**
     * Gets the app version
     */
    public String getAppVersion() {
        return Configuration.getAppVersion();
    }

    /**
     * Gets the partner id currently being used
     */
    public String getPartnerId() {
        return Configuration.getPartnerId();
    }

    /**
     * Gets the application code to identify the App in DN
     */
    public String getAppCode() {
        return PersistentConfiguration.getInstance().getAppCode();
    }

    /**
     * Gets the current hardware id being used
     */
    public String getHardwareId() {
        // An external silent user replaces the device hardware id, and its type is reported as
        // "code".
        if (!TextUtils.isEmpty(PersistentConfiguration.getInstance().getExternalSilentUsername())) {
            return PersistentConfiguration.getInstance().getExternalSilentUsername();
        } else {
            return Configuration.getHardwareId();
        }
    }

    /**
     * Gets the current hardware id type being used
     */
    public String getHardwareIdType() {
        if (!TextUtils.isEmpty(PersistentConfiguration.getInstance().getExternalSilentUsername())) {
            return "code";
        } else {
            return PersistentConfiguration.getInstance().getHardwareIDType();
        }
    }

    /**
     * Gets the current active session id used in DN
     */
    public String getActiveSession() {
        return SignupManager.getInstance().getActiveSessionId();
    }

    /**
     * Gets the current username used in DN
     */
    public String getConsumerUsername() {
        DbUserEntry user = SignupManager.getInstance().getCurrentNonSilentUser();
        if (user != null)
            return user.getName();
        return "";
    }

    /**
     * Gets the consumer id used in DN
     */
    public String getConsumerId() {
        // The consumer id is turned into text as is, so a missing id shows as whatever the id
        // value prints as.
        return String.valueOf(SignupManager.getInstance().getActiveConsumerID());
    }

    /**
     * Gets the current server head in use
     */
    public String getCurrentServerHead() {
        return Configuration.getWebServiceHead();
    }

    // region - Consumer Signup Methods
    // ----------- public methods to be used for Consumer signup-------------------

    /**
     * Set the user for the current session, the initial session would be the anonymous one
     * To this session we could specify a username that will be declared from now on as the logged in user
     * You should call this method after your logic for user authentication to ensure that this session
     * belongs to the right user, this needs to be done to keep analytics consistent.
     *
     * @param username - Identifier for the current user
     * @param extra    - Custom information for the user
     */
    public void setUser(String username, String signUpType, Map<String, String> extra, boolean mergeUserData) throws CMSDKTypes.CMSDKInvalidStateException {
        setUser(username, signUpType, extra, mergeUserData, null, false);
    }

    /**
     * Set the user for the current session, the initial session would be the anonymous one
     * To this session we could specify a username that will be declared from now on as the logged in user
     * You should call this method after your logic for user authentication to ensure that this session
     * belongs to the right user, this needs to be done to keep analytics consistent.
     *
     * @param username - Identifier for the current user
     */
    public void setUser(String username) throws CMSDKTypes.CMSDKInvalidStateException {
        setUser(username, null, new HashMap<String, String>(), false);
    }

    public void setProfile(String profileId, boolean isChild) {
        if (isDisabled()) {
            Logger.log(TAG, "setProfile: CMSDK is disabled");
            return;
        }
        if (isNotReady()) {
            Logger.log(TAG, "setProfile: CMSDK is not ready");
            return;
        }
        SignupManager.getInstance().setProfileForCurrentUser(profileId, isChild);
    }

    /**
     * Set the user for the current session, the initial session would be the anonymous one
     * To this session we could specify a username that will be declared from now on as the logged in user
     * You should call this method after your logic for user authentication to ensure that this session
     * belongs to the right user, this needs to be done to keep analytics consistent.
     *
     * @param username - Identifier for the current user
     * @param extra    - Custom information for the user
     */
    public void setUser(String username, String signUpType, Map<String, String> extra, boolean mergeData, String profileId, boolean isChild) throws CMSDKTypes.CMSDKInvalidStateException {
        // Empty or whitespace-only usernames are ignored silently instead of throwing.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(username.trim())) {
            Logger.log(TAG, "setUser is ignored, incoming username is empty (or empty after trim())!");
            return;
        }

        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return;
        }

        // In wait-for-silent-user mode setUser before setSilentUser is a usage error and throws.
        if (shouldWaitForSilentUser()) {
            throw new IllegalStateException("This method should be called after setSilentUser() method if init(waitForSilentUser=true) has been used!");
        }

        if (isNotReady()) {
            throw new CMSDKTypes.CMSDKInvalidStateException("init() has not been called before setUser()!");
        }

        // The trimmed name is used for the comparison, the stored relogin name and registration.
        username = username.trim();

        DbUserEntry userEntry = SignupManager.getInstance().getCurrentNonSilentUser();
        // Setting the same user again only updates the profile; it is skipped when that user
        // already has a session.
        if (userEntry != null && !TextUtils.isEmpty(userEntry.getName()) && userEntry.getName().equals(username)) {
            if (!TextUtils.isEmpty(profileId)) {
                SignupManager.getInstance().setProfileForUserEntry(userEntry, profileId, isChild);
            }
            if (!TextUtils.isEmpty(userEntry.getSessionId())) {
                Logger.log(TAG, "setUser is ignored, incoming user is the same as current!");
                return;
            }
            Logger.log(TAG, "setUser is going to use the already inserted user entry..");
        } else {
            // A different current user's entry must not be reused for the new registration.
            userEntry = null;
        }

        if (SignupManager.getInstance().isSettingUser()) {
            Logger.log(TAG, "WARNING: SignupManager is currently setting a user!");
        }

        // A registration for this exact username is already running, so a duplicate request is
        // dropped.
        if (SignupManager.getInstance().isSettingUserByUsername(username)) {
            Logger.log(TAG, "SignupManager is currently setting this user: " + username);
            return;
        }

        if (extra == null)
            extra = new HashMap<String, String>();

        // The request is saved before registering so onSessionReady can replay it if registration
        // is not ready now or is interrupted.
        PersistentConfiguration.getInstance().setConsumerMergeDataToRelogin(mergeData);
        PersistentConfiguration.getInstance().setConsumerSignupTypeToRelogin(signUpType);
        PersistentConfiguration.getInstance().serializeSetUserExtra(extra);
        PersistentConfiguration.getInstance().setConsumerUsernameToRelogin(username);

        // Registration runs only when ready; otherwise the saved request is replayed from
        // onSessionReady.
        if (isReadyForAction()) {
            // A missing signup type falls back to the configured default; this changes the
            // caller's map.
            if (TextUtils.isEmpty(signUpType))
                extra.put("signup_type", Configuration.getDefaultSignupTypeForUser());
            else
                extra.put("signup_type", signUpType);
            SignupManager.getInstance().processUserRegistration(username, extra, mergeData, profileId, isChild, userEntry);
        } else {
            Logger.log(TAG, "SDK is in process of registration, setUser is going to be delayed!");
        }
    }

    /**
     * Check whether if user has been set or not
     */
    public boolean isUserRegistered() {
        return SignupManager.getInstance().isUserRegistered();
    }

    /**
     * Check whether if the silent user has been registered or not
     */
    public boolean isSilentlyRegistered() {
        return SignupManager.getInstance().isSilentlyRegistered();
    }

    private Thread threadUnsetUser = null;

    /**
     * Unset the user
     */
    public void unsetUser() {
        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return;
        }
        if (isDelayed()) {
            Logger.log(TAG, "CMSDK is in throttled mode");
            return;
        }
        // Only one unset operation can be pending; later calls return until the worker thread
        // finishes.
        if (threadUnsetUser != null)
            return;
        threadUnsetUser = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The logout event is reported on a worker thread, then the real unregister is
                    // posted to the main looper.
                    EventManager.getInstance().reportEvent(new AppEvent("logout", null), true);
                    // The 1250 ms delay gives the logout event time to be handled before the user
                    // is unregistered and a new session is spawned.
                    mSessionCreateSpawnHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SignupManager.getInstance().unregisterUser();
                            PersistentConfiguration.getInstance().setForceUpdateRecoProfile();

                            spawnRegistrationOrSessionCreation(/*forceServerUpdateRequests*/true);
                        }
                    }, 1250L);
                } finally {
                    // The field is cleared only by the thread it refers to, so a newer thread's
                    // reference is not lost.
                    if (Thread.currentThread() == threadUnsetUser)
                        threadUnsetUser = null;
                }
            }
        });
        threadUnsetUser.start();
    }

    /**
     * Update Extra data for the current user
     */
    public void updateUserExtraData(Map<String, String> extra) {
        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return;
        }
        if (extra == null || extra.size() == 0) {
            Logger.log(TAG, "updateUserExtraData: empty extraData provided!");
            return;
        }

        if (isNotReady()) {
            throw new IllegalStateException("init() has not been called before updateUserExtraData()!");
        }

        // While partner info blocks registration, the extra data is stored and sent after
        // registration.
        if (checkIfFetchingBlockingPartnerInfo() || checkIfDelayedByPartnerInfo()) {
            Logger.log(TAG, "updateUserExtraData: should wait per PartnerInfo");
            PersistentConfiguration.getInstance().serializeUpdateSilentUserExtraData(extra);
            PersistentConfiguration.getInstance().setUpdateUserExtraDataOnRegister(true);
            return;
        }

        // For a registered user with no pending relogin the data goes to the real user and is sent
        // now unless an update is running.
        if (SignupManager.getInstance().isUserRegistered() && !PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin()) {
            PersistentConfiguration.getInstance().serializeUpdateRealUserExtraData(extra);
            PersistentConfiguration.getInstance().setUpdateUserExtraDataOnSetUser(true);

            if (!SignupManager.getInstance().isUpdatingUserExtraData()) {
                SignupManager.getInstance().processUpdateUserExtraData(false, extra);
            }
        } else {
            // A setUser in progress or pending means the data waits for the real user's session.
            if (SignupManager.getInstance().hasUserRegistrationOngoing() || PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin()) {
                PersistentConfiguration.getInstance().serializeUpdateRealUserExtraData(extra);
                PersistentConfiguration.getInstance().setUpdateUserExtraDataOnSetUser(true);

                Logger.log(TAG, "updateUserExtraData: should wait for hasActiveSessionForEventsAndTags! setUser is active");
            } else {
                // Without a real user the data belongs to the silent user; it is stored and sent
                // if silently registered.
                if (SignupManager.getInstance().isSilentlyRegistered()) {
                    PersistentConfiguration.getInstance().serializeUpdateSilentUserExtraData(extra);
                    PersistentConfiguration.getInstance().setUpdateUserExtraDataOnRegister(true);

                    if (!SignupManager.getInstance().isUpdatingUserExtraData()) {
                        SignupManager.getInstance().processUpdateUserExtraData(true, extra);
                    }
                } else {
                    Logger.log(TAG, "updateUserExtraData: should wait for hasActiveSessionForEventsAndTags! no active session");

                    PersistentConfiguration.getInstance().serializeUpdateSilentUserExtraData(extra);
                    PersistentConfiguration.getInstance().setUpdateUserExtraDataOnRegister(true);
                }
            }
        }
    }

    public void updateDeviceExtraData(Map<String, String> extra) {
        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return;
        }
        if (extra == null || extra.size() == 0) {
            Logger.log(TAG, "updateDeviceExtraData: empty extraData provided!");
            return;
        }

        if (isNotReady()) {
            throw new IllegalStateException("init() has not been called before updateDeviceExtraData()!");
        }

        // Device extra data is always stored first, so it is sent again after registration even if
        // sent now.
        PersistentConfiguration.getInstance().serializeUpdateDeviceExtraData(extra);
        PersistentConfiguration.getInstance().setUpdateDeviceExtraDataOnRegister(true);

        if (SignupManager.getInstance().isSilentlyRegistered()) {
            SignupManager.getInstance().processUpdateDeviceExtraData(extra);
        } else {
            Logger.log(TAG, "updateDeviceExtraData: should wait for silent registration!");
        }
    }

    private void safetyCheckIfCorrectManagerIsUsed() {
        if (mSafetyCheckRunIfCorrectManagerIsUsed)
            return;

        Logger.log(TAG, "safetyCheckIfCorrectManagerIsUsed: " + this.getClass().getName());

        // Only the subclass with this exact name may coexist; any other use throws when that class
        // is on the classpath.
        if (!getClass().getName().equals("com.elveto.cmsdk.managers.CMSDKManager")) {
            try {
                Class.forName("com.elveto.cmsdk.managers.CMSDKManager");
                throw new IllegalArgumentException("CMSDKManager presence detected! Either remove cmsdk-xxxxx.AAR dependency from the classpath or use CMSDKManager instead of CMSDKCoreManager entry point!");
            } catch (ClassNotFoundException ex) {
                // that's expected and very good!
            }
        }

        // The flag is set only after the check passes, so a failing check throws on every later
        // call.
        mSafetyCheckRunIfCorrectManagerIsUsed = true;
    }

    /**
     * Startup mode of this manager; undefined means init() has not been called.
     */
    private enum SDKMode {
        undefined,
        selfContained,
        waitForSilentUser,// init() skips registration until setSilentUser() is called
        readyForAction,// SDK has completed its initialization steps and is ready for events/tags operation
        disabled,
        fetchingBlockingPartnerInfo,// partner info is required to be fetched before continuing
        fetchingBlockingPartnerInfoAndWaitForSilentUser,
        delayedByPartnerInfo// partner info was received, but registration is throttled by it
    }

    private boolean isNotReady() {
        return mSdkMode == SDKMode.undefined;
    }

    private boolean isReadyForAction() {
        return mSdkMode == SDKMode.readyForAction;
    }

    /**
     * Throttled means a blocking partner fetch is running, or registration is delayed and no
     * session exists yet; an existing session overrides the delay.
     */
    public boolean isDelayed() {
        if (checkIfFetchingBlockingPartnerInfo()) {
            return true;
        }

        if (!SignupManager.getInstance().hasActiveSession()) {
            return checkIfDelayedByPartnerInfo();
        }

        return false;
    }

    public boolean isDisabled() {
        return PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime();
    }

    /**
     * Returns true and logs the reason when tags, reads and setUser must not run yet; the order
     * sets which reason is logged.
     */
    private boolean checkIfNotReadyForAction() {
        if (isDisabled()) {
            Logger.log(TAG, "SDK is disabled!");
            return true;
        }

        if (checkIfFetchingBlockingPartnerInfo()) {
            Logger.log(TAG, "SDK is fetching blocking partner info!");
            return true;
        }

        if (checkIfDelayedByPartnerInfo()) {
            Logger.log(TAG, "SDK registration is delayed by partner info!");
            return true;
        }

        if (!isReadyForAction()) {
            Logger.log(TAG, "SDK hasn't finished initialization yet!");
            return true;
        }
        return false;
    }

    private boolean checkIfDelayedByPartnerInfo() {
        return mSdkMode == SDKMode.delayedByPartnerInfo;
    }

    private boolean checkIfFetchingBlockingPartnerInfo() {
        return mSdkMode == SDKMode.fetchingBlockingPartnerInfo || mSdkMode == SDKMode.fetchingBlockingPartnerInfoAndWaitForSilentUser;
    }

    /**
     * Waiting is needed only when in that mode and no silent username has been stored.
     */
    private boolean shouldWaitForSilentUser() {
        return mSdkMode == SDKMode.waitForSilentUser && TextUtils.isEmpty(PersistentConfiguration.getInstance().getExternalSilentUsername());
    }

    /**
     * Sets the "silent" 3rd party user that will serve as a marker for the "main" user of "owner" of the device/app/session/etc
     * <p/>
     * Can be used ONLY if library is initialized with CMSDKInitializationParams.waitForSilentUser,
     * i.e. it won't have any active session until this method is called.
     * <p/>
     * Ignored if the SDK is disabled at compile time. While partner info is being fetched or
     * registration is throttled by it, the user is only stored.
     *
     * @param silentUser the "silent" 3rd party user to be used as now "main" for the CMSDK as long as named setUser()
     *                   has not been called.
     */
    public void setSilentUser(String silentUser) {
        if (Configuration.isInDisabledMode()) {
            Logger.log(TAG, "SDK is disabled (compile-time option)");
            return;
        }

        // While partner info is pending the user is only stored; onAppConfigFetched applies it
        // later.
        if (checkIfDelayedByPartnerInfo() || checkIfFetchingBlockingPartnerInfo()) {
            Logger.log(TAG, "setSilentUser: should wait per PartnerInfo");
            PersistentConfiguration.getInstance().setExternalSilentUsername(silentUser);
            return;
        }

        // A stored silent user wins over the new argument, which is then ignored; registration is
        // resumed if still waiting.
        if (!TextUtils.isEmpty(PersistentConfiguration.getInstance().getExternalSilentUsername())) {
            Logger.log(TAG, "silentUser is already specified: " + PersistentConfiguration.getInstance().getExternalSilentUsername());
            if (mSdkMode == SDKMode.waitForSilentUser && !PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
                doRegisterSDK();
            }
            return;
        }

        // An assigned device id means registration already happened, so the argument is ignored.
        if (SignupManager.getInstance().hasAssignedDeviceId()) {
            Logger.log(TAG, "deviceId is already assigned: " + SignupManager.getInstance().getActiveDeviceID());
            if (mSdkMode == SDKMode.waitForSilentUser && !PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
                doRegisterSDK();
            }
            return;
        }

        if (mSdkMode != SDKMode.waitForSilentUser) {
            Log.e(TAG, "Current mSdkMode=" + mSdkMode);
            throw new IllegalStateException("This method should be called ONLY if init(waitForSilentUser=true) has been used!");
        }
        // The mode check comes before the empty check, so a wrong mode throws
        // IllegalStateException even for an empty user.
        if (TextUtils.isEmpty(silentUser)) {
            throw new IllegalArgumentException("silentUserId should not be empty!");
        }

        PersistentConfiguration.getInstance().setExternalSilentUsername(silentUser);

        if (!shouldWaitForSilentUser() && !PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
            doRegisterSDK();
        }
    }

    private void doRegisterSDK() {
        // Registration runs in steps: silent registration, then session creation, then
        // session-ready handling, whichever is still missing.
        if (!SignupManager.getInstance().isSilentlyRegistered()) {
            SignupManager.getInstance().processSilentRegistration(mSdkInitializationParams != null ? mSdkInitializationParams.extra : null,
                    mSdkInitializationParams != null ? mSdkInitializationParams.deviceExtra : null);
        } else if (SignupManager.getInstance().hasActiveSession()) {
            onSessionReady(/*notifyUserViaGui*/true, /*mIsAfterSessionCreation*/false, /*forceServerRefreshRequests*/false);
        } else {
            SignupManager.getInstance().processSessionCreateTask();
        }
    }

    /**
     * Reports a new event
     * This method creates and add the event
     * for later report to the server queue, to be reported next scheduled flush.
     *
     * @param event Event object to report
     */
    public boolean reportEvent(Event event) {
        if (isDisabled()) {
            Logger.log(TAG, "CMSDK is disabled");
            return false;
        }
        if (isDelayed()) {
            Logger.log(TAG, "CMSDK is in throttled mode");
            return false;
        }

        // Consumption events go through player integrations and the consumption tracker, not this
        // path.
        if (event instanceof ConsumptionEvent) {
            throw new IllegalArgumentException("reportEvent(event) should not be used for ConsumptionEvent!");
        }

        return EventManager.getInstance().reportEvent(event);
    }

    // endregion

    /// Region - Consumer Tag Methods
    // ----------- public methods to be used for Consumer tags-------------------

    /**
     * Creates a new consumer tag
     *
     * @param tagName  - The name of the tag
     * @param tagValue - The value of the tag
     */
    public void createConsumerTag(String tagName, String tagValue) {
        if (checkIfNotReadyForAction())
            return;

        if (TextUtils.isEmpty(tagName))
            return;

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName))
            return;

        // The value is checked for blank text but sent untrimmed, unlike the name.
        if (TextUtils.isEmpty(tagValue) || TextUtils.isEmpty(tagValue.trim()))
            return;

        TagManager.getInstance().reportTag(new ConsumerTag(tagName, tagValue));
    }

    /**
     * Deletes an existing consumer tag with the tag name
     *
     * @param tagName - the name of the tag that will be deleted
     */
    public void deleteConsumerTag(String tagName) {
        if (checkIfNotReadyForAction())
            return;

        if (TextUtils.isEmpty(tagName))
            return;

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName))
            return;

        TagManager.getInstance().reportTag(new ConsumerTag(tagName, true));
    }

    /**
     * Read all the existing Consumer tags
     */
    public void readAllConsumerTags(TagReadCallback listener) {
        // Reads fail right away through the listener when offline or not ready, so listener must
        // not be null.
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }
        TagReadingManager.getInstance().readAllConsumerTags(null, listener);
    }

    /**
     * Read all the existing Consumer tags
     *
     * @param tagNames the list of the tags to be read
     */
    public void readAllConsumerTags(List<String> tagNames, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }
        TagReadingManager.getInstance().readAllConsumerTags(tagNames, listener);
    }

    public String getRecommendationProfile() {
        return PersistentConfiguration.getInstance().getRecoProfileValue();
    }

    public String getCurrentUserProfile() {
        DbUserEntry userEntry = SignupManager.getInstance().getCurrentUser();
        return userEntry == null ? null : userEntry.getProfile();
    }

    public boolean isCurrentUserChildUserProfile() {
        DbUserEntry userEntry = SignupManager.getInstance().getCurrentUser();
        return userEntry != null && userEntry.isChildProfile();
    }

    /// endregion

    /// Region - Media Tag Methods
    // ----------- public methods to be used for media Tags-------------------

    /**
     * Creates a media tag and returns whether it has been reported
     *
     * @param mediaId     - the unique id that identifies the media item
     * @param contentType - the media item content type
     * @param tagValue    - the value of the tag
     * @param position    - position in the value of the tag
     */
    public boolean createMediaTag(String mediaId, CMSDKTypes.ContentType contentType, String tagValue, int position) {
        if (checkIfNotReadyForAction())
            return false;

        // Tags with an invalid media id are not reported and return false.
        if (!MediaEvent.checkValidMediaId(mediaId))
            return false;

        if (TextUtils.isEmpty(tagValue))
            return false;

        tagValue = tagValue.trim();

        if (TextUtils.isEmpty(tagValue))
            return false;

        TagManager.getInstance().reportTag(new MediaTag(mediaId, contentType, tagValue, position));
        return true;
    }

    /**
     * Deletes an media tag
     *
     * @param mediaId     - the unique id that identifies the media item
     * @param contentType - the media item content type
     * @param tagValue    - the value of the tag that should be deleted
     */
    public void deleteMediaTag(String mediaId, CMSDKTypes.ContentType contentType, String tagValue) {
        if (checkIfNotReadyForAction())
            return;

        if (TextUtils.isEmpty(tagValue))
            return;

        tagValue = tagValue.trim();

        if (TextUtils.isEmpty(tagValue))
            return;

        TagManager.getInstance().reportTag(new MediaTag(mediaId, contentType, tagValue, true));
    }

    /**
     * Read an existing media tag
     *
     * @param tagName - the tag name
     * @param listener
     */
    public void readMediaTag(String tagName, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        TagReadingManager.getInstance().readMediaTags(tagName, listener);
    }

    /**
     * Read an existing media tag
     *
     * @param tagName       - the tag name
     * @param page          - optional for pagination, when page == -1 parameter will be ignored
     * @param listener
     */
    public void readMediaTag(String tagName, int page, TagReadCallback listener) {
        // This overload only validates and delegates; the callee checks connectivity and
        // readiness.
        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        // Page size -1 leaves the size unset and hidden tags are included.
        readMediaTag(tagName, page, -1, true, listener);
    }

    /**
     * Read an existing media tag
     *
     * @param tagName       - the tag name
     * @param page          - optional for pagination, when page == -1 parameter will be ignored
     * @param pageSize      - optional for pagination, when pageSize == -1 parameter will be ignored
     * @param listener
     */
    public void readMediaTag(String tagName, int page, int pageSize, TagReadCallback listener) {
        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        readMediaTag(tagName, page, pageSize, true, listener);
    }

    /**
     * Read an existing media tag
     *
     * @param tagName       - the tag name
     * @param page          - optional for pagination, when page == -1 parameter will be ignored
     * @param pageSize      - optional for pagination, when pageSize == -1 parameter will be ignored
     * @param includeHidden
     * @param listener
     */
    public void readMediaTag(String tagName, int page, int pageSize, boolean includeHidden, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        // The request takes an offset and a sort order; it has no field for hidden tags.
        TagReadingManager.getInstance().readMediaTags(tagName, page > 0 && pageSize > 0 ? page * pageSize : page, pageSize, true, listener);
    }

    /**
     * Read an existing media tag
     *
     * @param tagName       - the tag name
     * @param fromDate
     * @param includeHidden
     * @param listener
     */
    public void readMediaTag(String tagName, Date fromDate, boolean includeHidden, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        TagReadingManager.getInstance().readMediaTags(tagName, fromDate, null, true, listener);
    }

    /**
     * Read an existing media tag
     *
     * @param tagName       - the tag name
     * @param fromDate
     * @param toDate
     * @param includeHidden
     * @param listener
     */
    public void readMediaTag(String tagName, Date fromDate, Date toDate, boolean includeHidden, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        tagName = tagName.trim();

        if (TextUtils.isEmpty(tagName)) {
            listener.onTagsReadFailure();
            return;
        }

        TagReadingManager.getInstance().readMediaTags(tagName, fromDate, toDate, true, listener);
    }

    /**
     * Read the media tags that were interacted by the consumer
     * the asset tags will return a list of MediaTag objects
     *
     * @param tagNamePerMediaItem - PerMedia tag list
     * @param listener
     */
    public void readAllMediaTags(List<MediaItemHolder> tagNamePerMediaItem, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }
        TagReadingManager.getInstance().readAllMediaTags(tagNamePerMediaItem, null, listener);
    }

    /**
     * Read the media tags that were interacted by the consumer
     * the asset tags will return a list of MediaTag objects
     *
     * @param tagNamePerMediaItem - PerMedia tag list
     * @param mediaTypeFilter     - Filter the return based on interacted media types
     * @param listener            - the listener
     */
    public void readAllMediaTags(List<MediaItemHolder> tagNamePerMediaItem, List<String> mediaTypeFilter, TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }
        TagReadingManager.getInstance().readAllMediaTags(tagNamePerMediaItem, mediaTypeFilter, listener);
    }

    /**
     * Read the media tags registered in a Consumer for given tag names
     *
     * @param listener - the listener
     */
    public void readRegisteredMediaTags(TagReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onTagsReadFailure();
            return;
        }
        TagReadingManager.getInstance().readRegisteredMediaTags(listener);
    }

    /// endregion

    /// Region - Integrations for different players
    // ----------- integrations to use on specific players-------------------

    /**
     * Creates an integration that tracks the given exo player instance.
     *
     * @param context      - A reference to a fragment or activity
     * @param exoPlayer    - The exo player instance to control
     * @param mediaId      - The media id to use within the CMSDK events and tags
     * @param contentType  - The content type of the current media in the exo player instance
     * @param tagsPerMedia - Tags to set for the specific media
     * @param configuration-the enableEvent flags describe which events are to be tracked
     */
    public ExoPlayerEventsIntegration createExoPlayerIntegration(Context context, ExoPlayer exoPlayer, String mediaId, CMSDKTypes.ContentType contentType, HashMap<String, String> tagsPerMedia,
                                                                 ExoPlayerEventsIntegration.ExoPlayerEventsIntegrationConfiguration configuration) {
        // Players are held weakly so an integration does not keep a released player alive.
        return new ExoPlayerEventsIntegration(context, new WeakReference<ExoPlayer>(exoPlayer), mediaId, contentType, tagsPerMedia, configuration);
    }

    public ExoPlayerEventsIntegration createExoPlayerIntegration(Context context, ExoPlayer exoPlayer, String mediaId, CMSDKTypes.ContentType contentType, HashMap<String, String> tagsPerMedia,
                                                                 ExoPlayerEventsIntegration.ExoPlayerEventsIntegrationConfiguration configuration, String exoTagName) {
        return new ExoPlayerEventsIntegration(context, new WeakReference<ExoPlayer>(exoPlayer), mediaId, contentType, tagsPerMedia, configuration, exoTagName);
    }

    /**
     * Creates an integration that tracks the given android media player instance.
     *
     * @param context      - A reference to a fragment or activity
     * @param mediaPlayer  - The media player instance to control
     * @param mediaId      - The media id to use within the CMSDK events and tags
     * @param contentType  - The content type of the current media in the media player instance
     * @param tagsPerMedia - Tags to set for the specific media
     * @param configuration-the enableEvent flags describe which events are to be tracked
     */
    public MediaPlayerEventsIntegration createMediaPlayerIntegration(Context context, MediaPlayer mediaPlayer, String mediaId, CMSDKTypes.ContentType contentType, HashMap<String, String> tagsPerMedia,
                                                                     MediaPlayerEventsIntegration.MediaPlayerEventsIntegrationConfiguration configuration) {
        return new MediaPlayerEventsIntegration(context, new WeakReference<MediaPlayer>(mediaPlayer), mediaId, contentType, tagsPerMedia, configuration);
    }

    public MediaPlayerEventsIntegration createMediaPlayerIntegration(Context context, MediaPlayer mediaPlayer, String mediaId, CMSDKTypes.ContentType contentType, HashMap<String, String> tagsPerMedia,
                                                                     MediaPlayerEventsIntegration.MediaPlayerEventsIntegrationConfiguration configuration, String mediaTagName) {
        return new MediaPlayerEventsIntegration(context, new WeakReference<MediaPlayer>(mediaPlayer), mediaId, contentType, tagsPerMedia, configuration, mediaTagName);
    }

    /**
     * Perform a read operation to collect all recorded consumption events
     *
     * @param listener
     */
    public void readConsumptionState(ConsumptionStateReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onConsumptionStateReadFailure();
            return;
        }

        ConsumptionStateManager.getInstance().readConsumptionState(null, null, listener);
    }

    /**
     * Perform a read operation to collect all recorded consumption events, with possible filtering
     *
     * @param contentType the content type of interest. null if want all
     * @param listener
     */
    public void readConsumptionState(CMSDKTypes.ContentType contentType, ConsumptionStateReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onConsumptionStateReadFailure();
            return;
        }

        ConsumptionStateManager.getInstance().readConsumptionState(null, contentType, listener);
    }

    /**
     * Perform a read operation to collect all recorded consumption events, with possible filtering
     *
     * @param mediaItemId item id to fetch data for. null if want all
     * @param contentType the content type of interest. null if want all
     * @param listener
     */
    public void readConsumptionState(String mediaItemId, CMSDKTypes.ContentType contentType, ConsumptionStateReadCallback listener) {
        if (!Utils.isDeviceOnline() || checkIfNotReadyForAction()) {
            listener.onConsumptionStateReadFailure();
            return;
        }

        ConsumptionStateManager.getInstance().readConsumptionState(mediaItemId, contentType, listener);
    }
    /// endregion

    /**
     * Schedules and cancels the alarm that delivers events.
     */
    public static class ScheduledSpecialEventsFlushJob {
        public static void scheduleJobIfNotScheduled(Context context) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("CMSDK_ACTION_DELIVER_EVENTS");
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which is used as
            // the test for an existing alarm.
            boolean alarmRunning = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
            if (alarmRunning) {
                Logger.log(TAG, "scheduleJobIfNotScheduled: alarmRunning==true");
            } else {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                int minSecs = PersistentConfiguration.getInstance().getNotificationRcptIntervalMinSeconds();
                int maxSecs = PersistentConfiguration.getInstance().getNotificationRcptIntervalMaxSeconds();
                // Random delay from min to max inclusive; if max is below min the range collapses
                // to min, e.g. min 60, max 180 gives 60 to 180 seconds.
                int timeSeconds = (new Random().nextInt(Math.max(maxSecs - minSecs, 0) + 1) + minSecs);
                if (timeSeconds <= 0) {
                    // A non-positive delay falls back to at least 300 seconds.
                    timeSeconds = Math.max(minSecs, 300);// 5 minutes by default
                }

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // An RTC alarm does not wake the device; it is delivered at the next wake-up
                    // after the time passes.
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + timeSeconds * 1000, alarmIntent);
                    Logger.log(TAG, "scheduleJobIfNotScheduled: in secs=" + timeSeconds);
                }
            }
        }

        public static void cancelScheduledJob(Context context) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("CMSDK_ACTION_DELIVER_EVENTS");
            // Cancelling only happens when an alarm PendingIntent exists, so no new PendingIntent
            // is created just to cancel it.
            boolean alarmRunning = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
            if (alarmRunning) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.cancel(alarmIntent);
                    Logger.log(TAG, "cancelScheduledJob!");
                }
            } else {
                Logger.log(TAG, "cancelScheduledJob: alarmRunning==false");
            }
        }
    }

    /**
     * Tracks everything it posts so removePushedRunnables can cancel exactly those callbacks; the
     * list is cleared only there.
     */
    private class ManagerHandler extends Handler {
        private ArrayList<Runnable> runnables = new ArrayList<>();

        ManagerHandler(Looper looper) {
            super(looper);
        }

        void pushRunnable(Runnable runnable) {
            runnables.add(runnable);
            this.post(runnable);
        }

        void pushDelayedRunnable(Runnable runnable, long delayMs) {
            runnables.add(runnable);
            this.postDelayed(runnable, delayMs);
        }

        void removePushedRunnables() {
            if (runnables.isEmpty()) return;
            for (Runnable runnable : runnables) {
                this.removeCallbacks(runnable);
            }
            runnables.clear();
        }
    }

    /**
     * Runs the next missing startup step on the main looper, unless disabled, throttled or waiting
     * for a silent user.
     */
    private class SessionCreatorRunnable implements Runnable {

        boolean includeRefreshSequence = true;

        SessionCreatorRunnable(boolean includeRefreshSequence) {
            this.includeRefreshSequence = includeRefreshSequence;
        }

        @Override
        public void run() {
            if (isDisabled()) {
                Logger.log(TAG, "CMSDK is disabled");
                return;
            }
            if (isDelayed()) {
                Logger.log(TAG, "CMSDK is in throttled mode");
                return;
            }

            if (!SignupManager.getInstance().isSilentlyRegistered()) {
                if (shouldWaitForSilentUser()) {
                    return;
                }
                SignupManager.getInstance().processSilentRegistration(mSdkInitializationParams != null ? mSdkInitializationParams.extra : null,
                        mSdkInitializationParams != null ? mSdkInitializationParams.deviceExtra : null);
            } else if (!SignupManager.getInstance().hasActiveSession()) {
                SignupManager.getInstance().processSessionCreateTask();
            } else {
                onSessionReady(/*notifyUserViaGui*/false, /*mIsAfterSessionCreation*/false, /*forceServerRefreshRequests*/includeRefreshSequence);
            }
            // Connectivity monitoring is turned on even when no step ran, so a reconnect can
            // retry.
            ConnectivityControlManager.getInstance().register();
        }
    }

    private void spawnRegistrationOrSessionCreation(boolean forceServerUpdateRequests) {
        // post registration or session creation to the main looper

        if (SignupManager.getInstance().isRunning()) {
            // let the running operation finish its job
            return;
        }

        mSessionCreateSpawnHandler.pushRunnable(createSessionCreatorRunnable(forceServerUpdateRequests));
    }

    private void doSetUserFromSavedLogin() throws CMSDKTypes.CMSDKInvalidStateException {
        setUser(
                PersistentConfiguration.getInstance().getConsumerUsernameToRelogin(),
                PersistentConfiguration.getInstance().getConsumerSignupTypeToRelogin(),
                PersistentConfiguration.getInstance().deserializeSetUserExtra(),
                PersistentConfiguration.getInstance().getConsumerUsernameMergeDataToRelogin()
        );
    }

    private void onSessionReady(boolean notifyUserViaGui, boolean mIsAfterSessionCreation, boolean forceServerRefreshRequests) {

        // Every path here needs a session; without one, a later signup message calls this again.
        if (!SignupManager.getInstance().hasActiveSession()) {
            Logger.log(TAG, "onSessionReady - Invalid Session.");
            return;
        }

        if (Configuration.isInDisabledMode()) {
            Logger.log(TAG, "CMSDK is disabled permanently");
            return;
        }

        // While disabled at run time, app config is still read so the flag can turn off remotely.
        if (PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
            // keep reading the app config while disabled
            doRefreshComplete();
            return;
        }

        // The session is set ready before pending work, so setUser called below passes its
        // readiness check.
        mSdkMode = SDKMode.readyForAction;

        if (PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin()) {
            // there is a pending setUser()
            if (SignupManager.getInstance().isSettingUser()) {
                Logger.log(TAG, "SignupManager::isSettingUser is currently running");
                return;
            } else if (!SignupManager.getInstance().isUserRegistered()) {
                // run the pending setUser() now
                try {
                    // The replayed setUser takes over; its completion calls this method again
                    // through SignupHandler.
                    doSetUserFromSavedLogin();
                    return;
                } catch (CMSDKTypes.CMSDKInvalidStateException e) {
                    Logger.log(TAG, "internal setUser failure", e);
                }
            } else {
                // get the username of the pending call
                String setUserName = PersistentConfiguration.getInstance().getConsumerUsernameToRelogin();
                // An empty pending name or one that differs from the current user is replayed; a
                // match only clears the pending request.
                if (TextUtils.isEmpty(setUserName) || !setUserName.equals(getConsumerUsername())) {
                    // this is a different username, so go on with the call
                    try {
                        doSetUserFromSavedLogin();
                        return;
                    } catch (CMSDKTypes.CMSDKInvalidStateException e) {
                        Logger.log(TAG, "internal setUser to different username failure", e);
                    }
                } else {
                    // the registered user is the same as the pending one - just clear the pending call
                    PersistentConfiguration.getInstance().setConsumerUsernameToRelogin("");
                }
            }
        }

        // A queued app code change runs before anything else and returns; its completion runs this
        // again.
        if (PersistentConfiguration.getInstance().shouldSetAppCodeForOverride() && !SignupManager.getInstance().isChangingAppCode()) {
            String appCodeForOverride = PersistentConfiguration.getInstance().getAppCodeForOverride();
            if (!TextUtils.isEmpty(appCodeForOverride)) {
                Logger.log(TAG, "onSessionReady - shouldSetAppCodeForOverride: " + appCodeForOverride);
                SignupManager.getInstance().processChangeAppCodeLogic(appCodeForOverride);
                return;
            }
        }

        Logger.log(TAG, "onSessionReady - doOnSessionReady");

        // report pending device and silent user extra data
        if (PersistentConfiguration.getInstance().getUpdateDeviceExtraDataOnRegister()) {
            final Map<String, String> extra = PersistentConfiguration.getInstance().deserializeUpdateDeviceExtra();
            if (extra != null && !extra.isEmpty()) {
                SignupManager.getInstance().processUpdateDeviceExtraData(extra);
            }
        }

        if (PersistentConfiguration.getInstance().getUpdateUserExtraDataOnRegister()) {
            final Map<String, String> extra = PersistentConfiguration.getInstance().deserializeUpdateSilentUserExtra();
            // Extra data updates are skipped while another update is running; the stored flags
            // keep them for a later pass.
            if ((extra != null && !extra.isEmpty() && !SignupManager.getInstance().isUpdatingUserExtraData())) {
                SignupManager.getInstance().processUpdateUserExtraData(true, extra);
            }
        }

        // report pending extra data of the registered user
        if (SignupManager.getInstance().isUserRegistered() && PersistentConfiguration.getInstance().getUpdateUserExtraDataOnSetUser()) {
            final Map<String, String> extra = PersistentConfiguration.getInstance().deserializeUpdateRealUserExtra();
            if ((extra != null && !extra.isEmpty() && !SignupManager.getInstance().isUpdatingUserExtraData())) {
                SignupManager.getInstance().processUpdateUserExtraData(false, extra);
            }
        }

        // During an app code change refresh and flush wait, since the session will be replaced.
        if (!SignupManager.getInstance().isChangingAppCode()) {
            doOnSessionReady(notifyUserViaGui, mIsAfterSessionCreation, forceServerRefreshRequests);
            doScheduleRefresh();
            // A forced refresh already flushes during the startup sequence, so flushing here would
            // send twice.
            if (!forceServerRefreshRequests)// if we force server refresh requests - do NOT flush at the same time
                flushEventsAndTags(/*stored only*/true, "onSessionReady", /*forceFlush*/false);
        } else {
            Logger.log(TAG, "onSessionReady - isChangingAppCode=true");
        }
    }

    protected void doOnSessionReady(boolean notifyUserViaGui, boolean mIsAfterSessionCreation, boolean forceServerRefreshRequests) {
        // Refresh requests are sent only when forced; the flag pair is passed through as the
        // refresh arguments.
        if (forceServerRefreshRequests) {
            doRefresh(notifyUserViaGui, mIsAfterSessionCreation);
        }
    }

    private class SignupHandler extends Handler {

        SignupHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Message codes index SignupManager.MESSAGES from zero; out-of-range codes log the raw
            // number.
            if (msg.what >= 0 && msg.what < SignupManager.MESSAGES.length)
                Logger.log(TAG, "SignupHandler: msg=" + SignupManager.MESSAGES[msg.what].second);
            else
                Logger.log(TAG, "SignupHandler: msg.what=" + msg.what);

            // receives messages from SignupManager when any of its operations complete

            if (msg.what == SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE.first) {
                // Successful device registration makes the SDK ready and cancels queued retries
                // before starting the forced refresh.
                mSdkMode = SDKMode.readyForAction;
                // broadcast that registration was successful
                ReportingBroadcastReceiver.sendBroadcast(0, 0);
                // remove spawned runnables because we have an active session
                mSessionCreateSpawnHandler.removePushedRunnables();
                onSessionReady(/*notifyUserViaGui*/true, /*afterSessionCreated*/true, /*forceServerRefreshRequests*/true);
            } else if (msg.what == SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR.first ||
                    msg.what == SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR.first) {
                // broadcast the registration error
                ReportingBroadcastReceiver.sendBroadcast(0, 1);
                // remove spawned runnables because we already have received a response from DN
                mSessionCreateSpawnHandler.removePushedRunnables();
                // retry registration with a delay
                mSessionCreateSpawnHandler.pushDelayedRunnable(
                        createSessionCreatorRunnable(/*forceServerRefreshRequests*/true), 2 /*seconds*/ * 1000);
            } else if (msg.what == SignupManager.SignupMessages.MESSAGE_SET_USER_CONNECTION_ERROR.first ||
                    msg.what == SignupManager.SignupMessages.MESSAGE_SET_USER_DEVICE_RESPONSE_ERROR.first) {
                // broadcast the set user error
                ReportingBroadcastReceiver.sendBroadcast(3, 1);
                // remove runnables because we already have received a response from DN
                mSessionCreateSpawnHandler.removePushedRunnables();

                // retry with a delay so that it doesn't run inside the current SignupManager callback
                mSessionCreateSpawnHandler.pushDelayedRunnable(
                        createSessionCreatorRunnable(/*forceServerRefreshRequests*/true), 2 /*seconds*/ * 1000);
            } else if (msg.what == SignupManager.SignupMessages.MESSAGE_CONSUMER_DEVICE_SESSION_CREATE_ERROR.first) {
                // session creation error is not fatal for operation
                Logger.log(TAG, "Server returned SESSION CREATE ERROR code, please contact SDK development team!");
                // Session creation errors only show a toast; no retry is scheduled here.
                ToastManager.getInstance().displayShortToastMessage(R.string.session_create_error);// Error on login
            }
        }
    }

    private class ConnectivityHandler extends Handler {

        ConnectivityHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Connectivity codes start at 1, so index what-1 in MESSAGES.
            if (msg.what >= 1
                    && msg.what <= ConnectivityControlManager.MESSAGES.length)
                Logger.log(TAG, "ConnectivityHandler: msg=" + ConnectivityControlManager.MESSAGES[msg.what - 1].second);
            else
                Logger.log(TAG, "ConnectivityHandler: msg.what=" + msg.what);

            // receives messages from ConnectivityControlManager when connection to DN is available or absent

            if (msg.what == ConnectivityControlManager.ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT.first) {
                // when connectivity is present again we need to continue session
                // refresh sequence

                if (!SignupManager.getInstance().isSilentlyRegistered() || !SignupManager.getInstance().hasActiveSession()) {
                    // On reconnect, any missing registration or session step is restarted without
                    // forced refresh.
                    spawnRegistrationOrSessionCreation(false);
                } else {
                    // The online check guards against the message arriving after connectivity was
                    // lost again.
                    if (Utils.isDeviceOnline()) {
                        onSessionReady(/*notifyUserViaGui*/false, /*afterSessionCreated*/false, /*forceServerRefreshRequests*/false);
                    }
                }
            }
        }
    }
}
