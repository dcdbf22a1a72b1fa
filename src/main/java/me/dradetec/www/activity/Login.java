/*
 * Logs a user in with a phone number and password, then closes the screen once the login succeeds.
 * onClick routes taps to the other methods. checkInput must pass before sumbitUser runs.
 * sumbitUser sends the credentials, push client id, city and device code to the server on a
 * background task. On success it writes the returned user record to both the SQLite table t_user
 * and the USERINFO preferences, which ModifyNickName later updates. The register and
 * forgot-password links both open Register, telling the two modes apart with the cswhType extra.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MobileHelper;
import me.dradetec.www.view.DialogHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用户登录界面
 */
public class Login extends Activity implements View.OnClickListener {

	private LinearLayout title_left_btn;
	/**
	 * Both inputs are read by checkInput and again by sumbitUser, always trimmed, so surrounding
	 * spaces never reach the server.
	 */
	private EditText et_loginname;
	private EditText et_password;
	private ImageView iv_login_ok;
	private TextView tv_register;
	private TextView tv_forget;
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置显示界面
        this.setContentView(R.layout.activity_login);
        
        // StrictMode is applied only from API 11 up. The thread policy just logs disk and network
        // access on the main thread. The VM policy kills the process when a SQLite object is
        // leaked without being closed.
        if (android.os.Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
    	}
        
        //初始化界面
        this.initUI();
	}

	/**
	 * 初始化登录界面
	 */
	public void initUI(){
		//标题
		TextView title_content = (TextView)this.findViewById(R.id.title_content);
		title_content.setText("登录");
		//返回
		ImageView iv_bk = (ImageView)this.findViewById(R.id.title_left_image);
		iv_bk.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout)this.findViewById(R.id.title_left_btn);
		// This activity is the single click listener for every control, and onClick tells them
		// apart by view id.
		title_left_btn.setOnClickListener(this);
		
		et_loginname = (EditText) this.findViewById(R.id.et_loginname);
		et_password = (EditText) this.findViewById(R.id.et_password);
		
		//确认登录
		iv_login_ok = (ImageView) this.findViewById(R.id.iv_login_ok);
		iv_login_ok.setOnClickListener(this);
		
		tv_register = (TextView) this.findViewById(R.id.tv_register);
		tv_register.setOnClickListener(this);
		
		tv_forget = (TextView) this.findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(this);
	}

	/**
	 * 检测用户输入是否正确
	 * @return
	 */
	public boolean checkInput(){
		
		//用户名信息错误
		if (et_loginname.getText().toString().trim().equals("")) {
			
			// Checks run in order and each failure shows one dialog and returns false, so only the
			// first problem is reported per tap.
			DialogHelper.showSingleDialog(Login.this, "手机号码不能为空,请输入手机号码");
			return false;
		}
		// The number format rule lives in MobileHelper.isMobileNO and is applied to the trimmed
		// text.
		if (!MobileHelper.isMobileNO(et_loginname.getText().toString().trim())) {
			
			DialogHelper.showSingleDialog(Login.this, "您输入的手机号码格式不正确，请重新输入");
			return false;
		}
		if (et_password.getText().toString().trim().equals("")) {
			
			DialogHelper.showSingleDialog(Login.this, "密码不能为空,请输入账号密码");
			return false;
		}
		// Trimmed passwords of 6 to 20 characters inclusive pass; for example "  abcde  " trims to
		// 5 characters and is rejected here.
		if (et_password.getText().toString().trim().length() < 6) {
			
			DialogHelper.showSingleDialog(Login.this, "密码长度太小");
			return false;
		}
		if (et_password.getText().toString().trim().length() > 20) {
			
			DialogHelper.showSingleDialog(Login.this, "密码长度太长");
			return false;
		}
		
		return true;
	}

	/**
	 * 提交用户操作，登录成功后关闭界面
	 */
	public void sumbitUser(){
		// The outer catch covers building the parameters; for example a null CswhApplication.city
		// makes toString throw, and the user sees the generic failure toast.
		try{
			
			//获取个推ClientID，方便推送信息
			String clientid = PushManager.getInstance().getClientid(Login.this);
			
			// The list is final so the anonymous task can read it. It carries six pairs, with
			// devicetype always sent as "0".
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", et_loginname.getText().toString().trim()));
			params.add(new BasicNameValuePair("password", et_password.getText().toString().trim()));
			//获取登录所在城市名称
			params.add(new BasicNameValuePair("city", CswhApplication.city.toString().trim()));
			params.add(new BasicNameValuePair("clientid", clientid));
			params.add(new BasicNameValuePair("devicetype", "0"));
			params.add(new BasicNameValuePair("devicecode", CswhApplication.DeviceCode));
			
			// doInBackground runs the request off the UI thread, and onPostExecute handles the
			// reply on the UI thread. Every confirmed tap starts its own task.
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... none) {
					//发送登录信息
					return HttpResponseHelper.operateResponse(HttpHelper.get("user", params));
				}
				@Override
				protected void onPostExecute(JSONObject json) {
					try{
						// A null result from operateResponse is treated as a failed login.
						if (json == null) {
							Toast.makeText(Login.this, "登录失败", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Only code 1 counts as success; any other code shows the server's msg. A
						// reply without "code" throws and falls to the catch below.
						if (json.getInt("code") == 1) {
							//解析用户信息
							int userid = json.getJSONObject("params").getInt("id");
							String userName = json.getJSONObject("params").getString("username");
							String nickName = json.getJSONObject("params").getString("nickname");
							String avatar = json.getJSONObject("params").getString("avatar");
							int status = json.getJSONObject("params").getInt("status");
							int jifen = json.getJSONObject("params").getInt("jifen");
							int price = json.getJSONObject("params").getInt("price");
							String pwd = json.getJSONObject("params").getString("password");
						
							//同时将用户信息保存到SQL和配置文件中，方便下次使用
							String []key={"userid","username","nickname","avatar","status","jifen","price","password"};
							// key and data are parallel arrays: the i-th key names the column for
							// the i-th value, so both must keep the same order and length.
							Object []data={userid, userName, nickName,avatar,status,jifen, price, pwd};
						
							CswhSQLiteUtils.deleteData("t_user");
							CswhSQLiteUtils.insertNewsListData("t_user",key, data);
						
							// The same values go into the USERINFO preferences under upper-case
							// keys; ModifyNickName rewrites NICKNAME and PASSWORD in this file.
							SharedPreferences settings = getSharedPreferences("USERINFO",MODE_PRIVATE);
							SharedPreferences.Editor edit = settings.edit();
							edit.putInt("USERID", userid);
							edit.putString("USERNAME", userName);
							edit.putString("NICKNAME", nickName);
							edit.putString("AVATAR", avatar);
							edit.putInt("STATUS", status);
							edit.putInt("JIFEN", jifen);
							edit.putInt("PRICE", price);
							edit.putString("PASSWORD", pwd);
							// commit writes synchronously, so the stored user is in place before
							// finish returns control to the previous screen.
							edit.commit();
						
							Toast.makeText(Login.this, "登录成功", Toast.LENGTH_SHORT).show();
							// The screen closes only on success; every failure path leaves the
							// form open for another try.
							finish();
						} else {
							Toast.makeText(Login.this, json.getString("msg"), Toast.LENGTH_SHORT).show();;
						}
						
					}catch (Exception e) {
						Toast.makeText(Login.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
			
		}catch (Exception e) {
			Toast.makeText(Login.this, "登录失败", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			//退出
			finish();
			break;
		
			//确认登录
		case R.id.iv_login_ok:
			
			//检测并提交用户登录信息
			if (checkInput()) {
				sumbitUser();
			}
			
			break;
			
			//注册新用户界面
		case R.id.tv_register:
			Intent i_register = new Intent();
			Bundle bd_register = new Bundle();
			// cswhType 0 opens Register for sign-up and 1 opens it for password recovery. Both use
			// request code 101, but this class defines no onActivityResult, so their results are
			// not read here.
			bd_register.putInt("cswhType", 0);
	        i_register.putExtras(bd_register);
			i_register.setClass(Login.this, Register.class);
			// CLEAR_TOP means an existing Register instance in the task is reused and any
			// activities above it are closed.
			i_register.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i_register, 101);
			break;
			
			//找回密码页面
		case R.id.tv_forget:
			Intent i_forget = new Intent();
			Bundle bd_forget = new Bundle();
			bd_forget.putInt("cswhType", 1);
			i_forget.putExtras(bd_forget);
			i_forget.setClass(Login.this, Register.class);
			i_forget.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i_forget, 101);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key closes the screen the same way the title back button does; all other keys
		// keep default handling.
		case KeyEvent.KEYCODE_BACK:
			//退出
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
