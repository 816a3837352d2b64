/*
 * Shows the bundled index.html in a full-screen WebView and exposes `Bridge` to the page as
 * "Android" and `Goods` as "GoodsNative". It forwards system-bar and cutout insets to
 * `App.setInsets` in density-independent pixels, calls `App.pause` when pausing, and sends the
 * back key to `App.back`. Any navigation outside file URLs is handed to an external app.
 */
package com.QuareRo.QuareRo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Hosts the game WebView (assets/index.html) with its native bridges.
 */
public class MainActivity extends AppCompatActivity {

  private WebView view;
  private int insetTop = 0;
  private int insetBottom = 0;
  private int insetLeft = 0;
  private int insetRight = 0;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Content draws behind the system bars, and the page gets the insets to avoid them itself.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      // Debug builds: allow chrome://inspect attach to the game WebView.
      WebView.setWebContentsDebuggingEnabled(true);
    }

    view = new WebView(this);
    // Black behind the page.
    view.setBackgroundColor(Color.BLACK);
    setContentView(view);
    goFullScreen();

    WebSettings s = view.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true); // localStorage for the page
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // Allow media to play without a user gesture.
    s.setMediaPlaybackRequiresUserGesture(false);
    // Block the long-press menu.
    view.setLongClickable(false);
    // Returning true consumes the long press, so no context menu appears.
    view.setOnLongClickListener(v -> true);
    view.setHapticFeedbackEnabled(false);
    view.setVerticalScrollBarEnabled(false);
    view.setHorizontalScrollBarEnabled(false);

    // These names become global JavaScript objects on the page.
    view.addJavascriptInterface(new Bridge(), "Android");
    view.addJavascriptInterface(new Goods(this, view), "GoodsNative");
    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri url = req.getUrl();
        // Any other scheme opens in an external app; if none can handle it, the error is ignored
        // and the WebView still does not navigate.
        if ("file".equals(url.getScheme())) return false; // keep in app
        try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {}
        return true;
      }

      @Override
      public void onPageFinished(WebView v, String url) {
        // The insets are sent again once the page has loaded, in case `App` did not exist when the
        // listener first fired.
        sendInsets();
      }
    });

    // Pass display cutout and system bar insets to the page
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, ins) -> {
      // Takes the cutout and system-bar insets together, per side.
      Insets d = ins.getInsets(WindowInsetsCompat.Type.displayCutout()
          | WindowInsetsCompat.Type.systemBars());
      insetTop = d.top;
      insetBottom = d.bottom;
      insetLeft = d.left;
      insetRight = d.right;
      sendInsets();
      // Returns the insets unconsumed.
      return ins;
    });

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // Close when App.back() reports "exit" or gives no result.
        view.evaluateJavascript("App.back()", result -> {
          // The result is the JSON text of what `App.back()` returns: "\"exit\"", or "null" when it
          // returns nothing or App is undefined, finishes the activity, while any other text such
          // as "\"menu\"" keeps it open.
          if (result != null && !result.equals("null") && !result.contains("exit")) return;
          finish();
        });
      }
    });

    view.loadUrl("file:///android_asset/index.html");
  }

  private void sendInsets() {
    if (view == null) return;
    // Converts physical pixels to page units, e.g. a 96 px top inset at density 3.0 is sent as
    // 32.0.
    float dp = getResources().getDisplayMetrics().density;
    view.evaluateJavascript("window.App && App.setInsets("
        + (insetTop / dp) + "," + (insetBottom / dp) + "," + (insetLeft / dp) + "," + (insetRight / dp) + ")", null);
  }

  private void goFullScreen() {
    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    c.hide(WindowInsetsCompat.Type.systemBars());
    c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Hides the bars again each time focus returns, because a swipe or a dialog can bring them
    // back.
    if (hasFocus) goFullScreen();
  }

  @Override
  protected void onPause() {
    if (view != null) {
      // Let the page pause before the WebView stops.
      view.evaluateJavascript("window.App && App.pause()", null);
      // The script is queued before the WebView is paused.
      view.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (view != null) {
      view.onResume();
    }
  }

  @Override
  protected void onDestroy() {
    if (view != null) {
      view.destroy();
      // Nulling the field makes the guards in `sendInsets`, `onPause` and `onResume` skip any
      // later calls.
      view = null;
    }
    super.onDestroy();
  }

  /** JS bridge: key-value storage and vibration. */
  public class Bridge {
    /**
     * Uses a different prefs file from the one `Goods` uses, so page data never mixes with license
     * state.
     */
    private final SharedPreferences prefs = getSharedPreferences("quarero", MODE_PRIVATE);

    @JavascriptInterface
    public String load(String key) {
      // Gives the page null for a missing key.
      return prefs.getString(key, null);
    }

    @JavascriptInterface
    public void save(String key, String value) {
      prefs.edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public void vibrate(int ms) {
      try {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // Clamps the duration to 10–600 ms, e.g. 2000 becomes 600 and 0 becomes 10.
        ms = Math.max(10, Math.min(ms, 600));
        // `VibrationEffect` exists only from API 26; older devices use the plain millisecond call.
        if (Build.VERSION.SDK_INT >= 26) {
          v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
          v.vibrate(ms);
        }
      } catch (Exception ex) {
        // vibration is decorative - never crash the game over it
      }
    }

  }
}
