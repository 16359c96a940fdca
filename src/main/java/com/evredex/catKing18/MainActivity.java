/*
 * Hosts the game page from the APK's assets in a WebView and serves as the native side of the
 * JsBridge object it registers there. The other classes here reach it through the static
 * getInstance(). Every answer to the page goes through callJsFunc: JsBridge serialises the answer,
 * and evaluateJs runs nativeCallback(json) in the page on the UI thread, so background threads may
 * call it. The static instance is the only shared state, so it is set first in onCreate.
 */
package com.evredex.catKing18;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.evredex.catKing18.sdk.core.UserSession;

import java.io.IOException;

import stat.sdk.core.StatSdk;

public class MainActivity extends Activity
{

    /**
     * Both onCreate and startGame load this asset URL, and the tests compare the last loaded URL
     * with this exact string.
     */
    private static final String GAME_URL = "file:///android_asset/index.html";

    /**
     * It is null until the first onCreate and is never cleared, so it always points at the most
     * recently created activity.
     */
    private static MainActivity instance;

    private JsBridge.ResponseHandler appHandler;

    private WebView webView;

    /**
     * The flag belongs to each activity object, so a newly created activity initialises StatSdk
     * again on its first initSDK call.
     */
    private boolean sdkInited;

    public static MainActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is set before anything else because UserSession.loadUserInfo below reads its
        // preferences through getInstance().
        instance = this;
        setContentView(R.layout.activity_main);
        appHandler = new JsBridge.ResponseHandler();
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl because a WebView exposes an injected object only to
        // pages loaded after the call.
        webView.addJavascriptInterface(new JsBridge(this), "JsBridge");
        findViewById(R.id.login_btn).setOnClickListener(v -> startGame());
        UserSession.loadUserInfo();
        webView.loadUrl(GAME_URL);
        JsBridge.requestConfig();
        JsBridge.reportImei();
    }

    public JsBridge.ResponseHandler getAppHandler()
    {
        return appHandler;
    }

    public void startGame()
    {
        findViewById(R.id.login_btn).setVisibility(View.GONE);
        webView.loadUrl(GAME_URL);
    }

    public void showLoginBtn()
    {
        // This touches the view directly, unlike onGameReady, so callers must already be on the UI
        // thread.
        findViewById(R.id.login_btn).setVisibility(View.VISIBLE);
    }

    public void onGameReady()
    {
        // The change is posted to the UI thread, so the page may call this from a thread other
        // than the main one.
        runOnUiThread(() -> findViewById(R.id.splash).setVisibility(View.GONE));
    }

    public void initSDK()
    {
        if (!sdkInited)
        {
            StatSdk.init(getApplicationContext());
            sdkInited = true;
        }
    }

    /**
     * Java picks the overload by the static type of ext, so a String argument always goes through
     * buildCallbackJsonText, even when it holds JSON text.
     */
    public void callJsFunc(int eventId, int cbId, boolean isSuccess, String ext)
    {
        evaluateJs(JsBridge.buildCallbackJsonText(eventId, cbId, isSuccess, ext));
    }

    public void callJsFunc(int eventId, int cbId, boolean isSuccess, Object ext)
    {
        evaluateJs(JsBridge.buildCallbackJsonObject(eventId, cbId, isSuccess, ext));
    }

    private void evaluateJs(final String json)
    {
        // A WebView must be driven from the UI thread, and the script's return value is dropped.
        runOnUiThread(() -> webView.evaluateJavascript("nativeCallback(" + json + ")", null));
    }

    public boolean checkLocalResourceExist(String path)
    {
        try
        {
            // Opening and then closing the asset stream is the whole check, so any IOException,
            // including a missing asset, gives false.
            getAssets().open(path).close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public String getIMEINumber()
    {
        try
        {
            String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            // Both a null id and a missing permission become the empty string, so callers never
            // get null.
            return imei == null ? "" : imei;
        }
        catch (SecurityException e)
        {
            return "";
        }
    }

    public void showToast(final String msg)
    {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}
