/*
 * Downloads an APK named by the start intent on a worker thread and shows progress in a
 * notification. On success that notification is replaced by one that launches the installer. Each
 * start command gets its own thread and calls stopSelf(startId), so the service stops only after
 * the download of the newest command ends. The notification id comes from the app type, so a new
 * download of the same type overwrites the previous notification, while the two types can run side
 * by side.
 */
package me.dradetec.www.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.dradetec.R;

/**
 * 下载安装包：Key_App_Name 名称，Key_App_Type 0 本应用 1 商家版，Key_Down_Url 下载地址。
 * 通知栏显示进度，下载完成后点通知安装，然后停止服务
 */
public class UpdateService extends Service {
	/**
	 * The channel is created in onCreate on Android O and above, before any notify uses it through
	 * builder().
	 */
	private static final String CHANNEL = "download";
	private NotificationManager manager;

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "下载",
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String name = intent.getStringExtra("Key_App_Name");
		final int type = intent.getIntExtra("Key_App_Type", 0);
		final String url = intent.getStringExtra("Key_Down_Url");
		new Thread(new Runnable() {
			public void run() {
				download(name, type, url);
				stopSelf(startId);
			}
		}).start();
		// A download lost when the process dies is not restarted.
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder builder() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
				: new Notification.Builder(this);
	}

	/**
	 * 下载到 <sdcard>/cswh/download/<name>.apk；两种应用各用一个通知
	 */
	@SuppressWarnings("deprecation")
	private void download(String name, int type, String url) {
		// Type 0 uses id 1 and type 1 uses id 2. The same id serves as the PendingIntent request
		// code, so each type keeps its own install intent.
		int id = type + 1;
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_upgrade_notification);
		views.setTextViewText(R.id.app_upgrade_progresstext, name + " 0%");
		views.setProgressBar(R.id.app_upgrade_progressbar, 100, 0, false);
		Notification.Builder progress = builder().setSmallIcon(R.drawable.ic_launcher)
				.setTicker(name + "开始下载").setContent(views).setOngoing(true);
		manager.notify(id, progress.build());

		// name becomes the file name as given; an existing file with that name is overwritten.
		File file = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/cswh/download/" + name + ".apk");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// -1 when the server sends no length; the percentage then stays 0 and only the final
			// notification shows completion.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int shown = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				// Example: 5,242,880 of 10,485,760 bytes gives 50. long arithmetic keeps done *
				// 100 from overflowing int.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				// Notifies only when the whole percentage rises, so there are at most about 100
				// updates rather than one for every 8 KB buffer.
				if (percent > shown) {
					shown = percent;
					views.setTextViewText(R.id.app_upgrade_progresstext, name + " " + percent + "%");
					views.setProgressBar(R.id.app_upgrade_progressbar, 100, percent, false);
					manager.notify(id, progress.build());
				}
			}
			out.close();
			in.close();
			conn.disconnect();

			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code carry
			// this new intent's data.
			PendingIntent pi = PendingIntent.getActivity(this, id, install,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			manager.notify(id, builder().setSmallIcon(R.drawable.ic_launcher).setContentTitle(name)
					.setContentText("下载完成,点击安装").setContentIntent(pi).setAutoCancel(true).build());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure deletes the partial file and replaces the progress notification under
			// the same id. The replacement is not ongoing, so it can be dismissed.
			file.delete();
			manager.notify(id, builder().setSmallIcon(R.drawable.ic_launcher).setContentTitle(name)
					.setContentText("下载失败").setAutoCancel(true).build());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}
}
