package com.tordabex.litemess.Controllers.Utils;

import android.util.Log;

import com.tordabex.litemess.Controllers.ChatEngine;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Keeps ChatEngine's logged flag in step with the connection when it drops and when Smack
 * reconnects it by itself.
 */
public class LITEConnectionListener implements ConnectionListener {
    final String TAG = LITEConnectionListener.class.getCanonicalName();

    @Override
    public void connectionClosed() {
        Log.d(TAG, "connection closed");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.d(TAG, "connection closed on error: " + e);
        ChatEngine.getInstance().isLogged = false;
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
        ChatEngine.getInstance().isLogged = true;
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(TAG, "reconnection failed: " + e);
    }
}
