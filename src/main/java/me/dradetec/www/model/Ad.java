/*
 * Holds one ad's picture, title and target business id; only the picture and the business id can
 * be read back.
 */
package me.dradetec.www.model;

/**
 * 广告：点击进入对应商家
 */
public class Ad {

	private int id;
	private String photourl;
	private String title;
	private int business_id;

	public void setId(int id) {
		this.id = id;
	}

	public String getPhotourl() {
		return photourl;
	}

	public void setPhotourl(String photourl) {
		this.photourl = photourl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getBusiness_id() {
		return business_id;
	}

	public void setBusiness_id(int business_id) {
		this.business_id = business_id;
	}
}
