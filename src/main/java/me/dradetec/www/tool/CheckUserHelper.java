package me.dradetec.www.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import me.dradetec.www.db.CswhSQLiteUtils;

public class CheckUserHelper {

	/**
	 * USERID -1 means no user in preferences. If t_user has rows, they are copied back into
	 * preferences and the user counts as logged in.
	 */
	public static boolean checkLogin(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit;
		int userid = pref.getInt("USERID", -1);
		if(userid == -1)
		{
			// 偏好设置中没有用户时，从本地数据库恢复
			if(CswhSQLiteUtils.getDataCount("t_user") > 0)
			{
				HashMap<String, Object> map = CswhSQLiteUtils.getUserInfoData();
				edit = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit();
				// Every field must be present. A null value throws a NullPointerException on
				// unboxing or toString, and nothing here catches it.
				edit.putInt("USERID", (Integer)map.get("userid"));
				edit.putString("USERNAME", map.get("username").toString());
				edit.putString("NICKNAME", map.get("nickname").toString());
				edit.putString("AVATAR", map.get("avatar").toString());
				edit.putInt("STATUS", (Integer)map.get("status"));
				edit.putInt("JIFEN", (Integer)map.get("jifen"));
				edit.putInt("PRICE", (Integer)map.get("price"));
				edit.putString("PASSWORD", map.get("password").toString());
				edit.commit();
				return true;
			}
			return false;
		}
		return true;
	}
	
}
