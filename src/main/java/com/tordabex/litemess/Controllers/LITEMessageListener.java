/*
 * Handles incoming XMPP packets for the app. Presence packets update the matching contact's status
 * and are broadcast. Messages with a body become incoming text messages that are stored through
 * LITEHistoryService and broadcast. Bodiless messages are searched for typing states. The
 * constructor's context is used only for the broadcasts, and the chat state callback only logs.
 */
package com.tordabex.litemess.Controllers;

import android.content.Context;
import android.util.Log;

import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.GlobalUtils;
import com.tordabex.litemess.Models.LITEContact;
import com.tordabex.litemess.Models.LITEMessage;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;

public class LITEMessageListener implements PacketListener, ChatStateListener {

    final String TAG = LITEMessageListener.class.getCanonicalName();
    Context mContext;

    public LITEMessageListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void processPacket(Packet packet) {
        Log.d(TAG, "@@new packet: " + packet.toXML());

        // IQ packets are only read; nothing is stored or broadcast for them.
        if (packet instanceof IQ) {
            IQ iq = (IQ) packet;
            iq.getPropertyNames();
            iq.getExtensions();
        } else if (packet instanceof Presence) {
            ArrayList<LITEContact> qContacts = LITEContactService.getInstance().getContacts();

            // Update status of contacts
            for (int i = 0; i < qContacts.size(); i++) {
                // Both the packet sender and each contact id pass through
                // GlobalUtils.getIdWithoutResource before comparison, so they are matched in the
                // same form; the loop stops at the first match, and a sender matching no contact
                // changes nothing.
                String packetFrom = GlobalUtils.getIdWithoutResource(packet.getFrom());
                if (packetFrom.equals(GlobalUtils.getIdWithoutResource(qContacts.get(i).getId()))) {
                    // The same isAvailable value is stored on the contact and sent in the
                    // broadcast, so the contact list and listeners see one state.
                    LITEContactService.getInstance().changeContactStatus(qContacts.get(i), ((Presence) packet).isAvailable());
                    GlobalBroadcast.sendPresenceBroadcast(mContext, packetFrom, ((Presence) packet).isAvailable());
                    break;
                }
            }
        }

        // Other news, most of them are message
        else {
            // handle message packet
            if (packet instanceof Message) {

                Message message = (Message) packet;

                // If message is text
                if (message.getBody() != null) {
                    LITEMessage msg = new LITEMessage();
                    msg.setContent(message.getBody());
                    String sender = GlobalUtils.getIdWithoutResource(message.getFrom());
                    msg.setSender(sender);

                    LITEContact mContact = LITEContactService.getInstance().getContactByID(sender);
                    if (mContact != null) {
                        msg.setSenderDisplayName(mContact.getDisplayName());
                    } else {
                        // Senders not in the contact list get a fixed fallback display name.
                        msg.setSenderDisplayName("Facebook User");
                    }

                    msg.setPartnerId(sender);

                    // The unique id and the timestamp are made locally on receipt, not taken from
                    // the packet, so the same packet delivered twice is stored as two messages.
                    msg.setUniqueId(GlobalUtils.getUID());
                    msg.setTimeStamp(System.currentTimeMillis());
                    msg.setStatus(LITEMessage.Status.Incomming);
                    msg.setType(LITEMessage.Type.Text);
                    msg.setSeen(false);
                    LITEHistoryService.getInstance(null, null).addMessage(msg);
                    GlobalBroadcast.sendMessageBroadCast(mContext, msg);
                }

                // If message is composing or active
                else {
                    // Chat states are found by searching the lowercased packet XML for closing
                    // tags: composing turns the typing indicator on, active turns it off, and any
                    // other content sends nothing.
                    String eventType = packet.toXML().toLowerCase();
                    if (eventType.contains("</composing>")) {
                        Log.d(TAG, GlobalUtils.getIdWithoutResource(message.getFrom()) + " composing...");
                        // The bare sender id is broadcast, as for incoming text, so the chat
                        // screen matches it with its partner id.
                        GlobalBroadcast.sendTypingBroadCast(mContext, GlobalUtils.getIdWithoutResource(message.getFrom()), true);
                    } else if (eventType.contains("</active>")) {
                        Log.d(TAG, GlobalUtils.getIdWithoutResource(message.getFrom()) + " STOP composing...");
                        GlobalBroadcast.sendTypingBroadCast(mContext, GlobalUtils.getIdWithoutResource(message.getFrom()), false);
                    }
                }
                Log.d(TAG, "@@new message: " + message.getBody());
                Log.d(TAG, "@@context = null?? => " + (mContext == null));
            }
        }
    }

    @Override
    public void processMessage(Chat chat, Message message) {
    }

    @Override
    public void stateChanged(Chat chat, ChatState state) {
        // Only logs; the typing broadcasts come from processPacket.
        if (ChatState.composing.equals(state)) {
            Log.d(TAG, "@@" + chat.getParticipant() + " is typing..");
        } else if (ChatState.active.equals(state)) {
            Log.d(TAG, "@@" + chat.getParticipant() + " is active");
        }
    }
}
