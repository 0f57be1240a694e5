package com.elveto.cmsdkCore.events;

import android.content.Context;
import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbAppEvent;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.util.JSONBuilderUtil;
import com.elveto.cmsdkCore.util.JSONParserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An app consumption event is an event reported by the consumer media app which
 * is usually fired whenever a user executed a certain action
 */
public class AppEvent extends Event {

    protected String title;
    protected String action;
    protected String actionText;
    protected String eventType;

    private static final long serialVersionUID = 4641741338710717414L;
    private static final String WS = "AppEvent";

    private transient DbAppEvent dbAppEvent;

    /**
     * The constant names are the literal strings stored in eventType and sent as event_type, so
     * renaming a constant changes the reported value.
     */
    public enum EventTypes {
        app_action, background, resume, uninstall, purchase, install, file_scan, restore, upload, download,
 service_upgrade, error, service_limit, media_consumption, earn_points, redeem_points, 
		consumer_create, device_create, subscription_create, playlist_create, 
		coupon_redeem, coupon_create, search
    }
    
    /**
     * theses are the cmsdk internal Eventtypes
     */
    public enum CMSDKInternalEventTypes {
        /**
         * CMSDKInternalEventUtils assigns these names directly as eventType. isNameInEventTypes
         * does not accept them, so passing one to the public constructors turns it into app_action
         * with the name in the "action" extra.
         */
        start, stop, upgrade, _startup_seq
    }
        

    /**
     * Standardized names of event_data extras.
     */
    public static final class EventExtra {
        public static final String // for usage outside of the jar.
                URL = "url",
                DURATION = "duration",
                TIME_DELTA = "time_delta",
                GUI_DURATION = "gui_duration",
                PREV_APP_VER = "prev_app_ver",
                SDK_VER = "sdk_ver",
                NETWORK = "_network"; // key of the network extra
        /**
         * These are reserved keys. addValidatedExtraData renames caller keys "action" and
         * "_network" to these substitutes, so they cannot collide with the event type carried in
         * "action" or with the network value the SDK adds.
         */
        static final String
                ACTION = "action", // The key of the event extra that holds the event type
                ACTION_SUBST = "_action", // The substitution key replacing the event extra holding the event type, in form _action.
                NETWORK_SUBST = "__network"; // The substitution key replacing the event extra holding the network, in form __network.
    }
    
    public AppEvent() {
        super();
    }

    /**
     * Creates an app consumption event
     *
     * @param action     the action occured
     * @param actionText the text of the action
     * @param title      the app name
     */
    protected AppEvent(String action, String actionText, String title, String eventType) {
        // The timestamp is taken from the persistent configuration when the event is built.
        super(PersistentConfiguration.getInstance().getTimeStamp());
        this.action = action;
        this.actionText = actionText;
        this.title = title;
        // An empty or null type defaults to app_action, and a known name is kept. Any other name,
        // e.g. "login", is sent as app_action with the extra action=login.
        if (TextUtils.isEmpty(eventType)) {
            this.eventType = EventTypes.app_action.toString();// setting default value
        } else if (isNameInEventTypes(eventType)) {
            this.eventType = eventType;
        } else { // unknown types are sent as "app_action" with the given type in the "action" extra
            this.eventType = EventTypes.app_action.name();
            // extraData may still be null at this point, so the map is created before the type is
            // stored in it.
            if(extraData == null){
                extraData = new HashMap<String, String>();
            }
            extraData.put(EventExtra.ACTION, eventType);
        }

    }

    /**
     * Creates a new app event with custom extra data
     *
     * @param eventType   the name of the event. should match possible eventTypes, or will be attached to the extra.
     * @param extraData the custom extra data
     */
    public AppEvent(String eventType, HashMap<String, String> extraData) {
        this(null, null, null, eventType);
        setExtraData(extraData);
    }

    public AppEvent(DbAppEvent dbAppEvent) {
        // This chains through the (String, HashMap) constructor, which sets a fresh timestamp and
        // app_action. Every one of those values is then overwritten from the stored row. The
        // stored name is taken as-is, without isNameInEventTypes, so internal names such as
        // "start" survive reloading.
        this(null, null);
        this.dbAppEvent = dbAppEvent;
        this.timestamp = dbAppEvent.getTimestamp();
        this.latitude = dbAppEvent.getLatitude();
        this.longitude = dbAppEvent.getLongitude();
        this.eventType = dbAppEvent.getName();
        this.extraData = JSONParserUtil.parseEventExtra(dbAppEvent.getExtraData());
    }

    @Override
    public Map<Object, Object> returnObjectMap(boolean isForDBUse) {
        Map<Object, Object> baseArray = super.returnObjectMap(isForDBUse);

        Map<Object, Object> map = new HashMap<Object, Object>();
        Map<Object, Object> eventArrayMap = new HashMap<Object, Object>();

        // Only non-empty fields are sent. Extra data is merged afterwards, so an extra keyed
        // "action", "action_text" or "title" replaces the field value.
        if (!TextUtils.isEmpty(getAction())) {
            eventArrayMap.put("action", getAction());
        }
        if (!TextUtils.isEmpty(getActionText())) {
            eventArrayMap.put("action_text", getActionText());
        }
        if (!TextUtils.isEmpty(getTitle())) {
            eventArrayMap.put("title", getTitle());
        }
        if (extraData != null && !extraData.isEmpty()) { // data might be created by our extra usage, although the title / action / textAction were null
            eventArrayMap.putAll(extraData);
        }
        
        map.put("event_type", getEventType());
        if (!eventArrayMap.isEmpty()) {
            // The SDK's network, IP and operator entries are added last and win over caller keys
            // of the same name. When there is nothing else to send, extra_event_data holds only
            // those entries.
            map.put("extra_event_data", CMSDKInternalEventUtils.addInternalExtra2Json(new JSONObject(eventArrayMap)));
        } else {
            map.put("extra_event_data", CMSDKInternalEventUtils.addInternalExtra(null));
        }

        // For storage the event is one flat map. For sending, the base fields also go inside the
        // single entry of event_data_arr, which keeps event_time, while the outer map drops it.
        if (isForDBUse) {
            map.putAll(baseArray);
            return map;
        } else {
            map.putAll(super.returnObjectMap(false));
            baseArray.remove("event_time"); // the event data is sent inside event_data_arr instead

            List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
            list.add(map);
            baseArray.put("event_data_arr", JSONBuilderUtil.createJSONArray(list));

            return baseArray;
        }
    }

    /**
     * Returns the action
     *
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Returns the action text
     *
     * @return the action text
     */
    public String getActionText() {
        return actionText;
    }

    /**
     * Returns the title
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * This is an exact, case-sensitive match against EventTypes only.
     */
    protected boolean isNameInEventTypes(String eventType2check) {
        EventTypes[] possibleEventTypes = EventTypes.values();
        for (EventTypes possibleType : possibleEventTypes) {
            if (possibleType.name().equals(eventType2check)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Adds a key and a value to the extra data, if present.
     * Reserved keys are replaced by their substitution keys.
     * @param key the key of the value to add.
     * @param value the value to add.
     */
    @Override
    protected void addValidatedExtraData(String key, String value){
    	
        //check for reserved words
        if(key.equals(EventExtra.ACTION))
            key = EventExtra.ACTION_SUBST;
        
        if(key.equals(EventExtra.NETWORK))
            key = EventExtra.NETWORK_SUBST;
        
        // When extraData is null the value is dropped; no map is created here, unlike in the
        // constructor.
        if(extraData != null)
        {
            extraData.put(key, value);
        }
    }
    

    @Override
    public Itemable getItemableExample() {
        return new DbAppEvent();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbAppEvent;
    }

    @Override
    public void saveToDb(Context context, long seq_id) {
        // Null extra data is stored as an empty string rather than as a JSON object.
        new CMSDKDatabaseFetcher(context).insertAppEvent(eventType, seq_id, timestamp, getLatitude(), getLongitude(), (extraData != null ? new JSONObject(extraData).toString() : ""));
    }

    @Override
    public String getKey() {
        return "AppEvents";
    }

    @Override
    public String getWebService() {
        return "AppEvent"; 
    }
}
