package com.tordabex.litemess.Controllers.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordabex.litemess.Controllers.AsynConnectAndLogin;
import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Global;
import com.tordabex.litemess.Models.LITEMessage;

/**
 * Sends the app's broadcasts; as a receiver (registered by LITEMainService) it carries out
 * "com.tpq.qchat.doLogin" and "com.tpq.qchat.doLogout".
 */
public class GlobalBroadcast extends BroadcastReceiver {
    public static final String ACTION_LOGIN = "com.tpq.qchat.doLogin";
    public static final String ACTION_LOGOUT = "com.tpq.qchat.doLogout";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    /**
     * The app's own signature permission: the receivers of these broadcasts take them only from a
     * sender that holds it, so no other app can fake a login, logout, message or presence.
     */
    public static final String PERMISSION = "com.tordabex.litemess.permission.BROADCAST";

    /**
     * Time of the last login call; a call within LOGIN_CALL_INTERVAL of it is dropped, so that the
     * network broadcasts that come in bursts start one login, not several.
     */
    public static long lastCallLogin = 0L;
    private static final long LOGIN_CALL_INTERVAL = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_LOGIN.equals(action)) {
            new AsynConnectAndLogin(context.getApplicationContext(), intent.getStringExtra(EXTRA_USERNAME),
                    intent.getStringExtra(EXTRA_PASSWORD)).execute();
        } else if (ACTION_LOGOUT.equals(action)) {
            ChatEngine.getInstance().disconnect();
        }
    }

    public static void sendGeneralBroadCast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    public static synchronized void sendLoginBroadCast(Context context, String username, String password) {
        long now = System.currentTimeMillis();
        if (now - lastCallLogin < LOGIN_CALL_INTERVAL) {
            return;
        }
        lastCallLogin = now;
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        context.sendBroadcast(intent);
    }

    public static void sendMessageBroadCast(Context context, LITEMessage message) {
        Intent intent = new Intent("com.tpq.qchat.newmessage");
        intent.putExtra(Global.KEY_GET_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void sendTypingBroadCast(Context context, String typingId, boolean isTyping) {
        Intent intent = new Intent("com.tpq.qchat.typingmessage");
        intent.putExtra("com.tpq.qchat.typing_typingid", typingId);
        intent.putExtra("com.tpq.qchat.typing_istyping", isTyping);
        context.sendBroadcast(intent);
    }

    public static void sendPresenceBroadcast(Context context, String contactId, boolean isOnline) {
        Intent intent = new Intent("com.tpq.qchat.presence");
        intent.putExtra("contactId", contactId);
        intent.putExtra("isOnline", isOnline);
        context.sendBroadcast(intent);
    }

    public static void sendCancelNotifBroadCast(Context context, String partnerId) {
        Intent intent = new Intent("com.tpq.qchat.cancelnotification");
        intent.putExtra(Global.KEY_GET_PARTNER_ID, partnerId);
        context.sendBroadcast(intent);
    }
}
