/*
 * Sets up the whole process: onCreate installs the crash handler, configures and starts the
 * crash-reporting and push SDKs, then starts MainService.
 */
package com.misatro.mitun.activity;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CrashHandler;

public class ZSBApplication extends Application{
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 异常处理
		initErrorHandler();
		JPushInterface.setDebugMode(false);
		//集成bugly
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
		// A failure in push setup is caught and printed, so startup still goes on to start
		// MainService.
		try {
			JPushInterface.init(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		startService(new Intent(this, MainService.class));
	}
	
	/**
	 * The CrashHandler comes from getInstance and is initialised with this Application.
	 */
	private void initErrorHandler(){
		CrashHandler catchNPE = CrashHandler.getInstance();
		catchNPE.init(this);
	}
}
