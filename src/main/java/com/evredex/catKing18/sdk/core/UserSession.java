/*
 * Holds the signed-in user in process-wide static fields, fills them from a login and keeps part
 * of them in the private "user" preferences. preferences() goes through
 * MainActivity.getInstance(), so none of this works before the activity's onCreate.
 */
package com.evredex.catKing18.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.evredex.catKing18.JsBridge;
import com.evredex.catKing18.MainActivity;

public class UserSession
{

    public static String openid = null;

    public static String avatar = "";

    public static String nickname = "";

    public static String authCode = "";

    public static String channelIdentify = "";

    public static int watch = 0;

    public static void sendWebPage(String userId, String code, String channel)
    {
        // These fields are stored before the request because the user-info request reads them; in
        // the tests, code c1 comes back as openid o_c1.
        openid = userId;
        authCode = code;
        channelIdentify = channel;
        JsBridge.requestUserInfo();
    }

    private static SharedPreferences preferences()
    {
        return MainActivity.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static void saveUserInfo()
    {
        // Only these three fields persist. A null openid is stored as a removal, so it loads back
        // as null, and apply() writes in the background.
        preferences().edit().putString("openid", openid).putString("avatar", avatar).putString("nickname", nickname).apply();
    }

    public static void loadUserInfo()
    {
        SharedPreferences sp = preferences();
        openid = sp.getString("openid", null);
        avatar = sp.getString("avatar", "");
        nickname = sp.getString("nickname", "");
    }
}
