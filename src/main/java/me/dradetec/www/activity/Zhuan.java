/*
 * Lets the user pass part of a held amount to another person by phone number, then offers to share
 * a notice about it. Extras passed in set the starting amount and item ids. The confirm button
 * runs a chain of steps. First, local checks on the input. Then PageTask_Check looks up the phone
 * and asks the user to confirm. Then PageTask posts the transfer and, on success, stores the reply
 * in objRep and offers showShare. Both back paths read objRep to decide whether to report result
 * code 1000 to the caller.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import java.text.DecimalFormat;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;

import org.json.JSONObject;

public class Zhuan extends Activity implements View.OnClickListener, Handler.Callback {
	private LinearLayout title_left_btn;
	private TextView title_content;
	private TextView tv_zhuan_policy;
	private EditText et_zhuan_price;
	private EditText et_zhuan_phone;
	private Button btn_zhuan_ok;
	private CheckBox chb_zhuan;
	private TextView tv_zhuan_price;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhuan);
		Bundle bundle = getIntent().getExtras();
		// Bundle getters return 0 or 0.0 for missing keys and null for a missing string, so the
		// field defaults below are replaced even when an extra is absent.
		price = bundle.getDouble("price");
		goodsinfoid = bundle.getInt("goodsinfoid");
		business_id = bundle.getInt("business_id");
		goods_id = bundle.getInt("goods_id");
		title = bundle.getString("title");
		userlimitprice = bundle.getDouble("userlimitprice");
		// On API level 11 and above, StrictMode logs disk and network use on this thread. The VM
		// policy also ends the process when a leaked SQLite object is found.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectDiskReads().detectDiskWrites()
							.detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		initUI();
	}

	public void initUI() {
		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("红包转赠");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		tv_zhuan_policy = (TextView) findViewById(R.id.tv_zhuan_policy);
		tv_zhuan_policy.setOnClickListener(this);
		tv_zhuan_price = (TextView) findViewById(R.id.tv_zhuan_price);
		et_zhuan_price = (EditText) findViewById(R.id.et_zhuan_price);
		et_zhuan_phone = (EditText) findViewById(R.id.et_zhuan_phone);
		btn_zhuan_ok = (Button) findViewById(R.id.btn_zhuan_ok);
		btn_zhuan_ok.setOnClickListener(this);
		chb_zhuan = (CheckBox) findViewById(R.id.chb_zhuan);
		// The pattern "#0.00" always prints two decimals and at least one integer digit, so 5
		// shows as 5.00 and 0.5 as 0.50.
		java.text.DecimalFormat df2 = new java.text.DecimalFormat("#0.00");
		tv_zhuan_price.setText(df2.format(price) + "元");
	}

	public void doZhuan() {
		// Only emptiness is checked here, so a non-numeric amount passes. It later fails
		// Double.parseDouble inside PageTask, where the exception leaves the result null.
		if (et_zhuan_price.getText().toString().trim().equals("")) {
			DialogHelper.showSingleDialog(this, "请输入转赠金额");
			return;
		}
		if (et_zhuan_phone.getText().toString().trim().equals("")) {
			DialogHelper.showSingleDialog(this, "请输入对方手机号码");
			return;
		}
		if (!chb_zhuan.isChecked()) {
			DialogHelper.showSingleDialog(this, "请阅读本软件相关协议,并同意");
			return;
		}
		// Starts the lookup step; the transfer itself runs only after the user confirms one of the
		// dialogs opened by PageTask_Check.
		new PageTask_Check(this).execute("");
	}

	private void showShare(boolean silent, String platform,
			boolean captureView) {
		// Sets FLAG to 0 and GOODSID to -1 before opening the share dialog. commit writes them
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("SHOWFLAG",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("FLAG", 0);
		editor.putInt("GOODSID", -1);
		editor.commit();
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
		oks.setTitleUrl("http://www.app.example/Photo/download.html");
		java.text.DecimalFormat df2 = new java.text.DecimalFormat("#0.00");
		// The amount is parsed again from the input field. Sharing is reached only after a
		// successful transfer, and PageTask parsed the same text without error.
		String shareText = "我转赠给您" + title
				+ df2.format(Double.parseDouble(et_zhuan_price.getText().toString().trim()))+"元红包,请去查看哦！";
		oks.setText(shareText);
		oks.setImagePath("");
		oks.setImageUrl("http://www.app.example/app/image/logo.png");
		oks.setUrl("http://www.app.example/Photo/download.html");
		oks.setComment("comment");
		oks.setSite("抢红包"); // QZone分享完之后返回应用时提示框上显示的名称
		oks.setSiteUrl("http://www.app.example/Photo/download.html");// QZone分享参数
		oks.setVenueName("venueName");
		oks.setVenueDescription("venueDescription");
		// Fixed venue coordinates passed to the share SDK as they stand.
		oks.setLatitude(23.056082f);
		oks.setLongitude(113.38571f);
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		String theme = "classic";
		// The theme string is fixed, so SKYBLUE is chosen only when its lowercased name equals
		// "classic"; otherwise CLASSIC is used.
		if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)) {
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		} else {
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}
		// A null platform leaves the choice to the user in the share dialog; a non-null one is
		// forwarded to setPlatform.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.show(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tv_zhuan_policy:
			Intent intent = new Intent(this, Policy.class);
			// Opens the policy screen for a result with request code 110.
			startActivityForResult(intent, 110);
			break;
		case R.id.btn_zhuan_ok:
			doZhuan();
			break;
		case R.id.title_left_btn:
			// objRep is non-null only after a successful transfer, so the caller gets result code
			// 1000 only in that case; otherwise the activity just finishes.
			if (objRep != null) {
				Intent back = new Intent();
				setResult(1000, back);
				finish();
			} else
				finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Posts the transfer on a background thread and reports it on the UI thread. The progress
	 * dialog is shown in onPreExecute and dismissed at the end of onPostExecute.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;
		private boolean accepted;

		public PageTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			JSONObject postData = new JSONObject();
			String response;
			try {
				SharedPreferences sp = getSharedPreferences("USERINFO",
						Context.MODE_PRIVATE);
				// A missing stored user id is sent as -1.
				int uid = sp.getInt("USERID", -1);
				postData.put("price", Double.parseDouble(et_zhuan_price
						.getText().toString().trim()));
				postData.put("goodsinfoid", goodsinfoid);
				postData.put("phone", et_zhuan_phone.getText().toString().trim());
				postData.put("business_id", business_id);
				postData.put("goods_id", goods_id);
				postData.put("uid", uid);

				response = HttpHelper.post("zhuan", postData);
				// The server "msg" is returned on both success and failure. onPostExecute tells
				// them apart by accepted, set only when this request succeeded.
				JSONObject jo = HttpResponseHelper.operateResponse(response);
				if (jo != null) {
					// The integer code is compared as text, so only a code of exactly 1 counts as
					// success. A missing code or msg throws and is caught below, giving a null
					// result.
					String code = jo.getInt("code") + "";
					if (code.equals("1")) {
						objRep = jo.getJSONObject("params");
						accepted = true;
						result = jo.getString("msg");
					} else {
						result = jo.getString("msg");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			this.pdialog = new CustomProgressDialog(context, "正在转赠金额...",
					R.anim.frame);
			this.pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			// A null result covers network failure, an unparsable reply and any thrown exception;
			// all of them show the same connection error dialog.
			if (result == null) {
				DialogHelper.showSingleDialog(context, "网络连接异常");
			} else {
				if (accepted) {
					try {
						// The remaining amount from the reply replaces price. Unlike initUI, it is
						// shown without formatting, so 5.0 appears as "5.0元".
						price = objRep.getDouble("price");
						tv_zhuan_price.setText(price + "元");
						// Sharing is optional: confirm opens the share dialog with the user
						// choosing the platform, and cancel does nothing.
						Dialog.showSelectDialog(Zhuan.this, "转赠成功,是否要告知其转赠信息?",
								new Dialog.DialogClickListener() {

									@Override
									public void confirm() {
										showShare(false, null, false);
									}

									@Override
									public void cancel() {
									}
								});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else
					DialogHelper.showSingleDialog(context, result);
			}
			this.pdialog.removeCache();
			this.pdialog.dismiss();
		}
	}

	/**
	 * Checks whether the entered phone belongs to a known user before any money moves. The
	 * PageTask is started only from a confirm button in the dialogs below.
	 */
	class PageTask_Check extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;

		public PageTask_Check(Context context) {
			this.context = context;
		}

		// Returns "1" if the phone belongs to a registered user, "2" otherwise, null on failure
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			String response;
			try {
				response = HttpHelper.get("user/byPhone/"
						+ et_zhuan_phone.getText().toString().trim());
				JSONObject jo = HttpResponseHelper.operateResponse(response);
				if (jo != null) {
					// Any code other than 1 maps to "2", so the unregistered-user prompt also
					// appears for any other non-success code.
					String code = jo.getInt("code") + "";
					if (code.equals("1")) {
						result = "1";
					} else {
						result = "2";
					}
				}
			} catch (Exception ex) {

			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			this.pdialog = new CustomProgressDialog(context, "正在验证身份...",
					R.anim.frame);
			this.pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed first so the confirm dialogs appear without it on top.
			this.pdialog.removeCache();
			this.pdialog.dismiss();
			if (result == null) {
				DialogHelper.showSingleDialog(context, "网络连接异常");
			} else {
				// Both branches start the same PageTask; only the confirmation text differs,
				// warning when the number is not registered.
				if (result.equals("2")) {
					Dialog.showSelectDialog(Zhuan.this, "手机号"
							+ et_zhuan_phone.getText().toString().trim()
							+ "的用户不是注册用户,确定要转赠红包吗?", new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							new PageTask(Zhuan.this).execute("");
						}

						@Override
						public void cancel() {
						}
					});
				} else if (result.equals("1")) {
					Dialog.showSelectDialog(Zhuan.this, "您确定要为手机"
							+ et_zhuan_phone.getText().toString().trim()
							+ "的用户转赠红包吗?", new Dialog.DialogClickListener() {

						@Override
						public void confirm() {
							new PageTask(Zhuan.this).execute("");
						}

						@Override
						public void cancel() {
						}
					});
				}

			}

		}
	}

	/**
	 * Set only by a successful PageTask; it then serves as the success marker for both back paths.
	 */
	JSONObject objRep = null;
	double price = 0;
	double userlimitprice = 0;
	int goods_id = -1;
	int business_id = -1;
	int goodsinfoid = -1;
	String title = "";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the title back button: the caller sees result code 1000 only after a successful
		// transfer. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (objRep != null) {
				Intent back = new Intent();
				setResult(1000, back);
				finish();
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves every message unhandled by this callback.
		return false;
	}
}
