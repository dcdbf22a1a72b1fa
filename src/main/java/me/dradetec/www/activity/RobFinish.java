/*
 * Shows the result of a grab for one business and goods item. onCreate reads the ids and
 * FinishType from the launching Intent, and initUI binds the views and starts PageTask. PageTask
 * sums the locally stored payments for that business, goods and user, then calls either
 * goods/robsmall or goods/pushrob. The parsed response is kept in the shared json field:
 * onPostExecute uses it to fill the ranks, coupon and silver-coin amounts, an HTML description and
 * a banner pager, and showShare later reads it to build share links. A background loop advances
 * the banner through handler until onDestroy sets destroyed.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MD5Helper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.AdvViewPager;
import me.dradetec.www.view.CustomProgressDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobFinish extends Activity implements View.OnClickListener,
        Handler.Callback {

    /**
     * Used only to load the banner photos in onPostExecute, with the list display options.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = MyOptions.getListOptions();

    private Button btn_finish_share;//分享按钮
    private WebView wb_finish_content;

    private TextView tv_num_one, tv_num_two, tv_num_three, tv_my_num, tv_historymoney;

    private LinearLayout ll_get_yinyuan, ll_get_coupon;
    private TextView tv_get_yiyuan, tv_get_qiandai, tv_get_coupon, tv_my_share, tv_get_myredbag;
    private ScrollView scll_two;

    private TextView title_content;//头部标题
    private LinearLayout title_left_btn;//左侧返回按钮

    /**
     * advs holds one ImageView per returned photo and stays null until a successful response
     * contains at least one photo.
     */
    private AdvViewPager vpAdv = null;
    private List<View> advs = null;

    /**
     * Written by the page-change listener on the main thread and by the auto-advance thread; the
     * loop wraps it back to 0 after the last page.
     */
    private int currentPage = 0;

    private LinearLayout ll_vpAdv_robfinish;

    /**
     * Assigned on the PageTask background thread and read on the main thread in onPostExecute and
     * showShare; while it is null, showShare does nothing.
     */
    JSONObject json = null;

    /**
     * The -1 defaults are overwritten in onCreate, where Bundle.getInt yields 0 for an absent
     * extra.
     */
    int business_id = -1, goods_id = -1;

    String shareStr = "", cover = "";

    long robTime = -1;

    int continueTime = -1;


    /**
     * 0 selects goods/robsmall with an md5 and a summed price; any other value selects
     * goods/pushrob with only business, goods and user ids.
     */
    int FinishType = 0;

    /**
     * A message's what encodes a banner page as 1000 plus its index, so 1002 selects page 2; -1 is
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != -1) {
                vpAdv.setCurrentItem(msg.what - 1000);
            }
        }

    };


    int showContentType = 0;

    /**
     * volatile so the banner thread sees the flag that onDestroy sets on the main thread and
     * leaves its loop.
     */
    private volatile boolean destroyed = false;


    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robfinish);
        // Applied only from SDK 11 upward; the thread policy just logs main-thread disk and
        // network use, while the VM policy kills the process on a leaked SQLite object.
        if (android.os.Build.VERSION.SDK_INT > 10) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                    .detectDiskWrites().detectNetwork().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                    .penaltyLog().penaltyDeath().build());
        }


        // getExtras returns null when the Intent carries no extras, so callers must always supply
        // this bundle.
        Bundle bundle = getIntent().getExtras();
        business_id = bundle.getInt("business_id");
        goods_id = bundle.getInt("goods_id");
        robTime = bundle.getLong("robTime");
        continueTime = bundle.getInt("continueTime");
        cover = bundle.getString("cover");

        FinishType = bundle.getInt("FinishType");

        initUI();

    }

    @SuppressLint({"SimpleDateFormat", "SetJavaScriptEnabled"})
    public void initUI() {
        title_content = (TextView) findViewById(R.id.title_content);
        title_content.setText("抢红包");
        ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
        title_left_image.setBackgroundResource(R.drawable.btn_top_back);
        title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
        title_left_btn.setOnClickListener(this);

        btn_finish_share = (Button) findViewById(R.id.btn_finish_share);
        btn_finish_share.setOnClickListener(this);


        scll_two = (ScrollView) findViewById(R.id.scll_two);

        wb_finish_content = (WebView) findViewById(R.id.wb_finish_content);

        tv_num_one = (TextView) findViewById(R.id.tv_num_one);
        tv_num_two = (TextView) findViewById(R.id.tv_num_two);
        tv_num_three = (TextView) findViewById(R.id.tv_num_three);
        tv_my_num = (TextView) findViewById(R.id.tv_my_num);

        btn_finish_share = (Button) findViewById(R.id.btn_finish_share);

        ll_get_yinyuan = (LinearLayout) findViewById(R.id.ll_get_yinyuan);
        ll_get_yinyuan.setOnClickListener(this);
        tv_get_yiyuan = (TextView) findViewById(R.id.tv_get_yiyuan);

        tv_get_qiandai = (TextView) findViewById(R.id.tv_get_qiandai);

        ll_get_coupon = (LinearLayout) findViewById(R.id.ll_get_coupon);
        ll_get_coupon.setOnClickListener(this);
        tv_get_coupon = (TextView) findViewById(R.id.tv_get_coupon);

        tv_my_share = (TextView) findViewById(R.id.tv_my_share);

        tv_get_myredbag = (TextView) findViewById(R.id.tv_get_myredbag);

        // JavaScript is enabled because server-supplied HTML is rendered here; overview mode with
        // wide viewport off fits the page to the view width.
        wb_finish_content.getSettings().setJavaScriptEnabled(true);
        wb_finish_content.getSettings().setUseWideViewPort(false);
        wb_finish_content.getSettings().setLoadWithOverviewMode(true);
        // Keeps link navigation inside this WebView.
        wb_finish_content.setWebViewClient(new HelloWebViewClient());

        vpAdv = (AdvViewPager) findViewById(R.id.vpAdv_robfinish);

        ll_vpAdv_robfinish = (LinearLayout) findViewById(R.id.ll_vpAdv_robfinish);

        tv_historymoney = (TextView) findViewById(R.id.tv_historymoney);

        // One request per onCreate; doInBackground ignores the passed argument.
        new PageTask(RobFinish.this).execute("");
    }


    public void getData() {

    }

    /**
     * Both reward rows open their own screen and finish this one, so Back from there does not
     * return to the result.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ll_get_yinyuan:
                Intent intent = new Intent(RobFinish.this, MyDollarBag.class);
                startActivity(intent);
                finish();
                break;

            case R.id.ll_get_coupon:
                Intent couponIntent = new Intent(this, MyRedPaper.class);
                startActivity(couponIntent);
                finish();
                break;

            case R.id.btn_finish_share:
                showShare(false, null, false);
                break;

            case R.id.title_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Acts only after PageTask has stored a response. If params is missing, jobj stays an empty
     * object, each getDouble throws, and the matching URL setter is skipped after a stack trace.
     * FLAG=1 and GOODSID are written to SHOWFLAG before the dialog opens, whether or not the user
     * completes the share.
     */
    private void showShare(boolean silent, String platform,
                           boolean captureView) {
        if (json != null) {
            JSONObject jobj = new JSONObject();
            try {
                jobj = json.getJSONObject("params");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            SharedPreferences p = getSharedPreferences("SHOWFLAG", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = p.edit();
            edit.putInt("FLAG", 1);
            edit.putInt("GOODSID", goods_id);
            edit.commit();

            // userid is -1 when no user has been stored.
            SharedPreferences pp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
            int userid = pp.getInt("USERID", -1);

            final OnekeyShare oks = new OnekeyShare();
            oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
            try {
                // The same link is built for title, url and site url. For example, business 7,
                // user 42, coupon 2.5 and yinyuan 10 give
                // business_id=7&uid=42&coupon=2.5&dollar=10.0, because doubles concatenate with a
                // decimal point.
                oks.setTitleUrl("http://www.redpacket.example/Photo/pc/index.php?m=Index&a=get_pay&business_id=" + business_id + "&uid=" + userid + "&coupon=" + jobj.getDouble("coupon") + "&dollar=" + jobj.getDouble("yinyuan"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String CustomText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
            oks.setText(CustomText);
            oks.setImagePath("");
            oks.setImageUrl("http://www.redpacket.example/cswh/image/logo.png");
            try {
                oks.setUrl("http://www.redpacket.example/Photo/pc/index.php?m=Index&a=get_pay&business_id=" + business_id + "&uid=" + userid + "&coupon=" + jobj.getDouble("coupon") + "&dollar=" + jobj.getDouble("yinyuan"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            oks.setComment("comment");

            oks.setSite("抢红包");
            try {
                oks.setSiteUrl("http://www.redpacket.example/Photo/pc/index.php?m=Index&a=get_pay&business_id=" + business_id + "&uid=" + userid + "&coupon=" + jobj.getDouble("coupon") + "&dollar=" + jobj.getDouble("yinyuan"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            oks.setVenueName("venueName");

            oks.setVenueDescription("venueDescription");

            oks.setLatitude(23.056082f);
            oks.setLongitude(113.38571f);

            oks.setSilent(silent);

            oks.setShareFromQQAuthSupport(false);
            // SKYBLUE is chosen only when its lowercased name equals themeName; with "classic" the
            // CLASSIC branch is taken.
            String themeName = "classic";

            if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(
                    themeName)) {
                oks.setTheme(OnekeyShareTheme.SKYBLUE);
            } else {
                oks.setTheme(OnekeyShareTheme.CLASSIC);
            }
            // A null platform leaves the choice of platform to the user in the dialog.
            if (platform != null) {
                oks.setPlatform(platform);
            }
            oks.setDialogMode();
            oks.disableSSOWhenAuthorize();

            oks.show(this);
        }
    }

    /**
     * Returns false, so no message is claimed through this callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Set before super; the banner thread notices it only after its current 5-second sleep.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Pages are the prebuilt ImageViews in advs. instantiateItem adds the view and returns it as
     * the page key, which isViewFromObject compares by identity. getCount relies on advs being
     * filled before the adapter is attached.
     */
    class AdvAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return advs.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(advs.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(advs.get(position));
            return advs.get(position);
        }

    }


    /**
     * Loads every clicked URL itself and returns true, so links open in this WebView instead of
     * another app.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Result protocol: null means no response or any exception, "1" means code 1, and "2" means
     * any other code, with json then holding the server message.
     */
    class PageTask extends AsyncTask<String, Integer, String> {
        private Context context = null;
        private CustomProgressDialog pdialog = null;

        public PageTask(Context context) {
            this.context = context;
        }

        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                SharedPreferences p2 = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
                int userid = p2.getInt("USERID", -1);

                SharedPreferences ppay = getSharedPreferences("PAY", Context.MODE_PRIVATE);
                // Each PAY entry is a "*"-separated business*goods*user*price string such as
                // "7*3*42*12.5". Entries matching this screen's business, goods and user are
                // summed, so matches of 12.5 and 7.5 send totalsmallprice 20.0. A malformed entry
                // throws and ends in a null result.
                Set<String> customSet = ppay.getStringSet("DATA", null);

                double totalprice = 0;
                if (customSet != null) {
                    String[] data = customSet.toArray(new String[customSet.size()]);
                    for (int i = 0; i < data.length; ++i) {
                        String[] remind = data[i].trim().split("\\*");
                        int pbusiness_id = Integer.parseInt(remind[0].trim());
                        int pgoodid = Integer.parseInt(remind[1].trim());
                        int puserid = Integer.parseInt(remind[2].trim());
                        double ptotalprice = Double.parseDouble(remind[3].trim());

                        if (pbusiness_id == business_id && pgoodid == goods_id && puserid == userid) {
                            totalprice += ptotalprice;
                        }
                    }
                }

                List<NameValuePair> Nameparams = new ArrayList<NameValuePair>();//准备给服务器提交的数据
                Nameparams.add(new BasicNameValuePair("business_id", "" + business_id));
                Nameparams.add(new BasicNameValuePair("goodsid", "" + goods_id));
                Nameparams.add(new BasicNameValuePair("uid", "" + userid));//uid
                if (FinishType == 0) {
                    // The hash covers the three ids joined with no separator; ids 7, 3 and 42 hash
                    // "7342".
                    Nameparams.add(new BasicNameValuePair("md5", MD5Helper.md5(business_id + "" + goods_id + "" + userid)));
                    Nameparams.add(new BasicNameValuePair("totalsmallprice", "" + totalprice));//totalsmallprice
                    json = HttpResponseHelper.operateResponse(HttpHelper.get("goods/robsmall", Nameparams));
                } else {
                    json = HttpResponseHelper.operateResponse(HttpHelper.get("goods/pushrob", Nameparams));
                }

                // A response the helper could not turn into JSON is treated like a network
                // failure.
                if (json == null) {
                    result = null;
                } else {
                    // On code 1, the payments just counted are removed, so a later grab for the
                    // same item does not send them again.
                    if (json.getInt("code") == 1) {
                        if (customSet != null) {
                            String[] data = customSet.toArray(new String[customSet.size()]);
                            for (int i = 0; i < data.length; ++i) {
                                String[] remind = data[i].trim().split("\\*");
                                int pbusiness_id = Integer.parseInt(remind[0].trim());
                                int pgoodid = Integer.parseInt(remind[1].trim());
                                int puserid = Integer.parseInt(remind[2].trim());

                                if (pbusiness_id == business_id && pgoodid == goods_id && puserid == userid) {
                                    customSet.remove(data[i].trim());

                                    // clear() empties the whole PAY file before DATA is rewritten,
                                    // so DATA is the only key left afterwards.
                                    SharedPreferences.Editor edit = ppay.edit().clear();
                                    edit.putStringSet("DATA", customSet);
                                    edit.commit();
                                }
                            }
                        }

                        result = "1";
                    } else {
                        result = "2";
                    }
                }


            } catch (Exception e) {
                // Parsing and JSON errors also end up here and are reported to the user as a
                // network problem.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Shown before the background work starts and dismissed at the end of onPostExecute in
            // every branch.
            pdialog = new CustomProgressDialog(context, "正在获取抢到的金额...", R.anim.frame);
            pdialog.show();
            super.onPreExecute();
        }


        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(String result) {
            // With no result, the whole result area is hidden and only a network-error toast
            // remains.
            if (result == null) {
                scll_two.setVisibility(View.GONE);
                Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
            } else {
                // The server's msg explains why the grab was refused; the results stay hidden.
                if (result.equals("2")) {
                    scll_two.setVisibility(View.GONE);
                    try {
                        Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result.equals("1")) {
                    JSONObject jobj;
                    try {
                        jobj = json.getJSONObject("params");
                        scll_two.setVisibility(View.VISIBLE);

                        title_content.setText("抢红包");

                        // The share hint appears only when both sharenum and sharedollar are
                        // positive.
                        if (jobj.getInt("sharenum") > 0 && jobj.getInt("sharedollar") > 0) {
                            tv_my_share.setVisibility(View.VISIBLE);
                            tv_my_share.setText("分享即获" + jobj.getInt("sharedollar") + "枚银元");
                        } else {
                            tv_my_share.setVisibility(View.GONE);
                        }

                        // Wraps the server content in a minimal UTF-8 page with a fixed,
                        // non-scalable viewport.
                        String html = "<html><head>";
                        html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
                        html += "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\" />";
                        html += "</head>";
                        html += "<body>";
                        html += jobj.getString("content").toString().trim();
                        html += "</body>";
                        html += "</html>";
                        // These replacements make images fit the view width: elements with the
                        // auto-height style become full-width blocks, and absmiddle-aligned ones
                        // are centered and capped at 100% width.
                        html = html.replace("style=\"height:auto !important;\"", "style=\"display:block;width:100%;height:auto !important;\"");
                        html = html.replace("align=\"absmiddle\"", "align=\"center\" style=\"max-width:100%;height:auto;\"");
                        wb_finish_content.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                        // rank is comma-separated. "A,B" shows A first, B second and the
                        // placeholder third, and the first entry is always shown, even when empty.
                        String[] nums = jobj.getString("rank").split(",");
                        tv_num_one.setText("第一名:" + nums[0]);
                        tv_num_two.setText("第二名:" + (nums.length > 1 ? nums[1] : "暂无"));
                        tv_num_three.setText("第三名:" + (nums.length > 2 ? nums[2] : "暂无"));
                        tv_my_num.setText(jobj.getString("ranking"));

                        ll_get_coupon.setVisibility(View.VISIBLE);

                        // Two decimals with at least one integer digit, so 2.5 shows as "2.50" and
                        // 0.456 as "0.46".
                        DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");
                        tv_get_coupon.setText("额外获得" + decimalFormat2.format(jobj.getDouble("coupon")) + "元代金券");

                        ll_get_yinyuan.setVisibility(View.VISIBLE);

                        tv_get_yiyuan.setText(decimalFormat2.format(jobj.getDouble("yinyuan")) + "枚银元已存入");

                        tv_historymoney.setText(jobj.getString("historymoney"));

                        // A missing photo key throws JSONException, which skips the banner and any
                        // remaining steps.
                        JSONArray photoArray = jobj.getJSONArray("photo");
                        if (photoArray == null || photoArray.length() <= 0) {
                            vpAdv.setVisibility(View.GONE);
                            ll_vpAdv_robfinish.setVisibility(View.GONE);
                        } else {
                            vpAdv.setVisibility(View.VISIBLE);
                            ll_vpAdv_robfinish.setVisibility(View.VISIBLE);

                            advs = new ArrayList<>();
                            for (int i = 0; i < photoArray.length(); ++i) {
                                ImageView iv = new ImageView(context);
                                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                // Images load asynchronously into each ImageView after it is added
                                // to advs.
                                imageLoader.displayImage(photoArray.getJSONObject(i).getString("photo_url"), iv, options);
                                advs.add(iv);
                            }

                            vpAdv.setAdapter(new AdvAdapter());//设置页面加载器
                            // Keeps currentPage in sync with manual swipes, so auto-advance
                            // continues from the page the user chose.
                            vpAdv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    currentPage = position;
                                }

                                @Override
                                public void onPageScrolled(int arg0, float arg1,
                                                           int arg2) {

                                }

                                @Override
                                public void onPageScrollStateChanged(int arg0) {

                                }

                            });

                            // Advance the banner to the next page every 5 seconds
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Every 5 seconds it moves to the next page and wraps after
                                    // the last one. With three photos it posts 1001, 1002, 1000,
                                    // 1001 and so on, and handler subtracts 1000 again.
                                    while (!destroyed) {
                                        try {
                                            Thread.sleep(5000);
                                            currentPage++;
                                            if (currentPage > advs.size() - 1) {
                                                currentPage = 0;
                                            }
                                            handler.sendEmptyMessage(1000 + currentPage);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after every branch, so the dialog never stays open after the task ends.
            pdialog.removeCache();
            pdialog.dismiss();
        }
    }
}
