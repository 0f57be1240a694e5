/*
 * Base class for managers that send events two ways: to Handlers registered under names, and,
 * through the Pair-based sendMsg overloads, as a broadcast Intent from mContext. Each message Pair
 * holds an int code used as the Handler "what" and a String used as the broadcast action. mContext
 * must be set before any broadcast or bind call. bindToService connects mConnection, which passes
 * the binder to the overridable onServiceBound. mService is cleared on disconnect, and
 * unbindFromService unbinds only if something has assigned mService.
 */
package com.elveto.cmsdkCore.managers.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Pair;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class BaseManager {

	/**
	 * Extra keys under which the Pair-based sendMsg overloads put the payload in the broadcast
	 * Intent, so receivers must read these same keys.
	 */
	public static final String MSG_KEY = "msg.key";
	public static final String STRING_KEY = "string_param";
	public static final String PARAM_KEY = "param";
	public static final String PARCELABLE_KEY = "parcelable";

	protected Context mContext;
	/**
	 * Receivers of every in-process message, keyed by a name the caller chooses. The add methods
	 * reject null names and handlers because a Hashtable cannot hold null.
	 */
	protected Hashtable<String, Handler> mHandlerAccessMap = new Hashtable<String, Handler>();

	/**
	 * One shared connection object is used for both bindService and unbindService, because
	 * unbinding needs the same instance that was bound.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			onServiceBound(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	/**
	 * Builds a pooled Message whose what is the Pair's int code and ignores the Pair's String. The
	 * helpers here only build the Message and never send it.
	 */
	protected Message msgCreator(Object message,
								 Pair<Integer, String> msgPair) {
		Message msg = Message.obtain();
		msg.obj = message;
		msg.what = msgPair.first;
		return msg;
	}

	protected Message msgCreator(int param, Object message,
								 Pair<Integer, String> msgPair) {
		Message msg = Message.obtain();
		msg.obj = message;
		msg.what = msgPair.first;
		msg.arg1 = param;
		return msg;
	}

	protected Message msgCreator(Pair<Integer, String> msgPair) {
		Message msg = Message.obtain();
		msg.what = msgPair.first;
		return msg;
	}

	/**
	 * Refuses a name that is already registered and returns false rather than replacing the
	 * Handler. Use addOrUpdateHandler to replace one.
	 */
	public boolean addHandler(String name, Handler handler) {
		if ((name == null) || (handler == null)) {
			return false;
		}

		if (mHandlerAccessMap.containsKey(name)) {
			return false;
		}

		mHandlerAccessMap.put(name, handler);
		return true;
	}

	/**
	 * Silently replaces any Handler already stored under name, and returns false only for null
	 * input.
	 */
	public boolean addOrUpdateHandler(String name, Handler handler) {
		if ((name == null) || (handler == null)) {
			return false;
		}

		mHandlerAccessMap.put(name, handler);
		return true;
	}

	public boolean removeHandler(String name) {
		if (name == null) {
			return false;
		}

		// remove returns the old value, so true means a Handler was really registered under this
		// name.
		if (null != mHandlerAccessMap.remove(name)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null both for a null name and for a name that was never registered.
	 */
	protected Handler getHandle(String name) {

		if (name == null) {
			return null;
		}

		Handler retHandle = mHandlerAccessMap.get(name);
		return retHandle;
	}

	/**
	 * A copy of the Message goes to every handler, and the result is false if any handler
	 * refused it.
	 */
	protected boolean sendMsg(Message message) {

		if (null == message) {
			return false;
		}

		// Starts as true, so a send with no registered Handlers counts as delivered.
		boolean msgsDelivered = true;
		Enumeration<Handler> handlers = mHandlerAccessMap.elements();
		while (handlers.hasMoreElements()) {
			Handler handler = handlers.nextElement();
			// Message.obtain(message) copies the fields into a fresh pooled Message for each
			// Handler, because one Message instance can be queued only once.
			if (!handler.sendMessage(Message.obtain(message))) {
				msgsDelivered = false;
			}
		}
		return msgsDelivered;
	}

	/**
	 * Delivers only the what code. Like sendMsg(Message), it reports success when no Handlers are
	 * registered.
	 */
	protected boolean sendEmptyMsg(int msg) {
		boolean msgsDelivered = true;
		Enumeration<Handler> handlers = mHandlerAccessMap.elements();
		while (handlers.hasMoreElements()) {
			Handler handler = handlers.nextElement();
			if (!handler.sendEmptyMessage(msg)) {
				msgsDelivered = false;
			}
		}
		return msgsDelivered;
	}

	protected Service mService;

	/**
	 * Returns the result of Context.bindService, which only says the bind was started. The binder
	 * arrives later through mConnection.
	 */
	protected boolean bindToService(Class<?> serviceClass, int contextFlags) {
		if (null == serviceClass) {
			return false;
		}

		return mContext.bindService(new Intent(mContext, serviceClass),
				mConnection, contextFlags);
	}

	protected boolean unbindFromService() {

		if (null != mService) {
			mContext.unbindService(mConnection);
			return true;
		}

		return false;
	}

	/**
	 * Hook for subclasses, called from onServiceConnected with the service's binder. The base
	 * class does nothing here.
	 */
	protected void onServiceBound(IBinder service) {

	}

	/**
	 * Broadcasts an Intent whose action is the Pair's String, then sends the Pair's int to every
	 * Handler. A Pair of other types makes the casts throw ClassCastException.
	 */
	protected boolean sendMsg(
			Pair<?, ?> msgPair) {
		Intent intent = new Intent(
				(String) msgPair.second);
		sendBroadcast(intent);
		return sendEmptyMsg((Integer) msgPair.first);
	}

	/**
	 * Puts one payload on both channels. A non-null param goes to arg1 and to the PARAM_KEY extra.
	 * A String goes under STRING_KEY. Any other type reaches neither msg.obj nor the Intent.
	 */
	protected boolean sendMsg(Pair<?, ?> msgPair,
							  Integer param, Object message) {
		Intent intent = new Intent(
				(String) msgPair.second);
		Message msg = Message.obtain();
		msg.what = (Integer) msgPair.first;
		if (null != param) {
			msg.arg1 = param;
			intent.putExtra(PARAM_KEY, param);
		}
		if (message instanceof Parcelable) {
			msg.obj = message;
			// Bundle is itself Parcelable, so it is caught here and its entries are merged into
			// the Intent instead of being nested under PARCELABLE_KEY.
			if(Bundle.class.isAssignableFrom(message.getClass())){
				intent.putExtras((Bundle)message);
			}else{
				intent.putExtra(PARCELABLE_KEY, (Parcelable)message);
			}
		}else if(message instanceof String){
			msg.obj = message;
			intent.putExtra(STRING_KEY, (String)message);
		}
		sendBroadcast(intent);
		return sendMsg(msg);
	}

	protected boolean sendMsg(Pair<?, ?> msgPair,
							  Object message) {
		Intent intent = new Intent(
				(String) msgPair.second);
		Message msg = Message.obtain();
		msg.what = (Integer) msgPair.first;
		// Serializable is tested first, so a payload that is both Serializable and Parcelable goes
		// into the Intent under MSG_KEY as a Serializable.
		if (message instanceof Serializable) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(MSG_KEY, (Serializable) message);
			intent.putExtras(bundle);
		} else if (message instanceof Parcelable) {
			msg.obj = message;
			if(Bundle.class.isAssignableFrom(message.getClass())){
				intent.putExtras((Bundle)message);
			}else{
				intent.putExtra(MSG_KEY, (Parcelable)message);
			}
		} 
		// msg.obj gets the payload whatever its type, so Handlers receive it even when it could
		// not be put in the Intent.
		msg.obj = message;
		sendBroadcast(intent);
		return sendMsg(msg);
	}

	/**
	 * Every broadcast from these methods leaves through this one method, so a subclass can
	 * redirect all of them by overriding it.
	 */
	protected void sendBroadcast(Intent broadcastIntent) {
		mContext.sendBroadcast(broadcastIntent);
	}

}
