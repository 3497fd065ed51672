/*
 * Drives the home screen through the chat server that startServer brings up. Two peers message
 * alice, and the test checks that the conversation list keeps one row per partner with the newest
 * on top. An unread row shows in bold under the roster name, and a tap opens the chat and then
 * drops the bold. A long press plus the delete item removes a partner from both the list and the
 * stored history. The helpers rows and partnerAt read the list's adapter, so waitFor can poll
 * until messages that arrive on other threads show up.
 */
package com.tordabex.litemess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Models.LITEMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
    /**
     * Rows carry full addresses with the server's domain, so the peers made as bob and carol are
     * matched against these.
     */
    static final String BOB = "bob@chat.facebook.com", CAROL = "carol@chat.facebook.com";

    @Test
    public void conversationsNewestFirstUnreadBoldDeletableAndOpenChats() throws Exception {
        startServer();
        Peer bob = peer("bob", "bob-pw");
        Peer carol = peer("carol", "carol-pw");
        final ActivityHome home = login("alice", "alice-pw");
        final ListView list = (ListView) home.findViewById(R.id.home_lvMessages);

        bob.send("alice", "hello from bob");
        waitFor("bob's row", rows(list, 1));
        carol.send("alice", "hello from carol");
        waitFor("carol's row", rows(list, 2));
        // Carol wrote last, so she is on top at position 0.
        assertEquals(CAROL, partnerAt(list, 0));
        // A null convertView makes the adapter build a fresh row, so the view reflects the
        // adapter's current state.
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.homemessageitem_tvName);
        assertEquals("Carol Cole", name.getText().toString());
        assertEquals(Typeface.BOLD, name.getTypeface().getStyle());

        bob.send("alice", "bob again");
        waitFor("bob's row on top", new Callable<Boolean>() {
            public Boolean call() {
                return BOB.equals(partnerAt(list, 0));
            }
        });
        // Bob's second message moved his row up rather than adding one, so the count stays 2.
        assertEquals(2, list.getAdapter().getCount());

        // a tap opens the chat, which marks the conversation seen
        shadowOf(list).performItemClick(1);
        // Position 1 is carol now that bob is on top.
        ActivityChat chat = next(home, ActivityChat.class);
        assertEquals(CAROL, chat.getIntent().getStringExtra("id"));
        waitFor("carol's row in normal type", new Callable<Boolean>() {
            public Boolean call() {
                TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.homemessageitem_tvName);
                // Normal type may come as no typeface at all, hence the null check.
                return name.getTypeface() == null || !name.getTypeface().isBold();
            }
        });

        // long press selects; delete removes the conversation from the list and the history
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // A fresh menu filled by onCreateOptionsMenu shows which items the current selection makes
        // visible.
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_delete);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(CAROL, partnerAt(list, 0));
        for (LITEMessage m : LITEHistoryService.getInstance(null, null).mDBHelper.getAllMessages()) {
            assertFalse(BOB.equals(m.getPartnerId()));
        }
        menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        // The delete item hides again once the selected conversation is gone.
        assertFalse(menu.findItem(R.id.action_delete).isVisible());

        shadowOf(home).clickMenuItem(R.id.action_contacts);
        next(home, ActivityContact.class);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        next(home, ActivitySetting.class);
    }

    static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == count;
            }
        };
    }

    static String partnerAt(ListView list, int position) {
        return ((LITEMessage) list.getAdapter().getItem(position)).getPartnerId();
    }
}
