/*
 * Parses one red-packet trade from JSON. All the numeric fields, title and createtime are
 * required, so a response missing any of them throws JSONException. avatar, submitname and notice
 * become empty strings when absent.
 */
package me.dradetec.www.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 红包交易：type 0卖红包 1求购；status 0进行中 1已完成；price代金券元数，yinyuan银元数；createtime毫秒
 */
public class Trade {

	private int id;
	private int uid;
	/**
	 * type and status keep the server's raw codes; nothing here limits them to 0 or 1.
	 */
	private int type;
	private int status;
	private int business_id;
	private int price;
	private int yinyuan;
	private String title;
	private String avatar;
	private String submitname;
	private String notice;
	private Date createtime;

	public Trade(JSONObject json) throws JSONException {
		id = json.getInt("id");
		uid = json.getInt("uid");
		type = json.getInt("type");
		status = json.getInt("status");
		business_id = json.getInt("business_id");
		price = json.getInt("price");
		yinyuan = json.getInt("yinyuan");
		title = json.getString("title");
		avatar = json.optString("avatar");
		submitname = json.optString("submitname");
		notice = json.optString("notice");
		// createtime arrives as epoch milliseconds and is wrapped in a Date.
		createtime = new Date(json.getLong("createtime"));
	}

	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public int getBusiness_id() {
		return business_id;
	}

	public int getPrice() {
		return price;
	}

	public int getYinyuan() {
		return yinyuan;
	}

	public String getTitle() {
		return title;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getSubmitname() {
		return submitname;
	}

	public String getNotice() {
		return notice;
	}

	public Date getCreatetime() {
		return createtime;
	}
}
