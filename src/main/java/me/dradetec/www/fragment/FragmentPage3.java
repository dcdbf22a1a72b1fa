/*
 * Shows the "我的" tab, which is a login form when no user is logged in and a profile panel with
 * shortcut buttons when one is. onCreateView and onResume both call CheckUserHelper.checkLogin to
 * pick the panel. showSelfInfo fills the profile panel from the USERINFO shared preferences. A tap
 * on the login image runs checkInput and then sumbitUser, which sends the credentials through
 * HttpHelper on a background task. On success it rewrites the t_user table and USERINFO before
 * switching panels, and the other taps open activities through startActivityForResult.
 */
package me.dradetec.www.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.activity.ModifySelf;
import me.dradetec.www.activity.MyDollarBag;
import me.dradetec.www.activity.MyRedPaper;
import me.dradetec.www.activity.PushRob;
import me.dradetec.www.activity.Register;
import me.dradetec.www.activity.SelfMessage;
import me.dradetec.www.activity.YongList;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.CheckUserHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MobileHelper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.RoundImageView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The lint check is suppressed because the layout is inflated below with a null parent.
 */
@SuppressLint("InflateParams")
public class FragmentPage3 extends Fragment implements View.OnClickListener{
    /**
     * The inflated root. Every findViewById, dialog and Toast context goes through it, so it must
     * be set in onCreateView before initUI or any click handler runs.
     */
    View view;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private EditText et_loginname,et_password;
    private TextView tv_register,tv_phone,tv_forget,tv_nickname;
    private ImageView iv_login_ok;
    private LinearLayout ll_login,ll_selfinfo;
    private ScrollView ll_self;
    private Button iv_bag,iv_gif,iv_collect,iv_message,iv_yong;
    private RoundImageView 	riv_self_head;
    /**
     * Display options used only for loading the avatar into riv_self_head.
     */
    DisplayImageOptions options = MyOptions.getListOptions();
    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout params on the root of fragment_3 are not applied; the
        // returned view is attached by the fragment machinery.
        view = inflater.inflate(R.layout.fragment_3, null);//关联布局变量
        
		TextView tv_title_content = (TextView) view.findViewById(R.id.title_content);
		tv_title_content.setText("我的");
        
        // Applies on API 11 and up only. The thread policy just logs disk and network access on
        // the main thread, while the VM policy logs leaked SQLite objects and also kills the
        // process.
        if (android.os.Build.VERSION.SDK_INT > 10 ) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectDiskReads().detectDiskWrites().detectNetwork()
            .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
            .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
        }
        
        // This must come before the visibility calls, because ll_login and ll_self stay null until
        // initUI binds them.
        initUI();
        
        // The two panels are always shown exclusively: one is VISIBLE and the other GONE.
        if(CheckUserHelper.checkLogin(getActivity())){
        	ll_login.setVisibility(View.GONE);
        	ll_self.setVisibility(View.VISIBLE);
        	showSelfInfo();
        }
        else{
        	ll_login.setVisibility(View.VISIBLE);
        	ll_self.setVisibility(View.GONE);
        }
        
		return view;
    }
    /**
     * Binds every widget field from the inflated view and registers this fragment as the click
     * listener for the tappable ones. tv_nickname, tv_phone and riv_self_head are only written to,
     * never clicked.
     */
    public void initUI(){
    	et_loginname = (EditText)view.findViewById(R.id.et_loginname);//通过控件id映射到控件变量，下同
    	et_password = (EditText)view.findViewById(R.id.et_password);
    	tv_register = (TextView)view.findViewById(R.id.tv_register);
    	tv_register.setOnClickListener(this);
    	tv_forget = (TextView)view.findViewById(R.id.tv_forget);
    	tv_forget.setOnClickListener(this);
    	iv_login_ok = (ImageView)view.findViewById(R.id.iv_login_ok);
    	iv_login_ok.setOnClickListener(this);
    	
    	ll_login = (LinearLayout)view.findViewById(R.id.ll_login);
    	ll_self = (ScrollView)view.findViewById(R.id.ll_self);
		ll_selfinfo  = (LinearLayout)view.findViewById(R.id.ll_selfinfo);
		ll_selfinfo.setOnClickListener(this);
        riv_self_head = (RoundImageView)view.findViewById(R.id.riv_self_head);
		tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
		tv_phone = (TextView)view.findViewById(R.id.tv_phone);
		iv_gif = (Button)view.findViewById(R.id.iv_gif);	
		iv_gif.setOnClickListener(this);
		iv_collect = (Button)view.findViewById(R.id.iv_collect);	
		iv_collect.setOnClickListener(this);
		iv_message = (Button)view.findViewById(R.id.iv_message);	
		iv_message.setOnClickListener(this);
		iv_bag = (Button)view.findViewById(R.id.iv_bag);
		iv_bag.setOnClickListener(this);
		iv_yong = (Button)view.findViewById(R.id.iv_yong);
		iv_yong.setOnClickListener(this);
    }
    public void showSelfInfo(){
    	// Reads the keys that sumbitUser writes. A missing key yields an empty string, so the text
    	// views are cleared rather than left stale.
    	SharedPreferences userprefs = getActivity().getSharedPreferences("USERINFO", Context.MODE_PRIVATE);//关联用户信息表
		String nickname = userprefs.getString("NICKNAME", "");//取出昵称
		String userName = userprefs.getString("USERNAME", "");//取出用户名
		String avatar = userprefs.getString("AVATAR", "");//取出头像
		tv_nickname.setText(nickname);
		tv_phone.setText(userName);
		// An empty avatar skips the image load, so the head keeps whatever image it already shows.
		if(!avatar.equals("")){
			imageLoader.displayImage(avatar,riv_self_head, options);
		}
    }
	@Override
	public void onResume() {
	    // This repeats the onCreateView check so that login state or USERINFO changes made while
	    // another activity was on top show up when the fragment returns.
	    if(CheckUserHelper.checkLogin(getActivity())){
        	ll_login.setVisibility(View.GONE);
        	ll_self.setVisibility(View.VISIBLE);
        	showSelfInfo();
        }
        else{
        	ll_login.setVisibility(View.VISIBLE);
        	ll_self.setVisibility(View.GONE);
        }
		super.onResume();
	}
    @Override//在本activity中有记录的activity返回后调用的过程
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the activities started in onClick are not inspected here; the refresh relies
        // on onResume.
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Runs the checks in a fixed order and shows a dialog only for the first one that fails; it
     * returns true only when all pass. The trimmed password must be 6 to 20 characters inclusive:
     * "12345" (5) fails as too short, 20 characters pass, and 21 fail as too long. The phone
     * format rule lives in MobileHelper.isMobileNO.
     */
    public boolean checkInput(){
		boolean if_input_ok = false;
		if(et_loginname.getText().toString().trim().equals("")){
			DialogHelper.showSingleDialog(view.getContext(), "手机号码不能为空,请输入手机号码");
		}
		else if(!MobileHelper.isMobileNO(et_loginname.getText().toString().trim())){
			DialogHelper.showSingleDialog(view.getContext(), "您输入的手机号码格式不正确，请重新输入");
		}
		else if(et_password.getText().toString().trim().equals("")){
			DialogHelper.showSingleDialog(view.getContext(), "密码不能为空,请输入账号密码");
		}
		else if(et_password.getText().toString().trim().length()<6){
			DialogHelper.showSingleDialog(view.getContext(), "密码长度太小");
		}
		else if(et_password.getText().toString().trim().length()>20){
			DialogHelper.showSingleDialog(view.getContext(), "密码长度太长");
		}
		else{
			if_input_ok = true;
		}
    	return if_input_ok;
    }
	/**
	 * Params are built on the UI thread and declared final so the anonymous task can read them.
	 * The values are trimmed the same way checkInput trimmed them.
	 */
	public void sumbitUser(){
		try {
	    	String clientid = PushManager.getInstance().getClientid(view.getContext());//得到用于个推的clientid
			final List<NameValuePair> params = new ArrayList<>();//将登录信息传递给服务器
			params.add(new BasicNameValuePair("username",et_loginname.getText().toString().trim()));
			params.add(new BasicNameValuePair("password",et_password.getText().toString().trim()));
			params.add(new BasicNameValuePair("clientid",clientid));
			params.add(new BasicNameValuePair("devicetype","0"));//0 android
			params.add(new BasicNameValuePair("devicecode", CswhApplication.DeviceCode));//得到设备编号
			// The request runs in doInBackground, off the main thread. onPostExecute runs back on
			// the UI thread, which is why it may touch views and show Toasts.
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... none) {
					String response = HttpHelper.get("user",params);
					return HttpResponseHelper.operateResponse(response);//将返回的response传入操作返回报文的函数
				}
				@Override
				protected void onPostExecute(JSONObject json) {
					try {
						// A null result from operateResponse is treated as a failed login.
						if(json==null){
							Toast.makeText(view.getContext(), "登录失败", Toast.LENGTH_SHORT).show();
						}
						else{
							// Only code 1 counts as success; any other code shows the server's
							// "msg" text.
							if(json.getInt("code")==1){//如果记录存在，返回ok码
								int userid = json.getJSONObject("params").getInt("id");//用户id
								String userName = json.getJSONObject("params").getString("username");//用户名
								String nickname = json.getJSONObject("params").getString("nickname");//昵称
								String avatar = json.getJSONObject("params").getString("avatar");//头像
								int status = json.getJSONObject("params").getInt("status");//用户状态
								int jifen = json.getJSONObject("params").getInt("jifen");//积分
								int price = json.getJSONObject("params").getInt("price");//美元
								String password = json.getJSONObject("params").getString("password");//用户密码
								//更新本地用户表
								String[] key = new String[]{"userid","username","nickname","avatar","status","jifen","price","password"};
								Object[] data = new Object[]{userid,userName,nickname,avatar,status,jifen,price,password};
								// The delete runs first, so the clear cannot remove the row
								// inserted next.
								CswhSQLiteUtils.deleteData("t_user");
								CswhSQLiteUtils.insertNewsListData("t_user", key, data);
								//同时存入USERINFO
					    		SharedPreferences userprefs = getActivity().getSharedPreferences("USERINFO", Context.MODE_PRIVATE);//关联用户信息表
					    		SharedPreferences.Editor usereditor = userprefs.edit();
					    		usereditor.putInt("USERID",userid );
					    		usereditor.putString("USERNAME",userName );
					    		usereditor.putString("NICKNAME",nickname );
					    		usereditor.putString("AVATAR",avatar );
					    		usereditor.putInt("STATUS",status );
					    		usereditor.putInt("JIFEN",jifen );
					    		usereditor.putInt("PRICE",price );
					    		usereditor.putString("PASSWORD",password );
					    		// commit writes synchronously, so showSelfInfo a few lines later
					    		// reads the new values.
					    		usereditor.commit();	
								Toast.makeText(view.getContext(), "登录成功", Toast.LENGTH_SHORT).show();
								ll_login.setVisibility(View.GONE);
								ll_self.setVisibility(View.VISIBLE);
								showSelfInfo();
							}
							else{//如果记录不存在，返回提示信息
								Toast.makeText(view.getContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
								}
						}
					} catch (Exception e) {
						Toast.makeText(view.getContext(), "登录失败", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} catch (Exception e) {
			Toast.makeText(view.getContext(), "登录失败", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onClick(View v) {
    	Intent i,i_message;
    	Bundle b;
		// Dispatches on the id of the tapped view; ids not bound in initUI fall to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.iv_login_ok:
			// Nothing is sent unless every input check passed.
			if(checkInput()){
				sumbitUser();//登录成功后显示用户信息
			}
			break;
		case R.id.tv_register:
			i = new Intent();								
			b = new Bundle();				
			// Register is opened from both tv_register and tv_forget; only cswhType differs, 0
			// here and 1 for tv_forget.
			b.putInt("cswhType",0);
			i.putExtras(b);				 
			i.setClass(view.getContext(),Register.class);
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are finished instead of a second copy being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,101);
			
			
			break;
		case R.id.tv_forget:
			i = new Intent();								
			b = new Bundle();				
			b.putInt("cswhType",1);
			i.putExtras(b);				 
			i.setClass(view.getContext(),Register.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,101);
			break;
		case R.id.ll_selfinfo:
			i = new Intent();
			i.setClass(view.getContext(),ModifySelf.class);//跳转到修改用户信息页面
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,102);
			break;
		case R.id.iv_gif:
			i = new Intent();
			i.setClass(view.getContext(),MyRedPaper.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,105);
			break;
		case R.id.iv_collect:
			i = new Intent();
		    b = new Bundle();
		    // PushRob is opened with showtype 1.
		    b.putInt("showtype", 1);
		    i.putExtras(b);
			i.setClass(view.getContext(),PushRob.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,1000);
			break;
		case R.id.iv_message:
			// A separate Intent variable is used for the message screen, with redirectFlag set to
			// 0.
			i_message = new Intent();
		    b = new Bundle();
		    b.putInt("redirectFlag", 0);
		    i_message.putExtras(b);
			i_message.setClass(view.getContext(),SelfMessage.class);
			i_message.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i_message,104);
			break;
		case R.id.iv_yong:
			i = new Intent();
			// YongList opens without extras under request code 106.
			i.setClass(view.getContext(),YongList.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,106);
			break;
		case R.id.iv_bag:
			i = new Intent();
			// MyDollarBag opens without extras, under the same request code, 105, that iv_gif
			// uses.
			i.setClass(view.getContext(),MyDollarBag.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i,105);
			break;
		default:
			break;
		}
	}
}
