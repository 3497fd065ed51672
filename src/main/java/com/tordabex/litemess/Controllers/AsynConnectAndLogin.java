/*
 * Runs a connect-and-login on a background thread through the shared ChatEngine and reports the
 * result as a broadcast. doInBackground calls doConnectNLogin up to twice. The first success sends
 * "doLogin.success" and sets the static isLogged flag, and two failures send "doLogin.failed".
 */
package com.tordabex.litemess.Controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tordabex.litemess.Controllers.Utils.GlobalBroadcast;

public class AsynConnectAndLogin extends AsyncTask<Void, Void, Void> {
	
	Context mContext = null;
	String mUsername = "";
	String mPassword  = "";
	/**
	 * Static, so every task shares it and it can be read without an instance.
	 */
	public static boolean isLogged = false;
	
	
	public AsynConnectAndLogin(Context context,String userName,String password) {
		super();
		mContext = context;
		mUsername = userName;
		mPassword = password;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		boolean isSuccess = doConnectNLogin();
		if(isSuccess){
			GlobalBroadcast.sendGeneralBroadCast(mContext, "doLogin.success");
			isLogged = true;
		}
		else{
			//try again
			if(doConnectNLogin()){
				GlobalBroadcast.sendGeneralBroadCast(mContext, "doLogin.success");
				isLogged = true;
			}
			else{
				GlobalBroadcast.sendGeneralBroadCast(mContext, "doLogin.failed");
			}
		}
		
		return null;
	}
	
	/**
	 * Returns false without connecting when the engine is already logging in or already logged in,
	 * so that case is also reported as failure. A login exception is printed and counted as false.
	 */
	private synchronized boolean doConnectNLogin(){
		Log.e("","@@@Do connect and login");
		ChatEngine mChatEngine = ChatEngine.getInstance();
		if(!mChatEngine.isLogging && !mChatEngine.isLogged){
			Log.e("","@@@ NOT loging, not Logged, OK");
			if( mChatEngine.connect(mContext)){
				Log.e("","@@@ connect, OK");
				try{
					if (mChatEngine.login(mContext,mUsername, mPassword) )
					{
						isLogged = true;
						Log.e("","@@@Login OK");
						return true;
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		Log.e("","@@@Login NOT OK");
		return false;
	}
	
}
