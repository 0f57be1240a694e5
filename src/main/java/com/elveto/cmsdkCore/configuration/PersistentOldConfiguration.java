/*
 * Read-only access to values kept in a private SharedPreferences file whose name comes from
 * Configuration.getOldAppType(null), that is CMSDK. A single lazily created instance wraps that
 * file. Each getter returns the stored value, or a fixed default such as null, -1, CODE or a No...
 * sentinel when the key is absent.
 */
package com.elveto.cmsdkCore.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PersistentOldConfiguration {
	private static final String TAG = "PersistentOldConfiguration";

	/**
	 * Sentinel default returned when no device id is stored.
	 */
	private static final String NO_DEVICE_ID = "NoDeviceID";

	private static final String HARDWARE_ID = "hardware_id";
	private static final String HARDWARE_ID_TYPE = "hardware_id_type";

	private static final String KEY_CONSUMER_USERNAME = "consumer_username";
	private static final String KEY_SESSION_ID = "session_id";
	private static final String KEY_APP_VER_ON_SESSION = "app_ver_on_session";

	private static final String KEY_SILENT_SESSION_ID = "silent_session_id";

	/**
	 * Sentinel defaults for missing keys; isValidPasskey compares against NO_PASSKEY.
	 */
	private static final String NO_PASSKEY = "NoPasskey";
	private static final String NO_SESSION_ID = "NoSessionID";

	private SharedPreferences _sharedPreferences;
	/**
	 * volatile together with the double check in getInstance lets threads see a fully constructed
	 * instance without locking on every call.
	 */
	private static volatile PersistentOldConfiguration _mInstance = null;
	private String processTag;

	/**
	 * Configuration.init must have run first: the constructor dereferences
	 * Configuration.GLOBALCONTEXT and would throw NullPointerException if it is null.
	 */
	public static PersistentOldConfiguration getInstance() {
		if (_mInstance == null) {
			synchronized (PersistentOldConfiguration.class) {
				if (_mInstance == null)
					_mInstance = new PersistentOldConfiguration(null);
			}
		}
		return _mInstance;
	}

	private PersistentOldConfiguration(String processTag) {
		this.processTag = processTag;
		// processTag is always null here, because getInstance is the only caller, so the file name
		// is the plain CMSDK type.
		_sharedPreferences = Configuration.GLOBALCONTEXT.getSharedPreferences(Configuration.getOldAppType(processTag), Context.MODE_PRIVATE);
	}

	public String getHardwareID() {
		return _sharedPreferences.getString(HARDWARE_ID, null);
	}

	public String getHardwareIDType() {
		// A missing type reads as Configuration.CODE, the type used for a generated id.
		return _sharedPreferences.getString(HARDWARE_ID_TYPE, Configuration.CODE);
	}

	public String getDeviceID() {
		return _sharedPreferences.getString("device_id", NO_DEVICE_ID);
	}

	public String getConsumerUsername() {
		return _sharedPreferences.getString(KEY_CONSUMER_USERNAME, null);
	}

	public String getPasskey() {
		return _sharedPreferences.getString("passkey", NO_PASSKEY);
	}

	public String getSilentPasskey() {
		return _sharedPreferences.getString("passkey_silent", NO_PASSKEY);
	}

	/**
	 * False for null, empty or the NO_PASSKEY sentinel in any letter case, so the default from
	 * getPasskey or getSilentPasskey is rejected.
	 */
	public static boolean isValidPasskey(String passkey) {
		if (TextUtils.isEmpty(passkey)) return false;
		if (NO_PASSKEY.equalsIgnoreCase(passkey)) return false;
		return true;
	}

	/**
	 * -1 stands for no stored consumer id.
	 */
	public int getConsumerID() {
		return _sharedPreferences.getInt("consumer_id", -1);
	}

	public int getSilentConsumerID() {
		return _sharedPreferences.getInt("silent_consumer_id", -1);
	}

	public String getSilentSessionID() {
		return _sharedPreferences.getString(KEY_SILENT_SESSION_ID, NO_SESSION_ID);
	}

	public String getSessionID() {
		return _sharedPreferences.getString(KEY_SESSION_ID, NO_SESSION_ID);
	}

	public String getExternalSilentUsername() {
		return _sharedPreferences.getString("external_silent_username", null);
	}

	public String getAppVerOnSession() {
		return _sharedPreferences.getString(KEY_APP_VER_ON_SESSION, null);
	}

}
