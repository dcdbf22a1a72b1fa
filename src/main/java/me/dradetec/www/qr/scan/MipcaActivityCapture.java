/*
 * Scans QR codes from the live camera preview. The camera opens only when the preview surface
 * exists and camera permission is held. openCamera is therefore called from both surfaceCreated
 * and the permission callback, and the later of the two succeeds. Every preview frame is decoded
 * with zxing in the camera callback. The first success closes the camera, plays a beep, then opens
 * an http/https link in a viewer or shows any other text in a dialog, and each of these paths ends
 * the activity.
 */
package me.dradetec.www.qr.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import me.dradetec.R;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;

/**
 * 扫一扫：相机预览的每一帧交给zxing解码，扫到网址就打开，其它内容弹框显示
 */
public class MipcaActivityCapture extends Activity implements View.OnClickListener,
		SurfaceHolder.Callback, Camera.PreviewCallback {
	private LinearLayout title_left_btn;
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * One reader is reused for every frame.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// Only on API levels above 10. The thread policy only logs violations, while the VM policy
		// kills the process when a SQLite object is leaked.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("扫一扫");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);

		SurfaceView preview_view = (SurfaceView) findViewById(R.id.preview_view);
		preview_view.getHolder().addCallback(this);

		// On API 23 and above without the permission, a request is made, and the camera waits for
		// onRequestPermissionsResult; below 23 the permission is granted at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as with a cancelled request, counts as denied and closes the
		// screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			Toast.makeText(this, "没有相机权限,无法扫描", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 预览界面和相机权限都有了才打开相机
	 */
	@SuppressLint("NewApi")
	private void openCamera() {
		// These guards make repeated calls harmless: an open camera, a missing surface or a
		// missing permission returns without doing anything.
		if (camera != null || holder == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Rotates only the displayed preview for portrait; the frames handed to onPreviewFrame
			// keep the sensor orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a partly opened camera before leaving, e.g. when setPreviewDisplay throws
			// after open succeeded.
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame arrives after release; setting camera to
			// null lets openCamera run again.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared so openCamera does not attach the camera to a destroyed surface.
		holder = null;
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The whole frame is used as the luminance plane without cropping; false means no
		// horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		String text;
		try {
			// Only QR codes are recognised; other barcode formats never decode here.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// 这一帧里没有二维码，等下一帧
			return;
		}
		// Closed before any UI appears, so no later frame is decoded.
		closeCamera();
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		// create returns null when the sound cannot be prepared. The player frees itself once it
		// finishes playing.
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		if (text.startsWith("http://") || text.startsWith("https://")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
			finish();
		} else {
			// Both dialog buttons end the activity.
			DialogHelper.showSingleDialog2(this, text, new Dialog.DialogClickListener() {
				@Override
				public void confirm() {
					finish();
				}

				@Override
				public void cancel() {
					finish();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
