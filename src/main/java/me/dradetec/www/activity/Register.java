/*
 * One screen serves two flows, chosen by the cswhType extra: 0 registers a phone number with a
 * password, and any other value resets the password of a number already registered. Submitting
 * first validates the input with checkInput and only then calls sumbitUser. sumbitUser talks to
 * the server synchronously and reports the outcome itself; the screen closes only when the server
 * answers with code 1.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MobileHelper;
import me.dradetec.www.view.DialogHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 注册新用户(cswhType 0)或为已注册的手机号重设密码(cswhType 1)
 */
public class Register extends Activity implements View.OnClickListener {

	private LinearLayout title_left_btn;
	private EditText et_write_phone;
	private EditText et_write_password;
	private Button btn_submit;
	private int cswhType = 0;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_register);

		if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}

		cswhType = getIntent().getIntExtra("cswhType", 0);
		this.initUI();
	}

	public void initUI() {
		TextView title_content = (TextView) this.findViewById(R.id.title_content);
		// Every label here switches on cswhType, so one layout serves both flows.
		title_content.setText(cswhType == 0 ? "注册" : "找回密码");
		ImageView iv_bk = (ImageView) this.findViewById(R.id.title_left_image);
		iv_bk.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) this.findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);

		TextView tv_identify_notify = (TextView) this.findViewById(R.id.tv_identify_notify);
		tv_identify_notify.setText(cswhType == 0 ? "请输入手机号码和6-20位的登录密码"
				: "请输入已注册的手机号码和6-20位的新密码");

		et_write_phone = (EditText) this.findViewById(R.id.et_write_phone);
		et_write_password = (EditText) this.findViewById(R.id.et_write_password);

		btn_submit = (Button) this.findViewById(R.id.btn_submit);
		btn_submit.setText(cswhType == 0 ? "注册" : "重设密码");
		btn_submit.setOnClickListener(this);
	}

	/**
	 * 检测用户输入是否正确
	 */
	public boolean checkInput() {
		// Checks run in order and stop at the first failure, each with its own dialog: empty
		// phone, phone format, empty password, then length.
		String phone = et_write_phone.getText().toString().trim();
		String password = et_write_password.getText().toString().trim();
		if (phone.equals("")) {
			DialogHelper.showSingleDialog(Register.this, "手机号码不能为空,请输入手机号码");
			return false;
		}
		if (!MobileHelper.isMobileNO(phone)) {
			DialogHelper.showSingleDialog(Register.this, "您输入的手机号码格式不正确，请重新输入");
			return false;
		}
		if (password.equals("")) {
			DialogHelper.showSingleDialog(Register.this, "密码不能为空,请输入账号密码");
			return false;
		}
		// Length is measured after trimming, so 6 to 20 characters pass; e.g. 12345 is too short,
		// and 21 characters are too long.
		if (password.length() < 6) {
			DialogHelper.showSingleDialog(Register.this, "密码长度太小");
			return false;
		}
		if (password.length() > 20) {
			DialogHelper.showSingleDialog(Register.this, "密码长度太长");
			return false;
		}
		return true;
	}

	/**
	 * 注册：POST user；找回密码：先按手机号查出用户id，再修改密码
	 */
	public boolean sumbitUser() {
		String phone = et_write_phone.getText().toString().trim();
		String password = et_write_password.getText().toString().trim();
		try {
			JSONObject json;
			if (cswhType == 0) {
				JSONObject postData = new JSONObject();
				postData.put("username", phone);
				postData.put("password", password);
				json = HttpResponseHelper.operateResponse(HttpHelper.post("user", postData));
			} else {
				// A reset takes two requests: find the user id by phone, then send the new
				// password for that id as the password parameter.
				json = HttpResponseHelper.operateResponse(HttpHelper.get("user/byPhone/" + phone));
				// If the lookup fails, its reply stays in json, so the checks below report the
				// lookup's message and the second call is never made.
				if (json != null && json.getInt("code") == 1) {
					int uid = json.getJSONObject("params").getInt("id");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("password", password));
					json = HttpResponseHelper.operateResponse(HttpHelper.get("user/modifypwd/" + uid, params));
				}
			}

			// A null from HttpResponseHelper is taken as a network failure.
			if (json == null) {
				Toast.makeText(Register.this, "网络连接异常", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (json.getInt("code") == 1) {
				Toast.makeText(Register.this, cswhType == 0 ? "注册成功,请登录" : "密码修改成功,请登录",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			DialogHelper.showSingleDialog(Register.this, json.getString("msg"));
			return false;
		} catch (Exception e) {
			Toast.makeText(Register.this, cswhType == 0 ? "注册失败" : "修改失败", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.btn_submit:
			// Short-circuits, so nothing is sent unless the input passes.
			if (checkInput() && sumbitUser()) {
				finish();
			}
			break;
		default:
			break;
		}
	}
}
