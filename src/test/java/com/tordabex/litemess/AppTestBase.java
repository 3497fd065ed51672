package com.tordabex.litemess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Services.LITEMainService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import chatserver.StandInChatServer;

/**
 * What the tests share: the app's static state reset between tests (Robolectric keeps the classes
 * loaded), the host's part as Android does it (one LITEMainService, finished activities destroyed),
 * waiting while the main looper runs, and every chat connection of a test closed at its end.
 */
public abstract class AppTestBase {
    protected Application app;
    private StandInChatServer server;
    private ServiceController<LITEMainService> service;
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final ConnectionCreationListener connectionTracker = new ConnectionCreationListener() {
        public void connectionCreated(Connection connection) {
            connections.add(connection);
        }
    };

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        LITEMainService.isRunning = false;
        GlobalBroadcast.lastCallLogin = 0;
        ActivityChat.currentChattingId = null;
        ChatEngine.destroyInstance();
        LITEHistoryService.destroyInstance();
        LITEContactService.destroyInstance();
        Connection.addConnectionCreationListener(connectionTracker);
    }

    /**
     * Closes every chat connection that the test made (the app's, left-over ones and the peers')
     * before the server stops, so none comes back into a later test. A disconnect that hangs (Smack's
     * packet writer can miss its shutdown wake-up) is given 5 s; stopping the server ends it.
     */
    @After
    public void stopAll() throws Exception {
        Connection.removeConnectionCreationListener(connectionTracker);
        List<Thread> closing = new ArrayList<Thread>();
        for (final Connection connection : connections) {
            Thread thread = new Thread() {
                public void run() {
                    connection.disconnect();
                }
            };
            thread.setDaemon(true);
            thread.start();
            closing.add(thread);
        }
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : closing) {
            thread.join(Math.max(1, end - System.currentTimeMillis()));
        }
        if (server != null) {
            server.stop();
        }
    }

    protected void startServer() throws Exception {
        server = StandInChatServer.start();
    }

    /** Stops the chat server, as when it can't be reached; startServer starts it again. */
    protected void stopServer() {
        server.stop();
        server = null;
    }

    /** Logs a second client in; it is closed after the test. */
    protected Peer peer(String user, String password) throws Exception {
        return new Peer(user, password);
    }

    /**
     * Starts the app from its launcher entry; starts LITEMainService as the host would: created
     * once, then only started again (other services that libraries ask for are not run).
     */
    protected ActivityLogin launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityLogin login = start(Robolectric.buildActivity(ActivityLogin.class, launcher));
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && LITEMainService.class.getName().equals(started.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(LITEMainService.class, started).create();
                }
                service.startCommand(0, 1);
            }
        }
        return login;
    }

    /** Sets an activity up and keeps its controller, so that it is destroyed once it finishes. */
    private <T extends Activity> T start(ActivityController<T> controller) {
        activities.add(controller);
        return controller.setup().get();
    }

    /** Destroys the activities that have finished, as the host does after finish(). */
    private void destroyFinished() {
        for (Iterator<ActivityController<?>> i = activities.iterator(); i.hasNext(); ) {
            ActivityController<?> controller = i.next();
            if (controller.get().isFinishing()) {
                controller.close();
                i.remove();
            }
        }
    }

    /** Launches the app, signs in on the login screen and waits for the home screen. */
    protected ActivityHome login(String user, String password) throws Exception {
        final ActivityLogin login = launch();
        GlobalBroadcast.lastCallLogin = 0; // a user taps later than the service's own login calls
        ((EditText) login.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnSignin).performClick();
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return next(login, ActivityHome.class);
    }

    /** Waits until Smack has the roster that the login asked for (three contacts for alice). */
    protected void waitForContacts(final int count) throws Exception {
        waitFor("the roster", new Callable<Boolean>() {
            public Boolean call() {
                return LITEContactService.getInstance().getContacts().size() == count;
            }
        });
    }

    /** Opens the chat with a contact, as a tap on a phone (touch mode) does. */
    protected ActivityChat openChat(String id) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return start(Robolectric.buildActivity(ActivityChat.class, new Intent(app, ActivityChat.class).putExtra("id", id)));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            destroyFinished();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        destroyFinished();
    }

    /** A second client of the chat server, as the app's contact. */
    protected static class Peer {
        final XMPPConnection connection;
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

        Peer(String user, String password) throws Exception {
            ConnectionConfiguration config = new ConnectionConfiguration(StandInChatServer.DOMAIN, StandInChatServer.PORT);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            connection = new XMPPConnection(config);
            connection.connect();
            connection.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    messages.add((Message) packet);
                }
            }, new PacketTypeFilter(Message.class));
            connection.login(user, password, "peer");
        }

        void send(String to, String body) {
            Message m = new Message(to + "@" + StandInChatServer.DOMAIN, Message.Type.chat);
            m.setBody(body);
            connection.sendPacket(m);
        }

        /** A chat state (composing, active) as a message without body. */
        void sendState(String to, String state) {
            Message m = new Message(to + "@" + StandInChatServer.DOMAIN, Message.Type.chat);
            m.addExtension(new DefaultPacketExtension(state, "http://jabber.org/protocol/chatstates"));
            connection.sendPacket(m);
        }

        Callable<Boolean> sees(final String user, final boolean available) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    Presence p = connection.getRoster().getPresence(user + "@" + StandInChatServer.DOMAIN);
                    return p.isAvailable() == available;
                }
            };
        }

        void close() {
            connection.disconnect();
        }
    }

    /** Clicks a preference's row in the settings list, as a tap does. */
    protected void clickPreference(ActivitySetting setting, String key) {
        ListView list = setting.getListView();
        Object preference = setting.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Takes the activity that the given one started, checks its class and starts it. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + cls.getSimpleName() + " started", intent != null
                && cls.getName().equals(intent.getComponent().getClassName()));
        T next = start(Robolectric.buildActivity(cls, intent));
        destroyFinished();
        return next;
    }
}
