package com.tordabex.litemess.Controllers.Utils;

import android.util.Log;

import com.tordabex.litemess.Controllers.ChatEngine;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;

/**
 * Keeps ChatEngine's logged flag in step with the engine's own connection when it closes (Smack
 * also closes it when the server ends the stream) or drops, and when Smack reconnects it by
 * itself. A connection that the engine no longer holds, or one that comes back without a login,
 * changes nothing.
 */
public class LITEConnectionListener implements ConnectionListener {
    final String TAG = LITEConnectionListener.class.getCanonicalName();
    private final Connection mConnection;

    public LITEConnectionListener(Connection connection) {
        mConnection = connection;
    }

    @Override
    public void connectionClosed() {
        Log.d(TAG, "connection closed");
        markLoggedOut();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.d(TAG, "connection closed on error: " + e);
        markLoggedOut();
    }

    private void markLoggedOut() {
        ChatEngine engine = ChatEngine.getInstance();
        if (engine.getConnection() == mConnection) {
            engine.isLogged = false;
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
        ChatEngine engine = ChatEngine.getInstance();
        if (engine.getConnection() == mConnection && mConnection.isAuthenticated()) {
            engine.isLogged = true;
        }
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(TAG, "reconnection failed: " + e);
    }
}
