/*
 * Shows the stored user's avatar, nickname and password and lets each be changed. Current values
 * come from the "USERINFO" shared preferences. Nickname and password edits go to ModifyNickName
 * with a type flag of 0 or 1, and the returned text is shown in the matching row. A new avatar
 * comes from the album or the camera; it is downscaled, saved under a timestamp name on external
 * storage, its path kept in avatarUp, and uploaded by PageTask. After a successful upload PageTask
 * fetches the user record again and rewrites both the t_user table and the preferences.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dradetec.R;
import me.dradetec.www.db.CswhSQLiteUtils;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.ImageHelper;
import me.dradetec.www.tool.ImageTools;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.tool.UploadFile;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.Dialog;
import me.dradetec.www.view.DialogHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ModifySelf extends Activity implements View.OnClickListener{
	private LinearLayout title_left_btn;
	private LinearLayout ll_modify_head,ll_modify_nickname,ll_modify_password;
	private ImageView iv_modify_head;
	private TextView tv_modify_nickname,tv_modify_password;
	/**
	 * Loaded in showSelfInfo, -1 when no USERID is stored; passed to ModifyNickName and sent as
	 * the upload id.
	 */
	private int userid;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();
	/**
	 * Path of the resized avatar file written in onActivityResult; PageTask reads it, so it must
	 * be set before the task is executed.
	 */
	private String avatarUp = "";
	@SuppressLint({ "NewApi", "ShowToast" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_self);
		// StrictMode is installed only when SDK_INT exceeds 10; thread-policy hits are only
		// logged, but the VM policy kills the process on a leaked SQLite object.
		if (android.os.Build.VERSION.SDK_INT > 10 ) {
		    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		    .detectDiskReads()
		    .detectDiskWrites()
		    .detectNetwork()
		    .penaltyLog()
		    .build());
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		    .detectLeakedSqlLiteObjects()
		    .penaltyLog()
		    .penaltyDeath()
		    .build());
		}
        // initUI must run first because showSelfInfo writes into the views it looks up.
        initUI();
        showSelfInfo();
	}

	public void initUI(){
		title_left_btn = (LinearLayout)findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		ImageView img = (ImageView)findViewById(R.id.title_left_image);
		img.setBackgroundResource(R.drawable.btn_top_back);
		TextView title_content = (TextView)this.findViewById(R.id.title_content);
		title_content.setText("修改个人信息");
		//头像
		ll_modify_head = (LinearLayout)findViewById(R.id.ll_modify_head);
		ll_modify_head.setOnClickListener(this);
		iv_modify_head = (ImageView)findViewById(R.id.iv_modify_head);
		//昵称
		ll_modify_nickname = (LinearLayout)findViewById(R.id.ll_modify_nickname);
		ll_modify_nickname.setOnClickListener(this);
		tv_modify_nickname = (TextView)findViewById(R.id.tv_modify_nickname);
		//密码
		ll_modify_password = (LinearLayout)findViewById(R.id.ll_modify_password);
		ll_modify_password.setOnClickListener(this);
		tv_modify_password = (TextView)findViewById(R.id.tv_modify_password);
		// Masks the stored password that showSelfInfo puts into this row.
		tv_modify_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	public void showSelfInfo(){
		SharedPreferences sp = this.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
		String avatar = sp.getString("AVATAR", "");
		String nickname = sp.getString("NICKNAME", "");
		String password = sp.getString("PASSWORD", "");
		userid = sp.getInt("USERID", -1);
		tv_modify_nickname.setText(nickname);
		tv_modify_password.setText(password);
		// An empty AVATAR skips the image loader and leaves the layout's own image in place.
		if(!avatar.equals("")){
			imageLoader.displayImage(avatar, iv_modify_head,options);
		}
	}
	/**
	 * The listener compares the chosen label with the same literals held in item, so renaming a
	 * label means changing its comparison too.
	 */
	public void showImagesChoose(Context context){
		final String[] item = {"拍照", "从手机相册中选取图片"};
		Dialog.showListDialog(context, "图片来源", item, new Dialog.DialogItemClickListener() {
			@Override
			public void confirm(String value) {
				if(value.equals("拍照")){
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String fileName = "image.jpg";	
				    // The camera writes its full-size photo to the fixed file image.jpg in the
				    // external storage root, and the REQUEST_CAMERA branch reads it back from that
				    // path.
				    Uri imageUri = Uri.fromFile(new File(Environment
				    .getExternalStorageDirectory(), fileName));
				    //指定照片保存路径（SD卡），image.jpg为一个临时文件，每次拍照后这个图片都会被替换
				    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				    startActivityForResult(openCameraIntent,REQUEST_CAMERA);
				}else if(value.equals("从手机相册中选取图片")){
					Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
					// The picked image comes back as a URI in data.getData(), which
					// onActivityResult resolves to a file path.
					openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(openAlbumIntent, REQUEST_ALBUM);
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.ll_modify_head:
			//选择图片
			this.showImagesChoose(this);
			break;
		case R.id.ll_modify_nickname:
			//修改昵称
			Intent selfInfoIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("nickname", tv_modify_nickname.getText().toString().trim());
			bundle.putInt("userid", userid);
			// Type 0 selects nickname editing; the result echoes type so onActivityResult knows
			// which row to update.
			bundle.putInt("type", 0);
			selfInfoIntent.putExtras(bundle);
			selfInfoIntent.setClass(this, ModifyNickName.class);
			selfInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(selfInfoIntent,REQUEST_MODIFY_INFO);
			break;
		case R.id.ll_modify_password:
			//修改密码
			Intent passwordIntent = new Intent();
			Bundle passwordBundle = new Bundle();
			// The password also travels under the key "nickname"; type 1 is what marks it as the
			// password.
			passwordBundle.putString("nickname", tv_modify_password.getText().toString().trim());
			passwordBundle.putInt("userid", userid);
			passwordBundle.putInt("type", 1);
			passwordIntent.putExtras(passwordBundle);
			passwordIntent.setClass(this, ModifyNickName.class);
			passwordIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(passwordIntent,REQUEST_MODIFY_INFO);
			break;
		}
	}
	/**
	 * These codes only need to be distinct; they route each startActivityForResult result to its
	 * branch below.
	 */
	private static final int REQUEST_MODIFY_INFO = 1000;
	private static final int REQUEST_ALBUM = 1001;
	private static final int REQUEST_CAMERA = 1002;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case REQUEST_MODIFY_INFO:
				//回来后改变昵称
				if(data == null){
					break;
				}
				Bundle bundle = data.getExtras();
				// Type 0 updates the nickname row and any other value the password row; both read
				// the text from the key "nickname".
				int retType = bundle.getInt("type");
				if(retType == 0){
					tv_modify_nickname.setText(bundle.getString("nickname").toString().trim());
				}else{
					tv_modify_password.setText(bundle.getString("nickname").toString().trim());
				}
				break;
			case REQUEST_ALBUM:
				//从相册选择图片
				if(data == null){
					break;
				}
				// 照片的原始资源地址
				Uri originalUri = data.getData();
				Uri urichoose = Uri.parse(originalUri.toString());
				String[] proj = { MediaStore.Images.Media.DATA };
				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				Cursor cursor = managedQuery(urichoose, proj, null, null, null);
				if(cursor == null){
					break;
				}
				// 按我个人理解 这个是获得用户选择的图片的索引值
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String imgPath = cursor.getString(column_index);
				String pictureTime = String.valueOf(System.currentTimeMillis());
				
				// Decodes the image bounded by 200 by 200; a null bitmap stops here, before
				// anything is saved or uploaded.
				Bitmap smallbitemp = ImageHelper.getImage(imgPath,200,200);
				if(smallbitemp == null){
					break;
				}
				ImageTools.savePhotoToSDCard(smallbitemp, Environment.getExternalStorageDirectory().getAbsolutePath(), pictureTime); 
				// Must match the name savePhotoToSDCard was given: for pictureTime 123456 this is
				// the storage root plus "/123456.jpg".
				imgPath = Environment.getExternalStorageDirectory() + "/" + pictureTime + ".jpg";
				// The 200-pixel bitmap is no longer needed once saved; the preview is decoded
				// afresh from the saved file at 90 by 90.
				smallbitemp.recycle();
				//上传图片
				avatarUp = imgPath;
				//显示
				Bitmap smallBitmap = ImageHelper.getImage(imgPath,90,90);
				iv_modify_head.setImageBitmap(smallBitmap);
				// Started only after avatarUp points at the new file.
				new PageTask(ModifySelf.this).execute("");
				break;
			case REQUEST_CAMERA:
				//拍照获取
				if(resultCode != RESULT_OK){
					break;
				}
				String picTime = String.valueOf(System.currentTimeMillis());
				// Reads the fixed image.jpg the camera intent was told to write.
				Bitmap smallItemp = ImageHelper.getImage(Environment.getExternalStorageDirectory()+"/"+"image.jpg",200,200);
				ImageTools.savePhotoToSDCard(smallItemp, Environment.getExternalStorageDirectory().getAbsolutePath(), picTime); 
				String imagPath = Environment.getExternalStorageDirectory() + "/" + picTime + ".jpg";
				smallItemp.recycle();
				//上传图片
				avatarUp = imagPath;
				//显示
				Bitmap smeBitmap = ImageHelper.getImage(imagPath,90,90);
				iv_modify_head.setImageBitmap(smeBitmap);
				new PageTask(ModifySelf.this).execute("");
				break;
		}
	}
	/**
	 * Uploads avatarUp in the background, then reloads the user record. The result is the string
	 * "1" or "0", and onPostExecute persists the record and closes the progress dialog opened in
	 * onPreExecute.
	 */
	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;
		/**
		 * Set in doInBackground only after the upload succeeds; read on the UI thread in
		 * onPostExecute.
		 */
		private JSONObject user;
		public PageTask(Context context) {
			this.context = context;
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> query = new ArrayList<NameValuePair>();
			query.add(new BasicNameValuePair("id", userid+""));
			Map<String, File> upfiles = new HashMap<String, File>();
			File file = new File(avatarUp);
			// The file is keyed by its own name, for example "123456.jpg".
			upfiles.put(file.getName(), file);
			String retCode = "0";   
	        UploadFile up = new UploadFile();
	        try {
				up.post("http://www.host.example/app/rest/upload/avatar", upfiles, query);
				// Success is fixed as soon as the post returns without IOException, before the
				// profile fetch, so a failed fetch still reports an uploaded avatar.
				retCode = "1" ;
				//如果上传成功，取回基本信息
				user = HttpResponseHelper.operateResponse(HttpHelper.get("user/byId/" + userid));
			} catch (IOException e) {
				retCode = "0";   
			}
	        return retCode;   
		}
		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(ModifySelf.this,"正在上传头像...",R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("1")){
				try {
					//如果上传成功，基本信息stroage
					JSONObject json = user;
					// A null record or a code other than 1 leaves the table and preferences as
					// they were, while the dialog still reports success.
					if(json != null){
						if(json.getInt("code")==1){
							int userid = json.getJSONObject("params").getInt("id");
							String usernamed = json.getJSONObject("params").getString("username");
							String nickname = json.getJSONObject("params").getString("nickname");
							String avatar = json.getJSONObject("params").getString("avatar");
							int status = json.getJSONObject("params").getInt("status");
							int jifen = json.getJSONObject("params").getInt("jifen");
							int price = json.getJSONObject("params").getInt("price");
							String pwd = json.getJSONObject("params").getString("password");
							// keyn and datan are parallel: the column name at position i receives
							// the value at position i.
							String[] keyn = new String[]{"userid","username","nickname","avatar","status","jifen","price","password"};
							Object[] datan = new Object[]{userid,usernamed,nickname,avatar,status,jifen,price,pwd};
							// Clearing t_user first keeps it at a single user row.
							CswhSQLiteUtils.deleteData("t_user");
							CswhSQLiteUtils.insertNewsListData("t_user", keyn, datan);
							//sharedPrefrence storage
							SharedPreferences sp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);  
							SharedPreferences.Editor editor = sp.edit();
							editor.putInt("USERID", userid);
							editor.putString("USERNAME", usernamed);
							editor.putString("NICKNAME", nickname);
							editor.putString("AVATAR", avatar);
							editor.putInt("STATUS", status);
							editor.putInt("JIFEN", jifen);
							editor.putInt("PRICE", price);
							editor.putString("PASSWORD", pwd);
							// commit writes synchronously, so the new AVATAR is stored before the
							// dialog appears.
							editor.commit();
							
						}
					}
				} catch (Exception e) {
				}
				// Both branches clear the dialog's cache and dismiss it before showing the
				// outcome.
				pdialog.removeCache();
				pdialog.dismiss();
				DialogHelper.showSingleDialog(ModifySelf.this, "头像上传成功");
			}else{
				pdialog.removeCache();
				pdialog.dismiss();
				DialogHelper.showSingleDialog(ModifySelf.this, "头像上传失败");
			}
		}
	}

}
