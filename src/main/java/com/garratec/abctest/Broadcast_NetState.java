/*
 * Rechecks connectivity on each broadcast. A background thread reads the Wi-Fi and mobile network
 * states and calls Common.ping(), then posts 1 (online) or 0 (offline) to a Handler created in
 * onReceive. The handler changes GlobalApp.NetState only on a transition and shows a hint unless
 * the intent's showHint extra is false.
 */
package com.garratec.abctest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

public class Broadcast_NetState extends BroadcastReceiver {


	private boolean isConnect=false;
	private ConnectivityManager connectivity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Created on the thread running onReceive, so handleMessage runs there, not on the worker
		// thread.
		final Handler handler_netState = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						if (GlobalApp.NetState) {
							if (intent.getBooleanExtra("showHint",true))
								GlobalApp.makeshow(context, context.getString(R.string.NetState_false));
							GlobalApp.NetState = false;
						}
						break;
					case 1:
						if (!GlobalApp.NetState) {
							if (intent.getBooleanExtra("showHint",true))
							GlobalApp.makeshow(context, context.getString(R.string.NetState_true));
							GlobalApp.NetState = true;
						}
						break;
				}
				super.handleMessage(msg);
			}
				};
		new Thread () {
			@Override
			public void run () {

				connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (NetworkInfo.State.CONNECTED == mWifi) {
					isConnect = true;
				}
				// The mobile entry is null-checked because a device can lack mobile networking.
				if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
					NetworkInfo.State mMobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

					if (NetworkInfo.State.CONNECTED == mMobile) {
						isConnect = true;
					}
				}
				// Online needs both a connected interface and a successful ping; either failing
				// posts 0.
				boolean connected = Common.ping();
				if (isConnect && connected) {
					handler_netState.sendEmptyMessage(1);
				} else {
					handler_netState.sendEmptyMessage(0);
				}
				super.run();
			}
		}.start();
	}
}
