/*
 * Collects feedback text, shows how many characters remain out of 500, and posts it to the
 * "feedback" endpoint in the background. Submitting needs non-blank text, a logged-in user and a
 * status other than 0. When the user isn't logged in, it offers to open Login with request code
 * 10; onActivityResult does nothing further, so the user has to tap submit again afterwards. Both
 * the title back button and the Back key set result code 10 before finishing.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.CheckUserHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;

import org.json.JSONObject;

public class FeedBack extends Activity implements View.OnClickListener {

	/**
	 * 标题栏布局控件
	 */
	private TextView title_content;
	private LinearLayout title_left_btn;

	/**
	 * Used only for the remaining-count label; nothing here stops input past it.
	 */
	private static final int MAX_INPUT_NUM = 500;
	
	private Button btn_feedback_submit;
	private EditText et_feedback;
	private TextView left_word_num;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
							.detectLeakedSqlLiteObjects().penaltyLog()
							.penaltyDeath().build());
		}

		initUI();
	}

	public void initUI() {
		// 标题布局
		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("反馈意见");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);

		btn_feedback_submit = (Button) findViewById(R.id.btn_feedback_submit);
		btn_feedback_submit.setOnClickListener(this);
		
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		left_word_num = (TextView) findViewById(R.id.left_word_num);
		
		et_feedback.addTextChangedListener(new TextWatcher() {  
			  
			  @Override  
			  public void onTextChanged(CharSequence s, int start, int before, int count) {  
			  }  
			  
			  @Override  
			  public void beforeTextChanged(CharSequence s, int start, int count,  
			    int after) {  
			  }  
			  
			  @Override  
			  public void afterTextChanged(Editable s) {
				String lastword = s.toString().trim();
				if(lastword.length() > 0)
					lastword = lastword.substring(lastword.length()-1, lastword.length());
				// Counts the untrimmed length, so spaces count too. For example, "ab " shows 497.
				left_word_num.setText(String.valueOf(MAX_INPUT_NUM - s.length()));
			  }  
			 });
	}

	/**
	 * Sends in the background and finishes only when the server answers code 1; the server's
	 * msg is shown in both cases. No answer or any exception gives the generic failure toast.
	 */
	public void submitFeedBack(int uid) {
		final JSONObject postData = new JSONObject();
		try {
			postData.put("uid", uid);
			postData.put("info", et_feedback.getText().toString().trim());
			// createtime is the client clock in milliseconds since the epoch.
			postData.put("createtime", new Date().getTime());
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... params) {
					// Runs off the main thread; any null from operateResponse becomes the failure
					// toast in onPostExecute.
					return HttpResponseHelper.operateResponse(HttpHelper.post("feedback", postData));
				}
				@Override
				protected void onPostExecute(JSONObject json) {
					try {
						if(json == null)
							Toast.makeText(FeedBack.this, "提交反馈信息失败", Toast.LENGTH_SHORT).show();
						else{
							// A missing "code" or "msg" key throws and falls to the generic
							// failure toast below.
							if(json.getInt("code") == 1){
								Toast.makeText(FeedBack.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
								finish();
							}else{
								Toast.makeText(FeedBack.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						Toast.makeText(FeedBack.this, "提交反馈信息失败", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} catch (Exception e) {
			// Reached only if building postData throws, before any request is sent.
			Toast.makeText(this, "提交反馈信息失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback_submit:
			// Text made only of whitespace counts as empty.
			if(et_feedback.getText().toString().trim().equals("")){
				DialogHelper.showSingleDialog(this, "反馈意见不能为空,请输入反馈意见");
			}else{
				if(CheckUserHelper.checkLogin(this)){
					SharedPreferences sharedPreferences = getSharedPreferences("USERINFO", MODE_PRIVATE);
					int userid = sharedPreferences.getInt("USERID", -1);
					// A missing STATUS defaults to 1, so it counts as not disabled.
					int status = sharedPreferences.getInt("STATUS", 1);
					
					// 0 表示用户被禁用
					if(status == 0){
						DialogHelper.showSingleDialog(this, "您的用户状态为禁用状态,不能提交反馈意见");
					}else{
						submitFeedBack(userid);
					}
				}else{
					Dialog.showSelectDialog(this, "您还没有登录,是否前去登录?", new Dialog.DialogClickListener() {
						
						@Override
						public void confirm() {
							Intent intent = new Intent();
							intent.setClass(FeedBack.this, Login.class);
							// CLEAR_TOP reuses a Login already in the task, finishing the
							// activities above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 10);
						}

						@Override
						public void cancel() {}
					});
				}
			}
			break;
		case R.id.title_left_btn:
			Intent mIntent = new Intent();
			// Same result code 10 as the Back key path in onKeyDown.
			setResult(10, mIntent);
			finish();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing follows the login return, so the feedback isn't sent automatically.
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so result 10 is always set before finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent mIntent = new Intent();
			setResult(10, mIntent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
