/*
 * Exercises signing in and staying signed in against the server from startServer. It covers a good
 * login that saves the account, a wrong password that returns the login screen to its unlocked
 * state, and logout from settings. It also covers a network drop and return that make the app log
 * out and then log in once, a failed connect that does not block the next login, and
 * LITEConnectionListener changing ChatEngine's isLogged only for the engine's own connection.
 * Peers watch alice's presence so the checks see what the server sees, and broadcasts counts the
 * intents Robolectric recorded for the app.
 */
package com.tordabex.litemess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.LITEConnectionListener;
import com.tordabex.litemess.Controllers.Utils.StringEncryption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Before
    public void start() throws Exception {
        // Every test needs the server; the test of an unreachable server stops and restarts it
        // itself.
        startServer();
    }

    @Test
    public void goodLoginOpensHomeAndShowsTheUserAvailable() throws Exception {
        Peer bob = peer("bob", "bob-pw");
        login("alice", "alice-pw");
        // Another account seeing alice available proves the server has her online, not just the
        // app.
        waitFor("bob to see alice", bob.sees("alice", true));

        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("alice", saved.getString("username", ""));
        // The password is stored encrypted, and decrypting it with the app's key must give back
        // the typed one.
        assertEquals("alice-pw", StringEncryption.decrypt(saved.getString("password", ""), "ENCRYPTION_KEY_PLACEHOLDER"));
        waitForContacts(3);
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndUnlocks() throws Exception {
        final ActivityLogin login = launch();
        // The logging broadcast alone, with no login started, must lock the button and change its
        // label.
        app.sendBroadcast(new Intent("doLogin.logging"));
        waitFor("the login screen to lock", new Callable<Boolean>() {
            public Boolean call() {
                return !login.findViewById(R.id.btnSignin).isEnabled();
            }
        });
        assertEquals(login.getString(R.string.login_logging),
                ((TextView) login.findViewById(R.id.btnSignin)).getText().toString());

        ((EditText) login.findViewById(R.id.edtUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("wrong");
        // A wrong password must end with login_failed in the status, the fields and button
        // unlocked, the label back to sign in and the screen still open.
        login.findViewById(R.id.btnSignin).performClick();
        final TextView status = (TextView) login.findViewById(R.id.login_tvStatus);
        waitFor("login_failed", new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(login.getString(R.string.login_failed));
            }
        });
        assertTrue(login.findViewById(R.id.edtUsername).isEnabled());
        assertTrue(login.findViewById(R.id.btnSignin).isEnabled());
        assertEquals(login.getString(R.string.login_signin),
                ((TextView) login.findViewById(R.id.btnSignin)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutFromSettingsLeavesTheUserUnavailable() throws Exception {
        Peer bob = peer("bob", "bob-pw");
        ActivityHome home = login("alice", "alice-pw");
        waitFor("bob to see alice", bob.sees("alice", true));

        shadowOf(home).clickMenuItem(R.id.action_settings);
        ActivitySetting setting = next(home, ActivitySetting.class);
        clickPreference(setting, "com.tordabex.litemess.setting.actionLogout");
        waitFor("bob to see alice go", bob.sees("alice", false));
        // Logout clears the username to an empty string rather than removing it; a removed key
        // would give the null default here.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("username", null));
        next(setting, ActivityLogin.class);
    }

    @Test
    public void serviceLogsOutWhenTheNetworkGoesAndInAgainWhenItComes() throws Exception {
        Peer bob = peer("bob", "bob-pw");
        login("alice", "alice-pw");
        waitFor("bob to see alice", bob.sees("alice", true));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A disconnected wifi network as the active one, plus the state-change broadcast, is how
        // the app learns the network is gone.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor("bob to see alice go", bob.sees("alice", false));
        assertFalse(ChatEngine.getInstance().isLogged);

        // the network comes back with a burst of broadcasts: one login with the saved account
        shadowOf(cm).setActiveNetworkInfo(connected);
        // Clears lastCallLogin so an earlier login's time cannot hold back this one; the two
        // broadcasts that follow must still yield a single ACTION_LOGIN.
        GlobalBroadcast.lastCallLogin = 0;
        // Drops the intents recorded so far, so the count at the end covers only this burst.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor("bob to see alice back", bob.sees("alice", true));
        assertTrue(ChatEngine.getInstance().isLogged);
        assertEquals(1, broadcasts(GlobalBroadcast.ACTION_LOGIN));
    }

    /** How many broadcasts with this action the app has sent. */
    int broadcasts(String action) {
        int count = 0;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) { // a synchronized list; Smack's threads broadcast too
            for (Intent intent : sent) {
                count += action.equals(intent.getAction()) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aLoginThatCannotReachTheServerLeavesTheNextOneFree() throws Exception {
        login("alice", "alice-pw");
        // The engine is disconnected before the server stops, so the next broadcast has to connect
        // anew and fails with doLogin.failed.
        ChatEngine.getInstance().disconnect();
        stopServer();
        GlobalBroadcast.lastCallLogin = 0;
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor("the login to fail", new Callable<Boolean>() {
            public Boolean call() {
                return broadcasts("doLogin.failed") > 0;
            }
        });

        // With the server back, a second reset and broadcast must log in, so the failed attempt
        // left nothing that blocks a new one.
        startServer();
        GlobalBroadcast.lastCallLogin = 0;
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitFor("the service to log in again", new Callable<Boolean>() {
            public Boolean call() {
                return ChatEngine.getInstance().isLogged;
            }
        });
    }

    @Test
    public void onlyTheEnginesLoggedInConnectionMovesItsLoginState() throws Exception {
        Peer bob = peer("bob", "bob-pw");
        ChatEngine engine = ChatEngine.getInstance();
        assertTrue(engine.connect(app));
        new LITEConnectionListener(engine.getConnection()).reconnectionSuccessful(); // back without a login
        new LITEConnectionListener(bob.connection).reconnectionSuccessful(); // a left-over connection
        // Neither reconnection may set isLogged: the engine's connection has no login yet and
        // bob's is not the engine's.
        assertFalse(engine.isLogged);

        assertTrue(engine.login(app, "alice", "alice-pw"));
        // An error on a connection other than the engine's must not log the engine out.
        new LITEConnectionListener(bob.connection).connectionClosedOnError(new IOException("gone"));
        assertTrue(engine.isLogged);
        new LITEConnectionListener(engine.getConnection()).connectionClosedOnError(new IOException("gone"));
        assertFalse(engine.isLogged);
        // After a real login, a reconnection of the engine's own connection sets isLogged back.
        new LITEConnectionListener(engine.getConnection()).reconnectionSuccessful();
        assertTrue(engine.isLogged);
    }
}
