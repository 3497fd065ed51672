/*
 * Keeps an in-memory list of roster contacts, built from the ChatEngine connection's roster and
 * marked with favorite flags read through the DBHelper shared with LITEHistoryService. The list
 * lives in a static field that is filled on the first getInstance and rebuilt by getContacts
 * whenever it is empty. Lookups and favorite or online changes act on that list, and favorite
 * changes are also written to the database on a background thread.
 */
package com.tordabex.litemess.Controllers.Services;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.DBHelper;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Models.LITEContact;

import java.util.ArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class LITEContactService {
	private static LITEContactService mQContactService;
	private static ArrayList<LITEContact> lstAllContacts;
	/**
	 * Reuses the history singleton's DBHelper; if that singleton does not exist yet, getInstance
	 * builds one with a null context and user id.
	 */
	DBHelper mDBHelper = LITEHistoryService.getInstance(null, null).mDBHelper;
	public static synchronized LITEContactService getInstance() {
		if (mQContactService == null) {
			mQContactService = new LITEContactService();
			lstAllContacts = new ArrayList<LITEContact>();
			mQContactService.getListFavoriteContacts();
			mQContactService.getContacts();
		}
		return mQContactService;
	}
	public static void destroyInstance() {
		mQContactService = null;
	}
	public ArrayList<LITEContact> getContacts() {
		// An empty result is not kept as a cache, so each call queries the roster again until at
		// least one contact is found.
		if (lstAllContacts == null || lstAllContacts.size() == 0) {
			lstAllContacts = getFriends();
		}
		return lstAllContacts;
	}
	private ArrayList<LITEContact> getFriends() {
		ArrayList<String> favoriteIds = getListFavoriteContacts();
		Roster roster = ChatEngine.getInstance().getConnection().getRoster();
		ArrayList<LITEContact> lstContacts = new ArrayList<LITEContact>();		
		for(RosterEntry entry : roster.getEntries()) {
			Presence presence = roster.getPresence(entry.getUser());
			String name = entry.getName() != null ? entry.getName() : entry.getUser();	//an entry without a name shows its address
			if(!name.toLowerCase().equals("facebook user")){	//skip placeholder "facebook user" entries
				LITEContact qContact = new LITEContact(entry.getUser(), name, presence.isAvailable());				
				// Favorite state comes only from the ids stored in the database, matched exactly
				// against the roster user string.
				if(favoriteIds.contains(qContact.getId())) {
					qContact.setFavorite(true);
				}
				lstContacts.add(qContact);
			}			
		}
		return lstContacts;
	}
	public LITEContact getContactByID(String id) {
		ArrayList<LITEContact> qContacts = getContacts();
		for (LITEContact qContact: qContacts) {
			// Both ids pass through GlobalUtils.getIdWithoutResource before comparing, so they may
			// differ in whatever that call removes and still match; the first match wins, and no
			// match gives null.
			if (GlobalUtils.getIdWithoutResource(qContact.getId()).equals(GlobalUtils.getIdWithoutResource(id))) {
				return qContact;			}
		}
		return null;
	}
	public void changeContactStatus(LITEContact contact, boolean isOnline) {
		// indexOf relies on LITEContact.equals; a contact not in the list is ignored.
		int idx = lstAllContacts.indexOf(contact);
		if (idx > -1) {
			lstAllContacts.get(idx).setOnline(isOnline);
		}		
	}
	
	public void addContactToFavorite(final String contactId) {
		LITEContact contact = getContactByID(contactId);
		if (contact != null) {
			int idx = lstAllContacts.indexOf(contact);
			if (idx > -1) {
				lstAllContacts.get(idx).setFavorite(true);
			}
		}new Thread(new Runnable() {
			@Override
			public void run() {
				// The database write runs on its own thread even when no in-memory contact
				// matched, so the favorite is still stored for later loads.
				mDBHelper.addNewFavorite(contactId);
			}
		}).start();
	}
	public void removeContactFromFavorite(final String contactId) {
		LITEContact contact = getContactByID(contactId);
		if (contact != null) {
			int idx = lstAllContacts.indexOf(contact);
			if (idx > -1) {
				lstAllContacts.get(idx).setFavorite(false);
			}
		}
		// Same order as addContactToFavorite: the in-memory flag is cleared first, then the delete
		// runs on a background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.deleteFavorite(contactId);
			}
		}).start();
	}
	public ArrayList<String> getListFavoriteContacts() {
		return mDBHelper.getListFavorites();
	}
}
