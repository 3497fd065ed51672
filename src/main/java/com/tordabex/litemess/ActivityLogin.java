/*
 * Shows a full-screen login form that never logs in by itself: doLogin checks the network and the
 * input, then passes the credentials to the background service through
 * GlobalBroadcast.sendLoginBroadCast. The outcome comes back as "doLogin.*" broadcasts to the
 * receiver that initScreen registers. "logging" locks the form. "failed" destroys the ChatEngine
 * instance and unlocks the form with a message. "success" saves the username and encrypted
 * password to default shared preferences, opens ActivityHome and finishes. The receiver is
 * registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.tordabex.litemess;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Controllers.Utils.NetworkStatus;
import com.tordabex.litemess.Controllers.Utils.StartServiceHelper;
import com.tordabex.litemess.Controllers.Utils.StringEncryption;
import com.tordabex.litemess.Controllers.Utils.StringUtils;
import com.tordabex.litemess.Views.CustomViews.ActionProcessButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ActivityLogin extends Activity {

	EditText edtUsername, edtPassword;
	TextView tvStatus, tvCanNotLogin;
	Context mContext;
	BroadcastReceiver loginReceiver;
	boolean isLogged = false;
	ActionProcessButton btnLogin;
	Drawable buttonBackground;
	/**
	 * Loaded in onCreate and loaded again after each close, so showAds only has something to show
	 * once a request has finished.
	 */
	private InterstitialAd mInterstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setContentView comes after the window feature and flags because Android only accepts a
		// window feature request before content is added.
		setContentView(R.layout.activity_loginn);
		// Kept so the anonymous listeners and the receiver can use this activity as their Context.
		mContext = this;

		mInterstitialAd = new InterstitialAd(this);
		// The ad unit id has to be set before loadAd is called.
		mInterstitialAd.setAdUnitId(getString(R.string.ads_id_inste)); // Interstitial
																		// ad
																		// id
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);

		// Relies on the application object being a LITE; any other Application class would make
		// this cast throw ClassCastException.
		Tracker t = ((LITE) getApplicationContext())
				.getTracker(LITE.TrackerName.APP_TRACKER);
		LITE.sendScreenTracker(t, "Screen Login");

		isLogged = false;

		edtUsername = (EditText) findViewById(R.id.edtUsername);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		tvStatus = (TextView) findViewById(R.id.login_tvStatus);
		tvStatus.setGravity(Gravity.CENTER);
		tvCanNotLogin = (TextView) findViewById(R.id.tvCannotLogin);

		btnLogin = (ActionProcessButton) findViewById(R.id.btnSignin);
		btnLogin.setMode(ActionProcessButton.Mode.ENDLESS);
		buttonBackground = btnLogin.getBackground();

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is trimmed but the password is not, so spaces inside a password are
				// kept; the success branch trims the username the same way when saving.
				String u = edtUsername.getText().toString().trim();
				String p = edtPassword.getText().toString();
				doLogin(u, p);
			}
		});

		tvCanNotLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LITE.sendEventTracker(
						((LITE) mContext.getApplicationContext())
								.getTracker(LITE.TrackerName.APP_TRACKER), null,
						"Can not login");
				startActivity(new Intent(mContext, ActivityHelp.class));
				// Starts the help screen first; the ad appears only if one has finished loading.
				showAds();
			}
		});

		// Starts the service if needed and registers the receiver, so replies to a later login
		// request have somewhere to go.
		initScreen();
	}

	private void showAds() {
		// When no ad is loaded yet, nothing is shown and no retry is made here.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
			// Once this ad is closed, a new request is loaded so the next call to showAds has an
			// ad ready.
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
				};
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(ActivityLogin.this).reportActivityStart(
				ActivityLogin.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(ActivityLogin.this).reportActivityStop(
				ActivityLogin.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration done in initScreen; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver();
	}

	// <-- START Code for BroadCast Receiver

	public void initScreen() {
		checkAndStartService();
		registerBroadCastReceiver();
	}

	private void lockUI() {
		// Goes through runOnUiThread so it can be called from any thread; on the main thread it
		// runs at once. unlockUI reverses each of these steps.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btnLogin.setProgress(1);
				edtUsername.setEnabled(false);
				edtPassword.setEnabled(false);
				btnLogin.setEnabled(false);
			}
		});
	}

	private void unlockUI() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btnLogin.setProgress(0);
				edtUsername.setEnabled(true);
				edtPassword.setEnabled(true);
				btnLogin.setEnabled(true);
			}
		});
	}

	public void checkAndStartService() {
		// The service is started only when GlobalUtils reports that it is not already running.
		if (!GlobalUtils.isServiceRunning(mContext)) {
			StartServiceHelper.startService(mContext);
		}
	}

	public void registerBroadCastReceiver() {
		// These action strings must match the ones the login flow broadcasts exactly; any other
		// spelling is never delivered here.
		IntentFilter login_filter = new IntentFilter();
		login_filter.addAction("doLogin.failed");
		login_filter.addAction("doLogin.success");
		login_filter.addAction("doLogin.logging");

		loginReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals("doLogin.success")) {
					// The fields are read again at success time; they were disabled by lockUI, so
					// they still hold the values that were sent.
					String u = edtUsername.getText().toString().trim();
					// The password is passed through StringEncryption before it is stored, so it
					// is not saved as typed.
					String p = StringEncryption.encrypt(edtPassword.getText()
							.toString(),
							"ENCRYPTION_KEY_PLACEHOLDER");
					saveAccountInfo(u, p);
					unlockUI();
					startActivity(new Intent(mContext, ActivityHome.class));
					// finish removes the login screen, so Back from ActivityHome does not return
					// to it.
					finish();
				} else if (action.equals("doLogin.failed")) {

					// we have to destroy the connection interface connection
					ChatEngine.destroyInstance();

					// Unlocks the form before showing the failure text so the user can try again
					// right away.
					unlockUI();
					tvStatus.setText(getString(R.string.login_failed));
				} else if (action.equals("doLogin.logging")) {
					lockUI();
				}
			}
		};
		// Registered with GlobalBroadcast.PERMISSION, so only senders that hold that permission
		// reach this receiver; the null handler makes onReceive run on the main thread.
		registerReceiver(loginReceiver, login_filter, GlobalBroadcast.PERMISSION, null);
	}

	public void unregisterReceiver() {
		unregisterReceiver(loginReceiver);
	}

	// END Code for BroadCast Receiver -->

	public void doLogin(String u, String p) {
		isLogged = false;
		// The network check comes first. For example, an empty username while offline shows
		// login_no_network, not login_empty_data.
		if (NetworkStatus.getNetworkStatus(mContext) != NetworkStatus.TYPE_NOT_CONNECTED) {// nếu có mạng
			if (isValidData(u, p)) {
				// This only sends the request; the result arrives later as a broadcast, and the
				// status line is cleared in the meantime.
				GlobalBroadcast.sendLoginBroadCast(mContext, u, p);
				tvStatus.setText("");
			} else {
				tvStatus.setText(getString(R.string.login_empty_data));
			}
		} else {
			tvStatus.setText(getString(R.string.login_no_network));
		}
	}

	public void saveAccountInfo(String username, String password) {
		SharedPreferences account_info = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor account_info_editor = account_info.edit();
		account_info_editor.putString(Global.KEY_SAVED_USERINFO_USERNAME, username);
		account_info_editor.putString(Global.KEY_SAVED_USERINFO_PASSWORD, password);
		// commit writes synchronously, so the credentials are stored before ActivityHome starts.
		account_info_editor.commit();
	}

	public boolean isValidData(String u, String p) {
		// Both values must be non-null and non-empty. Because only the username is trimmed, a
		// password of spaces passes, while a username of spaces becomes "" and fails.
		return !StringUtils.isNullOrEmpty(u) && !StringUtils.isNullOrEmpty(p);
	}
}
