/*
 * Fills rows from maps of string keys to values, showing a title, coupon amounts, a date, a price
 * and a cover image. When the adapter's type is non-zero, the row also gets two actions. Tapping
 * the logo opens the Goods screen for that business. Tapping the rob button opens a OnekeyShare
 * dialog whose links carry the business, the user id from preferences, the coupon total and the
 * dollar amount. With type 0, only the title and cover are written. Each click reads data already
 * captured for its row, and the adapter does not change the list.
 */
package me.dradetec.www.adapter;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.activity.Goods;
import me.dradetec.www.activity.PushRob;
import me.dradetec.www.tool.MyOptions;

public class PushRobViewAdapter  extends BaseAdapter {
	private List<HashMap<String,Object>> list;
	private Context context;
	private int type;
	private Handler handler;
	/**
	 * type selects how much of each row is bound; handler is stored but not read in this class.
	 */
	public PushRobViewAdapter(Context context,List<HashMap<String,Object>> list,int type,Handler handler) {
		this.list = list;
		this.context = context;
		this.type = type;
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
	/**
	 * One ImageLoader instance and one set of list display options serve every row.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance(); 
	DisplayImageOptions options = MyOptions.getListOptions();
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_pushrob_item, null);
			holder.btn_push_rob = (Button)convertView.findViewById(R.id.btn_push_rob);
			holder.tv_push_business = (TextView)convertView.findViewById(R.id.tv_push_business);
			holder.ll_small = (LinearLayout)convertView.findViewById(R.id.ll_small);
			holder.ll_big = (LinearLayout)convertView.findViewById(R.id.ll_big);
			holder.iv_push_logo=(ImageView)convertView.findViewById(R.id.iv_push_logo);
			holder.ll_coupons=(LinearLayout)convertView.findViewById(R.id.ll_coupons);
			holder.tv_push_bigcoupon=(TextView)convertView.findViewById(R.id.tv_push_bigcoupon);
			holder.tv_push_smallcoupon=(TextView)convertView.findViewById(R.id.tv_push_smallcoupon);
			holder.tv_push_date=(TextView)convertView.findViewById(R.id.tv_push_date);
			holder.tv_push_price=(TextView)convertView.findViewById(R.id.tv_push_price);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		
		SimpleDateFormat sdf2=new SimpleDateFormat("HH时mm分");
		// The title is set for every type; the type != 0 branch below repeats it along with the
		// other fields.
		holder.tv_push_business.setText(list.get(position).get("title").toString());
		// Every key read in this branch must be present with a non-null value, or toString throws
		// a NullPointerException. The id keys must also hold integer text, or parseInt throws.
		if(type != 0) {
			holder.tv_push_business.setText(list.get(position).get("title").toString());
			holder.tv_push_bigcoupon.setText(list.get(position).get("bigcoupon").toString());
			holder.tv_push_smallcoupon.setText(list.get(position).get("smallcoupon").toString());
			holder.tv_push_date.setText(list.get(position).get("createtime").toString());
			// 显示每个商家实际消费
			holder.tv_push_price.setText(list.get(position).get("dollar").toString());
			final int business_id=Integer.parseInt(list.get(position).get("business_id").toString());
			final int goods_id=Integer.parseInt(list.get(position).get("goods_id").toString());
			// The shared coupon total is the sum of both amounts as a double. For example, "5" and
			// "2.5" give 7.5, so coupons becomes "7.5", while "5" and "2" give "7.0".
			final double coupon=Double.parseDouble(list.get(position).get("bigcoupon").toString())
					+Double.parseDouble(list.get(position).get("smallcoupon").toString());
			final String coupons = coupon+"";
			final String dollar = list.get(position).get("dollar").toString();
			final String cover = String.valueOf(list.get(position).get("cover"));
			// The cast to PushRob means this adapter must be built with a PushRob activity as its
			// context. The Goods screen receives business_id and starts with request code 1000.
			holder.iv_push_logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i_use=new Intent();
					Bundle bundle=new Bundle();
					bundle.putInt("business_id", business_id);
					i_use.putExtras(bundle);
					i_use.setClass(context, Goods.class);
					i_use.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((PushRob) context).startActivityForResult(i_use, 1000);
				}
			});
			
			holder.btn_push_rob.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Not silent, and with no platform, so the user picks the target in the
					// dialog; the shared links use this row's business, coupon total and dollar
					// values.
					showShare(false, null,false,business_id,coupons,dollar);
				}
			});
		}
		// A null or empty cover shows the ic_nopic placeholder; anything else is loaded as an
		// image URI.
		if(list.get(position).get("cover")!=null&&!list.get(position).get("cover").equals("")) {
			imageLoader.displayImage(list.get(position).get("cover").toString(), holder.iv_push_logo, options);
		}
		else {
			holder.iv_push_logo.setImageResource(R.drawable.ic_nopic);
		}
		return convertView;
	}
	private ViewHolder holder;
	private static class ViewHolder {
		Button btn_push_rob;
		TextView tv_push_business;
		LinearLayout ll_small;
		LinearLayout ll_big;
		ImageView iv_push_logo;
		LinearLayout ll_coupons;
		TextView tv_push_bigcoupon;
		TextView tv_push_smallcoupon;
		TextView tv_push_date;
		TextView tv_push_price;
	}
	/**
	 * Resets the SHOWFLAG preferences, then builds and shows a share dialog whose title link, link
	 * and site link are the same URL with query parameters appended. captureView does not affect
	 * the result.
	 */
	private void showShare(boolean silent, String platform, boolean captureView,int business_id,String coupons,String dollar) {
		SharedPreferences preferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
		// With no stored user, -1 is placed in the uid parameter.
		final int userid = preferences.getInt("USERID", -1);
		// FLAG is set to 0 and GOODSID to -1. commit writes them synchronously, so they are
		// already saved before the dialog appears.
		SharedPreferences p=context.getSharedPreferences("SHOWFLAG", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=p.edit();
		edit.putInt("FLAG", 0);
		edit.putInt("GOODSID", -1);
		edit.commit();
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle("您周边的商家正在发现金及免费体验券,即刻下载获取");
		oks.setTitleUrl("http://www.redpacket.example/Photo/pc/index.php?m=Index&a=get_pay&business_id="+business_id+"&uid="+userid+"&coupon="+coupons+"&dollar="+dollar+"");
		final String customText = "您周边的商家正在发现金及免费体验券,即刻下载获取";
		oks.setText(customText);
		oks.setImagePath("");
		oks.setImageUrl("http://www.redpacket.example/app/image/logo.png");
		oks.setUrl("http://www.redpacket.example/Photo/pc/index.php?m=Index&a=get_pay&business_id="+business_id+"&uid="+userid+"&coupon="+coupons+"&dollar="+dollar+"");
		oks.setComment("comment");
		oks.setSite("抢红包");
		oks.setSiteUrl("http://www.redpacket.example/Photo/pc/index.php?m=Index&a=get_pay&business_id="+business_id+"&uid="+userid+"&coupon="+coupons+"&dollar="+dollar+"");
		oks.setVenueName("venueName");
		oks.setVenueDescription("venueDescription");
		oks.setLatitude(23.056082f);
		oks.setLongitude(113.38571f);
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		// theme is fixed, so the branch compares SKYBLUE's lowercased name with "classic" and
		// otherwise falls back to CLASSIC.
		String theme = "classic";
		if (OnekeyShareTheme.SKYBLUE.toString().toLowerCase().equals(theme)) {
			oks.setTheme(OnekeyShareTheme.SKYBLUE);
		} else {
			oks.setTheme(OnekeyShareTheme.CLASSIC);
		}
		// A non-null platform would skip the chooser and target that platform directly; this
		// adapter always passes null.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// The share UI appears as a dialog, and SSO is turned off for authorization before it is
		// shown.
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.show(context);
	}
}
