/*
 * Shows a paged list of goods the user can trade and posts a trade for a chosen row. On creation,
 * PageTask loads the first page of up to 10 rows through getData into the shared mItems list and
 * binds the adapter. Pull-down and load-more then run PageTaskRefresh, which replaces or appends
 * rows, with index as the paging offset. Tapping a row opens a dialog where the user picks one of
 * two amounts and types a second number and a note. Confirming passes these to doTrade, which
 * checks them, posts them to "trade" on a background task and shows the server's message.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.TradeGoodsViewAdapter;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeGoodsList extends Activity implements OnClickListener, OnRefreshListener {
    protected RefreshListView mListView;
    private TradeGoodsViewAdapter mListAdapter;
    /**
     * Backing list for the adapter. Both tasks change it in place and never reassign it, so the
     * adapter built in PageTask keeps seeing every update.
     */
    List<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Row offset sent as "first" in the request. It starts at 0, returns to 0 on pull-down and
     * grows by 10 on each load-more, matching maxcolumn=10.
     */
    int index = 0;
    int refreshFlag = 0;
    /**
     * Text of the amount chosen in the row dialog. editInput resets it to "0" each time a dialog
     * opens.
     */
    String selectMoney = "0";

    @Override
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_goods);
        // Turns on StrictMode only on API 11 and above. Disk and network use on the main thread is
        // logged, and a leaked SQLite object kills the process (penaltyDeath).
        if (Build.VERSION.SDK_INT > 10) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());

        }
        init();
    }

    /**
     * 初始化
     */
    public void init() {
        TextView title = (TextView) findViewById(R.id.title_content);
        title.setText("我要卖");

        ImageView backimage = (ImageView) findViewById(R.id.title_left_image);
        backimage.setBackgroundResource(R.drawable.btn_top_back);

        LinearLayout backbtn = (LinearLayout) findViewById(R.id.title_left_btn);
        backbtn.setOnClickListener(this);

        mListView = (RefreshListView) findViewById(R.id.list_circle_common);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            // 点击某行触发事件
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The click position is one ahead of the mItems index, so position 1 maps to
                // mItems[0].
                HashMap<String, Object> map = mItems.get(position - 1);

                int coupon = Integer.parseInt(map.get("coupon").toString());
                // The (int) casts drop the fraction, so a bigoneprice of 12.9 becomes 12. The same
                // happens to price on the next line.
                int bigoneprice = (int) Double.parseDouble(map.get("bigoneprice").toString());

                editInput(coupon, bigoneprice, Integer.parseInt(map.get("goodsinfoid").toString()), Integer.parseInt(map.get("goods_id").toString()),
                        Double.parseDouble(map.get("smalloneprice").toString()), (int) Double.parseDouble(map.get("price").toString()));
            }
        });

        PageTask pageTask = new PageTask(this);
        pageTask.execute("");
    }

    /**
     * 获取数据，type 0加载 1刷新
     */
    public List<HashMap<String, Object>> getData(int type) {
        // Stays null when the response is null, its code is not 1, or an exception is thrown
        // before any row list is created. Callers treat null and an empty list alike and keep the
        // rows they already have.
        List<HashMap<String, Object>> result = null;

        SharedPreferences userInfo = this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        SharedPreferences location = this.getSharedPreferences("LOCATION", Context.MODE_PRIVATE);

        // Each location part prefers the plural key, then the singular key, then "". USERID falls
        // back to -1 when it was never stored.
        String CITYS = location.getString("CITYS", location.getString("CITY", ""));
        String PROVINCES = location.getString("PROVINCES", location.getString("PROVINCE", ""));
        String DISTRICTS = location.getString("DISTRICTS", location.getString("DISTRICT", ""));

        String url = "goodsinfo/allgoods?uid=" + userInfo.getInt("USERID", -1) + "&first=" + index + "&maxcolumn=" + 10 + "&province="
                + PROVINCES + "&city=" + CITYS + "&district=" + DISTRICTS;
        String normalurl = "goodsinfo/allgoods";
        try {
            JSONObject json = CacheOrHttp.getData(url, normalurl, type);

            if (json != null) {
                if (json.getInt("code") == 1) {
                    // If reading item j throws a JSONException, the catch still returns this list.
                    // It then holds only items 0 to j-1, so a bad item yields a partial page
                    // rather than null.
                    result = new ArrayList<HashMap<String, Object>>();

                    json = json.getJSONObject("params");
                    JSONArray jarray = json.getJSONArray("array");

                    for (int j = 0; j < jarray.length(); j++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("goodsinfoid", jarray.getJSONObject(j).getInt("goodsinfoid"));
                        map.put("goods_id", jarray.getJSONObject(j).getInt("goods_id"));
                        map.put("title", jarray.getJSONObject(j).getString("title"));
                        map.put("price", jarray.getJSONObject(j).getDouble("price"));
                        map.put("gtitle", jarray.getJSONObject(j).getString("gtitle"));
                        map.put("cover", jarray.getJSONObject(j).getString("cover"));
                        map.put("smalloneprice", jarray.getJSONObject(j).getDouble("smalloneprice"));
                        map.put("bigoneprice", jarray.getJSONObject(j).getDouble("bigoneprice"));
                        map.put("coupon", jarray.getJSONObject(j).getInt("coupon"));

                        result.add(map);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void editInput(final int coupon, final int bigoneprice, final int goodsinfoid, final int goods_id, final double smalloneprice,
            final int price) {
        // Each dialog opens with "0" selected, so confirming without checking a button hits the
        // "can't be 0" check in doTrade.
        selectMoney = "0";
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();

        // Called after show(). Clearing these flags lets the EditTexts in the custom view take
        // focus and bring up the soft keyboard, which the next line asks to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final View view = getLayoutInflater().inflate(R.layout.activity_tradegoods_alertdialog, null);

        view.setMinimumWidth(600);

        RadioGroup radioBuy = (RadioGroup) view.findViewById(R.id.radioBuy);
        RadioGroup radioSale = (RadioGroup) view.findViewById(R.id.radioSale);

        RadioButton radioCoupon = (RadioButton) view.findViewById(R.id.radioCoupon);
        // The two radio labels are the row's coupon and its truncated bigoneprice. The checked
        // label becomes selectMoney and later the posted "price".
        radioCoupon.setText(String.valueOf(coupon));

        RadioButton radioBig = (RadioButton) view.findViewById(R.id.radioBig);
        radioBig.setText(String.valueOf(bigoneprice));

        radioBuy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) view.findViewById(radioButtonId);

                // selectMoney keeps the text of the last checked button. Each dialog starts it at
                // "0", which doTrade rejects until a button is checked.
                selectMoney = (String) rb.getText();
            }
        });

        // Only the buy group is used here, so the sale group is hidden.
        radioSale.setVisibility(View.GONE);

        final EditText et_tradegoods_yinyuan = (EditText) view.findViewById(R.id.et_tradegoods_yinyuan);

        final EditText et_tradegoods_notice = (EditText) view.findViewById(R.id.et_tradegoods_notice);

        TextView cancel_alert_tradegoods = (TextView) view.findViewById(R.id.cancel_alert_tradegoods);
        cancel_alert_tradegoods.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }

        });

        TextView confirm_alert_tradegoods = (TextView) view.findViewById(R.id.confirm_alert_tradegoods);
        confirm_alert_tradegoods.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before any check runs. If doTrade rejects the input, the error
                // shows in a separate dialog and the typed values are lost.
                dlg.dismiss();
                doTrade(goodsinfoid, goods_id, selectMoney, et_tradegoods_yinyuan.getText().toString().trim(),
                        et_tradegoods_notice.getText().toString().trim(), smalloneprice, price);
            }

        });

        // The inflated view replaces the dialog's content only after show(), since getWindow() is
        // used to set focus flags on the already shown dialog first.
        window.setContentView(view);
    }

    /**
     * 发布交易
     */
    private void doTrade(final int goodsinfoid, final int goods_id, String tradeprice, String tradeyinyuan, final String notice,
            final double smalloneprice, final int price) {

        // Checks run in this order: the typed value must be non-empty, then the chosen amount,
        // then both are parsed, then the amount must be above 0. The typed value may be 0 or
        // negative and still pass.
        if (tradeyinyuan.equals("")) {
            DialogHelper.showSingleDialog(this, "一口价不能为空");
            return;
        }

        if (tradeprice.equals("")) {
            DialogHelper.showSingleDialog(this, "红包金额不能为空");
            return;
        }

        // Both fields accept only whole-number text. Input such as "1.5" makes parseInt throw
        // NumberFormatException.
        final int tradepriceNum = Integer.parseInt(tradeprice);
        final int tradeyinyuanNum = Integer.parseInt(tradeyinyuan);

        if (tradepriceNum <= 0) {
            DialogHelper.showSingleDialog(this, "红包金额不能为0");
            return;
        }

        Handler handler = new Handler();

        // A zero delay still defers the run to the main looper after this click returns. The Toast
        // and dialog calls inside need that thread; HttpHelper.post runs in an AsyncTask.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final JSONObject postData = new JSONObject();
                int userid = getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getInt("USERID", -1);
                try {

                    postData.put("uid", userid);
                    postData.put("goods_id", goods_id);
                    postData.put("goodsinfo_id", goodsinfoid);
                    // status and type are always sent as 0. uid is -1 when no USERID is stored.
                    postData.put("status", 0);
                    postData.put("price", tradepriceNum);
                    postData.put("yinyuan", tradeyinyuanNum);
                    postData.put("type", 0);
                    postData.put("notice", notice);

                    new AsyncTask<Void, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            return HttpResponseHelper.operateResponse(HttpHelper.post("trade", postData));
                        }

                        @Override
                        protected void onPostExecute(JSONObject json) {
                            // A null result or a JSON error shows a generic failure toast. Code 1
                            // shows the server's msg in a dialog, and any other code shows msg as
                            // a toast.
                            try {
                                if (json == null) {
                                    Toast.makeText(TradeGoodsList.this, "交易发布失败", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (json.getInt("code") == 1) {
                                        DialogHelper.showSingleDialog(TradeGoodsList.this, json.getString("msg"));
                                    } else {
                                        Toast.makeText(TradeGoodsList.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(TradeGoodsList.this, "交易发布失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                } catch (Exception e) {
                    Toast.makeText(TradeGoodsList.this, "交易发布失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, 0);

    }

    /**
     * 首次加载数据异步任务
     */
    class PageTask extends AsyncTask<String, Integer, String> {
        /**
         * The progress dialog is created in onPreExecute and closed in onPostExecute, so it stays
         * up for the whole first load.
         */
        private Context context;
        private CustomProgressDialog pdialog;

        public PageTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // Type 0 is the first-load mode. mItems is replaced only when at least one row came
            // back, so an empty or failed load leaves it empty.
            List<HashMap<String, Object>> result = getData(0);

            if (result != null) {
                if (result.size() > 0) {
                    mItems.clear();
                    mItems.addAll(result);
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            pdialog = new CustomProgressDialog(context, "正在拼命获取数据...", R.anim.frame);
            pdialog.show();
            super.onPreExecute();
        }

        @SuppressLint({ "SimpleDateFormat", "InlinedApi" })
        @Override
        protected void onPostExecute(String result) {
            // The adapter and the refresh listener are attached only here. Pull-down and load-more
            // therefore can't start before mListAdapter exists, which PageTaskRefresh relies on.
            refreshFlag = 1;
            mListAdapter = new TradeGoodsViewAdapter(context, mItems);

            mListView.setAdapter(mListAdapter);
            mListView.setOnRefreshListener(TradeGoodsList.this);
            pdialog.removeCache();
            pdialog.dismiss();
        }
    }

    /**
     * 刷新
     */
    class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
        private Context context;
        private List<HashMap<String, Object>> rows;

        public PageTaskRefresh(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // params[0] selects the mode and is passed on as the result. 0 loads the next page and
            // appends it; 1 reloads from index 0 and replaces the list.
            if (params[0] == 0) {
                rows = getData(0);
                return 0;
            } else {
                rows = getData(1);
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
            if (result == 0) {
                // Load-more path: hides the footer and appends any rows returned. index has
                // already moved on by 10 even when nothing came back.
                mListView.hideFooterView();
                if (rows != null) {
                    if (rows.size() > 0) {
                        mItems.addAll(rows);
                    }
                }
                mListAdapter.notifyDataSetChanged();
            } else {
                // Refresh path: hides the header and replaces the rows only when the reload
                // returned some. An empty or failed reload keeps the old rows on screen.
                mListView.hideHeaderView();
                if (rows != null) {
                    if (rows.size() > 0) {
                        mItems.clear();
                        mItems.addAll(rows);
                    }
                }
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // The title bar's left button closes the screen, the same as the back key.
        case R.id.title_left_btn:
            this.finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this activity and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** 下拉刷新 */
    @Override
    public void onDownPullRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after the pull. index goes back to 0 before the task starts, so
                // getData asks for first=0 in refresh mode.
                index = 0;
                new PageTaskRefresh(TradeGoodsList.this).execute(1);
            }
        }, 1000);
    }

    /** 加载更多 */
    @Override
    public void onLoadingMore() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the first page, index goes from 0 to 10, so the request asks for rows
                // starting at offset 10, ten at most.
                index += 10;
                new PageTaskRefresh(TradeGoodsList.this).execute(0);
            }
        }, 1000);
    }
}
