/*
 * Shows toasts through one process-wide instance built lazily in getInstance, using the
 * Configuration.GLOBALCONTEXT captured at creation. Each new toast cancels the previous one first,
 * so only the latest message stays on screen.
 */
package com.elveto.cmsdkCore.managers.util;

import android.widget.Toast;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.util.Logger;

public class ToastManager extends BaseManager {
	private static final String TAG = "ToastManager";
	private static volatile ToastManager mInstance = null;
	private Toast mToast;
	
	public static ToastManager getInstance() {
		if (null == mInstance) {
			synchronized (ToastManager.class) {
				if (null == mInstance) {
					ToastManager instance = new ToastManager();
					instance.initialize();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}
	
	
	private void initialize() {
		mContext = Configuration.GLOBALCONTEXT;
		Logger.log(TAG, "initialize");
	}
	
	/**
	 * Cancelling the stored toast before replacing it keeps rapid calls from queueing up one
	 * behind another.
	 */
	public void displayToastMessage(String msg) {

		if (mToast != null) {
			mToast.cancel();
		}

		mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	public void displayShortToastMessage(int resId) {

		if (mToast != null) {
			mToast.cancel();
		}

		mToast = Toast.makeText(mContext, mContext.getString(resId), Toast.LENGTH_SHORT);
		mToast.show();
	}
}
