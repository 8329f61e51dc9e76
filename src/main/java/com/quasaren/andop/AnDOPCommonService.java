/*
 * Holds one shared ComDeviceService. InitComDeviceService must run before any getComDeviceService
 * call, and each call hands the service the caller's handler.
 */
package com.quasaren.andop;

import android.os.Handler;

class AnDOPCommonService {
	private static ComDeviceService mComDeviceService = null;
	
	public static void InitComDeviceService(){
		mComDeviceService = new ComDeviceService();
	}
	public static ComDeviceService getComDeviceService(Handler handler){
		mComDeviceService.setHandler(handler);
		return mComDeviceService;
	}
}
