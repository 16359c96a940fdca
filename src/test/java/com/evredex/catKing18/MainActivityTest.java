/*
 * Runs the activity under Robolectric against the local GameServer, calling JsBridge as the page
 * would. The tests check the visible effects: views, toasts, started intents, the last JavaScript
 * evaluated, StatSdk log lines and the requests the server saw. Background work is awaited by
 * polling while idling the main looper, which runs what other threads post there. The server and
 * its folder are created once, and its settings and UserSession's statics are reset before each
 * test because they outlive an activity.
 */
package com.evredex.catKing18;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evredex.catKing18.sdk.core.UserSession;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * base is static so the server starts once for the whole class and later tests reuse it.
     */
    private static String base;
    private MainActivity activity;
    private WebView webView;
    private JsBridge bridge;
    private FrameLayout content;

    @Before
    public void setUp() throws Exception
    {
        ShadowLog.stream = System.out;
        if (base == null)
        {
            GameServer.files = Files.createTempDirectory("files").toFile();
            // The file is served under files/, so base + "files/game.apk" downloads these three
            // bytes.
            Files.write(new File(GameServer.files, "game.apk").toPath(), "APK".getBytes());
            base = GameServer.start(0);
            System.setProperty("baseUrl", base);
        }
        // Statics survive between tests, so each test starts from version 1, an optional update,
        // success answers, no recorded requests and watch 0.
        GameServer.requests.clear();
        GameServer.version = 1;
        GameServer.force = 0;
        GameServer.answerCode = 1;
        UserSession.watch = 0;
        start();
    }

    private void start()
    {
        // setupActivity runs the whole start-up, so each call creates a new activity, WebView and
        // bridge and repeats the start-up requests.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webview);
        // The bridge is taken from the WebView's shadow, so the tests call the very object the
        // page would.
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        content = activity.findViewById(android.R.id.content);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // The loop gives up after 500 rounds of 20 ms, about 10 seconds, and each round idles the
        // main looper so that runnables and Handler messages posted by background threads run.
        for (int i = 0; !condition.getAsBoolean(); i++)
        {
            assertTrue(i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean served(String part)
    {
        return String.join("\n", GameServer.requests).contains(part);
    }

    private String js()
    {
        // String.valueOf turns "nothing evaluated yet" into the text "null", which the reward test
        // relies on.
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static String logs(String tag)
    {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining(","));
    }

    private void assertGameLoaded()
    {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startLoadsPageAndAsksServer() throws Exception
    {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertGameLoaded();
        // This waits for the config answer, which carries watch 1, to reach UserSession and for
        // the IMEI report to reach the server.
        await(() -> UserSession.watch == 1 && served("event_name=imei"));
    }

    @Test
    public void logInSavesUserAndStartsGame() throws Exception
    {
        // A blank page is loaded first, so the game-URL check below passes only if the login
        // reloaded the game.
        webView.loadUrl("about:blank");
        bridge.sendWebPage("", "c1", "ch");
        await(() -> "o_c1".equals(UserSession.openid));
        assertGameLoaded();
        // openid is cleared and a new activity started to prove that the value comes back from
        // preferences and not from the static.
        UserSession.openid = null;
        start();
        assertEquals("o_c1", UserSession.openid);
    }

    @Test
    public void loginButtonWhenRejected() throws Exception
    {
        View login = activity.findViewById(R.id.login_btn);
        // An empty code and openid make the server answer code 40029, and the test expects the
        // login button to return.
        bridge.sendWebPage("", "", "");
        await(() -> login.getVisibility() == View.VISIBLE);
        webView.loadUrl("about:blank");
        login.performClick();
        assertEquals(View.GONE, login.getVisibility());
        assertGameLoaded();
        // Code 5 on every answer makes the next login fail as well.
        GameServer.answerCode = 5;
        start();
        bridge.sendWebPage("", "c1", "ch");
        int[] cycles = {0};
        // Because of &&, cycles counts only after the button shows, so at least 20 more polling
        // rounds pass before the game/ requests are counted and any late request would be caught.
        await(() -> activity.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE && ++cycles[0] > 20);
        assertEquals(10, GameServer.requests.stream().filter(r -> r.startsWith("game/")).count());
    }

    @Test
    public void versionCode()
    {
        assertEquals("1", bridge.getVersionCode());
    }

    @Test
    public void gameReadyHidesSplash()
    {
        bridge.onGameReady();
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void localFile()
    {
        assertEquals("true", bridge.isLocalFile("index.html"));
        assertEquals("false", bridge.isLocalFile("missing.js"));
    }

    @Test
    public void deviceId()
    {
        // Robolectric has no device id at first, so the answer is code 0 with an empty ext.
        bridge.deviceId(3, 4);
        assertTrue(js().contains("\"code\":0,\"ext\":\"\""));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("8601");
        bridge.deviceId(3, 4);
        assertTrue(js().contains("\"code\":1,\"ext\":\"8601"));
    }

    @Test
    public void cashListNeedsLogin() throws Exception
    {
        // Without an openid the call is refused with a toast; with one, the server's answer comes
        // back as an object in ext.
        bridge.showCashList(7, 8);
        assertEquals("登录失败：请下载或登录微信", ShadowToast.getTextOfLatestToast());
        UserSession.openid = "o9";
        bridge.showCashList(7, 8);
        await(() -> js().contains("\"cbId\":8,\"code\":1,\"ext\":{\"code\":1,\"data\":{\"openid\":\"o9"));
        // The call that was refused earlier must not have sent a request with openid=null.
        assertFalse(served("openid=null"));
    }

    @Test
    public void dividendAndPushInfo() throws Exception
    {
        bridge.getDividend(11, 12);
        await(() -> js().contains("\"cbId\":12,\"code\":1"));
        bridge.getPushInfo(13, 14);
        await(() -> js().contains("\"cbId\":14,\"code\":1"));
    }

    @Test
    public void pushResult()
    {
        JsBridge.notifyPushResult(5, true, 0);
        // The test runs on the main thread, where runOnUiThread runs at once, so the script is
        // already there without an await.
        assertEquals("nativeCallback({\"eventId\":102,\"cbId\":-1,\"code\":1,\"ext\":\"5_0\"})", js());
    }

    @Test
    public void apkInstalled()
    {
        // The app's own package is the one package surely installed under Robolectric.
        bridge.isApkInstalled(1, 2, "com.evredex.catKing18");
        assertTrue(js().contains("\"code\":1"));
        bridge.isApkInstalled(1, 2, "com.none");
        assertTrue(js().contains("\"code\":0"));
    }

    @Test
    public void runApk()
    {
        bridge.runApk("com.none");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.runApk("com.evredex.catKing18");
        // The launcher entry of the app's own package resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadApkThenInstall() throws Exception
    {
        bridge.downloadApk(1, 2, "", "com.x", "x.apk");
        // An empty url is refused with id -1 and code 0.
        assertTrue(js().contains("\"code\":0,\"ext\":\"-1"));
        bridge.downloadApk(1, 2, base + "files/game.apk", "com.x", "x.apk");
        assertTrue(js().contains("\"code\":1"));
        Intent[] started = new Intent[1];
        // The install intent starts only after the file is written, so its arrival means the
        // download has finished.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        File file = new File(activity.getFilesDir(), "x.apk");
        assertEquals("APK", new String(Files.readAllBytes(file.toPath())));
        assertEquals(Uri.fromFile(file), started[0].getData());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
    }

    @Test
    public void updateCheck() throws Exception
    {
        await(() -> UserSession.watch == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Version 1 equals the installed versionCode, so no dialog appeared; version 2 on a new
        // activity must prompt.
        GameServer.version = 2;
        start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("version 2", shadowOf(dialog).getMessage());
        // The message comes from version_note, and an optional update shows the cancel button.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(activity).getNextStartedActivity() != null);
        GameServer.force = 1;
        start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // A forced update sets no negative button, so the dialog keeps that button hidden.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void bannerAndStreamAds()
    {
        bridge.bannerAd(1, 2, "b1", 1, 0);
        assertTrue(js().contains("\"code\":1,\"ext\":\"b1"));
        // Child 0 is the activity layout and child 1 is the ad, and -2 (WRAP_CONTENT) is the
        // banner's height.
        assertEquals(-2, content.getChildAt(1).getLayoutParams().height);
        bridge.closeBannerAd();
        bridge.streamAd(1, 2, "s1", 1, 0);
        assertEquals(2, content.getChildCount());
        bridge.closeStreamAd();
        // An empty ad id fails in AdSdk, so the answer is code 0 and nothing is added.
        bridge.bannerAd(1, 2, "", 1, 0);
        assertTrue(js().contains("\"code\":0"));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void insertAdClosedByTapOrBridge()
    {
        bridge.insertAd(3, 4, "i1", 1, 0);
        assertTrue(js().contains("\"cbId\":4,\"code\":1"));
        content.getChildAt(1).performClick();
        assertEquals(1, content.getChildCount());
        bridge.insertAd(3, 4, "i1", 1, 0);
        // -1 is MATCH_PARENT, so an interstitial covers the whole content.
        assertEquals(-1, content.getChildAt(1).getLayoutParams().height);
        bridge.closeInsertAd();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void rewardVideoAnsweredWhenClosed() throws Exception
    {
        UserSession.openid = "o7";
        bridge.rewardVideo(5, 6, 1, "r1");
        // "null" means no script has run, because a reward is not answered while it is still
        // shown.
        assertEquals("null", js());
        content.getChildAt(1).performClick();
        assertTrue(js().contains("\"code\":1,\"ext\":\"r1"));
        // The tap also reports a video event with id 1 and the signed-in openid.
        await(() -> served("event_params={\"id\":1,\"openid\":\"o7\"}"));
    }

    @Test
    public void statEventReportsWhenLoggedIn() throws Exception
    {
        bridge.statEvent("e_anon");
        UserSession.openid = "o5";
        bridge.statEvent("e_user");
        await(() -> served("event_params={\"id\":\"e_user\",\"openid\":\"o5\"}"));
        // Without an openid the event reaches StatSdk but not the server.
        assertFalse(served("e_anon"));
        assertEquals("event e_anon,event e_user", logs("StatSdk"));
    }

    @Test
    public void accountAndLevelStats()
    {
        bridge.statLogin("u1");
        bridge.statCreateRole("u2");
        bridge.statLevelStart("3");
        bridge.statLevelFinish("3", 1);
        bridge.statLevelFinish("4", 0);
        assertEquals("account u1,account u2", logs("StatSdk"));
        // statLogin and statCreateRole each log an account line, and statLevelFinish maps 1 to
        // success and 0 to fail.
        assertEquals("role created 1,level start 3,level success 3,level fail 4", logs("LevelStats"));
    }
}
