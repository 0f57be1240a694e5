/*
 * Central static store of SDK settings for an Android app. init keeps the application Context in
 * GLOBALCONTEXT, verifies a fixed list of permissions and primes the user agent. After that, the
 * getters read string resources, package metadata and telephony data through that Context. Most
 * Context-backed getters check GLOBALCONTEXT first and return a fixed fallback (null, an empty
 * string or a default number) when init has not run. Some results are cached in static fields on
 * first success, and the hardware id is also read from and written to PersistentConfiguration.
 * Numeric resources are parsed on each call, so a non-numeric value throws NumberFormatException.
 */
package com.elveto.cmsdkCore.configuration;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.elveto.cmsdkCore.R;
import com.elveto.cmsdkCore.util.Logger;

import java.util.Date;
import java.util.Random;

/**
 * Configuration that relies upon application manifest. In addition it keeps
 * some preference parameters that can be accessed from the whole application.
 */
public class Configuration {

	private static final String TAG = Configuration.class.getSimpleName();

	private static final String DEVICE_OS = "Android";

	public static final String CODE = "code"; // hardware id type for a generated id
	private static final String IMEI = "imei"; // hardware id type for a device IMEI
	public static final long DELAY_UPDATE_PROGRESS_MS = 500;
	/**
	 * 160 KiB, that is 160 * 1024 = 163840 bytes.
	 */
	public static final int DOWNLOAD_BUF_SIZE = 160 * 1024;

	public static final int COMPACT_PLAYER_GAP_PERCENTS = 25;

	/**
	 * Set only by init in this class; the resource getters below mostly treat null as not
	 * initialised and return a fixed value instead of touching it.
	 */
	public static Context GLOBALCONTEXT;

	/**
	 * Names looked up one by one by checkManifest; the first one the PackageManager cannot resolve
	 * aborts init with an IllegalStateException.
	 */
	public static final String[] VALIDATE_PERMISSION = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"};

	private static final String WEB_SERVICE_URL_PROTOCOL_HTTP = "http://";
	private static final String WEB_SERVICE_URL_PROTOCOL      = "https://";
	private static final String WEB_SERVICE_URL_SERVERS_PATH = "/web_services/apps/";
	private static final String WEB_SERVICE_URL_JSONRPC_FOLDER = "/jsonrpc/";
	public static String VIDEO_URL_FOLDER_NAME = "video_url";
	public static String IMAGES_URL_FOLDER_NAME = "images_url";
	public static String IMAGES_FOLDER_NAME = "images";
	public static String CAMPAIGNS_FOLDER_NAME = "campaigns";
	public static String PUBLIC_TRACKS_FOLDER_NAME = "tracks";
	public static String SAVED_IMAGES_FOLDER_NAME = "albums/saved";
	public static String DISK_CACHE_IMAGES_FOLDER_NAME = "albums/disk_cache";
	public static String DISK_CACHE_PLAYER_IMAGES_FOLDER_NAME = "albums_player/disk_cache";
	public static String DISK_CACHE_COMPACTPLAYER_IMAGES_FOLDER_NAME = "albums_compactplayer/disk_cache";
	public static String DISK_CACHE_CONTEXTMENU_IMAGES_FOLDER_NAME = "albums_contextmenu/disk_cache";
	public static String DISK_CACHE_ADV_IMAGES_FOLDER_NAME = "adv_images/disk_cache";
	public static String DISK_CACHE_URL_IMAGES_FOLDER_NAME = "url_images/disk_cache";
	public static String[] SUPPORTED_MEDIA_TYPES = {".mp3", ".m4a", ".mpga"};
	public static String TMP_EXT = ".tmp";

	public static long INTERNAL_MEMORY_UPPER_LIMIT = 10;
	public static long EXTERNAL_MEMORY_UPPER_LIMIT = 10;
	private static int BITMAP_CACHE_PERCENT_OF_MEMORY_TO_ALLOCATE = 25; // take 25% from total memory allocation for bitmap cache
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, returned unchanged by getPlayerBitmapCacheDiskSize.
	 */
	private static long BITMAP_CACHE_DISK_SIZE = 10 * 1024 * 1024; // 10MB for all albums
	public static int QAULITY_OF_BITMAP_CACHE = 70;//0 worst quality - 100 best quality
	public static Bitmap.CompressFormat BITMAP_COMPRESSION_TYPE = Bitmap.CompressFormat.PNG;//save format all images in disk cache
	/**
	 * Within this class only activateFallbackToHttp changes it, and only to false;
	 * getWebServiceUrl takes the protocol choice as a parameter rather than reading this flag.
	 */
	public static boolean GLOBAL_USE_HTTPS = true;

	/**
	 * Tri-state cache for isAppDebuggable: -1 means not yet computed, 0 not debuggable, 1
	 * debuggable.
	 */
	public static int IS_APP_DEBUGGABLE = -1;

	/**
	 * Lazily filled caches; once set they are returned without rereading, so a changed resource or
	 * property is not seen again in the same process.
	 */
	private static String WEB_SERVICE_VERSION;
	private static String USER_AGENT;
	private static String HARDWARE_ID;
	private static String APP_VERSION = null;

	/**
	 * The Context must be stored before getUserAgent runs, because getUserAgent returns null
	 * without caching when GLOBALCONTEXT is null. If checkManifest throws, GLOBALCONTEXT stays set
	 * but the user agent is not primed.
	 */
	public static void init(Context context) {
		GLOBALCONTEXT = context;
		checkManifest(context);
		getUserAgent();
	}

	/**
	 * Checks whether the minimum required permissions have been granted to the application
	 * in order for this to work.
	 */
	private static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		for (String permission : VALIDATE_PERMISSION) {
			try {
				// Only a NameNotFoundException counts as failure; the returned PermissionInfo is
				// discarded, so the loop only proves that each name can be resolved.
				pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
			}
			catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException("Application does not define permission " + permission);
			}
		}
	}

	/**
	 * Concatenates with nothing in between: the protocol prefix chosen by useHTTPS, the host from
	 * resources, the servers path, the cached version from getWebServiceVersion and the jsonrpc
	 * folder. For example, a host h and a version v give the https prefix, then h,
	 * /web_services/apps/, v and /jsonrpc/.
	 */
	public static String getWebServiceUrl(boolean useHTTPS) {
		if (GLOBALCONTEXT == null)
			return null;
		String url = GLOBALCONTEXT.getResources().getString(R.string.web_service_url);
		String protocol = (useHTTPS) ? WEB_SERVICE_URL_PROTOCOL : WEB_SERVICE_URL_PROTOCOL_HTTP;
		return protocol + url + WEB_SERVICE_URL_SERVERS_PATH + getWebServiceVersion() + WEB_SERVICE_URL_JSONRPC_FOLDER;
	}

	public static String getWebServiceHead() {
		if (GLOBALCONTEXT == null) return null;
		String webServiceUrl = GLOBALCONTEXT.getResources().getString(R.string.web_service_url);
		// An empty or null resource is returned as it is rather than searched.
		if (TextUtils.isEmpty(webServiceUrl)) return webServiceUrl;

		int dotPos = webServiceUrl.indexOf(".sdkhost.example");
		// dotPos > 0 requires at least one character before the suffix: abc.sdkhost.example yields
		// abc, while a string that starts with the suffix or lacks it is returned whole.
		if (dotPos > 0) {
			return webServiceUrl.substring(0, dotPos);
		}
		return webServiceUrl;
	}

	public static void activateFallbackToHttp() {
		GLOBAL_USE_HTTPS = false;
	}

	public static String getWebServiceVersion() {
		if (GLOBALCONTEXT == null)
			return null;
		// Read once; later calls return the cached value even if resources change.
		if (WEB_SERVICE_VERSION == null) {
			WEB_SERVICE_VERSION = GLOBALCONTEXT.getResources().getString(R.string.web_service_url_version);
		}
		return WEB_SERVICE_VERSION;
	}

	public static int getConnectionTimeout() {
		if (GLOBALCONTEXT == null)
			return 10000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.connection_timeout));
	}

	public static String getUserAgent() {
		if (GLOBALCONTEXT == null)
			return null;
		if (USER_AGENT == null) {
			// The http.agent system property may be null, in which case the cache stays empty and
			// the property is read again on the next call.
			USER_AGENT = System.getProperty("http.agent");
		}
		return USER_AGENT;
	}

	public static String getDeviceModelName() {
		return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")"; // e.g.: Samsung GT-P3110 (GT-P3113)
	}

	public static String getOldAppType(String appID) {
		if (GLOBALCONTEXT == null)
			return null;
		// A non-empty appID is appended directly, e.g. 42 gives CMSDK42; null or empty gives plain
		// CMSDK, which PersistentOldConfiguration uses as its preferences file name.
		if (!TextUtils.isEmpty(appID)) return "CMSDK" + appID;
		return "CMSDK";
	}

	public static String getAppType() {
		return "CMSDK_v1";
	}

	public static String getDeviceOS() {
		return DEVICE_OS;
	}

	public static String getAppVersion() {
		if (GLOBALCONTEXT == null)
			return null;
		// Only a non-empty version name counts as cached, so a null or empty versionName is looked
		// up again next time.
		if (!TextUtils.isEmpty(APP_VERSION)) return APP_VERSION;
		try {
			APP_VERSION = GLOBALCONTEXT.getPackageManager().getPackageInfo(GLOBALCONTEXT.getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Failure placeholders are returned without being stored, so each call retries the
			// lookup; the two different strings tell a missing package apart from a null somewhere
			// along the lookup chain.
			return "xx.xx.xx.xx";
		} catch (NullPointerException e) {
			return "zz.zz.zz.zz";
		}
		return APP_VERSION;
	}

	public static boolean isAppDebuggable() {
		if (GLOBALCONTEXT == null) return false;
		// Computed once; a missing package is also cached as 0, so the lookup is not repeated.
		if (IS_APP_DEBUGGABLE == -1) {
			try {
				ApplicationInfo appInfo = GLOBALCONTEXT.getPackageManager().getApplicationInfo(GLOBALCONTEXT.getApplicationContext().getPackageName(), 0);
				// Tests the FLAG_DEBUGGABLE bit in the application flags.
				IS_APP_DEBUGGABLE = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
			} catch (PackageManager.NameNotFoundException e) {
				IS_APP_DEBUGGABLE = 0;
				return false;
			}
		}
		return IS_APP_DEBUGGABLE == 1;
	}

	public static String getSdkVersion() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.sdk_ver);
	}

	public static String getDefaultSignupTypeForUser() {
		// Unlike its neighbours, this falls back to an empty string, not null, when init has not
		// run.
		if (GLOBALCONTEXT == null)
			return "";
		return GLOBALCONTEXT.getResources().getString(R.string.signup_type_user_default);
	}

    public static String getDefaultSignupTypeForSilent() {
        if (GLOBALCONTEXT == null)
            return null;
        return GLOBALCONTEXT.getResources().getString(R.string.signup_type_silent_default);
    }

	public static String getLCid() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.lc_id);
	}

	public static String getPartnerId() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.partner_id);
	}

	public static String getWSVersion() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.ws_ver);
	}

	public static String getAPI() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.api);
	}

	public static String getFormat() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.format);
	}

	public static long getEventIntervalPeriod() {
		if (GLOBALCONTEXT == null)
			return 120000;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.flush_period));
	}

	public static long getCampaignBucketRefreshIntervalPeriod() {
		// Same 1800000 default as getCampaignFetchIntervalPeriod, but backed by a different
		// resource.
		if (GLOBALCONTEXT == null)
			return 1800000;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.campaign_refresh_period));
	}

	public static long getCampaignFetchIntervalPeriod() {
		if (GLOBALCONTEXT == null)
			return 1800000;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.campaign_server_refresh_period));
	}

	public static long getTimeIntervalItemViewed() {
		return 10000;
	}

	public static String getAppCode() {
		if (GLOBALCONTEXT == null)
			return null;
		return GLOBALCONTEXT.getResources().getString(R.string.app_code);
	}

	// number of events flushed in one batch
	public static int getEventBatchSize() {
		if (GLOBALCONTEXT == null)
			return 1000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.event_flush_batch_size));
	}

	// maximum delivery attempts for an event when the server answers with 500
	public static int getEventMaxDeliveryAttemptsOn500() {
		if (GLOBALCONTEXT == null)
			return 5;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.event_delivery_attempts_on_500));
	}

	/**
	 * A delay in seconds for a next call of method which returns database record
	 * even if this record has not reached itemRequestLimit amount of items in it
	 */
	static int getRecordForReadIntervalDelaySeconds() {
		if (GLOBALCONTEXT == null)
			return 60;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.recordForReadIntervalDelaySeconds));
	}

	/**
	 * Return the default number of ads to display in the zone requested
	 * @param ZoneName
	 * @return -1 if the zone name is empty
	 */
	public static int getDefaultAdNumberByZone(String ZoneName) {
		// Only the zone name's emptiness matters: every non-empty name gets the same number from
		// one resource, parsed from a string.
		if (TextUtils.isEmpty(ZoneName))
			return -1;
		return Integer.valueOf(GLOBALCONTEXT.getResources().getString(R.string.default_placement_display_num));
	}

	/**
	 * amount of inbox records requested at once
	 */
	public static long getInboxRequestLimit() {
		if (GLOBALCONTEXT == null)
			return 100;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.inbox_request_limit));
	}

	/**
	 * amount of records which could be waiting in heap if they were already requested from database
	 */
	public static long getInboxKeepInHeapMaxLimit() {
		if (GLOBALCONTEXT == null)
			return 100;
		return Long.parseLong(GLOBALCONTEXT.getResources().getString(R.string.inbox_keep_in_heap_limit));
	}

	public static int getSilentUsernameLimit() {
		if (GLOBALCONTEXT == null)
			return 50;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.silent_username_limit));
	}

	public static int getPlaylistsMaxNumber() {
		if (GLOBALCONTEXT == null)
			return 1000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.playlists_max_number));
	}

	public static int getPlaylistsMaxContentNumber() {
		if (GLOBALCONTEXT == null)
			return 1000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.playlists_max_content_number));
	}

	public static int getTagsMaxPerTableNumber() {
		// 1000 * 1000 = 1000000 before init.
		if (GLOBALCONTEXT == null)
			return 1000 * 1000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.cmsdk_max_tags_per_table_number));
	}

	public static int getEventsMaxPerTableNumber() {
		if (GLOBALCONTEXT == null)
			return 1000 * 1000;
		return Integer.parseInt(GLOBALCONTEXT.getResources().getString(R.string.cmsdk_max_events_per_table_number));
	}

	public static long getPlayerBitmapCacheDiskSize() {
		return BITMAP_CACHE_DISK_SIZE;
	}

	/**
	 * Returns null, and does not fall back to a generated id, when sensitive data is off, the
	 * permission is missing, the platform refuses the device id, or no telephony service is available.
	 */
	public static String getImei() {
		if (GLOBALCONTEXT == null)
			return null;
		// Checks run in this order: sensitive-data flag, READ_PHONE_STATE permission, then
		// telephony service; the first that fails ends in null.
		if (shouldIncludeSensitiveData()) {
			if (ContextCompat.checkSelfPermission(GLOBALCONTEXT, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager telephonyManager = ((TelephonyManager)GLOBALCONTEXT.getSystemService(Context.TELEPHONY_SERVICE));
				try {
					if (telephonyManager != null) {
						return telephonyManager.getDeviceId();
					}
				} catch (SecurityException e) {
					Logger.log(TAG, "device id is not accessible: " + e.getMessage());
				}
			} else {
				Logger.log(TAG, "permission READ_PHONE_STATE has NOT been granted!");
			}
		} else {
			Logger.log(TAG, "getImei:shouldIncludeSensitiveData=false");
		}
		return null;
	}

	public static String getNetworkOperatorName() {
		if (GLOBALCONTEXT == null)
			return null;
		// Unlike getImei, no permission or sensitive-data check is made before asking the
		// telephony service.
		TelephonyManager telephonyManager = ((TelephonyManager)GLOBALCONTEXT.getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null) {
			return telephonyManager.getNetworkOperatorName();
		}
		return null;
	}

	public static String getHardwareId() {
		if (GLOBALCONTEXT == null)
			return null;
		// Resolution order on the first call: the persisted id, then the device id if allowed,
		// then a generated one; the result is cached in HARDWARE_ID for later calls.
		if (HARDWARE_ID == null) {
			String hwDeviceId = PersistentConfiguration.getInstance().getHardwareID();
			if (!TextUtils.isEmpty(hwDeviceId)) {
				HARDWARE_ID = hwDeviceId;
			} else {
				if (shouldIncludeSensitiveData()) {
					if (ContextCompat.checkSelfPermission(GLOBALCONTEXT, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						TelephonyManager telephonyManager = ((TelephonyManager) GLOBALCONTEXT.getSystemService(Context.TELEPHONY_SERVICE));
						try {
							// getDeviceId is called twice, once to test for emptiness and once to
							// store; a SecurityException from either call leaves HARDWARE_ID null.
							if (telephonyManager != null && !TextUtils.isEmpty(telephonyManager.getDeviceId())) {
								HARDWARE_ID = telephonyManager.getDeviceId();
							}
						} catch (SecurityException e) {
							Logger.log(TAG, "device id is not accessible: " + e.getMessage());
						}
						// These writes run whenever the permission is granted, even if no device
						// id was obtained; in that case the null id and IMEI type are overwritten
						// by the generated id and CODE type below.
						PersistentConfiguration.getInstance().setHardwareID(HARDWARE_ID);
						PersistentConfiguration.getInstance().setHardwareIDType(IMEI);
					} else {
						Logger.log(TAG, "permission READ_PHONE_STATE has NOT been granted!");
					}
				} else {
					Logger.log(TAG, "getHardwareId:shouldIncludeSensitiveData=false");
				}
			}
			// Also reached when the sensitive-data flag is off, the permission is missing or the
			// device id is empty, so once init has run the method does not return null or empty.
			if (TextUtils.isEmpty(HARDWARE_ID)) {
				Logger.log(TAG, "generateRandomDeviceId!");
				String rndDeviceId = generateRandomDeviceId();
				PersistentConfiguration.getInstance().setHardwareID(rndDeviceId);
				HARDWARE_ID = rndDeviceId;
				PersistentConfiguration.getInstance().setHardwareIDType(CODE);
			}
		}
		return HARDWARE_ID;
	}

	private static String generateRandomDeviceId() {
		// Concatenates a random int from 0 to 999999999 with the current epoch milliseconds and no
		// separator, so the length varies; e.g. 42 and 1000 give 421000.
		return String.valueOf(new Random().nextInt(1000000000)) + String.valueOf(new Date().getTime());
	}

	public static String generateRandomEventId() {
		// Same parts as generateRandomDeviceId but joined with a dash, e.g. 42 and 1000 give
		// 42-1000.
		return String.valueOf(new Random().nextInt(1000000000)) + "-" + String.valueOf(new Date().getTime());
	}

	public static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	// workaround url used for PDF images
	public static String getPDFUrlWorkaround() {
		if (GLOBALCONTEXT == null)
			return "";
		return GLOBALCONTEXT.getResources().getString(R.string.pdf_image_url_workaround);
	}

	public static boolean isLocationFetchingOn() {
		if (GLOBALCONTEXT == null) return true;
		// Boolean.parseBoolean is true only for the text true in any letter case; any other text
		// gives false.
		return Boolean.parseBoolean(GLOBALCONTEXT.getResources().getString(R.string.location_fetching_on));
	}

	public static boolean isInDisabledMode() {
		if (GLOBALCONTEXT == null) return false;
		return Boolean.parseBoolean(GLOBALCONTEXT.getResources().getString(R.string.cmsdk_disabled_mode));
	}

	public static boolean shouldIncludeSensitiveData() {
		// Defaults to true before init; after init only the text true, in any case, enables
		// sensitive data.
		if (GLOBALCONTEXT == null) return true;
		return Boolean.parseBoolean(GLOBALCONTEXT.getResources().getString(R.string.include_sensitive_extra));
	}

	public static long getUninterruptedPlayIntervalMs() {
		if (GLOBALCONTEXT == null) return 300_000;
		// The resource is in seconds and multiplied by 1000, e.g. 300 gives 300000 ms, which
		// matches the pre-init default.
		return Long.parseLong(GLOBALCONTEXT.getString(R.string.uninterruptedPlayIntervalSeconds)) * 1000;
	}

	public static String getNtpHost() {
		if (GLOBALCONTEXT == null) return null;
		return GLOBALCONTEXT.getResources().getString(R.string.ntp_host_address);
	}
}
