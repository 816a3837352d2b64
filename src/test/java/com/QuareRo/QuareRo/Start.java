/*
 * The start: runs the real MainActivity under Robolectric, its host here, with the stand-ins of
 * stubs/ and reads commands from standard input, one a line, doing the part of the page and the
 * device (see README.md). Its name keeps surefire from taking it for a test.
 */
package com.QuareRo.QuareRo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Start runs as a JUnit test so that the Robolectric runner supplies the Android classes. main
 * starts it through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Printed for an unknown command or for missing or non-numeric arguments.
   */
  static final String USAGE = "commands: Android.save KEY VALUE | Android.load KEY | Android.vibrate MS"
      + " | GoodsNative.request CBID ACTION JSON | insets TOP BOTTOM LEFT RIGHT | pause"
      + " | back exit|menu|null | open URL";

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    // Failure traces go to standard error, and the exit status is 0 only when the run succeeded.
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    HttpServer license = LicenseServer.start();
    HttpServer ads = AdServer.start();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView web = webView(activity);
    ShadowWebView shadow = shadowOf(web);
    // Runs the page-finished callback as a loaded page would, so whatever the activity sends on
    // that event happens before any command.
    shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
    MainActivity.Bridge android = (MainActivity.Bridge) shadow.getJavascriptInterface("Android");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      // An empty line splits to a single empty word and falls to the usage text.
      String[] w = line.trim().split("\\s+");
      try {
        switch (w[0]) {
          case "Android.save":
            // The value is the rest of the line after the key, so it may contain spaces.
            android.save(w[1], line.trim().split("\\s+", 3)[2]);
            System.out.println("saved");
            break;
          case "Android.load":
            System.out.println(android.load(w[1]));
            break;
          case "Android.vibrate":
            android.vibrate(Integer.parseInt(w[1]));
            System.out.println("vibrated "
                + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() + " ms");
            break;
          case "GoodsNative.request":
            ((Goods) shadow.getJavascriptInterface("GoodsNative")).request(w[1], w[2], line.trim().split("\\s+", 4)[3]);
            // Prints the matching reply script, or null if none came within 25 s.
            System.out.println(reply(web, w[1]));
            break;
          case "insets":
            ViewCompat.dispatchApplyWindowInsets(web, insets(Integer.parseInt(w[1]),
                Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            System.out.println(shadow.getLastEvaluatedJavascript());
            break;
          case "pause":
            controller.pause();
            System.out.println(shadow.getLastEvaluatedJavascript());
            // Resumes after printing, so later commands act on a resumed activity.
            controller.resume();
            break;
          case "back":
            activity.getOnBackPressedDispatcher().onBackPressed();
            System.out.println(shadow.getLastEvaluatedJavascript());
            shadow.getLastEvaluatedJavascriptCallback()
                .onReceiveValue(w[1].equals("null") ? "null" : JSONObject.quote(w[1]));
            System.out.println("finishing: " + activity.isFinishing());
            break;
          case "open":
            // Prints whether the WebView was kept from loading the URL and which intent, if any,
            // was started.
            boolean kept = shadow.getWebViewClient().shouldOverrideUrlLoading(web, navigation(w[1]));
            System.out.println("overridden: " + kept + ", started: "
                + shadowOf(activity).getNextStartedActivity());
            break;
          default:
            System.out.println(USAGE);
        }
      } catch (IndexOutOfBoundsException | NumberFormatException e) {
        System.out.println(USAGE);
      }
    }
    // At the end of input, the activity is taken through pause, stop and destroy, and then both
    // servers stop.
    controller.pause().stop().destroy();
    license.stop(0);
    ads.stop(0);
  }

  static WebView webView(Activity activity) {
    // The WebView is taken as the first child of the content frame that the activity's content
    // view is placed in.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Waits (at most 25 s) for the app to evaluate GoodsUI.reply for cbId and gives that script. */
  static String reply(WebView web, String cbId) throws InterruptedException {
    // The prefix includes the JSON-quoted id; id 7 gives ...GoodsUI.reply("7",
    String start = "window.GoodsUI && GoodsUI.reply(" + JSONObject.quote(cbId) + ",";
    // 500 rounds of 50 ms make the 25 s limit.
    for (int i = 0; i < 500; i++) {
      // Idling the main looper runs work posted to it, such as the reply the app evaluates in the
      // WebView.
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(web).getLastEvaluatedJavascript();
      if (script != null && script.startsWith(start)) return script;
      Thread.sleep(50);
    }
    return null;
  }

  static WindowInsetsCompat insets(int top, int bottom, int left, int right) {
    // The arguments come as top, bottom, left, right and are reordered for Insets.of(left, top,
    // right, bottom).
    return new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(left, top, right, bottom)).build();
  }

  /** A main-frame navigation to url, as the WebView hands it to shouldOverrideUrlLoading. */
  static WebResourceRequest navigation(String url) {
    // A fixed main-frame GET with a gesture, no redirect and no headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
