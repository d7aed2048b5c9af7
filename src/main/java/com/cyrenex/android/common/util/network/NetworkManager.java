/*
 * Keeps one process-wide connectivity watcher that reports network up/down changes to registered
 * callbacks. init must run before getIntance, which otherwise throws. Registering the first
 * callback registers a CONNECTIVITY_ACTION receiver and starts a handler thread. The receiver
 * stores the latest status and posts it as a Boolean to that thread, which calls each callback in
 * turn. Removing the last callback calls close, which unregisters the receiver, quits the thread
 * and clears the status.
 */
package com.cyrenex.android.common.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkManager {

	private static Context mContext;
	private static volatile NetworkManager sManager = null;
	volatile boolean mReceiverRegistered;
	final int INIT = 0;
	final int RECIEVERSYSTEMBC = 1;
	final int UNRECIEVERSYSTEMBC = 2;
	boolean mNetworkStatus;
	/**
	 * Starts at INIT, becomes RECIEVERSYSTEMBC on the first broadcast and UNRECIEVERSYSTEMBC after
	 * close; isNetworkAvailable trusts mNetworkStatus only in the middle state.
	 */
	int mNetworkFlag = INIT;
	List<NetworkChangedCallback> mCallBacks;
	Handler mHandler;

	public static void init(Context context) {
		// Only the application context is kept, so this static field does not hold an Activity
		// alive.
		mContext = context.getApplicationContext();
	}

	public static NetworkManager getIntance() {
		if (mContext == null) {
			throw new NullPointerException("please call init function");
		}
		// Double-checked locking; sManager is volatile so other threads see the fully built
		// instance.
		if (sManager == null) {
			synchronized (NetworkManager.class) {
				if (sManager == null) {
					sManager = new NetworkManager();
				}
			}
		}
		return sManager;
	}

	NetworkManager() {
		mNetworkFlag = INIT;
		mCallBacks = Collections.synchronizedList(new ArrayList<NetworkChangedCallback>());
	}

	public void registerCallback(NetworkChangedCallback callback) {
		if (callback == null) {
			return;
		}
		// The receiver is registered at most once while mReceiverRegistered is set.
		if (!mReceiverRegistered) {
			registerNetworkReceiver();
		}
		// After close mHandler is null, so a new callback starts a fresh HandlerThread.
		initHandler();
		mCallBacks.add(callback);
	}

	public void unregisterCallback(NetworkChangedCallback callback) {
		if (callback == null) {
			return;
		}
		mCallBacks.remove(callback);
		// Closing here means a later registerCallback registers the receiver and creates a handler
		// again.
		if (mCallBacks.size() == 0) {
			close();
		}
	}

	private void initHandler() {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("networkListener");
			thread.start();
			mHandler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Callbacks run in list order on the handler thread. An exception from one is
					// swallowed, and the remaining callbacks still get the message.
					try {
						boolean flag = (Boolean) msg.obj;
						for (int i = 0; i < mCallBacks.size(); i++) {
							try {
								mCallBacks.get(i).onNetworkChanged(flag);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {

					}
				}
			};
		}
	}

	private void closeHandler() {
		if (mHandler != null) {
			// Quitting the looper ends the thread and drops any messages still queued.
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}

	public void close() {
		mNetworkFlag = UNRECIEVERSYSTEMBC;
		unregisterNetworkReceiver();
		closeHandler();
		mNetworkStatus = false;
	}

	private void registerNetworkReceiver() {
		mReceiverRegistered = true;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(myNetReceiver, mFilter);
	}

	private void unregisterNetworkReceiver() {
		// Nothing to undo when the receiver is not registered (a second close).
		if (!mReceiverRegistered) {
			return;
		}
		mReceiverRegistered = false;
		mContext.unregisterReceiver(myNetReceiver);
	}

	public boolean isNetworkAvailable() {
		// Example: before any broadcast, or after close, the answer comes from a live
		// ConnectivityManager query instead of the cached value.
		if (mNetworkFlag != RECIEVERSYSTEMBC) {
			return isAllNetworkAvailable();
		} else {
			return mNetworkStatus;
		}
	}

	private boolean isAllNetworkAvailable() {

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// 判断网络状态
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				// Needs both isConnected and state CONNECTED; a null active network gives false.
				if (ni.getState() == NetworkInfo.State.CONNECTED)
					return true;
			}
		}

		return false;

	}

	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (context == null || intent == null) {
				return;
			}
			try {
				mNetworkFlag = RECIEVERSYSTEMBC;
				if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
					ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
					boolean flag = false;
					if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
						flag = true;
					}
					mNetworkStatus = flag;
					// The status is cached even when no message is sent, so isNetworkAvailable
					// stays current without callbacks.
					if (mCallBacks.size() > 0 && mHandler != null) {
						Message msg = Message.obtain();
						msg.obj = flag;
						mHandler.sendMessage(msg);
					}
				}

			} catch (Exception e) {

			}
		}
	};

}
