/*
 * Runs the real MainActivity under Robolectric against the local LicenseServer and AdServer on
 * loopback, with fresh servers and a fresh activity for each test. The tests act as the page
 * would: they call the JavaScript interface objects registered on the WebView, and they read what
 * the activity evaluates back through ShadowWebView. request gives each call a new callback id,
 * waits through Start.reply for the matching GoodsUI.reply script and parses its JSON argument.
 * until repeats a request while background work catches up. answers swaps a server handler for
 * scripted replies and records each form. The "goods_license" preferences are set and checked
 * directly.
 */
package com.QuareRo.QuareRo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Both servers bind fixed ports taken from the Goods addresses, so each test starts them in
   * setUp and stops them in tearDown.
   */
  private HttpServer license;
  private HttpServer ads;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView shadow;
  private SharedPreferences prefs;
  /**
   * JUnit makes a new instance per test, so ids restart at 0 and the first callback id is "1".
   */
  private int ids;

  @Before
  public void setUp() throws Exception {
    // The servers are started before the activity is built, so anything the activity sends while
    // starting finds them listening.
    license = LicenseServer.start();
    ads = AdServer.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = Start.webView(activity);
    shadow = shadowOf(web);
    // Mode 0 is MODE_PRIVATE; token, email and checked in these preferences are the license state
    // the tests below set and read.
    prefs = activity.getSharedPreferences("goods_license", 0);
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the sockets at once, so the next test can bind the same ports.
    license.stop(0);
    ads.stop(0);
  }

  private JSONObject request(String action, String payload) throws Exception {
    // Each call gets a new id, so an earlier reply for another id can never match this one.
    String id = String.valueOf(++ids);
    ((Goods) shadow.getJavascriptInterface("GoodsNative")).request(id, action, payload);
    // If no matching script comes within 25 s, Start.reply gives null and the substring below
    // throws, failing the test.
    String script = Start.reply(web, id);
    // For a script such as window.GoodsUI && GoodsUI.reply("7",{"ok":true}), the text after the
    // first comma, minus the closing parenthesis, is {"ok":true}. The numeric ids hold no comma.
    return new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
  }

  /** Asks again until the reply's field (an ad's id) is the wanted value, or any for "*". */
  private JSONObject until(String action, String field, Object wanted) throws Exception {
    // Up to 100 tries, 50 ms apart, plus the time each request waits.
    for (int i = 0; i < 100; i++) {
      JSONObject reply = request(action, "{}");
      // When the field holds an object (an ad), its "id" is compared. For example,
      // {"ad":{"id":"b2"}} gives "b2", while {"price_text":"4.99 EUR"} gives the string itself.
      Object value = reply.opt(field) instanceof JSONObject ? ((JSONObject) reply.opt(field)).opt("id") : reply.opt(field);
      // && binds tighter than ||, so "*" matches any value except JSON null.
      if (wanted.equals(value) || wanted.equals("*") && value != JSONObject.NULL) return reply;
      Thread.sleep(50);
    }
    throw new AssertionError(action + " never gave " + field + " " + wanted);
  }

  /** Replaces a stand-in by one that records each form and answers the replies, the last again. */
  private static List<Map<String, String>> answers(HttpServer server, String path, String... replies) {
    List<Map<String, String>> forms = new ArrayList<>();
    // createContext throws for a path that already has a context, so the default handler is
    // removed first.
    server.removeContext(path);
    server.createContext(path, ex -> {
      // GET forms come from the raw query and other methods from the body. LicenseServer.form
      // decodes both.
      forms.add(LicenseServer.form(ex.getRequestMethod().equals("GET") ? ex.getRequestURI().getRawQuery()
          : new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
      // The n-th form gets replies[min(n, length) - 1]. With two replies, calls 1, 2 and 3 get
      // replies 0, 1 and 1.
      LicenseServer.send(ex, replies[Math.min(forms.size(), replies.length) - 1]);
    });
    return forms;
  }

  @Test
  public void startsWithTheWebViewOnThePage() throws Exception {
    assertEquals(R.style.Theme_QuareRo, activity.getApplicationInfo().theme);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(shadow.getJavascriptInterface("Android") instanceof MainActivity.Bridge);
    assertTrue(shadow.getJavascriptInterface("GoodsNative") instanceof Goods);
    assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
    // Opening the asset throws if index.html is not packaged. Closing it releases the stream.
    activity.getAssets().open("index.html").close();
  }

  @Test
  public void bridgeSavesLoadsAndClampsVibration() {
    MainActivity.Bridge android = (MainActivity.Bridge) shadow.getJavascriptInterface("Android");
    android.save("taps", "3");
    assertEquals("3", android.load("taps"));
    // An unknown key gives null, not an empty string.
    assertNull(android.load("missing"));
    // 2000 ms is cut to 600, and 0 below is raised to 10, so vibration stays between 10 and 600
    // ms.
    android.vibrate(2000);
    assertEquals(600, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    android.vibrate(0);
    assertEquals(10, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void insetsReachThePageInDp() {
    // At xxhdpi the density is 3, so 96, 48, 0 and 3 px (top, bottom, left, right) become 32, 16,
    // 0 and 1 dp.
    ViewCompat.dispatchApplyWindowInsets(web, Start.insets(96, 48, 0, 3));
    String sent = "window.App && App.setInsets(32.0,16.0,0.0,1.0)";
    assertEquals(sent, shadow.getLastEvaluatedJavascript());
    // After another script, a page-finished event must send the last insets again, so a page that
    // loads after the insets arrive still gets them.
    web.evaluateJavascript("other()", null);
    shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
    assertEquals(sent, shadow.getLastEvaluatedJavascript());
  }

  @Test
  public void pauseTellsThePage() {
    controller.pause();
    assertEquals("window.App && App.pause()", shadow.getLastEvaluatedJavascript());
  }

  @Test
  public void backFinishesOnExitOrNoResult() {
    // The JSON string "menu" keeps the activity. "exit", a Java null and the JSON literal null all
    // finish it. Each case gets a new activity, because a finishing one stays finishing.
    for (String result : new String[] {"\"menu\"", "\"exit\"", null, "null"}) {
      MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      a.getOnBackPressedDispatcher().onBackPressed();
      ShadowWebView s = shadowOf(Start.webView(a));
      assertEquals("App.back()", s.getLastEvaluatedJavascript());
      // Feeds the callback the JSON-encoded result that evaluateJavascript would deliver.
      s.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
      assertEquals(!"\"menu\"".equals(result), a.isFinishing());
    }
  }

  @Test
  public void otherUrlsOpenOutside() {
    // Returning true keeps the link out of the WebView, and an ACTION_VIEW intent for it is
    // started instead.
    assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, Start.navigation("https://example.org/")));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://example.org/", started.getDataString());
    // Asset URLs return false, load in the WebView and start nothing.
    assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, Start.navigation("file:///android_asset/a.html")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void stateUnlicensed() throws Exception {
    JSONObject state = request("state", "{}");
    assertTrue(state.getBoolean("ok"));
    assertFalse(state.getBoolean("licensed"));
    assertEquals("QuareRo", state.getString("name"));
    assertEquals(Goods.LICENSE_SERVER + "/app/quarero/license", state.getString("buy_url"));
    // The price arrives later from the price action of LicenseServer, so it is polled.
    until("state", "price_text", "4.99 EUR");
  }

  @Test
  public void adRotatesAndStopsWhenLicensed() throws Exception {
    String first = until("ad", "ad", "*").getJSONObject("ad").getString("id");
    // b1 is the first banner; a later fetch must give b2.
    assertEquals("b1", first);
    until("ad", "ad", "b2");
    // commit writes at once, so the very next request already sees the token and gets no ad.
    prefs.edit().putString("token", "T").commit();
    JSONObject ad = request("ad", "{}");
    assertTrue(ad.isNull("ad"));
    assertTrue(ad.getBoolean("licensed"));
  }

  @Test
  public void fullIsHandedOutOnce() throws Exception {
    // The first ad fetch gives v1, and every later fetch gives a null ad.
    answers(ads, "/api/ad.py", "{\"ad\":{\"id\":\"v1\"}}", "{\"ad\":null}");
    until("full", "ad", "v1");
    // Once v1 has been handed out, the next full request gets no ad.
    assertTrue(request("full", "{}").isNull("ad"));
  }

  @Test
  public void licenseStoresOnlyAGrantedToken() throws Exception {
    // The spaces and capitals show, through the recorded forms below, that the email is trimmed
    // and lowercased before it is sent.
    String verify = "{\"action\":\"verify\",\"email\":\" Me@X.org \",\"code\":\"12\"}";
    // The default license handler refuses verify, so no token is stored.
    JSONObject refused = request("license", verify);
    assertFalse(refused.getBoolean("ok"));
    assertFalse(refused.optString("error").isEmpty());
    assertFalse(prefs.contains("token"));

    until("ad", "ad", "*");
    // Every license call now answers ok with token T1.
    List<Map<String, String>> forms = answers(license, "/api/license", "{\"ok\":true,\"token\":\"T1\",\"email\":\"me@x.org\"}");
    request("license", "{\"action\":\"request_code\",\"email\":\" Me@X.org \"}");
    JSONObject granted = request("license", verify);
    assertEquals("me@x.org", forms.get(0).get("email"));
    assertEquals("me@x.org", forms.get(1).get("email"));
    assertEquals("12", forms.get(1).get("code"));
    // The token goes into preferences and is never passed back to the page.
    assertFalse(granted.has("token"));
    assertEquals("T1", prefs.getString("token", ""));
    assertEquals("me@x.org", prefs.getString("email", ""));
    prefs.edit().remove("token").commit();
    assertTrue(request("ad", "{}").isNull("ad"));
  }

  @Test
  public void forgetKeepsChecked() throws Exception {
    // forget must clear token and email while leaving checked at 5.
    prefs.edit().putString("token", "T").putString("email", "a@b.c").putLong("checked", 5).commit();
    assertTrue(request("forget", "{}").getBoolean("ok"));
    assertFalse(prefs.contains("token") || prefs.contains("email"));
    assertEquals(5, prefs.getLong("checked", 0));
  }

  @Test
  public void dailyRecheck() throws Exception {
    long now = System.currentTimeMillis();
    // A check one hour ago is within a day, so the stored token counts as licensed and no form
    // reaches the server, even after a second of waiting.
    prefs.edit().putString("token", "T").putLong("checked", now - 3600_000).commit();
    List<Map<String, String>> forms = answers(license, "/api/license", "{\"ok\":true,\"licensed\":false}");
    assertTrue(request("state", "{}").getBoolean("licensed"));
    Thread.sleep(1000);
    assertTrue(forms.isEmpty());

    // At 25 hours the check is due. A check form carrying the token is posted, and the reply
    // licensed false removes the token.
    prefs.edit().putLong("checked", now - 25 * 3600_000L).commit();
    request("state", "{}");
    // The check runs in the background, so the loop waits up to 5 s for the token to go.
    for (int i = 0; i < 100 && prefs.contains("token"); i++) Thread.sleep(50);
    assertEquals("check", forms.get(0).get("action"));
    assertEquals("T", forms.get(0).get("token"));
    assertFalse(prefs.contains("token"));
  }

  @Test
  public void errorsReplyOkFalse() throws Exception {
    // An unknown action gives the error "unknown". A null action and the malformed payload "{oops"
    // both reply ok false.
    assertEquals("unknown", request("sell", "{}").getString("error"));
    assertFalse(request(null, "{}").getBoolean("ok"));
    JSONObject malformed = request("state", "{oops");
    assertFalse(malformed.getBoolean("ok"));
    assertTrue(malformed.has("error"));
    // With the license server stopped, request_code replies with a connection message that names
    // the server host.
    license.stop(0);
    assertEquals("No connection to license-store.example. Please check the internet.",
        request("license", "{\"action\":\"request_code\"}").getString("error"));
  }
}
