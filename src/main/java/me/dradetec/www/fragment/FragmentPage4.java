/*
 * Backs a "more" page: initUI binds every row to onClick and starts a background task that fetches
 * "version/0" and measures the cswh folder on external storage, then shows the server version and
 * the cache size. onClick uses the view id to open activities, share, clear the cache, dial, start
 * a download through UpdateService, check for updates by hand, or log out. For the manual check,
 * PageTask_Ver stores the server's params object in the shared versionParams field, and
 * checkNewVersion then reads it. Every handler takes its Context from view, so onCreateView must
 * have run first.
 */
package me.dradetec.www.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import java.io.File;

import me.dradetec.R;
import me.dradetec.www.activity.About;
import me.dradetec.www.activity.FeedBack;
import me.dradetec.www.application.BaseApplication;
import me.dradetec.www.application.CswhApplication;
import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.qr.scan.MipcaActivityCapture;
import me.dradetec.www.service.UpdateService;
import me.dradetec.www.tool.FileSizeUtil;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.Dialog;

import org.json.JSONObject;

public class FragmentPage4 extends Fragment implements View.OnClickListener,Handler.Callback
{
	/**
	 * Request code for the scanner activity; onActivityResult only delegates to super, so this
	 * value is never checked here.
	 */
	private final static int SCANNIN_GREQUEST_CODE = 1;
	
	private TextView tv_serverver;
	private TextView tv_cache;
	
	private LinearLayout ll_feedback;
	private LinearLayout ll_scan;
	private LinearLayout ll_share;
	private LinearLayout ll_clear;
	private LinearLayout ll_about;
	private LinearLayout ll_version;
	private LinearLayout ll_exit;
	private LinearLayout ll_add;
	private LinearLayout ll_hezuo;
	View view;
	/**
	 * Filled by checkNewVersion from the server params and kept across checks, so a later failed
	 * parse leaves the previous values in place.
	 */
	private int mLatestVersionCode = 0;
	private String mLatestVersionUpdate = null;
	private String mLatestVersionDownload = null;
	/**
	 * Written by two tasks: the initUI task sets it on the main thread in onPostExecute, and
	 * PageTask_Ver sets it on its worker thread in doInBackground.
	 */
	JSONObject versionParams = null;
	
	@SuppressLint({ "InflateParams", "NewApi" }) 
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_4, null);
		((TextView)view.findViewById(R.id.title_content)).setText("更多");
		// SDK_INT above 10 means API 11 or later. The thread policy only logs disk and network
		// use, but the VM policy ends the process when a leaked SQLite object is detected.
		if (android.os.Build.VERSION.SDK_INT > 10)
		{
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
		}
		initUI();
		return view;
	}
	
	public void initUI()
	{
		ll_feedback = (LinearLayout)view.findViewById(R.id.ll_feedback);
		ll_feedback.setOnClickListener(this);
		
		ll_scan = (LinearLayout)view.findViewById(R.id.ll_scan);
		ll_scan.setOnClickListener(this);
		
		ll_share = (LinearLayout)view.findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
		
		ll_clear = (LinearLayout)view.findViewById(R.id.ll_clear);
		ll_clear.setOnClickListener(this);
		
		ll_about = (LinearLayout)view.findViewById(R.id.ll_about);
		ll_about.setOnClickListener(this);
		
		ll_version = (LinearLayout)view.findViewById(R.id.ll_version);
		ll_version.setOnClickListener(this);
		
		ll_exit = (LinearLayout)view.findViewById(R.id.ll_exit);
		ll_exit.setOnClickListener(this);
		
		ll_add = (LinearLayout)view.findViewById(R.id.ll_add);
		ll_add.setOnClickListener(this);
		
		ll_hezuo = (LinearLayout)view.findViewById(R.id.ll_hezuo);
		ll_hezuo.setOnClickListener(this);
		
		tv_serverver = (TextView)view.findViewById(R.id.tv_serverver);
		tv_cache = (TextView)view.findViewById(R.id.tv_cache);
		
		// The network call and the directory walk both run in doInBackground, off the UI thread.
		// strSize carries the size string from there to onPostExecute.
		new AsyncTask<Void, Void, JSONObject>(){
			String strSize;
			@Override
			protected JSONObject doInBackground(Void... params) {
		        //execute the task
				String responseString = HttpHelper.get("version/0");
				strSize = FileSizeUtil.getAutoFileOrFilesSize(Environment.getExternalStorageDirectory().getPath()+"/cswh/");
				return HttpResponseHelper.operateResponse(responseString);
			}
			@Override
			protected void onPostExecute(JSONObject version) {
		    	try
				{
					// A reply is used only when it is non-null, non-empty and has code 1;
					// otherwise tv_serverver keeps its layout text, and any JSON exception is
					// caught here.
					if ((version!=null) && (version.length()!=0) && (version.getInt("code") == 1))
					{
						versionParams=version.getJSONObject("params");
						int serverVerCode = versionParams.getInt("versioncode");
						String serverVer = versionParams.getString("version");
						// With installed code 5 and server code 6, the server's version string is
						// shown; with server code 5 or lower, the "already latest" text is shown.
						if (BaseApplication.mVersionCode<serverVerCode)
						{
							tv_serverver.setText(serverVer);
						}else
						{
							tv_serverver.setText("已是最新版本");
						}
					}
				} catch (Exception e) {e.printStackTrace();}
		    	// Outside the try, so the cache size is shown even when the version reply is
		    	// missing or malformed.
		    	tv_cache.setText(strSize);
		    }
		 }.execute();
	}

	@Override
	public void onClick(View view)
	{
		
		switch(view.getId())
		{
			case R.id.ll_feedback:
				Intent i_feedback = new Intent();
				i_feedback.setClass(this.view.getContext(), FeedBack.class);
				i_feedback.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request codes 10, 11 and 130 are passed but never handled, since
				// onActivityResult only calls super.
				startActivityForResult(i_feedback, 10);
				break;
				
			case R.id.ll_scan:
				Intent intent1 = new Intent();
				intent1.setClass(this.view.getContext(), MipcaActivityCapture.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent1, SCANNIN_GREQUEST_CODE);
				break;
				
			case R.id.ll_share:
				showShare(false, null, false);
				break;
				
			case R.id.ll_clear:
				Toast.makeText(this.view.getContext(), "文件缓存正在清理,请稍等!", Toast.LENGTH_SHORT).show();
				// Only the direct entries of config and Cache are deleted. A non-empty
				// subdirectory is not removed by File.delete, and the return values are ignored.
				File file = new File(Environment.getExternalStorageDirectory().getPath()+"/cswh/config/");
				String[] filelist = null; 
				if (file.exists() && file.isDirectory()) 
				{
					filelist = file.list();
					
					for (int i = 0; i < filelist.length; i++) 
					{
						File delfile = new File(file + "/" + filelist[i]);
						if (delfile.exists())
						{
							delfile.delete();
							continue;
						}
					}
				}
				file = new File(Environment.getExternalStorageDirectory().getPath()+"/cswh/Cache/");
				if (file.exists() && file.isDirectory()) 
				{
					filelist = file.list();
					
					for (int i = 0; i < filelist.length; i++) 
					{
						File delfile = new File(file + "/" + filelist[i]);
						if (delfile.exists())
						{
							delfile.delete();
							continue;
						}
					}
				}
				// Also empties the t_cache table. The label is then set to "0B" without measuring
				// the folder again.
				CswhSQLiteUtils.deleteData("t_cache");
				Toast.makeText(this.view.getContext(), "文件缓存清理成功!", Toast.LENGTH_SHORT).show();
				tv_cache.setText("0B");
				break;
				
			case R.id.ll_about:
				Intent i_about = new Intent();
				i_about.setClass(this.view.getContext(), About.class);
				i_about.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(i_about, 11);
				break;
				
			case R.id.ll_add:
				// ACTION_CALL places the call directly rather than opening the dialer, which on
				// Android needs the CALL_PHONE permission.
				Intent i_add = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
				startActivityForResult(i_add, 130);
				break;
			case R.id.ll_hezuo:
				// On confirm, UpdateService is started with a fixed app name, type 1 and a fixed
				// download URL; cancel does nothing.
				Dialog.showSelectDialog(this.view.getContext(), "您确定要下载传世商家宝(抢红包商家版)吗?" , new Dialog.DialogClickListener(){
					@Override
					public void confirm()
					{
						Intent i = new Intent(FragmentPage4.this.view.getContext(),UpdateService.class);
        		    	i.putExtra("Key_App_Name", "传世商家宝");
        		    	i.putExtra("Key_App_Type", 1);
        		    	i.putExtra("Key_Down_Url", "http://www.redpacket.example/Photo/app/business.apk");
        		    	FragmentPage4.this.view.getContext().startService(i);
		    		}
					@Override
					public void cancel(){}
				});
				break;
			case R.id.ll_version:
				// The single empty-string argument is not read by doInBackground.
				new PageTask_Ver(this.view.getContext()).execute(new String[] { "" });
				break;
				
			case R.id.ll_exit:
				Dialog.showSelectDialog(this.view.getContext(), "确定要离开本软件吗?" , new Dialog.DialogClickListener(){
					@Override
					public void confirm()
					{
						// Logout clears the t_user rows and resets USERINFO to USERID -1 with
						// empty and zero values. commit writes synchronously, so the values are
						// saved before System.exit ends the process.
						CswhSQLiteUtils.deleteData("t_user");
				    	
				    	SharedPreferences p = getActivity().getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
				    	SharedPreferences.Editor edit = p.edit();
				    	edit.putInt("USERID", -1);
						edit.putString("USERNAME", "");
						edit.putString("NICKNAME", "");
						edit.putString("AVATAR", "");
						edit.putInt("STATUS", 0);
						edit.putInt("JIFEN", 0);
						edit.putInt("PRICE", 0);
						edit.putString("PASSWORD", "");
						edit.commit();
						
				    	System.exit(0);
		    		}
					@Override
					public void cancel(){}
				});
				break;
				
			default:break;
		}
	}
	
	/**
	 * Returning false leaves every message to the Handler's own handling.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		return false;
	}
	
	/**
	 * doInBackground reports its outcome as a string: "nonetwork" when mNetWorkState is 0,
	 * "finish" when the params were stored, or null on any other reply or exception. onPostExecute
	 * turns these into a toast, a call to checkNewVersion, or the "already latest" toast.
	 */
	class PageTask_Ver extends AsyncTask<String, Integer, String>
	{
		private Context context;
		public PageTask_Ver(Context context)
		{
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params)
		{
			JSONObject version = null;
			String s = null;
			if (CswhApplication.mNetWorkState == 0)
		        s = "nonetwork";
		      else
			try
			{
		          String responseString = HttpHelper.get("version/0");
		          version = HttpResponseHelper.operateResponse(responseString);
		          if ((version!=null) && (version.length()!=0) && (version.getInt("code")==1))
		          {
		        	  versionParams=version.getJSONObject("params");
		        	  s = "finish";
		          }
			}catch (Exception e){}
			return s;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String s)
		{
			if (s != null)
			{
				if (s.equals("nonetwork"))
					Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
				else if (s.equals("finish"))
				{
					// versionParams here is the object that doInBackground has just stored.
					checkNewVersion(versionParams);
				}
			}
			else
				Toast.makeText(this.context, "当前已经是最新版本", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void checkNewVersion(JSONObject result)
	{
		if (result==null || "".equals(result))
			Toast.makeText(this.view.getContext(), "当前已经是最新版本", Toast.LENGTH_SHORT).show();
		// A missing versioncode, content or downloadurl key throws; the toast is shown, but
		// execution goes on to the comparison below using the fields as they are.
		try
		{
			mLatestVersionCode = result.getInt("versioncode");
  		    mLatestVersionUpdate = result.getString("content");
  		    mLatestVersionDownload = result.getString("downloadurl");
		}catch(Exception e){Toast.makeText(this.view.getContext(), "当前已经是最新版本", Toast.LENGTH_SHORT).show();}
  		
  		// With installed code 3 and mLatestVersionCode 4, a dialog shows the update text, and
  		// confirm starts UpdateService with type 0 and the server's download URL. When the codes
  		// are equal, only the toast appears.
  		if (BaseApplication.mVersionCode < mLatestVersionCode)
  		{
  			Dialog.showSelectDialog(this.view.getContext(), mLatestVersionUpdate, new Dialog.DialogClickListener(){
  				@Override
  				public void confirm()
  				{
  					Intent i = new Intent(FragmentPage4.this.view.getContext(),UpdateService.class);
  		    		i.putExtra("Key_App_Name", "抢红包");
  		    		i.putExtra("Key_App_Type", 0);
  		    		i.putExtra("Key_Down_Url", mLatestVersionDownload);
  		    		FragmentPage4.this.view.getContext().startService(i);
  				}

  				@Override
  				public void cancel(){}
  			});
  		}else
  			Toast.makeText(this.view.getContext(), "当前已经是最新版本", Toast.LENGTH_SHORT).show();
  	}
	
	/**
	 * Before building the share, it resets SHOWFLAG to FLAG 0 and GOODSID -1 and commits, so those
	 * values are saved before the dialog opens.
	 */
	private void showShare(boolean silent, String platform, boolean captureView)
	{
		SharedPreferences p = getActivity().getSharedPreferences("SHOWFLAG", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("FLAG", 0);
		edit.putInt("GOODSID", -1);
		edit.commit();
		Context context = view.getContext();
		final OnekeyShare oks = new OnekeyShare();
		
		oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
		oks.setTitleUrl("http://www.redpacket.example/Photo/download.html");
		String customText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
		oks.setText(customText);
		oks.setImagePath("");
		oks.setImageUrl("http://www.redpacket.example/app/image/logo.png");
		oks.setUrl("http://www.redpacket.example/Photo/download.html");
		oks.setComment("comment");
		oks.setSite("抢红包");
		oks.setSiteUrl("http://www.redpacket.example/Photo/download.html");
		oks.setVenueName("venueName");
		oks.setVenueDescription("venueDescription");
		oks.setLatitude(23.056082f);
		oks.setLongitude(113.385711f);
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		// theme is always "classic", so comparing it with the lower-cased SKYBLUE name never
		// matches and CLASSIC is always set.
		String theme = "classic";
		if (theme.equals((OnekeyShareTheme.SKYBLUE.toString().toLowerCase())))
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		else
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		// onClick passes null, so setPlatform is skipped and no single platform is fixed.
		if (platform != null)
			oks.setPlatform(platform);
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.show(context);
	}
	
	/**
	 * Results from the feedback, scanner, about and call activities all reach this method but are
	 * only passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
