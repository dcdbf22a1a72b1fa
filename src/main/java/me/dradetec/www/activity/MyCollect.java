/*
 * Shows the signed-in user's favorites in a pull-to-refresh grid, loaded page by page through
 * CacheOrHttp. onCreate fetches the first page on the calling thread before the adapter is
 * attached. Pulling down resets the offset and replaces the list, and pulling up advances the
 * offset and appends; both go through GetDataTask. The fields index and refreshFlag are shared by
 * the listener, getData and the task. Tapping a cell opens Goods for a result, and
 * onActivityResult then reloads from offset 0. After each load, setBackGround shows or hides the
 * layout background depending on whether the list is empty.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import me.dradetec.R;
import me.dradetec.www.adapter.NoScrollGridAdapter;
import me.dradetec.www.model.Business;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollect extends Activity implements View.OnClickListener{
	static final int MENU_SET_MODE = 0;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private NoScrollGridAdapter mAdapter;
	private ArrayList<Business> mListItems;
	private CustomProgressDialog pdialog;
	private LinearLayout ll_activity_mycollect;
	/**
	 * Offset of the page to request, put into the URL by getData. It is reset to 0 on pull-down
	 * and in onActivityResult, and grows by maxColumnNum on each pull-up.
	 */
	int index = 0;
	/**
	 * Page size. Successive pull-ups request offsets 0, 12, 24 and so on.
	 */
	int maxColumnNum = 12;
	/**
	 * 0 means pull-down and 1 means pull-up. The listener sets it before starting the task, and
	 * both doInBackground and onPostExecute read it.
	 */
	int refreshFlag = 0;
	
	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mycollect);
		// StrictMode is enabled only above API 10. The thread policy logs disk and network access
		// on this thread, and the VM policy kills the process on a leaked SQLite object.
		if (Build.VERSION.SDK_INT > 10) {  
		    // Enable  
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()  
		        .detectDiskReads()  
		        .detectDiskWrites()  
		        .detectNetwork() // or .detectAll() for all detectable problems  
		        .penaltyLog()  
		        .build());  
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()  
		        .detectLeakedSqlLiteObjects()  
		        .penaltyLog()  
		        .penaltyDeath()  
		        .build());  
		}
		ll_activity_mycollect = (LinearLayout) findViewById(R.id.ll_activity_mycollect);
		LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		TextView Btntitle_id = (TextView) findViewById(R.id.title_content);
		Btntitle_id.setText("我的收藏");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				
				refreshFlag = 0;
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				refreshFlag = 1;
				new GetDataTask().execute();
			}

		});
		pdialog = new CustomProgressDialog(this, "正在拼命获取数据...",R.anim.frame);
		mListItems = new ArrayList<Business>();
		// This blank view shows in place of the grid while the adapter has no items.
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText("");
		mPullRefreshGridView.setEmptyView(tv);
		pdialog.show();
		// index is still 0 here, so the request is for favoriteview/<uid>/0/12.
		ArrayList<Business> data = getData(0);
		if (data != null && data.size() > 0) {
			mListItems.addAll(data);
		}
		setBackGround();
		mAdapter = new NoScrollGridAdapter(this, mListItems);
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyCollect.this, Goods.class);
				// position indexes mListItems, which is the same list the adapter was built on.
				intent.putExtra("business_id", mListItems.get(position).getId());
				MyCollect.this.startActivityForResult(intent, 501);
			}
		});
		pdialog.dismiss();
	}
	

	
	/**
	 * Sends the paged URL, plus the shorter unpaged key, to CacheOrHttp along with type. Only a
	 * response with code 1 is read, and each params entry becomes a Business with its id, cover
	 * and title. Any exception is printed, and the entries parsed so far are returned, so the
	 * result is never null. Example: USERID 7 and index 12 give "favoriteview/7/12/12"; a missing
	 * USERID puts -1 in both strings.
	 */
	public ArrayList<Business> getData(int type) {
		ArrayList<Business> data = new ArrayList<Business>();
		try {
			SharedPreferences prefs = getSharedPreferences("USERINFO", MODE_PRIVATE);
			String url = "favoriteview/"+prefs.getInt("USERID", -1)+"/" + index+"/"
					+ maxColumnNum;
			String normalurl = "favoriteview/"+prefs.getInt("USERID", -1);
			JSONObject json = CacheOrHttp.getData(url,normalurl,type);
			if (json != null && json.getInt("code") == 1) {
				JSONArray jarray = json.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					Business bg = new Business();
					bg.setId(jarray.getJSONObject(j).getInt("business_id"));
					bg.setCover(jarray.getJSONObject(j).getString("cover"));
					bg.setTitle(jarray.getJSONObject(j).getString("title"));
					data.add(bg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<Business>> {

		@Override
		protected ArrayList<Business> doInBackground(Void... params) {
			ArrayList<Business> list = null;
			try {
				// The offset is changed on the background thread, just before getData reads it.
				if(refreshFlag==0){
					index=0;
				}else{
					index += maxColumnNum;
				}
				list = getData(0);
			} catch (Exception e) {
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Business> result) {
			if(refreshFlag==0){
				// Pull-down replaces the list with the first page; pull-up appends.
				mListItems.clear();
			}
			// An empty result after a pull-down still leaves the list cleared.
			if (result != null && result.size() > 0) {
				mListItems.addAll(result);
			}
			mAdapter.notifyDataSetChanged();
			setBackGround();
			// This ends the pull indicator whether or not anything was loaded.
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code and result code are ignored. Any return reloads the first page, passing
		// type 1 instead of the 0 used elsewhere.
		mListItems.clear();
		index = 0;
		ArrayList<Business> re = getData(1);
		if (re != null && re.size() > 0) {
			mListItems.addAll(re);
		}
		mAdapter.notifyDataSetChanged();
		setBackGround();
		super.onActivityResult(requestCode, resultCode, data);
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


	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	       // Back finishes the activity and consumes the key, so the superclass never sees it.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   finish();
	           return true;
	       }
	       return super.onKeyDown(keyCode, event);
	    }
	/**
	 * With items present, alpha 0 makes the background drawable invisible. With none, it is drawn
	 * at full alpha and a short toast appears, which happens after every empty load.
	 */
	public void setBackGround(){
		if(mListItems!=null && mListItems.size()>0){
			ll_activity_mycollect.getBackground().setAlpha(0);
		}else{
			ll_activity_mycollect.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}
}
