/*
 * Shows the "关于我们" page inside a pull-to-refresh scroll view. Its refresh task only sleeps four
 * seconds in the background and then closes the refresh indicator on the main thread, with no data
 * loaded. The title back button and the hardware back key both finish with result code 110 and an
 * empty intent.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import me.dradetec.R;

public class Policy extends Activity implements View.OnClickListener {
	private TextView title_content;
	private LinearLayout title_left_btn;
	ScrollView mScrollView;
	private PullToRefreshScrollView pull_refresh_scrollview;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy_scrollview);
		// Only on API 11 and above; penaltyDeath makes a leaked SQLite object kill the process.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		initUI();
	}

	public void initUI() {
		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("关于我们");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		pull_refresh_scrollview = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		// Set a listener to be invoked when the scroll view should be refreshed.
		pull_refresh_scrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetDataTask().execute();
			}
		});
		mScrollView = pull_refresh_scrollview.getRefreshableView();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			Intent mIntent = new Intent();
			// Returns 110 to the caller for either way of leaving, so the caller sees the same
			// result.
			this.setResult(110, mIntent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mIntent = new Intent();
			this.setResult(110, mIntent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// An interrupt ends the wait early and is ignored; the result is always null.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the main thread after the delay and hides the pull-to-refresh indicator.
			pull_refresh_scrollview.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
