/*
 * Runs as a sticky Android service that, on creation, registers receivers for login and logout,
 * Wi-Fi changes, new messages and notification cancelling, and starts a thread that retries login
 * on a fixed period. Login attempts read saved credentials from the default SharedPreferences,
 * decrypt the password and send them on as a login broadcast; losing the network sends disconnect
 * and logout broadcasts instead. Incoming messages become one notification per partner unless that
 * partner's chat is open, and when content is shown the partner's avatar is loaded with Picasso
 * and the notification is posted again with it. The static isRunning flag is true between onCreate
 * and onDestroy.
 */
package com.tordabex.litemess.Controllers.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tordabex.litemess.ActivityChat;
import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Controllers.Utils.NetworkStatus;
import com.tordabex.litemess.Controllers.Utils.StringEncryption;
import com.tordabex.litemess.Controllers.Utils.StringUtils;
import com.tordabex.litemess.Global;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.HashSet;

public class LITEMainService extends Service {
	private final IBinder mBinder = new MyBinder();
	/**
	 * Maps each partner id to its notification id, so later messages from that partner replace the
	 * same notification.
	 */
	private HashMap<String, Integer> hashNotificationId = new HashMap<String, Integer>();
	/**
	 * Last id handed out; the first partner gets 1.
	 */
	private int notifId = 0;
	// Picasso holds a Target only weakly, so the avatar loads in progress are kept here.
	private final HashSet<Target> avatarTargets = new HashSet<Target>();
	/**
	 * The values the global notification settings use for on and off.
	 */
	private final String STRING_TRUE="1";
	private final String STRING_FALSE="0";

	public static boolean isRunning=false;
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("","##Main service created");
    //reset last login call time
		GlobalBroadcast.lastCallLogin = 0L;
		hashNotificationId = new HashMap<String, Integer>();
		notifId = 0;
		
		// The receivers are registered before the login retry thread starts, and isRunning is set
		// last.
		registerLoginStatus();
		
		registerNetworkStatus();
		registerMessage();
		registerCancelNotification();
    registerCheckLoginByTime();
    
    isRunning = true;
	}

  @Override
  public void onDestroy() {
    super.onDestroy();
    isRunning = false;
  }

  public class MyBinder extends Binder {
		/**
		 * Package-private, so only code in this package can reach the service through the binder.
		 */
		LITEMainService getService() {
			return LITEMainService.this;
		}
	}

	private void registerNetworkStatus() {
		IntentFilter filters = new IntentFilter();
		// Only the two Wi-Fi actions trigger the check, but NetworkStatus decides the state, so
		// any connected type counts as online.
		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("", "@@@Network changed");
				int status = NetworkStatus.getNetworkStatus(context);
				if (status != NetworkStatus.TYPE_NOT_CONNECTED) {
					Global.isHaveInternetConnection = true;
					// Login is requested only when ChatEngine is neither logged in nor logging in.
					if (!ChatEngine.getInstance().isLogged && !ChatEngine.getInstance().isLogging) {
						callLogin();
					}
				} else {
					Global.isHaveInternetConnection = false;
					// On disconnect the disconnected action goes out first, then a logout.
					GlobalBroadcast.sendGeneralBroadCast(
							getApplicationContext(),
							"com.tpq.qchat.network.disconnected");
					GlobalBroadcast.sendGeneralBroadCast(
							getApplicationContext(),
							GlobalBroadcast.ACTION_LOGOUT);
				}
			}
		}, filters);
	}

	/**
	 * Synchronized because both the network receiver and the retry thread call it.
	 */
	private synchronized void callLogin() {
		SharedPreferences account_info = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String username = account_info.getString(Global.KEY_SAVED_USERINFO_USERNAME, "");
		String password = account_info.getString(Global.KEY_SAVED_USERINFO_PASSWORD, "");
		// A missing user name or password sends the no-saved-data broadcast instead of a login.
		if (StringUtils.isNullOrEmpty(username)
				|| StringUtils.isNullOrEmpty(password)) {
			GlobalBroadcast.sendGeneralBroadCast(getApplicationContext(),
					"doLogin.nosaveddata");
		} else {
			// The stored password is decrypted with StringEncryption before it goes into the login
			// broadcast.
			password = StringEncryption
					.decrypt(
							password,
							"ENCRYPTION_KEY_PLACEHOLDER");
			Log.e("","@@@Mainservice - CALLLOGIN - callLogin");
			GlobalBroadcast.sendLoginBroadCast(getApplicationContext(),
					username, password);
		}
	}

	private void registerLoginStatus() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalBroadcast.ACTION_LOGIN);
    filter.addAction("com.tpq.qchat.test");
    
		filter.addAction(GlobalBroadcast.ACTION_LOGOUT);
		// GlobalBroadcast handles the login, logout and test actions; registering with
		// GlobalBroadcast.PERMISSION limits delivery to senders holding that permission.
		registerReceiver(new GlobalBroadcast(), filter, GlobalBroadcast.PERMISSION, null);
	}

	private void registerMessage() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tpq.qchat.newmessage");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Any failure here, such as absent extras or a null message, is caught and the
					// broadcast ends without a notification.
					LITEMessage message = (LITEMessage) intent.getExtras().get(Global.KEY_GET_MESSAGE);
					// Only incoming messages lead to a notification.
					if (message.getStatus() == LITEMessage.Status.Incomming) {
						if (!StringUtils.isNullOrEmpty(ActivityChat.currentChattingId)){
							if (ActivityChat.currentChattingId.equals(message.getPartnerId())) {
								return;	//still chat in the same window, do not show notification
							}
						}
						showNotification(message);
					}
				} catch (Exception e) {
				}
			}
		}, filter, GlobalBroadcast.PERMISSION, null);
	}

	private void registerCancelNotification() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tpq.qchat.cancelnotification");
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String partnerId = (String) intent.getExtras().get(Global.KEY_GET_PARTNER_ID);
				if (!StringUtils.isNullOrEmpty(partnerId)) {
					cancelNotification(partnerId);
				}
			}
		}, filter, GlobalBroadcast.PERMISSION, null);
	}

	private void showNotification(LITEMessage message) {
		HashMap<String, String> hashNotif = LITESettingService.getInstance().hashGlobalSetting;
		// Notifications are on unless the setting equals STRING_FALSE, and a missing value counts
		// as on. The content, vibrate and sound settings below must then be present, since equals
		// is called on each stored value.
		if (hashNotif.get(Global.SETTING_NOTIFICATION) == null|| !hashNotif.get(Global.SETTING_NOTIFICATION).equals(STRING_FALSE)) {
			boolean showContent = hashNotif.get(Global.SETTING_SHOW_CONTENT).equals(STRING_TRUE); //Show full content of message
			boolean enableVibrate = hashNotif.get(Global.SETTING_VIBRATE).equals(STRING_TRUE); //Enable or disable Vibrate
			boolean enableSound = hashNotif.get(Global.SETTING_SOUND).equals(STRING_TRUE); //Enable or disable Sound
	
			String partnerId = message.getPartnerId();
			// Get notification id for partner id, to make sure for each pair
			// only one notification
			int _id = -1;
			// Example: the first partner to send a message gets id 1 and the second gets 2; a
			// later message from the first reuses 1 and replaces that notification.
			if (hashNotificationId.keySet().contains(partnerId)) {
				_id = hashNotificationId.get(partnerId);
			} else {
				notifId++;
				_id = notifId;
				hashNotificationId.put(partnerId, notifId);
			}
	
			// Notification
			Intent pendingIntent = new Intent(this, ActivityChat.class);
			pendingIntent.putExtra("id", partnerId);
			// The notification id is also the PendingIntent request code, so each partner keeps a
			// distinct intent carrying its own id extra.
			PendingIntent pIntent = PendingIntent.getActivity(this, _id,
					pendingIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
	
			// A sender who is not a contact has the name that LITEMessageListener gave the message.
			LITEContact contact = LITEContactService.getInstance().getContactByID(partnerId);
			String senderName = contact != null ? contact.getDisplayName() : message.getSenderDisplayName();
			String messageContent = message.getContent();
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			// Configure
			builder.setSmallIcon(R.drawable.ic_launcher).setContentIntent(pIntent).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_LIGHTS);
	
			
			// With content hidden, title and text are the app name and a generic string, and the
			// sender name appears only in the ticker.
			if (showContent) {
				builder.setContentText(messageContent).setTicker(senderName + ": " + messageContent);
				builder.setContentTitle(senderName);
			} else {
				builder.setContentText(getApplicationContext().getString(R.string.new_message)).setTicker( getApplicationContext().getString(R.string.user_sent_you_a_message, senderName));
				builder.setContentTitle(getApplicationContext().getString(R.string.app_name));
			}
			
			if (enableVibrate) {
				// Pattern: wait 200 ms, vibrate 100, pause 100, vibrate 200; an empty array turns
				// vibration off.
				builder.setVibrate(new long[] { 200, 100, 100, 200 });
			} else {
				builder.setVibrate(new long[0]);
			}
			if (!enableSound) {
				builder.setSound(null);
			} else {
				// The default notification sound plays on the system stream.
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_SYSTEM);
			}
			// on the builder, so the notification that updateNotifAvatar issues again keeps them too
			builder.setAutoCancel(true).setLights(Color.BLUE, 300, 300);
			//Configure finish
			Notification n = builder.getNotification();
			n.flags = Notification.FLAG_AUTO_CANCEL;
	
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify(_id, n);
			// The avatar is fetched only when content is shown; the plain notification is already
			// posted and is replaced once the avatar arrives.
			if (showContent) {
				updateNotifAvatar(builder, _id, partnerId);
			}
		}
	}

	private void updateNotifAvatar(final NotificationCompat.Builder notif, final int notifID, String fbID) {				
				// The picture URL uses the part of the partner id that
				// GlobalUtils.getFacebookIdOnly returns, at 100 by 100 pixels.
				String URL = "https://graph.facebook.com/" + GlobalUtils.getFacebookIdOnly(fbID) + "/picture?type=large&width=100&height=100";	
				
				// Load the partner's avatar and re-issue the notification with it as large icon
				Target target = new Target() {
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						Log.d("","BITMAP FAILED");
						// Both callbacks remove the target from avatarTargets, so finished loads
						// do not stay in the set.
						avatarTargets.remove(this);
					}
					@Override
					public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
						Log.d("","BITMAP LOADED - " + (bm==null));        
						avatarTargets.remove(this);
					
						// Access Notification Manager
						NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
  					
						notif.setLargeIcon(bm);
						// Building again from the same builder and posting under the same id
						// replaces the shown notification, keeping its text, sound and vibration
						// settings.
						Notification notification = notif.build();
						notifManager.notify(notifID, notification);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						Log.d("","BITMAP PREPAIR");
					}					
				};			
				// The target is added before the load starts, because Picasso may call back at
				// once when the image is already cached.
				avatarTargets.add(target);
				Picasso.with(this).load(URL).into(target);
				Log.d("","BITMAP LOADING - fbID = "+ fbID);
	}
	
	private void cancelNotification(String partnerId){
		int _id = -1;
		// A partner with no notification id leads to cancelling id -1.
		if (hashNotificationId.keySet().contains(partnerId)) {
			_id = hashNotificationId.get(partnerId);
		}
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nMgr.cancel(_id);
	}
  
	private void registerCheckLoginByTime() {
  	Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// The thread sleeps a full Global.CHECK_LOGIN_PERIOD before its first check,
					// and the loop ends only when the thread is interrupted.
					while (!isInterrupted()) {
						Thread.sleep(Global.CHECK_LOGIN_PERIOD);	//retry login every 15 mins while not logged in
						if (!ChatEngine.getInstance().isLogged && !ChatEngine.getInstance().isLogging) {
							callLogin();
						}
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		};
		t.start();
  }
}
