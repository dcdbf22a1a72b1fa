/*
 * Stand-in for the Getui push SDK entry point (com.igexin.sdk.PushManager), which no registry
 * serves. Only the members the app calls. The client id is made once on this device and kept;
 * when it is first made it reaches the app's receiver the way the SDK delivers it: a broadcast
 * with the action the manifest registers, extras action=10002 and clientid. Receipts for pushed
 * messages are recorded locally.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	/** 推送消息的广播action，与AndroidManifest.xml中PushDemoReceiver注册的一致 */
	private static final String ACTION = "com.igexin.sdk.action.me.dradetec";
	private static final String PREFS = "GETUI";

	private static PushManager instance;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/**
	 * 取本机的clientid；第一次生成时以10002广播通知应用
	 */
	public synchronized String getClientid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String clientid = prefs.getString("CLIENTID", null);
		if (clientid == null) {
			clientid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("CLIENTID", clientid).commit();
			Intent intent = new Intent(ACTION);
			intent.setPackage(context.getPackageName());
			intent.putExtra("action", 10002);
			intent.putExtra("clientid", clientid);
			context.sendBroadcast(intent);
		}
		return clientid;
	}

	/**
	 * 记录一条透传消息的回执；taskid、messageid齐全时返回true
	 */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionId) {
		if (taskid == null || taskid.equals("") || messageid == null || messageid.equals("")) {
			return false;
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putInt("FEEDBACK_" + taskid + "_" + messageid, actionId).commit();
		return true;
	}
}
