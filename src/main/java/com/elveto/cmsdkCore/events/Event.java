package com.elveto.cmsdkCore.events;

import android.content.Context;
import android.location.Location;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.location.LocationFetchManager;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all Events that can be tracked using the CM SDK.
 * Currently has either a {@link MediaEvent} or a {@link ConsumptionEvent}.
 */
public abstract class Event implements Serializable {

    private static final long serialVersionUID = -372566030966285846L;
    private static final String TAG = Event.class.getSimpleName();

    /**
     * Generation date of the event
     */
    protected String timestamp;
    protected static final String EVENT_TIME = "event_time";
    protected static final String TIMESTAMP = "timestamp";
    /**
     * Location latitude where the event was generated
     */
    protected double latitude = Double.MAX_VALUE; // unknown
    /**
     * Location longitude where the event was generated
     */
    protected double longitude = Double.MAX_VALUE; // unknown

    /**
     * HashMap with additional data defined by the user.
     */
    protected HashMap<String, String> extraData;

    public Event() {

    }

    /**
     * Constructor, automatically sets location data
     *
     * @param timestamp generation date of the event
     */
    protected Event(final String timestamp) {
        super();
        this.timestamp = timestamp;
        // Location is read at construction; the constructor with explicit coordinates skips this
        // lookup.
        setLocationData();
    }

    /**
     * Constructor, requires manually setting location data.
     *
     * @param timestamp generation date of the event
     * @param latitude  Location latitude
     * @param longitude Location longitude
     */
    protected Event(String timestamp, double latitude, double longitude) {
        super();
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Augment class instances by location data
     * if location fetching is on and the coarse location permission has been granted
     */
    protected void setLocationData(){
        // Without a global context, with fetching off, without the permission or without a last
        // known location, latitude and longitude keep Double.MAX_VALUE, meaning unknown.
        if (Configuration.GLOBALCONTEXT != null && Configuration.isLocationFetchingOn()) {
            // check for necessary permission
            if (Utils.checkCoarseLocationPermission()) {
                Location lastKnownLocation = LocationFetchManager.getInstance().getLastKnownLocation();
                if (lastKnownLocation == null) return;
                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();
            } else Logger.log(TAG, "Event: permission ACCESS_COARSE_LOCATION has NOT been granted!");
        }
    }

    /**
     * @return the timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public abstract String getKey();

    public abstract String getWebService();

    /**
     * Should only used for events being flushed in special manner on low priority basis
     * @return default false
     */
    public boolean requiresSpecialFlush()
    {
        return false;
    }

    /**
     * @param withEventId flag passed on by subclasses
     * @return map object with the event parameters
     */
    public Map<Object, Object> returnObjectMap(boolean withEventId) {
        Map<Object, Object> paramMap = new HashMap<Object, Object>();
        // ConsumptionEvent removes this key and sends the same value as timestamp.
        paramMap.put(EVENT_TIME, timestamp);
        putLatitudeLongitudeValuesIfValid(paramMap, latitude, longitude);
        return paramMap;
    }

    /**
     * Utility method for <code>latitude</code> and <code>longitude</code> for internal and flush purpose
     *
     * @param latitude position
     * @param longitude position
     * @return true if latitude and longitude are both valid, false in case not
     */
    public static boolean containsValidLatitudeLongitudeValues(double latitude, double longitude) {
        // Bounds are inclusive: 90 and 180 pass, 90.1 fails. Double.MAX_VALUE (unknown) fails, and
        // so does NaN, since every comparison with NaN is false.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /**
     * utility method for putting latitude and longitude values into a map used for flushing events if valid
     *
     * @param stringObjectMap map for flush
     * @param latitude        of event
     * @param longitude       of event
     */
    public static void putLatitudeLongitudeValuesIfValid(Map<Object, Object> stringObjectMap, double latitude, double longitude) {

        // Both coordinates are put or neither; an unknown or out-of-range pair leaves the map
        // without location keys.
        if (containsValidLatitudeLongitudeValues(latitude, longitude)) {
            stringObjectMap.put("latitude", latitude);
            stringObjectMap.put("longitude", longitude);
        }
    }

    /**
     * add extra data optional to {@link ConsumptionEvent} and others
     *
     * @param extraData optional data
     * @return this instance for chain adding
     */
    public Event setExtraData(final Map<String, String> extraData) {
        // null adds nothing and leaves extraData as it was, possibly null. Each entry goes through
        // addExtraData, so subclass key renaming applies.
        if (extraData != null) {
            for (String key : extraData.keySet()) {
                addExtraData(key, extraData.get(key));
            }
        }
        return this;
    }

    /**
     * add extra data optional to {@link ConsumptionEvent} and others
     *
     * @param key Key
     * @param value Value
     * @return this instance for chain adding
     */
    public Event addExtraData(final String key, final String value) {
        // Created before delegating, so addValidatedExtraData always finds a map on this path.
        if (this.extraData == null) {
            this.extraData = new HashMap<String, String>();
        }
        addValidatedExtraData(key, value);
        return this;
    }

    /**
     * Stores keys unchanged; subclasses rename reserved keys here.
     */
    protected void addValidatedExtraData(String key, String value) {
        if (this.extraData != null) {
            this.extraData.put(key, value);
        }
    }


    public abstract Itemable getItemableExample();

    public abstract Itemable getItemableIfProvided();

    public abstract void saveToDb(Context context, long id);
}
