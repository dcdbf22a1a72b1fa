/*
 * Binds map rows for daily timed events into list items, reusing item views through a ViewHolder
 * kept in each view's tag. Each row shows its title, a cover image, totalprice to two decimals and
 * a start-time label whose form depends on istoday. Tapping the image opens Goods with the row's
 * business_id. The remind button opens RobFinish, but only when a user id is stored in the
 * USERINFO preferences. Both screens start for result through a cast to DayRobList, so the context
 * must be that activity. The share button resets the SHOWFLAG preferences and opens a OnekeyShare
 * dialog titled with the row's title.
 */
package me.dradetec.www.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.activity.DayRobList;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.RobFinish;
import me.dradetec.www.tool.CustomDigitalClock;
import me.dradetec.www.tool.MyOptions;

public class DayRobListAdapter extends BaseAdapter {

	/**
	 * Rows are read by title, cover, business_id, totalprice, goodsid, dayRobTime, kaishi, jieshu,
	 * serverTime, istoday and dayRobTimeother, and all of them must be non-null. business_id,
	 * goodsid and istoday are also cast straight to Integer, so they must be stored as Integer
	 * objects.
	 */
	private List<HashMap<String, Object>> list;
	private Context context;
	/**
	 * Shared across getView calls; it points only at the holder of the row being bound.
	 */
	private ViewHolder holder;
	private Handler handler;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	public DayRobListAdapter(Context c, List<HashMap<String, Object>> ls,
			Handler handler) {
		list = ls;
		context = c;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A view is inflated and its children looked up once; recycled views get the cached holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_dayrob_item, null);
			holder.tv_rob_name = (TextView) convertView
					.findViewById(R.id.tv_rob_name);
			holder.tv_rob_begintime = (TextView) convertView
					.findViewById(R.id.tv_rob_begintime);
			holder.tv_dayrob_begintime = (CustomDigitalClock) convertView
					.findViewById(R.id.tv_dayrob_begintime);
			holder.btn_dayrob_share = (Button) convertView
					.findViewById(R.id.btn_dayrob_share);
			holder.btn_dayrob_remind = (Button) convertView
					.findViewById(R.id.btn_dayrob_remind);
			holder.iv_dayrob = (ImageView) convertView
					.findViewById(R.id.iv_dayrob);
			holder.tv_rob_totalprice = (TextView) convertView
					.findViewById(R.id.tv_rob_totalprice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 获取一个格式化过的时间格式，比如输出 “11:31:02”
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		holder.tv_rob_name.setText(list.get(position).get("title").toString());
		// Only an exactly empty cover string gets the placeholder; unlike the other adapters the
		// value is not trimmed.
		if (list.get(position).get("cover").toString().equals("")) {
			holder.iv_dayrob.setImageResource(R.drawable.ic_nopic);
		} else {
			imageLoader.displayImage(list.get(position).get("cover").toString(),
					holder.iv_dayrob, options);
		}
		// Captured by both the image and remind listeners, which are replaced on each bind so a
		// recycled row never keeps stale ids.
		final int business_id = Integer.parseInt(list.get(position)
				.get("business_id").toString());
		final String businessStr = list.get(position).get("title").toString();
		holder.iv_dayrob.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i_use = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("business_id", business_id);
				i_use.putExtras(bundle);
				i_use.setClass(context, Goods.class);
				i_use.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((DayRobList) context).startActivityForResult(i_use, 1000);

			}
		});
		// 分享
		holder.btn_dayrob_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Not silent and with no platform, so the share dialog lets the user choose where
				// to share.
				showShare(false, null, false, businessStr);

			}
		});
		// Always two decimals; for example "3" shows as "3.00" and "0.5" as "0.50".
		DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");
		String totalprice = decimalFormat2.format(Double.parseDouble(list.get(position)
				.get("totalprice").toString()));
		holder.tv_rob_totalprice.setText(totalprice);

		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		// 获取一个格式化过的时间格式，比如输出 2011-09-30 11:31:02
		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm:ss");
		// These casts throw ClassCastException if the row stores the ids as strings or other
		// types.
		int business = (Integer) list.get(position).get("business_id");
		int goodId = (Integer) list.get(position).get("goodsid");
		// 抢购开始时间
		sdf4.format(new Date(Long.parseLong(list.get(position)
				.get("dayRobTime").toString())));
		// 活动开始时间
		sdf3.format(new Date(Long
				.parseLong(list.get(position).get("kaishi").toString())));
		// 活动结束时间
		sdf3.format(new Date(Long
				.parseLong(list.get(position).get("jieshu").toString())));
		// 本地当前时间
		Date d = new Date();
		// 服务器与本地的时间差
		final long jiange = Long.parseLong(list.get(position)
				.get("serverTime").toString()) - d.getTime();
		// Moves the server-clock start onto the device clock by subtracting the offset. Example in
		// ms: serverTime 1,000,000 and device now 990,000 give jiange 10,000; dayRobTime 1,060,000
		// then gives clientTime 1,050,000, which is 60 s ahead on both clocks.
		long clientTime = Long.parseLong(list.get(position).get("dayRobTime")
				.toString())
				- jiange;
		// 客户端当天抢购时间
		String time1 = sdf4.format(new Date(clientTime));
		// A value of 1 shows the button and a "today" label. Any other value hides the button and
		// uses the preformatted dayRobTimeother text.
		int isToday = (Integer) list.get(position).get("istoday");
		// 针对定时抢红包
		if (isToday == 1) {
			holder.btn_dayrob_remind.setText("开抢");
			holder.btn_dayrob_remind.setVisibility(View.VISIBLE);
			// The label formats the raw dayRobTime in the device's default time zone, not the
			// offset-corrected clientTime.
			holder.tv_rob_begintime.setText("今日"
					+ sdf.format(new Date(Long.parseLong(list.get(position)
							.get("dayRobTime").toString()))) + "开抢");
		} else {
			// INVISIBLE keeps the button's space in the layout, so rows stay aligned whichever
			// branch ran.
			holder.btn_dayrob_remind.setVisibility(android.view.View.INVISIBLE);
			holder.tv_rob_begintime.setText(list.get(position)
					.get("dayRobTimeother").toString() + "开抢");
		}
		final int goodsid = Integer.parseInt(list.get(position).get("goodsid")
				.toString());
		final String cover = list.get(position).get("cover").toString();
		holder.btn_dayrob_remind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A missing USERID falls back to -1, which is treated as not logged in.
				SharedPreferences userInfo = context.getSharedPreferences(
						"USERINFO", Context.MODE_PRIVATE);// 创建UserInfo这个xml，操作模式为私有的
				int theUsreID = userInfo.getInt("USERID", -1);// USERID是键，-1是 默认值
				if (theUsreID == -1) {
					Toast.makeText(context, "您未登录,请先登录", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent i_use = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("business_id", business_id);
					bundle.putInt("goods_id", goodsid);
					// robTime, continueTime and FinishType are fixed values, not taken from the
					// row.
					bundle.putLong("robTime", 111L);
					bundle.putInt("continueTime", 1);
					bundle.putInt("FinishType", 1);
					bundle.putString("cover", cover);
					i_use.putExtras(bundle);
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing RobFinish in the task by clearing
					// the activities above it. The result comes back to DayRobList with request
					// code 1000.
					i_use.setClass(context, RobFinish.class);
					i_use.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((DayRobList) context).startActivityForResult(i_use, 1000);
				}
			}
		});

		String str = sdf2.format(new Date());
		String sstr = sdf.format(new Date(clientTime));

		str = str + " " + sstr;
		return convertView;
	}

	/**
	 * Holds each item's child views so recycled rows skip repeated findViewById lookups.
	 */
	private static class ViewHolder {
		TextView tv_rob_name;
		ImageView iv_dayrob;
		TextView tv_rob_begintime;
		TextView tv_rob_totalprice;
		CustomDigitalClock tv_dayrob_begintime;
		Button btn_dayrob_remind;
		Button btn_dayrob_share;
	}

	// 分享
	private void showShare(boolean silent, String platform,
			boolean captureView, String businessStr) {
		// FLAG and GOODSID are reset before sharing, and commit writes them synchronously before
		// the share dialog opens.
		SharedPreferences p = context.getSharedPreferences("SHOWFLAG",
				Context.MODE_PRIVATE);// 创建SHOWFLAG这个xml，操作模式为私有的
		SharedPreferences.Editor edit = p.edit();
		edit.putInt("FLAG", 0);
		edit.putInt("GOODSID", -1);
		edit.commit();
		final OnekeyShare oks;
		oks = new OnekeyShare();
		oks.setTitle(businessStr + "要发~红~包啦!赶快来抢啊!");
		// titleUrl是标题的网络链接，仅在Linked-in,QQ和QQZone网络使用
		oks.setTitleUrl("http://www.hongbao-share.example/Photo/download.html");
		String customText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
		oks.setText(customText);
		oks.setImagePath("");
		oks.setImageUrl("http://www.hongbao-share.example/app/image/logo.png");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://www.hongbao-share.example/Photo/download.html");
		// comment是我对这条分享的评论，仅在人人网使用
		oks.setComment("comment");
		// site是分享此内容的网站名称，仅在QZone使用
		oks.setSite("抢红包");
		// siteUrl是分享此内容的网站地址，仅在QZone使用
		oks.setSiteUrl("http://www.hongbao-share.example/Photo/download.html");
		// venueName是分享社区名称，仅在Foursquare使用
		oks.setVenueName("venueName");
		// venueDescription是分享社区描述，仅在Foursquare使用
		oks.setVenueDescription("venueDescription");
		// latitude是纬度数据（仅在新浪微博、腾讯微博和Foursquare中使用）
		oks.setLatitude(23.056082f);
		// longitude是经度数据（仅在新浪微博、腾讯微博和Foursquare中使用）
		oks.setLongitude(113.38571f);
		// silent是否直接分享。如果设为true，则不会出现编辑页面，而是直接分享
		oks.setSilent(silent);
		// 大致解释是：是否分享到平台，即只在平台创建这条微博，但不分享到平台好友微博中
		oks.setShareFromQQAuthSupport(false);
		// SKYBLUE is chosen only when its lower-cased string form equals this fixed theme string;
		// otherwise CLASSIC is used.
		String theme = "classic";
		if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)) {
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		} else {
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}

		// A null platform leaves the target open for the user to pick.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 令编辑页面显示为Dialog模式
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();

		// Shows the share UI with all the settings above, in dialog mode as configured just
		// before.
		oks.show(context);
	}
}
