/*
 * Turns system connectivity and Wi-Fi network-state broadcasts into four SDK messages. Through
 * BaseManager these go to registered Handlers and are rebroadcast under the message names as
 * actions. getInstance lazily builds one process-wide instance. Events arrive only between
 * register and unregister (close does the same as unregister). register records whether the device
 * is online, and the receiver uses that record to drop the first connectivity broadcast when it
 * agrees with it. The receiver holds the manager only through a weak reference.
 */
package com.elveto.cmsdkCore.managers.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Manager class for controlling connectivity.
 * 
 */
public class ConnectivityControlManager extends BaseManager {
	
	/**
	 * In each Pair, the int (1 to 4) is the Handler what code and the String is the broadcast
	 * action for one event.
	 */
	public static final class ConnectivityMessages {
		public static final Pair<Integer, String> MESSAGE_CONNECTIVITY_PRESENT = new com.elveto.cmsdkCore.util.Pair(1, "MESSAGE_CONNECTIVITY_PRESENT");
		public static final Pair<Integer, String> MESSAGE_CONNECTIVITY_ABSENT = new com.elveto.cmsdkCore.util.Pair(2, "MESSAGE_CONNECTIVITY_ABSENT");
		public static final Pair<Integer, String> MESSAGE_WIFI_PRESENT = new com.elveto.cmsdkCore.util.Pair(3, "MESSAGE_WIFI_PRESENT");
		public static final Pair<Integer, String> MESSAGE_WIFI_ABSENT = new com.elveto.cmsdkCore.util.Pair(4, "MESSAGE_WIFI_ABSENT");
	}

	/**
	 * All four message Pairs, walked by updateIntentFilter so that one filter covers every
	 * rebroadcast action.
	 */
	public static final Pair<?, ?>[] MESSAGES = {
		ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT,
		ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT,
		ConnectivityMessages.MESSAGE_WIFI_PRESENT,
		ConnectivityMessages.MESSAGE_WIFI_ABSENT,
	};
	/**
	 * Declared volatile so that the double-checked locking in getInstance publishes the instance
	 * only after initialize has run.
	 */
	private static volatile ConnectivityControlManager mInstance = null;
	private static final String TAG = "ConnectivityCtrlManager";
	/**
	 * Online state sampled in register. The receiver compares the first CONNECTIVITY_ACTION
	 * broadcast against it.
	 */
	private boolean mIsInitiallyOnline;
	/**
	 * Set after the first connectivity broadcast has been compared. unregister does not reset it,
	 * so after a later register every broadcast is forwarded.
	 */
	private boolean mCheckedInitialState = false;
	private ConnectivityBroadcastReceiver mConnectivityReceiver;
	
	public static ConnectivityControlManager getInstance() {
		if (null == mInstance) {
			synchronized (ConnectivityControlManager.class) {
				if (null == mInstance) {
					ConnectivityControlManager instance = new ConnectivityControlManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}
	
	private void initialize() {
		mContext = Configuration.GLOBALCONTEXT;
	}

	/**
	 * Does nothing while a receiver is already registered. Otherwise it refreshes mContext from
	 * Configuration and samples the online state before registering, so the first broadcast has
	 * something to compare with.
	 */
	public void register() {
		if (mConnectivityReceiver != null) {
			return;
		} else {
			mContext = Configuration.GLOBALCONTEXT;
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			mIsInitiallyOnline = Utils.isDeviceOnline();
			mConnectivityReceiver = new ConnectivityBroadcastReceiver(this);
			mContext.registerReceiver(mConnectivityReceiver, filter);
		}
	}
	
	/**
	 * Clears the field so that register can create a new receiver and a second unregister does
	 * nothing.
	 */
	public void unregister() {
		if (mConnectivityReceiver != null) {
			mContext.unregisterReceiver(mConnectivityReceiver);
			mConnectivityReceiver = null;
		}
	}
	
	public void close() {
		unregister();
	}
	
	private Context getContext() {
		return mContext;
	}
	
	/**
	 * Adds every message action to the given filter, or to a new one when null, so a client can
	 * receive this manager's rebroadcasts.
	 */
	public IntentFilter updateIntentFilter(IntentFilter filter) {
		if (null == filter) {
			filter = new IntentFilter();
		}
		for (Pair<?, ?> messagePair : MESSAGES) {
			filter.addAction(messagePair.second.toString());
		}
		return filter;
	}
	
	/**
	 * A true argument means there is no connectivity and selects MESSAGE_CONNECTIVITY_ABSENT.
	 * false selects MESSAGE_CONNECTIVITY_PRESENT.
	 */
	private void processConnectivityChange(boolean presence) {
		Logger.log(TAG, "processConnectivityChange(noConnectivity=" + presence + ")");
		Pair<?, ?> messagePair = presence ? ConnectivityMessages.MESSAGE_CONNECTIVITY_ABSENT : ConnectivityMessages.MESSAGE_CONNECTIVITY_PRESENT;
		sendMsg(messagePair);
    }
	
	private void processWifiChange(boolean presence) {
		Logger.log(TAG, "processWifiChange(wifiPresent=" + presence + ")");
		Pair<?, ?> messagePair = presence ? ConnectivityMessages.MESSAGE_WIFI_PRESENT : ConnectivityMessages.MESSAGE_WIFI_ABSENT;
		sendMsg(messagePair);
    }
	
	private static final class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        
		private final WeakReference<ConnectivityControlManager> mReference;
        
		
		public ConnectivityBroadcastReceiver(ConnectivityControlManager target) {
			mReference = new WeakReference<ConnectivityControlManager>(target);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The manager is held only weakly. If it has been collected, the broadcast is ignored.
			if (null == mReference.get()) {
				return;
			}
			boolean initialState = mReference.get().mIsInitiallyOnline;
			String action = intent.getAction();
			Logger.log(TAG, "ConnectivityBroadcastReceiver:" + action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    			boolean noConnectivity = 
				    	intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// The first connectivity broadcast is forwarded only if it disagrees with the
				// state read in register. For example, if the device was online at register and
				// noConnectivity is false, nothing changed and nothing is sent. Every later
				// broadcast is forwarded.
				if (!mReference.get().mCheckedInitialState) {
					mReference.get().mCheckedInitialState = true;
					if ((noConnectivity && initialState) || (!noConnectivity && !initialState)) {
						mReference.get().processConnectivityChange(noConnectivity);
					}
				} else {
					mReference.get().processConnectivityChange(noConnectivity);
				}
    		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
    			// Wi-Fi counts as present only when the NetworkInfo extra exists and is both
    			// available and connected. A missing extra reports Wi-Fi as absent.
    			NetworkInfo networkInfo =
    					(NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
    			mReference.get().processWifiChange(isNetworkAvailable(networkInfo));
    			
    		}
        }
        
        private boolean isNetworkAvailable(NetworkInfo networkInfo) {
        	return ((null != networkInfo) && networkInfo.isAvailable() && networkInfo.isConnected());
        }
        
    }
}
