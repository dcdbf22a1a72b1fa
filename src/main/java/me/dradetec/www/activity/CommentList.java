/*
 * Shows one business's comments in a pull-to-refresh list, loads them from the server ten at a
 * time, and lets a logged-in user post a rated comment. onCreate reads business_id from the
 * intent, and initUI starts PageTask; its background getData fills mItems, and its onPostExecute
 * builds the adapter and registers this activity as the refresh listener. The pull-down and
 * load-more callbacks change the shared offset index and run PageTaskRefresh, which replaces or
 * appends to mItems on the main thread. The post dialog sends JSON from a background task and
 * inserts the returned comment at the top of mItems.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.CommentListAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.model.Comment;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class CommentList extends Activity implements OnClickListener,OnRefreshListener {
	private LinearLayout ll_commentlist;
	
	//数据
	List<Comment> mItems = new ArrayList<Comment>();
	private CommentListAdapter mListAdapter;
	protected RefreshListView mListView;
	/**
	 * Offset sent as the second path segment of each fetch. Pull-down resets it to 0 and load-more
	 * adds 10, so the third page requests comment/<business_id>/20/10.
	 */
	int index = 0;
	int business_id = 0;
	int refreshFlag = 0;
	
	@SuppressLint("NewApi")
	@Override
	@TargetApi(9)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentlist);
		
		// The intent must carry an extras bundle. An absent business_id key reads as 0.
		business_id = this.getIntent().getExtras().getInt("business_id");

		// Above API 10, disk and network access on the main thread is only logged, but a leaked
		// SQLite object kills the process because of penaltyDeath.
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
	 * 初始化UI
	 */
	public void initUI() {
		ll_commentlist = (LinearLayout) this.findViewById(R.id.ll_commentlist);
		
		((TextView) this.findViewById(R.id.title_content)).setText("评论");
		((ImageView) findViewById(R.id.title_left_image)).setBackgroundResource(R.drawable.btn_top_back);
		LinearLayout title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		((ImageView) findViewById(R.id.title_right_img)).setBackgroundResource(R.drawable.ic_write_comment);
		LinearLayout title_right_btn = (LinearLayout) findViewById(R.id.title_right_btn);
		title_right_btn.setOnClickListener(this);
		
		mListView = (RefreshListView) findViewById(R.id.list_circle_common);
		
		// The first load starts only after mListView is found, because PageTask's onPostExecute
		// sets the list's adapter.
		new PageTask(this).execute("");
	}
	
	/**
	 * 获取数据
	 */
	public List<Comment> getData() {
		// Called on background threads by both tasks. A null response, a code other than 1, or any
		// exception all yield an empty list, never null. For business 7 at offset 20 the request
		// path is comment/7/20/10.
		List<Comment> result = new ArrayList<Comment>();
		try {
			JSONObject json = HttpResponseHelper.operateResponse(HttpHelper.get(
					"comment/" + business_id + "/" + index + "/" + 10)); 
			if (json != null) {
				if (json.getInt("code")==1) {
					JSONArray jarray = json.getJSONArray("params");
					for (int j = 0; j < jarray.length(); j++) {
						// Each element of the params array becomes one Comment, kept in server
						// order.
						Comment comment = new Comment(jarray.getJSONObject(j));
						result.add(comment);
					}
					return result;
				} else {
					return result;
				}
			} else {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			this.finish();
			break;
		case R.id.title_right_btn:
			// The dialog is shown before its window is changed. Clearing these flags lets the
			// EditText in the custom content take focus and open the keyboard.
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			View view = getLayoutInflater().inflate(R.layout.activity_comment_alertdialog, null);
			// A minimum width of 600 pixels keeps the custom view from collapsing to its content
			// width.
			view.setMinimumWidth(600);
			final RatingBar ratingbar = (RatingBar)view.findViewById(R.id.ratingbar);
			ratingbar.setRating(5);
			final EditText et_comment = (EditText)view.findViewById(R.id.et_comment);
			TextView cancel_alert_comment = (TextView)view.findViewById(R.id.cancel_alert_comment);
			cancel_alert_comment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					
				}
			});
			TextView confirm_alert_comment = (TextView)view.findViewById(R.id.confirm_alert_comment);
			confirm_alert_comment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog closes before any check, so an error dialog appears on its own.
					// The checks run in this order: empty text, not logged in, disabled status,
					// zero rating.
					dlg.dismiss();
					if(et_comment.getText().toString().trim().equals("")){
						DialogHelper.showSingleDialog(CommentList.this, "评论不能为空");
					}else{
						SharedPreferences p = getSharedPreferences("USERINFO", MODE_PRIVATE);
						int userid = p.getInt("USERID", -1);
						// A missing STATUS defaults to 1, so only an explicit 0 counts as
						// disabled.
						int status = p.getInt("STATUS", 1);
						// USERID defaults to -1, which is read as not logged in. Confirming opens
						// Login with request code 10.
						if(userid == -1){
							Dialog.showSelectDialog(CommentList.this, "您还没有登录,是否前去登录?", new Dialog.DialogClickListener() {
								
								@Override
								public void confirm() {
									Intent intent = new Intent();  
									intent.setClass(CommentList.this, Login.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityForResult(intent,10); 
								}
								
								@Override
								public void cancel() {
									
								}
							});
							
						}else if(status == 0){
							DialogHelper.showSingleDialog(CommentList.this,"您的用户状态为禁用状态,不能提交反馈意见");
						}else{
							if(ratingbar.getRating() <= 0){
								DialogHelper.showSingleDialog(CommentList.this,"评分不能为零");
							}else{
								// A delay of 0 runs this on the main thread after this click handler
								// returns; the post itself runs in the background.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										final JSONObject postData = new JSONObject();
										// The user info is read again from preferences here,
										// inside the runnable, when the post is built.
										SharedPreferences p = getSharedPreferences("USERINFO", MODE_PRIVATE);
										int userid = p.getInt("USERID", -1);
										String avatar = p.getString("AVATAR", "");
									    String nickname = p.getString("NICKNAME", "");
										try {
											postData.put("uid", userid);
											postData.put("avatar", avatar);
											postData.put("nickname", nickname);
											postData.put("business_id", business_id);
											postData.put("startlevel", ratingbar.getRating());
											postData.put("info", et_comment.getText().toString().trim());
											// The creation time is milliseconds since the epoch,
											// taken on the device.
											postData.put("createtime", new Date().getTime());
											
											new AsyncTask<Void, Void, JSONObject>() {
												@Override
												protected JSONObject doInBackground(Void... params) {
													// Runs off the main thread. A null result is
													// reported as a failed post in onPostExecute.
													return HttpResponseHelper.operateResponse(HttpHelper.post( "comment", postData));
												}
												@Override
												protected void onPostExecute(JSONObject json) {
													try {
													    if(json == null){
													    	Toast.makeText(CommentList.this,"评论发表失败",Toast.LENGTH_SHORT).show();
													    }else if(json.getInt("code")==1){
													    	Comment comment = new Comment(json.getJSONObject("params"));
													    	// The server's returned comment goes to position 0,
													    	// so the newest comment shows first. setBackGround
													    	// then hides the empty-state background before the
													    	// list redraws.
													    	mItems.add(0,comment);
													    	setBackGround();
													    	Toast.makeText(CommentList.this,"评论发表成功",Toast.LENGTH_SHORT).show();
													    	mListAdapter.notifyDataSetChanged();
													    }else{
													    	Toast.makeText(CommentList.this,"评论发表失败",Toast.LENGTH_SHORT).show();
													    }
													} catch (Exception e) {
														Toast.makeText(CommentList.this,"评论发表失败",Toast.LENGTH_SHORT).show();
													}
												}
											}.execute();
										} catch (Exception e) {
											Toast.makeText(CommentList.this,"评论发表失败",Toast.LENGTH_SHORT).show();
										}
									}
								}, 0);
							}
								
						}
					}
									
				}
			});
			
			window.setContentView(view);
            break;
		default:
			break;
		}
	}
	
	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back closes the activity at once and reports the key as handled. Every other key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	/**
	 * 设置视图
	 */
	public void setBackGround() {
		// Alpha 0 hides the layout's background when there are items. Alpha 255 shows it as the
		// empty state, together with a "no content" toast.
		if (mItems != null && mItems.size() > 0) {
			ll_commentlist.getBackground().setAlpha(0);
		} else {
			ll_commentlist.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 首次加载列表数据
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private CustomProgressDialog pdialog;
		private Context context;

		public PageTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// mItems is replaced only when the fetch returned rows, so a failed first load leaves
			// the list as it was, which starts empty.
			List<Comment> result = getData();
			if (result != null && result.size() > 0) {
				mItems.clear();
				mItems.addAll(result);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			setBackGround();
			
			refreshFlag = 1;
			// The adapter wraps mItems itself, so later changes to that list appear after
			// notifyDataSetChanged.
			mListAdapter = new CommentListAdapter(context, mItems);
			mListView.setAdapter(mListAdapter);
			mListView.setOnRefreshListener(CommentList.this);
			pdialog.removeCache();
			pdialog.dismiss();
		}

	}
	
	/**
	 * ListView刷新方法
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		private List<Comment> rows;

		public PageTaskRefresh(Context context) {
			this.context = context;
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// 加载更多
			if (params[0] == 0) {
				rows = getData();
				return 0;
			}

			// 更新表头
			else {
				rows = getData();
				return 1;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(Integer result) {
			// 0 为加载更多，否则为更新表头
			if (result == 0) {
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				}
				mListView.hideFooterView();
				mListAdapter.notifyDataSetChanged();
			} else {
				mItems.clear();
				if (rows != null && rows.size() > 0) {
					mItems.addAll(rows);
				}
				mListView.hideHeaderView();
				mListAdapter.notifyDataSetChanged();
			}
			// Run after either branch, so the empty-state background always matches the final size
			// of mItems.
			setBackGround();
		}

	}
	
	@Override
	public void onDownPullRefresh() {
		// After a one-second delay, the runnable resets index to 0 on the main thread, then
		// fetches the first page again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				index = 0;
				new PageTaskRefresh(CommentList.this).execute(1);
			}
		}, 1000);
		
	}

	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The offset advances before the fetch. For example, 0 becomes 10, and the request
				// is comment/<business_id>/10/10, whose rows are appended.
				index += 10;
				new PageTaskRefresh(CommentList.this).execute(0);
			}
		}, 1000);
	}
}
