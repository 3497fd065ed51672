package com.tordabex.litemess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.Views.Adapter.ContactAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestBase {

    @Test
    public void contactsSearchPresenceFilterFavouritesAndChat() throws Exception {
        startServer();
        Peer bob = peer("bob", "bob-pw");
        ActivityHome home = login("alice", "alice-pw");
        waitForContacts(3);
        shadowOf(home).clickMenuItem(R.id.action_contacts);
        ActivityContact contacts = next(home, ActivityContact.class);
        final ListView list = (ListView) contacts.findViewById(R.id.contact_lvContacts);
        EditText search = (EditText) contacts.findViewById(R.id.contact_edtSearch);
        Spinner presence = (Spinner) contacts.findViewById(R.id.contact_spnPresence);
        // Before any filter is set, all three roster contacts are listed in this order.
        assertEquals("Bob Baker, Carol Cole, Dave Dunn", names(list));

        // "CA" matches only Carol Cole, so the search ignores case; clearing the field brings back
        // the full list.
        search.setText("CA");
        assertEquals("Carol Cole", names(list));
        search.setText("");
        assertEquals("Bob Baker, Carol Cole, Dave Dunn", names(list));

        // The online filter must follow live presence. Only bob is logged in, so he alone shows,
        // and after his connection closes the list is empty.
        presence.setSelection(ContactAdapter.SHOW_ONLINE);
        waitFor("only bob online", shows(list, "Bob Baker"));
        bob.close();
        waitFor("bob gone from online", shows(list, ""));
        presence.setSelection(ContactAdapter.SHOW_ALL);
        waitFor("all again", shows(list, "Bob Baker, Carol Cole, Dave Dunn"));

        // long press selects Dave; a search that moves him to the top keeps him selected; the
        // action marks him favourite and shows his star
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        // The search leaves Dave as the only row, at the top, where the favourite action must
        // still apply to him.
        search.setText("dun");
        shadowOf(contacts).clickMenuItem(R.id.action_favorite);
        search.setText("");
        // After the search is cleared, Dave (row 2) shows the star and Carol (row 1) does not.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list)
                .findViewById(R.id.contactitem_ivFavorite).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.contactitem_ivFavorite).getVisibility());
        presence.setSelection(ContactAdapter.SHOW_FAVORITE);
        waitFor("only dave", shows(list, "Dave Dunn"));
        // The favourite is stored in the database by Dave's full address.
        waitFor("dave stored as favourite", new Callable<Boolean>() {
            public Boolean call() {
                return LITEHistoryService.getInstance(null, null).mDBHelper.getListFavorites().contains("dave@chat.facebook.com");
            }
        });

        // the star is kept for the account: log out, in again
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // Logging out through the settings row and signing in again starts a new session for the
        // same account, so the star must come back from storage.
        clickPreference(next(home, ActivitySetting.class), "com.tordabex.litemess.setting.actionLogout");
        home = login("alice", "alice-pw");
        waitForContacts(3);
        shadowOf(home).clickMenuItem(R.id.action_contacts);
        contacts = next(home, ActivityContact.class);
        ListView again = (ListView) contacts.findViewById(R.id.contact_lvContacts);
        ((Spinner) contacts.findViewById(R.id.contact_spnPresence)).setSelection(ContactAdapter.SHOW_FAVORITE);
        waitFor("dave still favourite", shows(again, "Dave Dunn"));

        // Tapping the only favourite row opens the chat with Dave's address as the "id" extra.
        shadowOf(again).performItemClick(0);
        assertEquals("dave@chat.facebook.com", next(contacts, ActivityChat.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void aRosterEntryWithoutANameIsListedByItsAddress() throws Exception {
        startServer();
        ActivityHome home = login("alice", "alice-pw");
        waitForContacts(3);
        // A roster entry is created with no name and no groups, so the app has only its address to
        // show.
        ChatEngine.getInstance().getConnection().getRoster().createEntry("erin@chat.facebook.com", null, null);
        waitFor("erin on the roster", new Callable<Boolean>() {
            public Boolean call() {
                // Reading the roster again on each poll lets the count reach 4 once the new entry
                // has arrived.
                LITEContactService.destroyInstance(); // read the roster again
                return LITEContactService.getInstance().getContacts().size() == 4;
            }
        });
        shadowOf(home).clickMenuItem(R.id.action_contacts);
        ListView list = (ListView) next(home, ActivityContact.class).findViewById(R.id.contact_lvContacts);
        // The entry without a name is listed by its bare address, here after the three named
        // contacts.
        assertEquals("Bob Baker, Carol Cole, Dave Dunn, erin@chat.facebook.com", names(list));
    }

    /**
     * Joins the display names of the adapter's items in order with ", " between them; an empty
     * list gives "".
     */
    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(((LITEContact) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names.toString();
    }

    /**
     * A waitFor condition that holds when the list shows exactly the given names; "" means an
     * empty list.
     */
    static Callable<Boolean> shows(final ListView list, final String names) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return names.equals(names(list));
            }
        };
    }
}
