/*
 * Builds the Read request for the CampaignList web service, carrying a protocol version and, when
 * one can be had, the device's last known coordinates. The constructor reads the location once, so
 * the coordinates reflect the moment the builder was created, not the moment createDescriptor
 * runs. createDescriptor then extends whatever map the base class supplies.
 */
package com.elveto.cmsdkCore.managers.comm;

import android.location.Location;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.events.Event;
import com.elveto.cmsdkCore.logic.location.LocationFetchManager;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class CampaignListReadRequestBuilder extends RequestBuilder {

	private static final String WS = "CampaignList";
	private static final String TAG = "CampaignListReadRequestBuilder";
	public static final String VERSION_KEY = "version";
	public static final int VERSION_NUMBER = 2;
	public static final String CAMPAIGN_IDS_KEY = "campaign_ids";
	public static final String CONFIG_KEY = "config";
	/**
	 * Double.MAX_VALUE marks an unknown coordinate. It stays when location fetching is off,
	 * permission is missing or no fix exists, and putLatitudeLongitudeValuesIfValid decides
	 * whether to add it.
	 */
	protected double latitude = Double.MAX_VALUE;
	protected double longitude = Double.MAX_VALUE;

	public CampaignListReadRequestBuilder() {
		setLocationData();
	}

	private void setLocationData() {
		if (Configuration.GLOBALCONTEXT != null && Configuration.isLocationFetchingOn()) {

			if (Utils.checkCoarseLocationPermission()) {

				Location location = LocationFetchManager.getInstance().getLastKnownLocation();

				// With no cached fix, both fields keep their sentinel.
				if (location == null) {
					return;
				}
				latitude = location.getLatitude();
				longitude = location.getLongitude();

			} else {
				Logger.log(TAG,TAG + ": permission ACCESS_COARSE_LOCATION has NOT been granted!");
			}
		}
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		Map<Object, Object> descriptor = super.createDescriptor();
		// Falls back to an empty map so the version and coordinates are still sent when the base
		// supplies none.
		if (descriptor == null) {
			descriptor = new HashMap<>();
		}

		descriptor.put(VERSION_KEY, VERSION_NUMBER);

		Event.putLatitudeLongitudeValuesIfValid(descriptor, latitude, longitude);

		return descriptor;
	}

	@Override
	public String getWsName() {
		return WS;
	}

	@Override
	public String getMethod() {
		return "Read";
	}

}
