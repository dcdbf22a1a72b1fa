/*
 * Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare), which no registry
 * serves. Only the members the app calls. The setters keep their values; show() hands the title,
 * text and link to Android's own share chooser instead of ShareSDK's platform panel.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The image, comment, site, venue, location, silent, theme, platform, dialog-mode and SSO settings
 * are stored, but show() never reads them. So no image is attached and no platform is preselected,
 * unlike ShareSDK's one-key share, which shares the image and goes straight to the platform that
 * was set.
 */
public class OnekeyShare {

	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String imageUrl;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
	private String venueName;
	private String venueDescription;
	private float latitude;
	private float longitude;
	private boolean silent;
	private boolean shareFromQQAuthSupport;
	private OnekeyShareTheme theme = OnekeyShareTheme.CLASSIC;
	private String platform;
	private boolean dialogMode;
	private boolean disableSSO;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}

	public void setVenueDescription(String venueDescription) {
		this.venueDescription = venueDescription;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setShareFromQQAuthSupport(boolean shareFromQQAuthSupport) {
		this.shareFromQQAuthSupport = shareFromQQAuthSupport;
	}

	public void setTheme(OnekeyShareTheme theme) {
		this.theme = theme;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/** 编辑页以对话框形式显示 */
	public void setDialogMode() {
		this.dialogMode = true;
	}

	/** 授权时不用客户端单点登录 */
	public void disableSSOWhenAuthorize() {
		this.disableSSO = true;
	}

	/**
	 * 用系统分享面板分享：标题作主题，正文后附链接（titleUrl优先，其次url）
	 */
	public void show(Context context) {
		String link = titleUrl != null && !titleUrl.equals("") ? titleUrl : url;
		StringBuilder body = new StringBuilder();
		if (text != null) {
			body.append(text);
		}
		if (link != null && !link.equals("")) {
			if (body.length() > 0) {
				body.append("\n");
			}
			body.append(link);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
