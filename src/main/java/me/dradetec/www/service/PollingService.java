package me.dradetec.www.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import me.dradetec.R;
import me.dradetec.Watcher;
import me.dradetec.www.activity.RobGoods;
import me.dradetec.www.activity.SelfMessage;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;

import org.json.JSONObject;

/**
 * Background service that runs two polling loops until it is destroyed: stored reminders every 30
 * seconds, and unread server messages every 5 minutes.
 */
public class PollingService extends Service {

	private static String TAG = "PollingService";
	
	Watcher watcher = null;
	
	private int noticefyID = 101010;  
	
	// Set by the first onStart, which starts the two loops; onDestroy clears it and they end.
	private volatile boolean polling = false;
	
	@Override
	public void onCreate() {
		Log.i(TAG, "PollingService-->onCreate");

		// The user serial is passed as text, so a failed lookup passes the string "null".
		watcher = new Watcher(this);
		if(!watcher.isServiceRunning())
		{
			watcher.createAppMonitor(getUserSerial()+"");
			Log.v("PollingService", "Lifecycle - createAppMonitor");
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "PollingService-->onDestroy");
		polling = false;
		// Unlike onCreate, this always builds a new Watcher and starts the monitor without the
		// isServiceRunning check.
		watcher = new Watcher(this);
		watcher.createAppMonitor(getUserSerial()+"");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "PollingService-->onStart");
		// Only the first onStart call starts the two threads; later starts find them running.
		if (polling) {
			super.onStart(intent, startId);
			return;
		}
		polling = true;
		new Thread(new Runnable() {
			
			@Override
			@SuppressLint({ "SimpleDateFormat", "NewApi" })
			public void run() {
				while(true)
				{
					try
					{
						// The sleep comes before the check, so the first reminder pass runs 30
						// seconds after start.
						Thread.sleep(30000);
						if (!polling)
							return;
						
						// 每条提醒格式: id,?,抢购时间(HH:mm:ss),开始日期,结束日期
						SharedPreferences p = getSharedPreferences("REMIND", MODE_PRIVATE);
						Set<String> customSet = new HashSet<String>();
						customSet = p.getStringSet("DATA", customSet);
						if(customSet == null)
							continue;
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
						Date now = new Date();
						String[] data = customSet.toArray(new String[customSet.size()]);
						for(int i=0;i<data.length;i++)
						{
							// A malformed entry (under five fields, bad date, non-numeric id)
							// throws, and the catch ends the whole pass, so later entries wait for
							// the next round.
							String[] remind = data[i].trim().split(",");
							long l_beg = sdf.parse(remind[3].trim()).getTime();
							long l_end = sdf.parse(remind[4].trim()).getTime();
							// Parsed with HH:mm:ss only, so this is a time of day on 1970-01-01;
							// "now" is reduced the same way below, so dates never affect the
							// comparison. Example: rob 12:00:00, now 11:58:30 gives 90,000 ms,
							// which is within 120,000, so a notice is sent.
							long l_rob = sdf2.parse(remind[2].trim()).getTime();
							// Begin date is inclusive and end date exclusive. With a 30 s poll and
							// a window of (0, 2 min], one reminder can fire about four times.
							if(now.getTime() >= l_beg && now.getTime() < l_end)
							{
								// 距离开抢时间不超过2分钟时提醒
								if(l_rob - sdf2.parse(sdf2.format(now)).getTime() <= 2 * 60 * 1000 && l_rob - sdf2.parse(sdf2.format(now)).getTime() > 0)
								{
									Log.i(TAG, Integer.parseInt(remind[0].trim())+"");
									showNotification(Integer.parseInt(remind[0].trim()));
								}
							}
						}
						
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		new Thread(new Runnable() {
			
			@Override
			@SuppressLint("SimpleDateFormat")
			public void run() {
				while(true)
				{
					try
					{
						// 300000 ms is 5 minutes; the first check also waits this long.
						Thread.sleep(300000);
						if (!polling)
							return;
						
						SharedPreferences pref = getSharedPreferences("USERINFO", MODE_PRIVATE);
						String url = "message/noread/" + pref.getString("USERNAME", "");
						JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(url));
						// Notifies only when the response code is 1.
						if(json != null && json.getInt("code") == 1)
							showMsgNotification();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "PollingService-->onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "PollingService-->onBind");
		return null;
	}

	@SuppressLint("NewApi")
	public void showNotification(int business_id) {  
        Log.i(TAG, "PollingService-->showNotification");
        //创建 Notification，并设置相关参数  
        Notification notification = new Notification(R.drawable.ic_launcher, "抢红包", System.currentTimeMillis());  
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.radar);
        
        //创建点击Notification后的响应事件，启动另外一个Activity  
        Intent intent = new Intent(this, RobGoods.class);  
        Bundle bundle=new Bundle();
		bundle.putInt("business_id", business_id);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With flags 0, an existing PendingIntent with the same request code and intent is reused
        // with its old extras. Here the extras equal the request code, so they match.
        PendingIntent contentIntent = PendingIntent.getActivity(this, business_id, intent, 0);  
        //设置Notification的标题和概要信息  
        notification.setLatestEventInfo(this, "来自红包堂的消息","有商家即将开抢,快去看看吧!", contentIntent);  
        //获取系统的NotificationManager服务  
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
        //发送Notification  
        notificationManager.notify(business_id, notification);
	}
	
	public void showMsgNotification() {
		Log.i(TAG, "PollingService-->showNotification");
        //创建 Notification，并设置相关参数  
        Notification notification = new Notification(R.drawable.ic_launcher, "抢红包", System.currentTimeMillis());  
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults|=Notification.DEFAULT_SOUND;
        
        //创建点击Notification后的响应事件，启动另外一个Activity  
        Intent intent = new Intent(this, SelfMessage.class);  
        Bundle bundle=new Bundle();
        bundle.putInt("redirectFlag", 0);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);  
        //设置Notification的标题和概要信息  
        notification.setLatestEventInfo(this, "来自红包堂的消息","您有新消息,快去看看吧!", contentIntent);  
        //获取系统的NotificationManager服务  
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
        //发送Notification  
        notificationManager.notify(R.string.app_name, notification);
	}
	
	/**
	 * Reaches Process.myUserHandle and UserManager.getSerialNumberForUser by reflection. Returns
	 * null when the user service is missing or any reflective step fails.
	 */
	private String getUserSerial() {  
	    Object userManager = getSystemService(USER_SERVICE);   
	    if (userManager == null) {  
	        Log.e(TAG, "userManager not exsit !!!");
	        return null;   
	    }   
	       
	    String userSerial = null;   
	    try {   
	        Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class[0]);  
	        // myUserHandle is static, so the receiver argument is ignored.
	        Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);  
	        Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", new Class[] { myUserHandle.getClass() });  
	        long serialNumber = ((Long) getSerialNumberForUser.invoke(userManager, new Object[] { myUserHandle })).longValue();   
	        userSerial =  String.valueOf(serialNumber);   
	        return userSerial;   
	    } catch (NoSuchMethodException e) {        
	        Log.e(TAG, "", e);   
	    } catch (IllegalArgumentException e) {        
	        Log.e(TAG, "", e);   
	    } catch (IllegalAccessException e) {            
	        Log.e(TAG, "", e);   
	    } catch (InvocationTargetException e) {            
	        Log.e(TAG, "", e);   
	    }      
	    return null;   
	}   

}
