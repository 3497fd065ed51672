package com.tordabex.litemess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Models.LITEMessage;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {
    /**
     * Bob's full address, which the app uses as the chat id, history partner and intent extra;
     * peer() itself takes only the local part.
     */
    static final String BOB = "bob@chat.facebook.com";
    Peer bob;
    ActivityChat chat;
    ListView list;

    /**
     * Bob logs in before alice, so his presence is already available when her chat opens; the
     * online subtitle check relies on this.
     */
    @Before
    public void loginAndPeer() throws Exception {
        startServer();
        bob = peer("bob", "bob-pw");
        login("alice", "alice-pw");
    }

    void openChat() {
        chat = openChat(BOB);
        list = (ListView) chat.findViewById(R.id.chat_lvMessages);
    }

    @Test
    public void historyShowsTheLastPageThenOlderPagesOnScrollingUp() throws Exception {
        // Timestamps 0 to 29 give the messages a fixed order from oldest (m0) to newest (m29).
        for (int i = 0; i < 30; i++) {
            LITEMessage m = message("m" + i, BOB, LITEMessage.Status.Incomming);
            m.setTimeStamp(i);
            LITEHistoryService.getInstance(null, null).addMessage(m);
        }
        openChat();
        // Only the newest 25 of the 30 are on the first page, m5 to m29, which leaves m0 to m4 to
        // load later.
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("m5", content(0));
        assertEquals("m29", content(24));

        // Each pass scrolls to the top row and runs the looper until layout has settled. After all
        // three passes every stored message must be listed.
        for (int scroll = 0; scroll < 3; scroll++) {
            list.setSelection(0);
            waitFor("the list to lay out", new Callable<Boolean>() {
                public Boolean call() {
                    return !list.isLayoutRequested();
                }
            });
        }
        assertEquals(30, list.getAdapter().getCount());
        HashSet<String> contents = new HashSet<String>();
        for (int i = 0; i < 30; i++) {
            contents.add(content(i));
        }
        // Thirty distinct contents means loading the older page added no row twice, and m0 at the
        // top means that page went in above the rows already shown.
        assertEquals(30, contents.size());
        assertEquals("m0", content(0));
    }

    @Test
    public void sendReceiveTypingAndPresence() throws Exception {
        openChat();
        assertEquals("Bob Baker", chat.getSupportActionBar().getTitle());
        assertEquals(chat.getString(R.string.status_online), chat.getSupportActionBar().getSubtitle());

        EditText text = (EditText) chat.findViewById(R.id.chat_edtMessage);
        // A whitespace-only text is tapped first. Bob's first message must still be "hi bob" and
        // the list must hold exactly one row, so the blank text is neither sent nor stored.
        text.setText("  ");
        chat.findViewById(R.id.chat_ivSend).performClick();
        text.setText("hi bob");
        chat.findViewById(R.id.chat_ivSend).performClick();
        // If nothing arrives within 10 s, poll returns null and the next line fails with a
        // NullPointerException rather than an assertion message.
        Message got = bob.messages.poll(10, TimeUnit.SECONDS);
        assertEquals("hi bob", got.getBody());
        waitFor("the sent text in the list", rows(1));
        LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
        // Sent rows are aligned right; the mask drops any vertical gravity bits before comparing.
        assertEquals(Gravity.RIGHT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(LITEMessage.Status.Outgoing,
                LITEHistoryService.getInstance(null, null).getMessagesByFriendID(BOB).get(0).getStatus());
        assertEquals("", text.getText().toString());

        final TextView typing = (TextView) chat.findViewById(R.id.chat_tvComposing);
        // A chat state is a message without a body. "composing" must show the typing line with
        // bob's display name, and "active" must empty it again.
        bob.sendState("alice", "composing");
        waitFor("typing", new Callable<Boolean>() {
            public Boolean call() {
                return typing.getText().toString().equals(chat.getString(R.string.typing, "Bob Baker"));
            }
        });
        bob.sendState("alice", "active");
        waitFor("typing to clear", new Callable<Boolean>() {
            public Boolean call() {
                return typing.getText().length() == 0;
            }
        });

        bob.send("alice", "hi alice");
        waitFor("the reply in the list", rows(2));
        assertEquals("hi alice", content(1));
        // The reply is the second stored row and must be marked seen, because the chat with bob is
        // open when it arrives.
        waitFor("the reply stored as seen", new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<LITEMessage> stored = LITEHistoryService.getInstance(null, null).mDBHelper.getAllMessages();
                return stored.size() == 2 && stored.get(1).isSeen();
            }
        });

        // Closing bob's connection must turn the action bar subtitle to offline without any action
        // from alice.
        bob.close();
        waitFor("bob offline", new Callable<Boolean>() {
            public Boolean call() {
                return chat.getString(R.string.status_offline).equals(chat.getSupportActionBar().getSubtitle());
            }
        });
    }

    @Test
    public void aSentMessageEditedThenDeletedChangesTheCachedHistory() throws Exception {
        // This test does not open the chat. It stores a message sent by alice's own connection
        // user, then edits and deletes the copy read back from the database, and the history
        // cached for bob must follow each change.
        final LITEHistoryService history = LITEHistoryService.getInstance(null, null);
        history.addMessage(message("draft", ChatEngine.getInstance().getConnection().getUser(), LITEMessage.Status.Outgoing));
        LITEMessage stored = history.mDBHelper.getAllMessages().get(0); // the same message, read back
        stored.setContent("fixed");
        history.updateMessage(stored);
        waitFor("the edit in the partner's history", new Callable<Boolean>() {
            public Boolean call() {
                return history.getMessagesByFriendID(BOB).get(0).getContent().equals("fixed");
            }
        });
        history.deleteMessage(stored);
        waitFor("the message gone from the partner's history", new Callable<Boolean>() {
            public Boolean call() {
                return history.getMessagesByFriendID(BOB).isEmpty();
            }
        });
    }

    @Test
    public void afterTheServerClosesTheConnectionAndTheServiceLogsInAgainMessagesGoThrough() throws Exception {
        openChat();
        EditText text = (EditText) chat.findViewById(R.id.chat_edtMessage);
        text.setText("before");
        chat.findViewById(R.id.chat_ivSend).performClick();
        assertEquals("before", bob.messages.poll(10, TimeUnit.SECONDS).getBody());

        ChatEngine.getInstance().getConnection().disconnect(); // what Smack does when the server ends the stream
        // Cleared, as AppTestBase.login does before its tap, so that the login the broadcast leads
        // to is not held back by an earlier one.
        GlobalBroadcast.lastCallLogin = 0;
        // The network-state broadcast is what makes the app log in again here; the chat's status
        // bar then shows login_success.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        final TextView status = (TextView) chat.findViewById(R.id.chat_tvStatus);
        waitFor("the new login", new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(chat.getString(R.string.login_success));
            }
        });
        text.setText("after");
        chat.findViewById(R.id.chat_ivSend).performClick();
        Message got = bob.messages.poll(10, TimeUnit.SECONDS);
        // The null check turns a missing message into an assertion failure that shows null,
        // instead of a NullPointerException.
        assertEquals("after", got == null ? null : got.getBody());
    }

    @Test
    public void sendWhenLoggedOutShowsToastAndStoresNothing() throws Exception {
        openChat();
        // With the engine disconnected, a send must only show the toast and must leave bob's
        // history empty.
        ChatEngine.getInstance().disconnect();
        ((EditText) chat.findViewById(R.id.chat_edtMessage)).setText("lost");
        chat.findViewById(R.id.chat_ivSend).performClick();
        assertEquals(chat.getString(R.string.can_not_send_message), ShadowToast.getTextOfLatestToast());
        assertTrue(LITEHistoryService.getInstance(null, null).getMessagesByFriendID(BOB).isEmpty());
    }

    @Test
    public void emojiPanelOpensPutsEmojiInTheTextAndBackClosesIt() {
        openChat();
        View panel = chat.findViewById(R.id.chat_layoutEmotion);
        chat.findViewById(R.id.chat_ivEmotion).performClick();
        assertTrue(panel.getLayoutParams().height > 0);
        // Character.toChars turns the supplementary code point into a two-char surrogate pair, so
        // the field must hold exactly that one emoji.
        chat.onEmojiconClicked(Emojicon.fromCodePoint(0x1f604));
        assertEquals(new String(Character.toChars(0x1f604)),
                ((EditText) chat.findViewById(R.id.chat_edtMessage)).getText().toString());
        // The second tap closes the panel, and the third opens it again so that Back has an open
        // panel to close.
        chat.findViewById(R.id.chat_ivEmotion).performClick();
        assertEquals(0, panel.getLayoutParams().height);
        chat.findViewById(R.id.chat_ivEmotion).performClick();
        // Back returns true and only closes the panel; the activity must not finish.
        assertTrue(chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, panel.getLayoutParams().height);
        assertFalse(chat.isFinishing());
    }

    @Test
    public void statusBarFollowsLoginAndNetworkAndRetriesOnTap() throws Exception {
        openChat();
        View bar = chat.findViewById(R.id.chat_layoutStatus);
        TextView status = (TextView) chat.findViewById(R.id.chat_tvStatus);
        assertEquals(View.GONE, bar.getVisibility());

        // waitFor with trueCall does not poll anything; it only runs the looper once so the
        // receivers handle the broadcast before the checks.
        app.sendBroadcast(new Intent("com.tpq.qchat.network.disconnected"));
        waitFor("the broadcast", trueCall());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(chat.getString(R.string.login_no_network), status.getText().toString());

        app.sendBroadcast(new Intent("doLogin.failed"));
        waitFor("the broadcast", trueCall());
        assertEquals(chat.getString(R.string.login_failed), status.getText().toString());
        // The engine is disconnected and lastCallLogin cleared before the tap on the status text,
        // so the retry has to make a real new login.
        ChatEngine.getInstance().disconnect();
        GlobalBroadcast.lastCallLogin = 0;
        status.performClick();
        final Peer watcher = bob;
        // Success needs both the engine's logged-in flag and bob seeing alice available again on
        // his roster.
        waitFor("alice logged in again", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ChatEngine.getInstance().isLogged && watcher.sees("alice", true).call();
            }
        });
        waitFor("the bar to hide", new Callable<Boolean>() {
            public Boolean call() {
                // Each check moves the main looper's clock forward 3 s, so anything the app posted
                // with a delay to hide the bar gets to run.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
                return chat.findViewById(R.id.chat_layoutStatus).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void optionsInviteSendsTheInvitationAndProfileOpensAView() throws Exception {
        openChat();
        // In the options dialog, item 0 sends the invitation and item 1 opens the profile.
        shadowOf(chat).clickMenuItem(R.id.action_options);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        Message got = bob.messages.poll(10, TimeUnit.SECONDS);
        assertEquals(chat.getString(R.string.invitation_message,
                "https://play.google.com/store/apps/details?id=" + chat.getPackageName()), got.getBody());

        shadowOf(chat).clickMenuItem(R.id.action_options);
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The profile link is built from bob's local part only.
        assertEquals("fb://profile/bob", view.getDataString());
    }

    /** A text message of the chat with bob, as the app stores it. */
    static LITEMessage message(String content, String sender, LITEMessage.Status status) {
        LITEMessage m = new LITEMessage();
        m.setContent(content);
        m.setPartnerId(BOB);
        m.setSender(sender);
        m.setStatus(status);
        m.setType(LITEMessage.Type.Text);
        m.setUniqueId(GlobalUtils.getUID());
        return m;
    }

    /**
     * Reads the content of the adapter's item at position i, which is a LITEMessage; the adapter's
     * order is what the list shows.
     */
    String content(int i) {
        return ((LITEMessage) list.getAdapter().getItem(i)).getContent();
    }

    /**
     * A condition for waitFor that holds once the adapter has exactly count rows.
     */
    Callable<Boolean> rows(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        };
    }

    /**
     * Always true, so waitFor returns after a single looper pass and a clean-up of finished
     * activities.
     */
    static Callable<Boolean> trueCall() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        };
    }
}
