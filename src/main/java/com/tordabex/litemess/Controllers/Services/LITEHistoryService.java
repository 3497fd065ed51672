/*
 * Holds the chat history in memory, loaded from DBHelper at construction and kept in three views:
 * the full message list, a per-partner list map, and a list with one latest message per partner,
 * newest first. addMessage writes to the database, updates all three views and passes the message
 * to Observable observers. Update, seen and delete requests write the database on a new thread and
 * then patch the in-memory views. Chat screens page backwards through a partner's messages with
 * getListMessage, whose cursor is shared across calls, and settings are read once from the
 * database and cached.
 */
package com.tordabex.litemess.Controllers.Services;

import android.content.Context;
import android.util.Log;

import com.tordabex.litemess.Controllers.DBHelper;
import com.tordabex.litemess.Models.LITEMessage;
import com.tordabex.litemess.Models.LITESetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;

public class LITEHistoryService extends Observable {
	private static LITEHistoryService mQHistory;
	/**
	 * Page size for getListMessage: at most 25 messages per call.
	 */
	final int LOADMORE = 25;

	public DBHelper mDBHelper;

	Context mContext;

	private ArrayList<LITEMessage> listAllMessages;

	private HashMap<String, ArrayList<LITEMessage>> hashMessagesByFriendID;

	private ArrayList<LITEMessage> listLastMessage;
	
	private ArrayList<LITESetting> lstSetting;

	public LITEHistoryService(Context context, String userId) {
		mDBHelper = new DBHelper(context, userId);
		this.mContext = context;
		listAllMessages = new ArrayList<LITEMessage>();
		hashMessagesByFriendID = new HashMap<String, ArrayList<LITEMessage>>();
		listLastMessage = new ArrayList<LITEMessage>();
		// The lists must exist before this call: getAllMessagesFromDB loads only when
		// listAllMessages is empty, and the loop below then indexes each loaded message in load
		// order.
		getAllMessagesFromDB();
		for (LITEMessage message : listAllMessages) {
			addMessageToHashMap(message);
			addMessageToListLastMessage(message);
		}
		getListSetting();
	}

	public static synchronized LITEHistoryService getInstance(Context context,
			String userId) {
		if (mQHistory == null) {
			mQHistory = new LITEHistoryService(context, userId);
		}
		return mQHistory;
	}

	public static void destroyInstance() {
		mQHistory = null;
	}
	public synchronized void addMessage(LITEMessage message) {
		mDBHelper.addNewMessage(message);
		addMessageToHashMap(message);
		addMessageToListLastMessage(message);
		listAllMessages.add(message);
		// Observable only delivers notifyObservers after setChanged, so the two calls stay
		// together and in this order.
		setChanged();
		notifyObservers(message);
	}
	public void updateMessage(final LITEMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.updateMessage(message);					
				// The database write runs outside the lock; only the in-memory replacement holds
				// the instance monitor, the same one the synchronized methods use.
				synchronized (LITEHistoryService.this) {
					updateMessageInHashMap(message);
					for (LITEMessage _message: listAllMessages) {
						if (_message.getUniqueId().equals(message.getUniqueId())) {
							// Breaking right after the removal keeps the for-each from continuing
							// over the modified list; the updated message ends up at the end of
							// listAllMessages.
							listAllMessages.remove(_message);
							listAllMessages.add(message);
							break;
						}
					}
				}
			}
		}).start();
	}
	public void updateSeenMessage(final ArrayList<LITEMessage> messages)
	{
				
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < messages.size(); i++) {
					LITEMessage qMessage = messages.get(i);
					qMessage.setSeen(true);	
					mDBHelper.updateMessage(qMessage);					
					updateMessageInHashMap(qMessage);
					// Polls indexOf every 100 ms, at most 20 times, in case an equal message is
					// not in listAllMessages yet; after 2000 ms the in-memory flag there stays
					// unset.
					int _time = 0;
					int _index = -1;
					while(_index == -1 && _time < 2000) {	//wait for 2s to update flag seen
						_index = listAllMessages.indexOf(qMessage);
						if(_index > -1){
							listAllMessages.get(_index).setSeen(true);
							Log.d("Update","@@@Update list message OK");
						}
						else{
							try {
								Thread.sleep(100);
								_time += 100;
							} catch (Exception e) {}
						}						
					}
				}								
			}
		}).start();
	}
	public void deleteMessage(final LITEMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.deleteMessage(message);
				synchronized (LITEHistoryService.this) {
					deleteMessageInHashMap(message);
					listAllMessages.remove(message);
				}
			}
		}).start();
	}
	public synchronized void deleteMessagesByFriendId(String friendId) {
		try {
			ArrayList<LITEMessage> messages = new ArrayList<LITEMessage>();
			// A copy of the partner's list is iterated, so the loop is not affected by the
			// removals; the map entry and the database rows are dropped afterwards.
			messages.addAll(getMessagesByFriendID(friendId));
			if (messages != null) {
				for (LITEMessage message: messages) {
					try {
						listAllMessages.remove(message);
						listLastMessage.remove(message);
					} catch (Exception e) {
					}
				}
			}
			if (hashMessagesByFriendID.containsKey(friendId)) {
				hashMessagesByFriendID.remove(friendId);
			}	
			mDBHelper.deleteMessagesByFriendId(friendId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public ArrayList<LITEMessage> getAllMessagesFromDB() {
		// Only an empty cache triggers a database read; otherwise the same list object is
		// returned.
		if (listAllMessages == null || listAllMessages.size() == 0) {
			listAllMessages = mDBHelper.getAllMessages();
		}
		return listAllMessages;
	}

	public ArrayList<LITEMessage> getMessagesByFriendID(String friendID) {
		Log.d("TAG", "Get message by friend ID");
		// Returns the map's live list, or a fresh empty list that is not stored when the partner
		// has no messages.
		ArrayList<LITEMessage> messages = hashMessagesByFriendID.get(friendID);
		if (messages == null)
			messages = new ArrayList<LITEMessage>();
		return messages;
	}

	/**
	 * Paging cursor for getListMessage, the index of the oldest message already returned in the
	 * partner's list. It is one field, not one per partner.
	 */
	int latestEventPosition;

	public ArrayList<LITEMessage> getListMessage(String remoteParty,
			int numberFromMessage) {

		ArrayList<LITEMessage> lstMessage = getMessagesByFriendID(remoteParty);

		// Zero resets paging to the newest messages; a nonzero value sets the cursor only when it
		// is zero. Example with 60 messages for one partner: a call with 0 returns indices 35 to
		// 59 and sets the cursor to 35; the next call with a nonzero value returns 10 to 34 and
		// sets it to 10.
		if (numberFromMessage == 0)
			latestEventPosition = 0;
		else if (latestEventPosition == 0)
			latestEventPosition = numberFromMessage;

		// Get youngest messages
		ArrayList<LITEMessage> subList = getMessagesByRemoteParty(remoteParty,
				latestEventPosition, LOADMORE);

		// The cursor moves to the oldest returned message; if nothing was returned and the list is
		// not empty, it becomes the last index.
		if (subList.size() > 0) {
			latestEventPosition = lstMessage.indexOf(subList.get(0));
		} else if (lstMessage.size() > 0)
			latestEventPosition = lstMessage.size() - 1;

		return subList;
	}

	public synchronized ArrayList<LITEMessage> getMessagesByRemoteParty(String remoteParty,
			int latestPosition, int numEvents) {
		ArrayList<LITEMessage> lstMessage = getMessagesByFriendID(remoteParty);
		ArrayList<LITEMessage> pageEvents = new ArrayList<LITEMessage>();

		// A position at or past the list size gives an empty page; position 0 means the whole
		// list.
		if (latestPosition < lstMessage.size()) {
			ArrayList<LITEMessage> restEvents = new ArrayList<LITEMessage>();

			restEvents.addAll(lstMessage.subList(0, latestPosition == 0 ? lstMessage
					.size() : latestPosition));
			Collections.reverse(restEvents);

			int counter = 0;
			for (LITEMessage event : restEvents) {
				if (event.getPartnerId().equals(remoteParty)) {
					// Walking newest first but inserting at index 0 returns the page oldest first;
					// messages whose getPartnerId differs from remoteParty are skipped.
					pageEvents.add(0, event);
					counter++;
					if (counter == numEvents) {
						break;
					}
				}
			}
		}
		return pageEvents;
	}

	public synchronized ArrayList<LITEMessage> getUnseenMessagesByFriendId(String friendID) {
		ArrayList<LITEMessage> unseenMessages = new ArrayList<LITEMessage>();
		ArrayList<LITEMessage> messages = hashMessagesByFriendID.get(friendID);
		if (messages != null) {
			// Scans back from the newest message and stops at the first incoming message already
			// seen; outgoing messages are neither counted nor stop the scan. For incoming seen,
			// incoming unseen, outgoing, incoming unseen, the result holds the two unseen ones,
			// newest first.
			for (int i = messages.size() - 1; i >= 0; i--) {
				LITEMessage message = messages.get(i);
				if (message.getStatus() == LITEMessage.Status.Incomming) {
					if (message.isSeen()) {
						break;
					}
					unseenMessages.add(message);
				}
			}
		}
		return unseenMessages;
	}

	public int getNumberUnseenMessageByFriendId(String friendID) {
		return getUnseenMessagesByFriendId(friendID).size();
	}

	private void addMessageToHashMap(LITEMessage message) {
		String friendID = message.getPartnerId();
		ArrayList<LITEMessage> messages = null;
		// A partner's list is created with its first message, so each list keeps insertion order.
		if (hashMessagesByFriendID.containsKey(friendID)) {
			messages = hashMessagesByFriendID.get(friendID);
		} else
			messages = new ArrayList<LITEMessage>();
		messages.add(message);
		hashMessagesByFriendID.put(friendID, messages);
	}

	synchronized private void updateMessageInHashMap(LITEMessage message) {
		String friendID = message.getPartnerId();
		ArrayList<LITEMessage> messages = null;
		if (hashMessagesByFriendID.containsKey(friendID)) {
			messages = hashMessagesByFriendID.get(friendID);
			for (int i = 0; i < messages.size(); i++) {
				try {
					// Replaces the entry with the same uniqueId at the same index, keeping the
					// order; a partner with no entry is left unchanged.
					if (messages.get(i).getUniqueId().equals(message.getUniqueId())) {
						messages.remove(i);
						messages.add(i, message);
						break;
					}
				} catch (Exception e) {
				}
			}
			hashMessagesByFriendID.put(friendID, messages);
		}
	}

	private void deleteMessageInHashMap(LITEMessage message) {
		String friendID = message.getPartnerId();
		ArrayList<LITEMessage> messages = null;
		if (hashMessagesByFriendID.containsKey(friendID)) {
			messages = hashMessagesByFriendID.get(friendID);
			// Removal matches by LITEMessage.equals.
			messages.remove(message);
			hashMessagesByFriendID.put(friendID, messages);
		}
	}

	private void addMessageToListLastMessage(LITEMessage message) {
		// Drops the partner's earlier entry and puts the new message first. Example: adding A1,
		// B1, A2 gives [A1], then [B1, A1], then [A2, B1].
		for (LITEMessage _message : listLastMessage) {
			if (message.getPartnerId().equals(_message.getPartnerId())) {
				listLastMessage.remove(_message);
				break;
			}
		}
		listLastMessage.add(0, message);
	}

	public ArrayList<LITEMessage> getListLastMessage() {
		// The live list is returned, so callers see later changes.
		return listLastMessage;
	}
	public ArrayList<LITESetting> getListSetting() {
		// Read from the database only once; later calls log and return the cached list.
		if(lstSetting==null)
			lstSetting = mDBHelper.getListSettings();
		for(int i=0;i<lstSetting.size();i++){
			Log.d("Setting","@@@id/value/applyfor : " + lstSetting.get(i).getId() + "/"+lstSetting.get(i).getValue()+ "/"+lstSetting.get(i).getApplyFor());
		}
		return lstSetting;		
	}
	public void saveListSetting(ArrayList<LITESetting> lstSetting){
		// The given list becomes the cache, then each setting is written with updateSetting.
		this.lstSetting = lstSetting;
		for(int i=0; i<lstSetting.size();i++){
			LITESetting setting = lstSetting.get(i);
			mDBHelper.updateSetting(setting.getId(), setting.getValue(), setting.getApplyFor());
		}				
	}
}
