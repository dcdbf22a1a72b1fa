/*
 * Parses one message from JSON; id, info and status are required, and createtime is optional.
 */
package me.dradetec.www.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息：{id, info, createtime(毫秒，可无), status(0未读 1已读)}
 */
public class MySelfMessage {

	private int id;
	private String info;
	private Date createtime;
	private int status;

	public MySelfMessage(JSONObject json) throws JSONException {
		id = json.getInt("id");
		info = json.getString("info");
		// A missing or JSON-null createtime leaves a null Date, so callers must check it before
		// formatting.
		createtime = json.isNull("createtime") ? null : new Date(json.getLong("createtime"));
		status = json.getInt("status");
	}

	public int getId() {
		return id;
	}

	public String getInfo() {
		return info;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public int getStatus() {
		return status;
	}
}
