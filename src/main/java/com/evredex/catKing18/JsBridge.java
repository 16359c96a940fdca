/*
 * Exposes native features to the game's JavaScript in a WebView and relays HTTP results back to
 * it. Methods annotated @JavascriptInterface receive an eventId and cbId from JS. These ids travel
 * with each request through RequestSender and come back in the Message bundle, so ResponseHandler
 * can answer the right JS callback via MainActivity.callJsFunc. Static methods drive startup:
 * requestConfig feeds the update check, and requestUserInfo feeds saveLoginAndStart, each retrying
 * on a non-success code through shared static counters. The integer passed as the request code
 * becomes Message.what and selects the branch in ResponseHandler.
 */
package com.evredex.catKing18;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evredex.catKing18.download.DownloadManager;
import com.evredex.catKing18.sdk.core.AdController;
import com.evredex.catKing18.sdk.core.RequestSender;
import com.evredex.catKing18.sdk.core.UserSession;

import common.lib.app.util.VersionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import stat.sdk.core.StatSdk;
import stat.sdk.core.level.LevelStats;

public class JsBridge
{
    
    /**
     * Every request URL starts with this value. It comes from the JVM system property baseUrl when
     * set, otherwise the default, and is read once when the class loads.
     */
    private static String baseUrl = System.getProperty("baseUrl", "https://api.example/");
    
    private static String logTag = "APP_EXT";
    
    /**
     * Counts config re-requests after a non-success code. It is static, so all instances share it,
     * and nothing in this class resets it, which caps re-requests at three for the life of the
     * process.
     */
    private static int configRetries = 0;
    
    /**
     * Counts user-info re-requests the same way; the case 2 branch of ResponseHandler uses it to
     * choose between retrying and showing the login button.
     */
    private static int userInfoRetries = 0;
    
    /**
     * The context is ignored; every method reaches the app through MainActivity.getInstance().
     */
    public JsBridge(Context context)
    {
        
    }
    
    @JavascriptInterface
    public void backToApp()
    {
        // System.exit(0) ends the whole process at once instead of finishing the activity.
        System.exit(0);
    }
    
    @JavascriptInterface
    public void sendWebPage(final String userId, final String authCode, final String channelIdentify)
    {
        UserSession.sendWebPage(userId, authCode, channelIdentify);
    }
    
    @JavascriptInterface
    public String getVersionCode()
    {
        // The version code is returned as a string from String.valueOf, so JS must parse it for
        // numeric comparisons.
        return String.valueOf(VersionUtils.versionCode(MainActivity.getInstance()));
    }
    
    @JavascriptInterface
    public void onGameReady()
    {
        MainActivity.getInstance().onGameReady();
    }
    
    @JavascriptInterface
    public void isApkInstalled(int eventId, int cbId, String packageName)
    {
        boolean installed = DownloadManager.getInstance().isApkInstalled(packageName);
        // The answer goes back asynchronously through callJsFunc with an empty ext, not as a
        // return value, so JS matches it by eventId and cbId.
        MainActivity.getInstance().callJsFunc(eventId, cbId, installed, "");
    }
    
    @JavascriptInterface
    public void downloadApk(int eventId, int cbId, String downloadurl, String pkgName, String filename)
    {
        int result = DownloadManager.getInstance().downloadApk(1, downloadurl, pkgName, "", 0, false, false, filename);
        // A non-negative result counts as success, and the raw number is also sent as ext; for -1,
        // JS receives success false and ext "-1".
        boolean isSuccess = result >= 0;
        MainActivity.getInstance().callJsFunc(eventId, cbId, isSuccess, String.valueOf(result));
    }
    
    @JavascriptInterface
    public void runApk(String packageName)
    {
        DownloadManager.getInstance().runApk(packageName);
    }
    
    @JavascriptInterface
    public void streamAd(int eventId, int cbId, String adId, int isShow, int adSize)
    {
        AdController.streamAd(eventId, cbId, adId, isShow, adSize);
    }
    
    @JavascriptInterface
    public void closeStreamAd()
    {
        // The stream, insert and banner close methods all call the same AdController.closeAd, with
        // no ad type.
        AdController.closeAd();
    }
    
    @JavascriptInterface
    public void insertAd(int eventId, int cbId, String adId, int show, int isvideo)
    {
        AdController.insertAd(eventId, cbId, adId, show, isvideo);
    }
    
    @JavascriptInterface
    public void closeInsertAd()
    {
        AdController.closeAd();
    }
    
    @JavascriptInterface
    public void rewardVideo(int eventId, int cbId, int isShow, String rewardid)
    {
        AdController.rewardVideo(eventId, cbId, isShow, rewardid);
    }
    
    @JavascriptInterface
    public void statEvent(final String event)
    {
        StatSdk.onEvent(MainActivity.getInstance().getApplicationContext(), event);
        // Each event goes both to StatSdk and to the server report endpoint; reportEvent skips the
        // server copy while no openid is known.
        reportEvent(event);
    }
    
    @JavascriptInterface
    public void statLogin(String userId)
    {
        StatSdk.onAccount(userId);
    }
    
    @JavascriptInterface
    public void statCreateRole(String creator)
    {
        StatSdk.onAccount(creator);
        
        // Role creation always reports level 1, whatever the creator argument; that argument only
        // sets the StatSdk account.
        LevelStats.onRoleCreated(1);
    }
    
    @JavascriptInterface
    public void statLevelStart(final String level)
    {
        LevelStats.onLevelStart(level);
    }
    
    @JavascriptInterface
    public void statLevelFinish(final String level, int succ)
    {
        // Only succ == 1 counts as success; 0 or any other value is reported as a failure.
        if (succ == 1)
        {
            LevelStats.onLevelSuccess(level);
        }
        else
        {
            LevelStats.onLevelFail(level);
        }
    }
    
    @JavascriptInterface
    public void bannerAd(int eventId, int cbId, String adId, int isShow, int adSize)
    {
        AdController.bannerAd(eventId, cbId, adId, isShow, adSize);
    }
    
    @JavascriptInterface
    public void closeBannerAd()
    {
        AdController.closeAd();
    }
    
    
    @JavascriptInterface
    public String isLocalFile(String path)
    {
        // Returns the text "true" or "false", not a boolean, so JS must compare strings.
        String result = "false";
        if (MainActivity.getInstance().checkLocalResourceExist(path))
        {
            result = "true";
        }
        
        return result;
    }
    
    @JavascriptInterface
    public void deviceId(int eventId, int cbId)
    {
        String imei = MainActivity.getInstance().getIMEINumber();
        // Success means a non-empty IMEI. The IMEI itself is the ext payload and is also written
        // to the debug log.
        MainActivity.getInstance().callJsFunc(eventId, cbId, !imei.isEmpty(), imei);
        Log.d("app", "imei : " + imei);
    }
    
    @JavascriptInterface
    public void showCashList(int eventId, int cbId)
    {
        // Without an openid, no request is made and JS gets no callback, only a toast.
        if (UserSession.openid == null)
        {
            MainActivity.getInstance().showToast("登录失败：请下载或登录微信");
            return;
        }
        
        JsBridge.ResponseHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null)
        {
            // Time is Unix seconds (millis / 1000), the openid comes from UserSession, and the
            // reply arrives as Message.what 100.
            String router = String.format(baseUrl + "game/withdraw_show_list?openid=%s&game_identify=%s&time=%d", UserSession.openid, "YOUR_WECHAT_APP_ID", System.currentTimeMillis() / 1000);
            
            RequestSender.request(handler, router, CallbackIds.cashListCode, eventId, cbId);
        }
    }
    
    @JavascriptInterface
    public void getDividend(int eventId, int cbId)
    {
        JsBridge.ResponseHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null)
        {
            String router = String.format(baseUrl + "game/dividend?game_identify=%s&time=%d", "YOUR_WECHAT_APP_ID", System.currentTimeMillis() / 1000);
            // Code 101 has no CallbackIds constant, but it matches the dividend case in
            // ResponseHandler.
            RequestSender.request(handler, router, 101, eventId, cbId);
        }
    }
    
    @JavascriptInterface
    public void getPushInfo(int eventId, int cbId)
    {
        JsBridge.ResponseHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null)
        {
            String router = String.format(baseUrl + "game/push?game_identify=%s&time=%d", "YOUR_WECHAT_APP_ID", System.currentTimeMillis() / 1000);
            RequestSender.request(handler, router, CallbackIds.pushInfoCode, eventId, cbId);
        }
    }
    
    /**
     * Native-triggered login lookup. It calls initSDK first, then requests user info. eventId and
     * cbId are -1 because no JS callback waits on this request; the case 2 branch handles the
     * reply.
     */
    public static void requestUserInfo()
    {
        MainActivity.getInstance().initSDK();
        JsBridge.ResponseHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null)
        {
            String openid = UserSession.openid;
            if (openid == null)
            {
                // A missing openid is sent as an empty value instead of the text "null", which
                // String.format would produce for a null argument.
                openid = "";
            }
            String imei = MainActivity.getInstance().getIMEINumber();
            
            String router = String.format(baseUrl + "game/userinfo?game_identify=%s&code=%s&openid=%s&channel_identify=%s&imei=%s", "YOUR_WECHAT_APP_ID", UserSession.authCode, openid, UserSession.channelIdentify, imei);
            RequestSender.request(handler, router, 2, -1, -1);
        }
    }
    
    /**
     * Requests config with the fixed channel "APK" and ad identify "csj". The reply goes to case
     * 1, which may start an update check or call this method again.
     */
    public static void requestConfig()
    {
        JsBridge.ResponseHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null)
        {
            
            String router = String.format(baseUrl + "game/config?game_identify=%s&channel_identify=%s&ad_identify=%s&time=%d", "YOUR_WECHAT_APP_ID", "APK", "csj", System.currentTimeMillis() / 1000);
            RequestSender.request(handler, router, 1, -1, -1);
        }
    }
    
    /**
     * Sends the IMEI and channel identify through the generic client report. The JSONException
     * catch only prints the trace, so a failure sends nothing.
     */
    public static void reportImei()
    {
        String imei = MainActivity.getInstance().getIMEINumber();
        try
        {
            JSONObject infoJo = new JSONObject();
            infoJo.put("imei", imei);
            infoJo.put("channel_identify", UserSession.channelIdentify);
            reportClientEvent("imei", infoJo.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds {eventId, cbId, code, ext}, with code 1 for success and 0 otherwise. For example, (5,
     * 2, true, "ok") gives {"eventId":5,"cbId":2,"code":1,"ext":"ok"}. Returns null if JSONObject
     * throws.
     */
    public static String buildCallbackJsonText(int eventId, int cbId, boolean isSuccess, String ext)
    {
        String jsonStr = null;
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("eventId", eventId);
            jo.put("cbId", cbId);
            jo.put("code", isSuccess ? 1 : 0);
            jo.put("ext", ext);
            jsonStr = jo.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return jsonStr;
    }
    
    /**
     * Same shape as buildCallbackJsonText, but ext may be any object; a JSONObject is nested as an
     * object rather than quoted text.
     */
    public static String buildCallbackJsonObject(int eventId, int cbId, boolean isSuccess, Object ext)
    {
        String jsonStr = null;
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("eventId", eventId);
            jo.put("cbId", cbId);
            jo.put("code", isSuccess ? 1 : 0);
            jo.put("ext", ext);
            jsonStr = jo.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return jsonStr;
    }
    
    /**
     * The session fields are set and saved before startGame, so the stored user is in place when
     * the game starts.
     */
    public static void saveLoginAndStart(String openid, String avatar, String nickname)
    {
        UserSession.openid = openid;
        UserSession.avatar = avatar;
        UserSession.nickname = nickname;
        UserSession.saveUserInfo();
        
        MainActivity.getInstance().startGame();
    }
    
    /**
     * The three notify helpers are identical: server code 1 becomes success, and the whole
     * response object is passed as data.
     */
    private static void notifyDividend(int eventId, int cbId, int code, Object data)
    {
        MainActivity.getInstance().callJsFunc(eventId, cbId, code == 1, data);
    }
    
    private static void notifyCashList(int eventId, int cbId, int code, Object data)
    {
        MainActivity.getInstance().callJsFunc(eventId, cbId, code == 1, data);
    }
    
    private static void notifyPush(int eventId, int cbId, int code, Object data)
    {
        MainActivity.getInstance().callJsFunc(eventId, cbId, code == 1, data);
    }
    
    public static void notifyPushResult(int eventId, boolean isSuccess, int errCode)
    {
        // For eventId 7 and errCode 3, ext is "7_3". The callback uses pushInfoCode as its eventId
        // and -1 as cbId, so JS tells results apart by parsing ext.
        String ext = eventId + "_" + errCode;
        MainActivity.getInstance().callJsFunc(CallbackIds.pushInfoCode, -1, isSuccess, ext);
    }
    
    private static void startDownload(int version, String url, int force, String notice)
    {
        // force comes straight from is_force_update in the config reply; the empty last argument
        // is passed through as is.
        DownloadManager.getInstance().checkUpdate(version, url, force, notice, "");
    }
    
    /**
     * Reports a video event of the given type; like reportEvent, it sends nothing while no openid
     * is known.
     */
    public static void reportVideoEvent(int type)
    {
        if (UserSession.openid == null)
        {
            return;
        }
        
        try
        {
            JSONObject infoJo = new JSONObject();
            infoJo.put("id", type);
            infoJo.put("openid", UserSession.openid);
            reportClientEvent("video", infoJo.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    public static void reportEvent(String eventid)
    {
        if (UserSession.openid == null)
        {
            return;
        }
        
        try
        {
            JSONObject infoJo = new JSONObject();
            infoJo.put("id", eventid);
            infoJo.put("openid", UserSession.openid);
            reportClientEvent("event", infoJo.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    private static void reportClientEvent(String name, String data)
    {
        JsBridge.ResponseHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null)
        {
            String router = String.format(baseUrl + "client/report?game_identify=%s&time=%d&event_name=%s&event_params=%s", "YOUR_WECHAT_APP_ID", System.currentTimeMillis(), name, data);
            // The reply comes back as what 1001, which ResponseHandler has no case for, so its
            // switch ignores it.
            RequestSender.request(handler, router, 1001, -1, -1);
        }
    }
    
    /**
     * Receives RequestSender results as Messages. msg.what is the request code, and the bundle
     * holds "result" (the raw response text) plus the eventId and cbId passed to request.
     */
    public static class ResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle params = msg.getData();
            
            // 1: config, 2: user info, 100-102: results passed back to JS callbacks
            switch (msg.what)
            {
                case 1:
                {
                    try
                    {
                        // A missing key or an unparsable body throws JSONException, which is only
                        // logged, so a malformed reply causes neither a retry nor an update check.
                        JSONObject jo = new JSONObject(params.getString("result"));
                        int code = jo.getInt("code");
                        if (code == 1)
                        {
                            JSONObject joData = jo.getJSONObject("data");
                            int version = joData.getInt("version");
                            String apkUrl = joData.getString("apk_url");
                            int force = joData.getInt("is_force_update");
                            String notice = joData.getString("version_note");
                            // watch is stored in UserSession before the update check starts.
                            UserSession.watch = joData.getInt("watch");
                            
                            startDownload(version, apkUrl, force, notice);
                        }
                        else if (configRetries++ < 3)
                        {
                            // configRetries++ is a post-increment. Failures seen with counts 0, 1
                            // and 2 re-request, and the fourth non-success code stops quietly.
                            requestConfig();
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getMessage());
                    }
                }
                break;
                case 2:
                {
                    try
                    {
                        JSONObject jo = new JSONObject(params.getString("result"));
                        int code = jo.getInt("code");
                        if (code == 1)
                        {
                            JSONObject joData = jo.getJSONObject("data");
                            
                            String openid = joData.getString("openid");
                            String avatar = joData.getString("photo");
                            String nickname = joData.getString("nickname");
                            
                            saveLoginAndStart(openid, avatar, nickname);
                        }
                        else if (code == 40029 || userInfoRetries++ >= 3)
                        {
                            // Code 40029 shows the login button at once and, because ||
                            // short-circuits, leaves the counter untouched. Other failures retry
                            // while the count is 0, 1 or 2, and the fourth shows the button.
                            MainActivity.getInstance().showLoginBtn();
                        }
                        else
                        {
                            // Each retry goes through requestUserInfo, which calls initSDK again.
                            requestUserInfo();
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getMessage());
                    }
                }
                break;
                case 100:
                {
                    try
                    {
                        JSONObject jo = new JSONObject(params.getString("result"));
                        int code = jo.getInt("code");
                        // RequestSender stored eventId and cbId in the bundle, which routes this
                        // reply back to the JS callback that asked for it.
                        notifyCashList(params.getInt("eventId"), params.getInt("cbId"), code, jo);
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getMessage());
                    }
                }
                break;
                case 101:
                {
                    try
                    {
                        JSONObject jo = new JSONObject(params.getString("result"));
                        int code = jo.getInt("code");
                        notifyDividend(params.getInt("eventId"), params.getInt("cbId"), code, jo);
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getMessage());
                    }
                }
                break;
                case 102:
                {
                    try
                    {
                        JSONObject jo = new JSONObject(params.getString("result"));
                        int code = jo.getInt("code");
                        notifyPush(params.getInt("eventId"), params.getInt("cbId"), code, jo);
                    }
                    catch (JSONException e)
                    {
                        Log.e(logTag, e.getMessage());
                    }
                }
                break;
            }
        }
    }
}
