/*
 * Keeps the background polling service alive. One monitor thread per process, held in a static
 * field, sleeps a minute, asks the ActivityManager whether PollingService is among the running
 * services, and starts it again if it is missing. An interrupt ends the loop; any other exception
 * is printed and the checks go on.
 */
package me.dradetec;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import me.dradetec.www.service.PollingService;

/**
 * 守护后台轮询服务：监视线程每分钟检查一次PollingService，服务不在运行时重新启动它
 */
public class Watcher {

	/**
	 * One minute between checks; the first check only comes after the first sleep.
	 */
	private static final long INTERVAL = 60 * 1000;
	private static Thread monitor;

	private final Context context;

	public Watcher(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Reports on the monitor thread, not on the service itself; createAppMonitor uses it so that
	 * at most one thread is started.
	 */
	public boolean isServiceRunning() {
		return monitor != null && monitor.isAlive();
	}

	/**
	 * @param userSerial 当前Android用户的序列号，服务在该用户下启动
	 */
	public synchronized void createAppMonitor(final String userSerial) {
		if (isServiceRunning()) {
			return;
		}
		monitor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(INTERVAL);
						if (!pollingServiceRunning()) {
							Log.v("Watcher", "restart PollingService for user " + userSerial);
							context.startService(new Intent(context, PollingService.class));
						}
					} catch (InterruptedException e) {
						// An interrupt is the only way out of the loop.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		monitor.setDaemon(true);
		monitor.start();
	}

	@SuppressWarnings("deprecation")
	private boolean pollingServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PollingService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
