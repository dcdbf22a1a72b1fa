/*
 * Edits either the user's nickname (type 0) or password (type 1), picked by the type extra. type
 * drives the title, input masking, validation rules, request path and preference key. modifyNick
 * validates the input before the change is sent to user/modifynick/{userid} or
 * user/modifypwd/{userid} on a background task. On success it updates the USERINFO preferences and
 * returns result 1000 with the new value. Going back also returns 1000, but with the original
 * value, so callers must compare values to see whether anything changed.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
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
import me.dradetec.www.view.DialogHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * (type == 0)修改昵称
 * (type == 1)修改密码
 */
public class ModifyNickName extends Activity implements View.OnClickListener {

	private EditText et_modify_nickname;
	private Button btn_modify;
	
	private LinearLayout title_left_btn;
	
	/**
	 * All three come from the extras. nickname keeps the value passed under "nickname", which is
	 * used both for the unchanged check and as the value returned on cancel.
	 */
	int userid = 0;
	int type = 0;
	String nickname = "";
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_modify_nickname);
		
		// Extras are required; getInt returns 0 for a missing key, so an absent type opens
		// nickname mode.
		Bundle bundle = getIntent().getExtras();
		
		//个人用户的ID
		userid = bundle.getInt("userid");
		nickname = bundle.getString("nickname");
		type = bundle.getInt("type");
		
		if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
    	}
		
		this.initUI();
	}
	
	/**
	 * 初始化标题和界面
	 */
	public void initUI(){
		//返回
		ImageView iv_bk = (ImageView)this.findViewById(R.id.title_left_image);
		iv_bk.setBackgroundResource(R.drawable.btn_top_back);
		//标题
		TextView title_content = (TextView)this.findViewById(R.id.title_content);
		// Any type other than 0 gets the password title, but only type 1 gets masking, length
		// checks and a request parameter.
		if (type == 0) {
			title_content.setText("修改昵称");
		} else {
			title_content.setText("修改密码");
		}
		
		title_left_btn = (LinearLayout)this.findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		
		//修改内容
		et_modify_nickname = (EditText) this.findViewById(R.id.et_modify_nickname);
		// The field starts filled with the original value, so submitting without editing is
		// rejected by modifyNick.
		et_modify_nickname.setText(nickname);
		
		//修改密码
		if (type == 1) {
			et_modify_nickname.setHint("输入密码");
			et_modify_nickname.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		
		//确定按钮
		btn_modify = (Button) this.findViewById(R.id.btn_modify);
		btn_modify.setOnClickListener(this);
	}
	
	/**
	 * 检测用户修改的内容是否有效
	 * @return
	 */
	public boolean modifyNick(){
		
		//内容检测
		if (et_modify_nickname.getText().toString().trim().equals("")) {
			DialogHelper.showSingleDialog(ModifyNickName.this, "不能为空");
			return false;
		}
		// The trimmed input is compared with the untrimmed original: an original "Tom " edited to
		// "Tom" counts as changed.
		if (et_modify_nickname.getText().toString().trim().equals(nickname)) {
			DialogHelper.showSingleDialog(ModifyNickName.this, "您没有进行更改信息");
			return false;
		}
		
		//密码检测
		if (type == 1) {
			// Passwords must be 6 to 20 trimmed characters inclusive; nicknames have no length
			// limit here.
			if (et_modify_nickname.getText().toString().trim().length() < 6) {
				DialogHelper.showSingleDialog(ModifyNickName.this, "密码长度太小");
				return false;
			}
			if (et_modify_nickname.getText().toString().trim().length() > 20) {
				DialogHelper.showSingleDialog(ModifyNickName.this, "密码长度太长");
				return false;
			}
		}
		
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("nickname", nickname);
			bundle.putInt("type", type);
			intent.putExtras(bundle);
			// Cancel and success both use result code 1000, so the caller can only tell them apart
			// by the returned value.
			setResult(1000, intent);
			finish();
			break;
		case R.id.btn_modify:
			if (modifyNick()) {
				try {
					// Built on the UI thread and made final so the task can read it; exactly one
					// pair is added for type 0 or 1.
					final List<NameValuePair> params = new ArrayList<NameValuePair>();
					if (type == 0) {
						params.add(new BasicNameValuePair("nickname", et_modify_nickname.getText().toString().trim()));
					} else if (type == 1){
						params.add(new BasicNameValuePair("password", et_modify_nickname.getText().toString().trim()));
					}
					new AsyncTask<Void, Void, JSONObject>() {
						@Override
						protected JSONObject doInBackground(Void... none) {
							JSONObject json = null;
							// userid is appended to the path. For a type other than 0 or 1 no
							// request is made, json stays null, and onPostExecute shows the
							// failure toast.
							if (type == 0) {
								json = HttpResponseHelper.operateResponse(HttpHelper.get("user/modifynick/"+userid, params));
							} else if (type == 1){
								json = HttpResponseHelper.operateResponse(HttpHelper.get("user/modifypwd/"+userid, params));
							}
							return json;
						}
						@Override
						protected void onPostExecute(JSONObject json) {
							try {
								if (json == null) {
									Toast.makeText(ModifyNickName.this, "修改失败", Toast.LENGTH_SHORT).show();
									return;
								}
								
								// On code 1 the server's msg is shown; for other codes that msg is
								// ignored and a generic failure toast appears.
								if (json.getInt("code") == 1) {
									Toast.makeText(ModifyNickName.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
									// Only the edited key changes in USERINFO; the other fields
									// written at login stay as they were.
									SharedPreferences settings = getSharedPreferences("USERINFO",MODE_PRIVATE);
									SharedPreferences.Editor edit = settings.edit();
									if (type == 0) {
										edit.putString("NICKNAME", et_modify_nickname.getText().toString().trim());
									} else if (type == 1){
										edit.putString("PASSWORD", et_modify_nickname.getText().toString().trim());
									}
									
									edit.commit();
									
									Intent mIntent = new Intent();
									Bundle bundlew = new Bundle();
									bundlew.putInt("type", type);
									// The new value is returned under "nickname" even in password
									// mode; type tells the caller which field it is.
									bundlew.putString("nickname", et_modify_nickname.getText().toString().trim());
									mIntent.putExtras(bundlew);
									setResult(1000, mIntent);
									finish();
								} else {
									Toast.makeText(ModifyNickName.this, "修改失败", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(ModifyNickName.this, "修改失败", Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				} catch (Exception e) {
					Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
					// Breaking here leaves the switch just as the break after the if block does.
					break;
				}
				
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key mirrors the title back button, returning the original value with result
		// 1000.
		case KeyEvent.KEYCODE_BACK:
			
			//返回原有内容给上一个界面
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("type", type);
			bundle.putString("nickname", nickname);
			mIntent.putExtras(bundle);
			setResult(1000, mIntent);
			
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
