/*
 * Parses one chat line of a trade from JSON; uid, isfabu, content and createtime are required, and
 * avatar defaults to an empty string.
 */
package me.dradetec.www.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易对话：{uid, isfabu(1发布者 0其他人), avatar, content, createtime(毫秒)}
 */
public class TradeChat {

	private int uid;
	/**
	 * Raw flag, 1 for the publisher; other values are kept as they are.
	 */
	private int isfabu;
	private String avatar;
	private String content;
	private Date createtime;

	public TradeChat(JSONObject json) throws JSONException {
		uid = json.getInt("uid");
		isfabu = json.getInt("isfabu");
		avatar = json.optString("avatar");
		content = json.getString("content");
		createtime = new Date(json.getLong("createtime"));
	}

	public int getUid() {
		return uid;
	}

	public int getIsfabu() {
		return isfabu;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getContent() {
		return content;
	}

	public Date getCreatetime() {
		return createtime;
	}
}
