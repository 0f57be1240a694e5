/*
 * Builds the LoginSDK request for the ConsumerDevice web service. The constructor fills most of
 * the descriptor up front: the username, optional extra data with household-profile fields, the
 * merge flag, and the current silent user's consumer and device ids read from SignupManager.
 * createDescriptor adds the app code, app version and SDK version each time it runs and returns
 * the same mutable map, so repeated calls overwrite those three entries. The request reports that
 * it allows infinite attempts.
 */
package com.elveto.cmsdkCore.managers.comm;

import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKRequestBuilder extends RequestBuilder {

	public static final String CLIENT_FUNCTIONALITIES_KEY = "client_functionalities";
	public static final String HOUSEHOLD_ID_KEY = "household_id";
	public static final String LIMITED_FREE_MODE_KEY = "limited_free_mode";
	public static final String ENCRYPTION_KEY = "encryption";
	public static final String CONSUMER_ID_KEY = "consumer_id";
	public static final String DEVICE_ID_KEY = "device_id";
	public static final String PASSKEY_KEY = "passkey";
	public static final String SESSION_ID_KEY = "session_id";
	public static final String CLIENT_RIGHTS_KEY = "client_rights";
	private static final String EXTRA_DATA = "consumer_extra_data";
	private static final String CONSUMER_ID_SRC = "consumer_id_src";
	private static final String MERGE_DATA = "merge_src_consumer_id";
	private static final String MERGE_FLAG = "merge";
	private static final String DEVICE_ID = "device_id";
	private static final String USERNAME = "username";

	private static final String APP_CODE_KEY = "app_code";
	private static final String APP_VER_KEY = "app_ver";
	private static final String SDK_VER_KEY = "sdk_ver";


	/**
	 * Shared between the constructor and createDescriptor; every call to createDescriptor returns
	 * this same instance.
	 */
	private HashMap<Object, Object> descriptor;

	private String appCodeForOverride = null;

	public LoginSDKRequestBuilder(String username,  Map<?, ?> countlyData, boolean merge, String appCode, String householdProfile, boolean childProfile) {
		descriptor = new HashMap<Object, Object>();
		appCodeForOverride = appCode;
		descriptor.put(USERNAME, username);

		// Extra data is sent when countlyData is given or a household profile is set; with
		// neither, the consumer_extra_data key is left out.
		if (countlyData != null) {
			JSONObject json = new JSONObject(countlyData);
			addProfileExtra(json, householdProfile, childProfile);
			descriptor.put(EXTRA_DATA, json);
		} else {
			if(householdProfile != null) {
				JSONObject json = new JSONObject();
				addProfileExtra(json, householdProfile, childProfile);
				descriptor.put(EXTRA_DATA, json);
			}
		}
		final DbUserEntry curSilentUserEnt = SignupManager.getInstance().getCurrentSilentUser();
		
		// Without a current silent user the source id is -1, and that value is still sent as
		// consumer_id_src, and also as merge_src_consumer_id when merging.
		final long mergeSourceUserId = curSilentUserEnt != null ? curSilentUserEnt.getConsumerId() : -1;
		
		if (merge) {
			// contains an existing consumer id to merge from, if any.
			descriptor.put(MERGE_DATA, mergeSourceUserId);
		}

		// The merge flag goes as the string "true" or "false", not as a boolean.
		descriptor.put(MERGE_FLAG, String.valueOf(merge));
		descriptor.put(CONSUMER_ID_SRC, mergeSourceUserId);

		// if a device id exists for client user, provide it.
		if (curSilentUserEnt != null && !TextUtils.isEmpty(curSilentUserEnt.getDeviceId())) {
			descriptor.put(DEVICE_ID, curSilentUserEnt.getDeviceId());
		}
	}

	/**
	 * Adds the profile keys only when a household profile is given. The child flag is stored as a
	 * string, so true becomes "true".
	 */
	private void addProfileExtra(JSONObject json, String householdProfile, boolean childProfile) {
		if(householdProfile != null) {
			try {
				json.put("_household_profile", householdProfile);
				json.put("_is_child_profile", String.valueOf(childProfile));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		// A null or empty override falls back to the app code stored in PersistentConfiguration.
		if (TextUtils.isEmpty(appCodeForOverride)) {
			descriptor.put(APP_CODE_KEY, PersistentConfiguration
					.getInstance().getAppCode());
		} else {
			descriptor.put(APP_CODE_KEY, appCodeForOverride);
		}

		descriptor.put(APP_VER_KEY, Configuration.getAppVersion());
		descriptor.put(SDK_VER_KEY, Configuration.getSdkVersion());

		return descriptor;
	}

	@Override
	public String getWsName() {
		return "ConsumerDevice";
	}

	@Override
	public String getMethod() {
		return "LoginSDK";
	}

	@Override
	public boolean allowsInfiniteAttempts() {
		return true;
	}

}
