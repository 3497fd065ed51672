/*
 * Holds the one XMPP connection to chat.facebook.com on port 5222 and the login state around it.
 * Callers get the shared engine from getInstance, then call connect and then login. connect sets
 * isLogging, and login sets isLogged once authentication succeeds; both flags are public for other
 * code to check. After login, getChatInstance hands out one cached Chat per friend id and
 * sendMessage sends through it. disconnect clears the flags, the connection and the shared
 * instance, so the next getInstance starts over.
 */
package com.tordabex.litemess.Controllers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tordabex.litemess.Controllers.Services.LITEContactService;
import com.tordabex.litemess.Controllers.Services.LITEHistoryService;
import com.tordabex.litemess.Controllers.Services.LITESettingService;
import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;
import com.tordabex.litemess.Controllers.Utils.LITEConnectionListener;

import java.io.File;
import java.nio.channels.AlreadyConnectedException;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.provider.VCardProvider;

public class ChatEngine {	

	final String TAG = ChatEngine.class.getCanonicalName();
	private static ChatEngine chatEngine;
	private XMPPConnection mConnection = null;
	private ConnectionConfiguration mConfig;
	private final String FB_XMPP_HOST = "chat.facebook.com";
	private final int FB_XMPP_PORT = 5222;
	public boolean isLogged = false;
	public boolean isLogging = false;
	/**
	 * Chats keyed by friend id. The map is emptied whenever a new connection object is built, so
	 * no chat from an earlier connection is handed out.
	 */
	private HashMap<String ,Chat> hashChatInstance = new HashMap<String, Chat>();
	
	/**
	 * Constructor
	 */
	public ChatEngine() {
		isLogged = false;
		isLogging = false;
	}
	
	/**
	 * Gets this instance of the XMPP connection
	 * 
	 * @return Connection
	 */
	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * Creates the single engine on first use; synchronized so two threads cannot each build one.
	 */
	public static synchronized ChatEngine getInstance(){			
         if(chatEngine == null ){
        	 chatEngine = new ChatEngine();
         }
         return chatEngine;
	}
	
	public static synchronized void destroyInstance(){
		chatEngine = null;
	}

	/**
	 * Create the connection to the chat server
	 */
	public synchronized boolean connect(Context context){
		
		// Builds a fresh configuration on every call but reuses a live connection. Calling connect
		// while connected only re-broadcasts "doLogin.logging" and returns true. False comes back
		// only when connecting throws something other than AlreadyConnectedException.
		boolean success = true;
		
		// isLogging is set before connecting; a failed connect clears it, and login or disconnect
		// reset it.
		GlobalBroadcast.sendGeneralBroadCast(context, "doLogin.logging");
		isLogging = true;
		mConfig = new ConnectionConfiguration(FB_XMPP_HOST, FB_XMPP_PORT);
		
		// Registers PLAIN at index 0 of the preferred mechanisms, so it is tried first. This is a
		// static Smack setting, so it affects every connection.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		
		mConfig.setSASLAuthenticationEnabled(true);
		// TLS is required, so the connection fails rather than continuing unencrypted when TLS
		// cannot be set up.
		mConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		mConfig.setReconnectionAllowed(true);
		mConfig.setRosterLoadedAtLogin(true);

        // From Android 4.0 on, the system CA store is used directly. Older versions read a BKS
        // file named by javax.net.ssl.trustStore, or cacerts.bks under java.home/etc/security when
        // that property is unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mConfig.setTruststoreType("AndroidCAStore");
            mConfig.setTruststorePassword(null);
            mConfig.setTruststorePath(null);
        } else {
            mConfig.setTruststoreType("BKS");
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path == null)
                path = System.getProperty("java.home") + File.separator + "etc"
                    + File.separator + "security" + File.separator
                    + "cacerts.bks";
            mConfig.setTruststorePath(path);
        }
			
		// A live connection is reused; only a missing or dropped one is rebuilt, the chats of the
		// old one are dropped, and the vCard provider is registered along with it.
		if(mConnection == null || !mConnection.isConnected()){
			mConnection = new XMPPConnection(mConfig);
			hashChatInstance.clear();
			ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",new VCardProvider());
			// Chat states stay raw XML (</composing>, </active>), the form LITEMessageListener reads.
			for (ChatState state : ChatState.values())
				ProviderManager.getInstance().removeExtensionProvider(state.name(), "http://jabber.org/protocol/chatstates");
		}
		// Reaching here unconnected means the connection was just created above, so the listeners
		// below are attached once per connection object.
		if(!mConnection.isConnected()) {
			try{
				mConnection.connect();

				Log.d(TAG,"XMPP connected = " + mConnection.isConnected());
				mConnection.addConnectionListener(new LITEConnectionListener(mConnection));
				
				// A null filter passes every incoming packet to the message listener.
				mConnection.addPacketListener(new LITEMessageListener(context), null);
				
			}catch(AlreadyConnectedException e){
				
			}catch (Exception e){
				Log.e(TAG,"=============== CONNECT ================");
				e.printStackTrace();
				isLogging = false;
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Clears the flags before disconnecting, so they are reset even if the disconnect throws.
	 * Nulling chatEngine makes the next getInstance build a fresh engine. The result is false only
	 * when an exception was caught, for example when there is no connection.
	 */
	public boolean disconnect(){
		boolean success = false;
		try {
 
			isLogged = false;
			isLogging = false;
			mConnection.disconnect();
			mConnection = null;
			chatEngine = null;
			Log.d(TAG,"@Do logout");
			
			success = true;
 
		}catch(Exception e){
			Log.d(TAG,e.toString());
 
		}
		return success;
	}
	
	/**
	 * Log in given existing login credentials
	 * 
	 * @param userName
	 *            - the username
	 * @param password
	 *            - the password
	 * @throws XMPPException 
	 */
	public synchronized boolean login(Context context,String userName, String password) throws XMPPException {
		
		// Returns true without touching the connection when already logged in. Otherwise it needs
		// the connected connection from connect, logs in with resource "LITE", announces
		// availability and rebuilds the per-user services. Any failure clears isLogging and
		// returns false instead of throwing.
		boolean success = true;
		if(isLogged){
			isLogging = false;
		}
		else{
			Log.d(TAG,"@Do Login");
			isLogging = true;
			if (mConnection != null && mConnection.isConnected()) {
				
				try {
					
					mConnection.login(userName, password, "LITE");
					isLogged = true;
					isLogging = false;
					Presence presence = new Presence(Presence.Type.available);
					mConnection.sendPacket(presence);
					
					//init Singleton
					LITEHistoryService.destroyInstance();
					LITEContactService.destroyInstance();
					
					LITEHistoryService.getInstance(context, userName);	
					LITESettingService.getInstance();
					LITEContactService.getInstance();
					
				}catch(Exception e){
					Log.e(TAG,"=============== LOGIN ================");
					e.printStackTrace();
					isLogging = false;
 					success = false;
				}
			} else {
				//error connecting
 				isLogging = false;
 				success = false;
			}
		}
		
		return success;
	}
	
	public  Chat getChatInstance(String friendId) {
		
		// Returns the cached chat for friendId if one exists. Otherwise it creates and caches one
		// only while connected, and returns null when not connected and nothing is cached.
		Chat chat = null;
		if (hashChatInstance.keySet().contains(friendId)) {
			chat = hashChatInstance.get(friendId);
		} else if(getConnection()!=null && getConnection().isConnected()) {
			ChatManager chatManager = getConnection().getChatManager();
			chat = chatManager.createChat(friendId, null);
			hashChatInstance.put(friendId, chat);
		}
		
		return chat;
	}


	/**
	 * Send a message
	 * 
	 * @param message
	 *            - the message to be sent to the designed user's chat
	 * @throws XMPPException 
	 */
	public void sendMessage(Chat chat,String message) throws XMPPException {
		
		// Without a connection or a chat, or when sending fails, XMPPException is thrown.
		if (mConnection != null && mConnection.isConnected() && chat != null) {
			// A failure during the send is logged, then rethrown with the original exception kept
			// as the cause of the XMPPException.
			try{
				chat.sendMessage(message);
				Log.d(TAG,"@@sent message to " + chat.getParticipant());
			}catch(Exception e){
				Log.d(TAG,e.toString());
				throw new XMPPException(e);
			}
		} else {
			throw new XMPPException("Not connected, or no chat");
		}
	}

}
