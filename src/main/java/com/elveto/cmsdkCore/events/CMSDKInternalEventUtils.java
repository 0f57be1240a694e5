package com.elveto.cmsdkCore.events;

import android.text.TextUtils;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.util.Utils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains internal CMSDK utility which is not intended to be used by other developers
 */
public class CMSDKInternalEventUtils {

    private static final String EVENT_ID = "_event_stream_id";
    private static final String IPV4 = "_ipv4";
    private static final String IPV6 = "_ipv6";
    private static final String NETWORK_OPERATOR = "_network_operator";
    /**
     * This is the mediaKind given to every internal notification media event and consumption event
     * built here.
     */
    public static final String INTERNAL_MEDIA_KIND_NOTIFICATION = "notification";

    /**
     * Creates an internal cmsdk app event
     *
     * @param eventType the event type
     * @return the event
     */
    public static AppEvent createCMSDKInternalAppEvent(AppEvent.CMSDKInternalEventTypes eventType) {
        return createCMSDKInternalAppEvent(eventType, new HashMap<String, String>());
    }

    /**
     * Creates an internal cmsdk app event
     *
     * @param eventType the event type
     * @param extraData any extra data
     * @return the event
     */
    public static AppEvent createCMSDKInternalAppEvent(AppEvent.CMSDKInternalEventTypes eventType, HashMap<String, String> extraData) {
        // Fields are set directly instead of through the AppEvent constructors, so the internal
        // type name is kept as event_type rather than rewritten to app_action. The caller's map is
        // stored by reference, not copied.
        AppEvent event = new AppEvent();
        event.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        event.setLocationData();
        event.eventType = eventType.name();
        event.extraData = extraData;

        return event;
    }
    
    /**
     * Creates an internal cmsdk app event of type app_action, with the event type in the action extra
     *
     * @param eventType the event type
     * @param extraData any extra data
     * @return the event
     */
    public static AppEvent createCMSDKInternalAppEventWithAppAction(AppEvent.CMSDKInternalEventTypes eventType, HashMap<String, String> extraData) {
        // A null map is replaced. Otherwise the caller's own map receives the "action" entry,
        // overwriting any existing one.
        if(extraData == null)
            extraData = new HashMap<String, String>();
        
        extraData.put(AppEvent.EventExtra.ACTION, eventType.name());
        
        AppEvent event = new AppEvent();
        event.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        event.setLocationData();
        event.eventType = AppEvent.EventTypes.app_action.name();
        event.extraData = extraData;

        return event;
    }

    /**
     * Creates an internal cmsdk media event
     *
     * @param mediaId   media id
     * @param eventType the event type
     * @return the event
     */
    public static MediaEvent createCMSDKInternalNotificationMediaEvent(String mediaId, MediaEvent.CMSDKInternalEventTypes eventType) {
        return createCMSDKInternalNotificationMediaEvent(mediaId, eventType, new HashMap<String, String>());
    }

    public static MediaEvent createCMSDKInternalNotificationMediaEventWithAppAction(String mediaId, MediaEvent.CMSDKInternalEventTypes eventType) {
        // This always starts from a fresh map holding only the action entry.
        MediaEvent event = new MediaEvent();
        event.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        event.setLocationData();
        event.eventType = MediaEvent.EventTypes.app_action.name();
        event.mediaId = mediaId;
        event.mediaKind = INTERNAL_MEDIA_KIND_NOTIFICATION;
        
        event.extraData = new HashMap<String, String>();
        event.extraData.put(AppEvent.EventExtra.ACTION, eventType.name());
        return event;
    }
    
    /**
     * Creates an internal cmsdk media event
     *
     * @param mediaId   media id
     * @param eventType the event type
     * @param extraData any extra data
     * @return the event
     */
    public static MediaEvent createCMSDKInternalNotificationMediaEvent(String mediaId, MediaEvent.CMSDKInternalEventTypes eventType, HashMap<String, String> extraData) {
        // extraData may be null; it is stored as given.
        MediaEvent event = new MediaEvent();
        event.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        event.setLocationData();
        event.eventType = eventType.name();
        event.mediaId = mediaId;
        event.mediaKind = INTERNAL_MEDIA_KIND_NOTIFICATION;
        event.extraData = extraData;

        return event;
    }

    /**
     * Creates an internal cmsdk media event
     *
     * @param mediaId   media id
     * @param eventType the event type
     * @param extraData any extra data
     * @return the event
     */
    public static MediaEvent createCMSDKInternalNotificationMediaEvent(String mediaId, MediaEvent.EventTypes eventType, HashMap<String, String> extraData) {
        MediaEvent event = new MediaEvent();
        event.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        event.setLocationData();
        event.eventType = eventType.name();
        event.mediaId = mediaId;
        event.mediaKind = INTERNAL_MEDIA_KIND_NOTIFICATION;
        event.extraData = extraData;

        return event;
    }

    /**
     * Creates an internal cmsdk notification consumption event
     *
     * @param mediaId         the media id
     * @param consumptionType consumption name
     * @param deliveryId      the delivery id
     * @param extraData       any extra data
     * @return the event
     */
    public static ConsumptionEvent createCMSDKInternalNotificationConsumptionEvent(String mediaId, CMSDKTypes.ConsumptionType consumptionType, String deliveryId, HashMap<String, String> extraData) {
        // consumptionType must not be null, since name() is called on it.
        ConsumptionEvent event = new ConsumptionEvent();
        event.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        event.setLocationData();
        event.mediaId = mediaId;
        event.mediaKind = INTERNAL_MEDIA_KIND_NOTIFICATION;
        event.consumptionType = consumptionType.name();
        event.deliveryId = deliveryId;
        event.extraData = extraData;

        return event;
    }

    /**
     * Add extra data to event.
     *
     * @param event the event
     * @param key   key to add
     * @param value value to add
     * @return the event
     */
    public static Event addExtraData(Event event, String key, String value) {
        // A null event passes through as null.
        if (event == null) {
            return null;
        }

        if (event.extraData == null) {
            event.extraData = new HashMap<String, String>();
        }

        event.extraData.put(key, value);

        return event;
    }

    /**
     * Creates internal extra with current known network and device conditions
     *
     * @return the extra hash
     */
    private static HashMap<String, String> createInternalExtra() {
        HashMap<String, String> extra = new HashMap<String, String>();

        // Wi-Fi takes precedence. Mobile is checked only when Wi-Fi is off, and no network entry
        // is written when neither is connected.
        boolean isWifi = Utils.isWifiConnected();
        boolean is3g = !isWifi && Utils.is3GConnected();

        if (is3g || isWifi) {
            extra.put(AppEvent.EventExtra.NETWORK, isWifi ? "wifi" : "mobile");
        }

        // IP addresses are added only when the configuration allows sensitive data, and empty
        // values are skipped.
        if (Configuration.shouldIncludeSensitiveData()) {
            String ipV4 = Utils.getIpv4();
            if (!TextUtils.isEmpty(ipV4)) {
                extra.put(IPV4, ipV4);
            }
        }

        if (Configuration.shouldIncludeSensitiveData()) {
            String ipV6 = Utils.getLocalIpV6();
            if (!TextUtils.isEmpty(ipV6)) {
                extra.put(IPV6, ipV6);
            }
        }

        // The value is read from the cache in PersistentConfiguration and omitted when empty.
        String networkOperator = PersistentConfiguration.getInstance().getNetworkOperatorCacheValue();
        if (!TextUtils.isEmpty(networkOperator)) {
            extra.put(NETWORK_OPERATOR, networkOperator);
        }

        return extra;
    }

    /**
     * Null input yields a new map. Otherwise the caller's map is changed in place and returned,
     * with internal keys overwriting entries of the same name.
     */
    public static HashMap<String, String> addInternalExtra(HashMap<String, String> eventExtra) {
        HashMap<String, String> extra = createInternalExtra();

        if (eventExtra == null) {
            return extra;
        } else {
            eventExtra.putAll(extra);
            return eventExtra;
        }
    }

    /**
     * Sets an event id extra
     *
     * @param extraEvent the extra
     * @param eventId    the event id
     * @return the extra
     */
    public static HashMap<String, String> addExtraEventId(HashMap<String, String> extraEvent, String eventId) {
        // An empty id returns the input unchanged, even when it is null. Otherwise a copy is made,
        // so the caller's map is left untouched, unlike in addInternalExtra.
        if (TextUtils.isEmpty(eventId)) {
            return extraEvent;
        }

        HashMap<String, String> extra = extraEvent != null ? new HashMap<String, String>(extraEvent) : new HashMap<String, String>();
        extra.put(EVENT_ID, eventId);
        return extra;
    }

    /**
     * json is changed in place and the same object is returned, so it must not be null. A key that
     * fails is logged and skipped, while the remaining keys are still added.
     */
    static JSONObject addInternalExtra2Json(JSONObject json) {
        JSONObject object = json;

        HashMap<String, String> map = createInternalExtra();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            try {
                object.put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return object;
    }

}
