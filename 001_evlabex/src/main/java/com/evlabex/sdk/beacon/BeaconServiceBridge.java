/*
 * Lets the beacon manager bind and unbind its service through a caller's context, and report back
 * once the service connects.
 */
package com.evlabex.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconServiceBridge {

	void onBeaconServiceConnect();
	
	Context getApplicationContext();
	
	void unbindService(ServiceConnection connection);

	boolean bindService(Intent altBeaconServiceIntent, ServiceConnection connection, int flags);

}
