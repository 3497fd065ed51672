/*
 * Binds one chat partner to the chat object that the ChatEngine singleton holds for that id, and
 * sends text through it, reporting any failure as false rather than as an exception.
 */
package com.tordabex.litemess.Controllers;

import android.content.Context;

import com.tordabex.litemess.Controllers.Utils.NetworkStatus;

import org.jivesoftware.smack.Chat;

/**
 * A wrapper of Chat
 *
 */
public class LITEChatManager {
    private Chat mChat;

    private Context mContext;
    private String partnerId;

    public LITEChatManager(Context context, String contactId) {
        this.partnerId = contactId;
        this.mContext = context;
        mChat = ChatEngine.getInstance().getChatInstance(partnerId);
    }

    public boolean sendMessage(String message) {

        try {
            mChat.sendMessage(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Check ability to send message
     */
    public boolean canSendMessage() {
        // Needs both a network connection and the ChatEngine login flag; it only checks and sends
        // nothing.
        return NetworkStatus.getNetworkStatus(mContext) != NetworkStatus.TYPE_NOT_CONNECTED
                && ChatEngine.getInstance().isLogged;
    }
}
