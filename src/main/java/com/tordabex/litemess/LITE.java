/*
 * Application subclass that initializes the Facebook SDK when the process starts and supplies
 * Google Analytics trackers. getTracker creates each tracker on first request and caches it by
 * TrackerName. The static helpers send event and screen hits through a tracker the caller passes
 * in.
 */
package com.tordabex.litemess;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class LITE extends Application {
	public static boolean isAllowToShowAds = true;
	public static String GG_ANALYTIC_ID = "UA-XXXXXXXX-X";
	/**
	 * One tracker per TrackerName, filled by getTracker and never removed.
	 */
	HashMap<TrackerName,Tracker> mTrackers = new HashMap<TrackerName,Tracker>();
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    FacebookSdk.sdkInitialize(getApplicationContext());
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	@Override
	public void onLowMemory() {
	}
	@Override
	public void onTerminate() {
	}
	
	
	
	/**
	 * Synchronized so two callers cannot both create a tracker for the same name. APP_TRACKER is
	 * built from GG_ANALYTIC_ID and every other name from the R.xml.global_tracker config. Each
	 * new tracker has advertising-ID collection turned on.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {

	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        		        
	         Tracker t;
	         if(trackerId == TrackerName.APP_TRACKER){
	        	 t = analytics.newTracker(GG_ANALYTIC_ID);
	         }else{
	        	 t = analytics.newTracker(R.xml.global_tracker);
	         }
	         
	         t.enableAdvertisingIdCollection(true);
	         mTrackers.put(trackerId, t);
	         
	     }
	     return mTrackers.get(trackerId);
	}
	
	/**
	 * A null category falls back to "Other Events"; the action name is sent as given.
	 */
	public static void sendEventTracker(Tracker tracker, String category,String actionName){
		String categoryName = "Other Events";
		if(category != null){
			categoryName = category;
		}
		
		tracker.send(new HitBuilders.EventBuilder()
        .setCategory(categoryName)
        .setAction(actionName)
        .build());
	}
	
	/**
	 * Sets the screen name on the tracker itself, so later hits from the same tracker carry it
	 * too.
	 */
	public static void sendScreenTracker(Tracker tracker,String screen){
		tracker.setScreenName(screen);
        tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	
	
	
	
	public enum TrackerName {
	     APP_TRACKER, // Tracker used only in this app.
	     GLOBAL_TRACKER,
	}
	
	
	
}
