package me.dradetec.www.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.igexin.sdk.PushManager;

import me.dradetec.www.activity.DayRobList;
import me.dradetec.www.activity.SelfMessage;
import me.dradetec.www.activity.TradeHistoryList;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收个推消息的广播接收器
 */
public class PushDemoReceiver extends BroadcastReceiver {
    /**
     * 已接收的透传数据
     */
    public static StringBuilder payloadData = new StringBuilder();

    /**
     * The "action" extra selects the message kind. 10001 carries a payload and 10002 carries the
     * client id; others are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) {
        case 10001:
            // 获取透传数据
            byte[] payload = bundle.getByteArray("payload");

            String taskid = bundle.getString("taskid");
            String messageid = bundle.getString("messageid");

            // 第三方回执调用接口
            boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
            System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));

            if (payload != null) {
                String data = new String(payload);
                try {
					JSONObject dataJSON = new JSONObject(data);
					// Type 0 opens trade history, 1 the day rob list, 3 messages. Type 2 and
					// unknown types open nothing. NEW_TASK is required because the context is not
					// an Activity.
					int type = dataJSON.getInt("type");
					if(type == 0)
					{
						Intent i = new Intent(context, TradeHistoryList.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else if(type == 1)
					{
						Intent i = new Intent(context, DayRobList.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else if(type == 2)
					{
						
					}
					else if(type == 3)
					{
						Intent i_message = new Intent();
						Bundle extras = new Bundle();
						extras.putInt("redirectFlag", 0);
						i_message.putExtras(extras);
						i_message.setClass(context, SelfMessage.class);
						i_message.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i_message);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
                Log.d("GetuiSdkDemo", "receiver payload : " + data);
                // Static buffer that grows with every payload, including ones whose JSON failed to
                // parse.
                payloadData.append(data);
                payloadData.append("\n");
            }

            break;

        case 10002:
            // 获取ClientID(CID)并上传到服务器
            final String cid = bundle.getString("clientid");
            
			// A zero delay still defers the upload until after onReceive returns, on this thread's
			// looper. Failures are only printed and the response is ignored.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
			            JSONObject postData = new JSONObject();
			            postData.put("devicecode", CswhApplication.DeviceCode);
						postData.put("clientid", cid);
	
						HttpResponseHelper.operateResponse(HttpHelper.post(
								"autorob/device", postData ));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0);
            
            break;
        default:
            break;
        }
    }
}
