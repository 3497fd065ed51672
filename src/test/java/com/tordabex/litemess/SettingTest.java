/*
 * Checks the settings screen with alice logged in and bob as her peer. Checkbox settings must
 * survive a logout and a new login, and the rate link must start the right intent. Notifications
 * must follow those checkboxes in text, vibration, sound and whether they appear at all, and
 * opening a chat must cancel them. The chat background first asks for a share, then lets the user
 * pick an image or none, and refuses when not logged in. openSettings goes through the home menu
 * each time and takes the new ActivitySetting from the started intents, and waitForNotification
 * waits for exactly one active notification.
 */
package com.tordabex.litemess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestBase {
    static final String BOB = "bob@chat.facebook.com";
    /**
     * Preference keys as the settings screen looks them up; the first four are read as checkboxes
     * by checked.
     */
    static final String NOTIF = "notifications_turn_on_off", CONTENT = "notifications_message_content",
            VIBRATE = "notifications_vibrate", SOUND = "notifications_sound",
            BACKGROUND = "com.tordabex.litemess.setting.chatBackground";
    Peer bob;
    ActivityHome home;
    NotificationManager notifications;

    @Before
    public void loginAndPeer() throws Exception {
        startServer();
        bob = peer("bob", "bob-pw");
        home = login("alice", "alice-pw");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    ActivitySetting openSettings() {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        return next(home, ActivitySetting.class);
    }

    boolean checked(ActivitySetting setting, String key) {
        return ((CheckBoxPreference) setting.findPreference(key)).isChecked();
    }

    @Test
    public void checkboxesAreSavedForTheAccountAndLinksOpen() throws Exception {
        ActivitySetting setting = openSettings();
        // All four notification checkboxes start checked.
        assertTrue(checked(setting, NOTIF) && checked(setting, CONTENT) && checked(setting, VIBRATE) && checked(setting, SOUND));
        clickPreference(setting, CONTENT);
        // Both CONTENT and SOUND are turned off here; after logout and a new login both must still
        // be off while the other two stay on.
        clickPreference(setting, SOUND);
        assertFalse(checked(setting, CONTENT));

        clickPreference(setting, "com.tordabex.litemess.setting.actionRate");
        Intent rate = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.tordabex.litemess", rate.getDataString());

        clickPreference(setting, "com.tordabex.litemess.setting.actionLogout");
        home = login("alice", "alice-pw");
        setting = openSettings();
        assertTrue(checked(setting, NOTIF) && checked(setting, VIBRATE));
        assertFalse(checked(setting, CONTENT) || checked(setting, SOUND));
    }

    @Test
    public void notificationsFollowTheSettingsAndOpeningTheChatCancelsThem() throws Exception {
        bob.send("alice", "first");
        Notification n = waitForNotification();
        assertEquals("Bob Baker", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // By default the notification vibrates.
        assertTrue(n.vibrate.length > 0);

        // Opening bob's chat through its id extra must cancel his notification; the chat is then
        // paused and stopped so it is off screen for the messages that follow.
        ActivityController<ActivityChat> chat = Robolectric.buildActivity(ActivityChat.class,
                new Intent(app, ActivityChat.class).putExtra("id", BOB)).setup();
        waitFor("the notification to go", new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getActiveNotifications().length == 0;
            }
        });
        chat.pause().stop();

        // A sender missing from alice's roster gets a generic title instead of a name.
        peer("erin", "erin-pw").send("alice", "hello"); // not on alice's roster
        assertEquals("Facebook User", waitForNotification().extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();

        ActivitySetting setting = openSettings();
        clickPreference(setting, CONTENT);
        clickPreference(setting, VIBRATE);
        clickPreference(setting, SOUND);
        bob.send("alice", "second");
        n = waitForNotification();
        // With content off the text is the new_message string; with vibration and sound off the
        // pattern is empty and the sound null.
        assertEquals(app.getString(R.string.new_message), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, n.vibrate.length);
        assertNull(n.sound);

        notifications.cancelAll();
        clickPreference(setting, NOTIF);
        bob.send("alice", "third");
        // Waiting until bob's third message is stored, then for its broadcast, keeps the final
        // check from passing just because the message had not arrived yet.
        waitFor("the third message", new Callable<Boolean>() {
            public Boolean call() {
                return LITEHistoryService.getInstance(null, null).getMessagesByFriendID(BOB).size() == 3;
            }
        });
        waitFor("its broadcast", ChatTest.trueCall());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void chatBackgroundAfterTheShareIsChosenAndShownInTheChat() throws Exception {
        ActivitySetting setting = openSettings();
        clickPreference(setting, BACKGROUND);
        // Without the share flag for this account, the background entry opens a dialog asking to
        // share first.
        assertEquals(app.getString(R.string.setting_dialog_ask_share), dialogMessage());
        // the share's result comes back to a settings screen made anew while the share was open
        openSettings().onActivityResult(0, Activity.RESULT_CANCELED, null);

        // The share flag is keyed by the full user of the current connection; setting it skips the
        // dialog and opens ActivityChooseBG.
        String user = ChatEngine.getInstance().getConnection().getUser();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shared_to_fb_" + user, true).commit();
        clickPreference(setting, BACKGROUND);
        ActivityChooseBG choose = next(setting, ActivityChooseBG.class);
        choose.findViewById(R.id.choosebg_btnPick).performClick();
        Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A small file in the cache is returned as the picked content through its file Uri.
        File image = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        out.close();
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A successful pick ends the chooser, and a chat opened afterwards shows the background.
        assertTrue(choose.isFinishing());
        assertEquals(View.VISIBLE, openChat(BOB).findViewById(R.id.chat_ivBackground).getVisibility());

        clickPreference(setting, BACKGROUND);
        choose = next(setting, ActivityChooseBG.class);
        choose.findViewById(R.id.choosebg_btnNone).performClick();
        // Choosing none hides the background view entirely.
        assertEquals(View.GONE, openChat(BOB).findViewById(R.id.chat_ivBackground).getVisibility());

        ChatEngine.getInstance().disconnect();
        // Without a connection the entry answers with the not-logged dialog instead.
        clickPreference(setting, BACKGROUND);
        assertEquals(app.getString(R.string.setting_dialog_not_logged), dialogMessage());
    }

    static String dialogMessage() {
        // The text sits in the standard message view of the most recent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    Notification waitForNotification() throws Exception {
        waitFor("a notification", new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getActiveNotifications().length == 1;
            }
        });
        // Returns the single active notification once it is there.
        return notifications.getActiveNotifications()[0].getNotification();
    }
}
