/*
 * Builds a single-pane settings screen from four preference XML files and wires its checkboxes and
 * action rows to two shared listeners. The notification checkboxes mirror a HashMap held by
 * LITESettingService. They are filled from it when ChatEngine already reports a login, or later
 * when a "doLogin.success" broadcast arrives, and each change writes "1" or "0" back and saves the
 * whole map. The action rows open the store page, choose a chat background, or log out. Choosing a
 * background needs a connected user who has shared the app link to Facebook once; that fact is
 * stored per user in default shared preferences.
 */
package com.tordabex.litemess;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Services.LITESettingService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.StringUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;

public class ActivitySetting extends PreferenceActivity {

	CheckBoxPreference cbShowNotif;
	CheckBoxPreference cbShowContent;

	CheckBoxPreference cbVibrate;
	CheckBoxPreference cbEnableSound;

	Preference pSetBackground;
	Preference pVersion;
	Preference pRate;
	Preference pMoreApp;
	Preference pLikeFB;
	Preference pLogout;

	Tracker t;

	/**
	 * Settings are stored as strings; bindSettingFromDB treats any value other than "1" as off.
	 */
	private final static String STRING_TRUE = "1";
	private final static String STRING_FALSE = "0";

	/**
	 * Set to the service's map when the class is first loaded; bindSettingFromDB takes it from the
	 * service again, and onPreferenceChange edits this same map before saving it.
	 */
	static HashMap<String, String> hashSetting = LITESettingService
			.getInstance().hashGlobalSetting;

	BroadcastReceiver loginReceiver;

	ShareDialog shareDialog;

	/**
	 * Dispatches on the clicked preference's key. The version row matches but does nothing.
	 * pMoreApp and pLikeFB are null-checked because findPreference returns null when the XML has
	 * no such key.
	 */
	Preference.OnPreferenceClickListener onPreferenceClick = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();

			if (key.equals(pVersion.getKey())) {

			} else if (key.equals(pRate.getKey())) {
				LITE.sendEventTracker(t, "Screen Setting", "click RATE");

				String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
				try {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			} else if (key.equals(pSetBackground.getKey())) {
				onSetBackgroundClick();
			} else if (pMoreApp != null && key.equals(pMoreApp.getKey())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://search?q=pub:ExamplePub")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/developer?id=ExamplePub")));
				}
			} else if (pLikeFB != null && key.equals(pLikeFB.getKey())) {

				try {
					// Check if the Facebook app is installed
					getPackageManager().getPackageInfo("com.facebook.katana",
							0);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("fb://page/000000000000000")));
				} catch (Exception e) {
					// If it's not, use a web page like normal
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://www.facebook.com/000000000000000")));
				}

			} else if (key.equals(pLogout.getKey())) {
				LITE.sendEventTracker(t, "Screen Setting", "click LOGOUT");
				doLogOut();
			}

			// Returning false leaves the click unconsumed, so any default handling of the
			// preference still runs.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only analytics happen here; the preference content is added in onPostCreate.
		super.onCreate(savedInstanceState);
		t = ((LITE) getApplicationContext())
				.getTracker(LITE.TrackerName.APP_TRACKER);
		LITE.sendScreenTracker(t, "Screen Setting");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The receiver is only registered when setupSimplePreferencesScreen gets past its
			// early return; in any other case this call throws, and the exception is swallowed.
			unregisterReceiver(loginReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Returns to the parent activity declared in the manifest.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setupSimplePreferencesScreen();
	}

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// On the multi-pane layout nothing is built here and the login receiver is not registered;
		// the headers from onBuildHeaders are used instead.
		if (!isSimplePreferences(this)) {
			return;
		}

		// pref_container supplies the screen that the categories are added to. Each category is
		// added just before the XML it heads, so every heading appears above its own items.
		addPreferencesFromResource(R.xml.pref_container);

		PreferenceCategory headerNotif = new PreferenceCategory(this);
		headerNotif.setTitle(getString(R.string.setting_cat_notification));
		getPreferenceScreen().addPreference(headerNotif);

		addPreferencesFromResource(R.xml.pref_notification);

		headerNotif = new PreferenceCategory(this);
		headerNotif.setTitle(getString(R.string.action_settings));
		getPreferenceScreen().addPreference(headerNotif);

		addPreferencesFromResource(R.xml.pref_setting);

		headerNotif = new PreferenceCategory(this);
		headerNotif.setTitle(getString(R.string.setting_cat_general));
		getPreferenceScreen().addPreference(headerNotif);

		addPreferencesFromResource(R.xml.pref_app_info);

		// These keys must match the ones in the preference XML files; findPreference returns null
		// for any key that is missing.
		cbShowNotif = (CheckBoxPreference) findPreference("notifications_turn_on_off"); // Show
																						// notification
		cbShowContent = (CheckBoxPreference) findPreference("notifications_message_content");// message
																								// content
		cbVibrate = (CheckBoxPreference) findPreference("notifications_vibrate");// vibrate
		cbEnableSound = (CheckBoxPreference) findPreference("notifications_sound");// play
																					// sound

		pSetBackground = findPreference("com.tordabex.litemess.setting.chatBackground");
		pVersion = findPreference("com.tordabex.litemess.setting.actionVersion");
		pRate = findPreference("com.tordabex.litemess.setting.actionRate");
		pMoreApp = findPreference("com.tordabex.litemess.setting.actionMoreApp");
		pLikeFB = findPreference("com.tordabex.litemess.setting.actionLikeFacebook");
		pLogout = findPreference("com.tordabex.litemess.setting.actionLogout");

		// Every checkbox change goes through onPreferenceChange, which works out which setting
		// changed from the key.
		cbShowNotif.setOnPreferenceChangeListener(onPreferenceChange);
		cbShowContent.setOnPreferenceChangeListener(onPreferenceChange);
		cbVibrate.setOnPreferenceChangeListener(onPreferenceChange);
		cbEnableSound.setOnPreferenceChangeListener(onPreferenceChange);

		// Only these four rows get the click listener, so the other action rows found above never
		// call it.
		pVersion.setOnPreferenceClickListener(onPreferenceClick);
		pRate.setOnPreferenceClickListener(onPreferenceClick);
		pSetBackground.setOnPreferenceClickListener(onPreferenceClick);
		pLogout.setOnPreferenceClickListener(onPreferenceClick);

		// The receiver is registered before the login check, so a login that finishes later still
		// fills in the checkboxes.
		registerLoginReceiver();
		if (ChatEngine.getInstance().isLogged) { // check logged
			bindSettingFromDB();
		}

	}

	/**
	 * Created fresh for each share in callFacebookShare and read by onActivityResult.
	 */
	CallbackManager callbackManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// null when this screen was made anew while the share was open
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void onSetBackgroundClick() {
		String loggedUser = null;
		try {
			// Any exception while getting the connection leaves loggedUser null, which is then
			// treated as not logged in.
			loggedUser = ChatEngine.getInstance().getConnection().getUser();
		} catch (Exception e) {
		}
		if (!StringUtils.isNullOrEmpty(loggedUser)) { // logged
			// check shared to facebook
			SharedPreferences account_info = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// The key is the constant followed by the user id, so two accounts on one device keep
			// separate share flags.
			boolean isShared = account_info.getBoolean(Global.KEY_CHECK_SHARE_TO_FACEBOOK
					+ loggedUser, false); // default is false

			if (isShared) {
				callScreenChooseBackground();
			} else {
				showShareDialog();
			}

		} else { // no logged
			showNotLoggedDialog();
		}
	}

	private void showNotLoggedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.setting_dialog_not_logged))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.string_ok),
						new DialogInterface.OnClickListener() {
							// The button only dismisses the dialog.
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showShareDialog() {

		LITE.sendEventTracker(t, "Share to Facebook", "ask share to Facebook");

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The positive button starts the share; the negative button only records the
				// choice.
				case DialogInterface.BUTTON_POSITIVE:
					LITE.sendEventTracker(t, "Share to Facebook",
							"Call Facebook Share");
					callFacebookShare();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					LITE.sendEventTracker(t, "Share to Facebook",
							"user dont want");
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetting.this);
		builder.setMessage(getString(R.string.setting_dialog_ask_share))
				.setPositiveButton(getString(R.string.string_yes),
						dialogClickListener)
				.setNegativeButton(getString(R.string.string_no),
						dialogClickListener).show();
	}

	private void callFacebookShare() {

		// A new CallbackManager is made for each share and kept in the field, so onActivityResult
		// can pass the share dialog's result back to the callback below.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						Log.d("", "...FB SHARE SUCCESS > " + result.toString());
						LITE.sendEventTracker(t, "Share to Facebook",
								"Share - SUCCESS");
						onSharedToFB();
					}

					@Override
					public void onCancel() {
						Log.d("", "...FB SHARE CANCEL");
						LITE.sendEventTracker(t, "Share to Facebook",
								"Share - CANCEL");
					}

					@Override
					public void onError(FacebookException error) {
						Log.d("", "...FB SHARE ERROR > " + error.getMessage());
						LITE.sendEventTracker(t, "Share to Facebook",
								"Share - ERROR");
					}

				});

		// If the share dialog cannot show link content, nothing is displayed and none of the
		// callbacks run.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			String link = "https://play.google.com/store/apps/details?id="
					+ getPackageName();
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(getString(R.string.sharefb_content_title))
					.setContentDescription(
							getString(R.string.sharefb_content_description))
					.setContentUrl(Uri.parse(link)).build();
			shareDialog.show(linkContent);
		}
	}

	/**
	 * Writes true under the same per-user key that onSetBackgroundClick reads, so the next click
	 * opens the background chooser directly.
	 */
	private void onSharedToFB() {
		SharedPreferences account_info = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor account_info_editor = account_info.edit();
		// shared...
		account_info_editor.putBoolean(
				Global.KEY_CHECK_SHARE_TO_FACEBOOK
						+ ChatEngine.getInstance().getConnection().getUser(),
				true);
		account_info_editor.commit();
	}

	private void callScreenChooseBackground() {
		startActivity(new Intent(ActivitySetting.this, ActivityChooseBG.class));
	}

	private void doLogOut() {
		// Logout is broadcast first; then the saved credentials are cleared, the login screen is
		// opened and this screen is finished.
		GlobalBroadcast.sendGeneralBroadCast(ActivitySetting.this,
				GlobalBroadcast.ACTION_LOGOUT);
		SharedPreferences account_info = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor account_info_editor = account_info.edit();
		// The credentials are overwritten with empty strings rather than removed.
		account_info_editor.putString(Global.KEY_SAVED_USERINFO_USERNAME, "");
		account_info_editor.putString(Global.KEY_SAVED_USERINFO_PASSWORD, "");
		account_info_editor.commit();

		Intent intent = new Intent(ActivitySetting.this, ActivityLogin.class);
		startActivity(intent);
		finish();
	}

	private void bindSettingFromDB() {
		Log.d("", "####LOAD setting");
		// The map reference is read from the service again, so the checkboxes reflect its current
		// contents.
		hashSetting = LITESettingService.getInstance().hashGlobalSetting;

		// Each checkbox is checked only when its stored value is exactly "1".
		boolean showNotif = hashSetting.get(Global.SETTING_NOTIFICATION)
				.equals(STRING_TRUE);
		boolean showContent = hashSetting.get(
				Global.SETTING_SHOW_CONTENT).equals(STRING_TRUE);
		boolean enableVibrate = hashSetting.get(
				Global.SETTING_VIBRATE).equals(STRING_TRUE);
		boolean enableSound = hashSetting.get(
				Global.SETTING_SOUND).equals(STRING_TRUE);

		cbShowNotif.setChecked(showNotif);
		cbShowContent.setChecked(showContent);
		cbVibrate.setChecked(enableVibrate);
		cbEnableSound.setChecked(enableSound);
	}

	private Preference.OnPreferenceChangeListener onPreferenceChange = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String key = preference.getKey();

			// Only checkbox preferences are handled; for them the new value arrives as a Boolean.
			if (preference instanceof CheckBoxPreference) {

				boolean isChecked = (Boolean) value;

				if (key.equals(cbShowNotif.getKey())) {
					hashSetting.put(Global.SETTING_NOTIFICATION,
							(isChecked) ? STRING_TRUE : STRING_FALSE);
				} else if (key.equals(cbShowContent.getKey())) {
					hashSetting.put(Global.SETTING_SHOW_CONTENT,
							(isChecked) ? STRING_TRUE : STRING_FALSE);
				} else if (key.equals(cbEnableSound.getKey())) {
					hashSetting.put(Global.SETTING_SOUND,
							(isChecked) ? STRING_TRUE : STRING_FALSE);
				} else if (key.equals(cbVibrate.getKey())) {
					hashSetting.put(Global.SETTING_VIBRATE,
							(isChecked) ? STRING_TRUE : STRING_FALSE);
				}

				// The whole map is saved after every single change, not just the entry that
				// changed.
				LITESettingService.getInstance().saveSetting(hashSetting);

			}
			// Returning true lets the checkbox keep its new state.
			return true;
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Multi-pane needs an extra-large screen and must not be the simple layout; with
		// ALWAYS_SIMPLE_PREFS false, that means an extra-large device on Honeycomb or later.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the screen size bits and compares them with the extra-large size class.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if device doesn't have newer APIs like {@link PreferenceFragment},
	 * or if forced via {@link #ALWAYS_SIMPLE_PREFS}, or the device doesn't have
	 * an extra-large screen. In these cases, a single-pane "simplified"
	 * settings UI should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		// With the flag false, the result depends only on API level and screen size. For example,
		// a phone on a recent API gets true, because it is not extra-large.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded only for the multi-pane case; the simple layout is built in
		// setupSimplePreferencesScreen.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	/**
	 * The filter lists five actions, but onReceive acts only on "doLogin.success" and ignores the
	 * others.
	 */
	private void registerLoginReceiver() {
		IntentFilter login_filter = new IntentFilter();
		login_filter.addAction("doLogin.failed");
		login_filter.addAction("doLogin.success");
		login_filter.addAction("doLogin.logging");
		login_filter.addAction("doLogin.nosaveddata");
		login_filter.addAction("com.tpq.qchat.network.disconnected");

		loginReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals("doLogin.success")) {
					// after login we load setting from DB
					bindSettingFromDB();
				}
			}
		};
		registerReceiver(loginReceiver, login_filter, GlobalBroadcast.PERMISSION, null);
	}
}
