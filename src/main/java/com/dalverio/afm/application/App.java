/*
 * Process-wide holder. onCreate stores the instance, HomeActivity sets the service once bound and
 * clears it when the binding drops, and screens read it through getInstance().
 */
package com.dalverio.afm.application;

import android.app.Application;

import com.dalverio.afm.service.BluetoothLeService;

/**
 * Holds the BluetoothLeService that HomeActivity binds, so every screen reaches the same service.
 */
public class App extends Application {

	private static App mInstance;
	
	private BluetoothLeService mBLEService;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}
	
	public static App getInstance() {
		return mInstance;
	}
	
	public BluetoothLeService getBLEService() {
		return mBLEService;
	}
	
	public void setBLEService(BluetoothLeService bleService) {
		mBLEService = bleService;
	}
}
