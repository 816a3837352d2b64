/*
 * Bridges page requests to a license server and an ad server, running the work on a three-thread
 * pool and returning a JSON reply through `GoodsUI.reply` on the main thread, matched by the
 * caller's callback id. License state lives in SharedPreferences under "token", "email" and
 * "checked", and `licensed()` only checks whether a token is stored. Price, banner and full-screen
 * ads are cached in volatile fields. Background tasks refill these caches, and the `busy` set
 * makes sure no two tasks with the same key are queued or running at once. `handle` chooses among
 * the actions "state", "ad", "full", "license" and "forget".
 */
package com.QuareRo.QuareRo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native bridge to the license and ad servers.
 * Network calls run on a background pool; replies go back through
 * GoodsUI.reply with the caller's callback id.
 */
final class Goods {
  /**
   * NAME goes into the state reply and the verify label, and PRODUCT forms the buy_url path and is
   * sent with license requests. The system properties quarero.license_server and
   * quarero.ads_server point the two servers elsewhere, e.g. at the stand-ins in stubs/.
   */
  static final String NAME = "QuareRo";
  static final String PRODUCT = "quarero";
  static final String LICENSE_SERVER =
      System.getProperty("quarero.license_server", "https://license-store.example");
  static final String ADS_SERVER = System.getProperty("quarero.ads_server", "https://ad-server.example");
  static final String SOURCE = "quarero_android";

  /**
   * Request handling, license rechecks and cache refills all share these three threads, so slow
   * license calls can hold up ad refills.
   */
  private final ExecutorService pool = Executors.newFixedThreadPool(3);
  private final Handler main = new Handler(Looper.getMainLooper());
  private final SharedPreferences prefs;
  private final WebView view;
  /**
   * Starts as an empty object so the state reply can iterate it before any price fetch succeeds;
   * these fields are written on pool threads and read on others.
   */
  private volatile JSONObject price = new JSONObject();
  private volatile JSONObject banner;
  private volatile JSONObject full;
  /**
   * Holds the keys of refills that are queued or running; every access synchronizes on the set
   * itself.
   */
  private final Set<String> busy = new HashSet<>();

  Goods(Context context, WebView webView) {
    prefs = context.getSharedPreferences("goods_license", Context.MODE_PRIVATE);
    view = webView;
  }

  @JavascriptInterface
  public void request(String cbId, String action, String payloadJson) {
    // Work leaves the JavaScript bridge thread at once, because `handle` can block on the network
    // for up to 20 seconds.
    pool.execute(() -> {
      String result;
      try {
        // A null payload counts as an empty object; malformed JSON throws and becomes an error
        // reply below.
        JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
        result = handle(action, payload).toString();
      } catch (Throwable e) {
        // Always reply, so the caller's pending request is settled.
        String msg = String.valueOf(e.getMessage()).replace("\"", "'");
        result = "{\"ok\":false,\"error\":" + JSONObject.quote(msg) + "}";
      }
      // The result is JSON text, so it is spliced in directly as a JavaScript object literal; the
      // guard skips the call if the page has not defined `GoodsUI`.
      String script = "window.GoodsUI && GoodsUI.reply("
          + JSONObject.quote(cbId) + "," + result + ")";
      // `evaluateJavascript` has to run on the UI thread, so the script is posted to the main
      // looper.
      main.post(() -> view.evaluateJavascript(script, null));
    });
  }

  boolean licensed() {
    return !prefs.getString("token", "").isEmpty();
  }

  /**
   * Form-encodes every param and sends it as a query string for GET or as the body for POST, e.g.
   * {"action":"price","product":"quarero"} becomes action=price&product=quarero. The timeout
   * applies to both connect and read. A non-2xx status or a reply that is not a JSON object throws
   * to the caller.
   */
  private JSONObject remote(String base, String path, JSONObject params,
      boolean post, int timeout) throws Exception {
    StringBuilder body = new StringBuilder();
    Iterator<String> keys = params.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (body.length() > 0) body.append('&');
      body.append(URLEncoder.encode(key, "UTF-8")).append('=')
          .append(URLEncoder.encode(params.optString(key, ""), "UTF-8"));
    }
    // The "?" is added only for a GET that has at least one param.
    String url = base + path + (post || body.length() == 0 ? "" : "?" + body);
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(timeout);
    c.setReadTimeout(timeout);
    c.setRequestProperty("User-Agent", "QuareRo (Android; GoodsAppStore)");
    if (post) {
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = c.getOutputStream()) {
        out.write(data);
      }
    }
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      // `read` returns -1 at end of stream, which ends the loop.
      while ((n = in.read(chunk)) > 0) {
        buf.write(chunk, 0, n);
      }
      return new JSONObject(buf.toString("UTF-8"));
    } finally {
      c.disconnect();
    }
  }

  /**
   * Returns null when licensed, on any failure, or when the reply has no "ad" object.
   */
  private JSONObject ad(String format, String exclude) {
    if (licensed()) return null;
    try {
      JSONObject q = new JSONObject();
      q.put("format", format);
      q.put("source", SOURCE);
      q.put("platform", "android");
      q.put("exclude", exclude == null ? "" : exclude);
      return remote(ADS_SERVER, "/api/ad.py", q, false, 10000).optJSONObject("ad");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A key that is already busy is skipped, so repeated state or ad calls do not stack duplicate
   * fetches; the finally clears the key even if the task throws.
   */
  private void background(String key, Runnable task) {
    synchronized (busy) {
      if (busy.contains(key)) return;
      busy.add(key);
    }
    pool.execute(() -> {
      try {
        task.run();
      } finally {
        synchronized (busy) { busy.remove(key); }
      }
    });
  }

  private void fillBanner(String exclude) {
    JSONObject ad = ad("phone_banner", exclude);
    // A failed fetch keeps the previous banner instead of clearing it.
    if (ad != null) banner = ad;
  }

  private void fillFull() {
    // Tries a video ad first and falls back to a full-screen ad.
    JSONObject ad = ad("phone_video", "");
    if (ad == null) ad = ad("phone_full", "");
    if (ad != null) synchronized (this) { full = ad; }
  }

  private void fillPrice() {
    try {
      JSONObject q = new JSONObject();
      q.put("action", "price");
      q.put("product", PRODUCT);
      JSONObject resp = remote(LICENSE_SERVER, "/api/license", q, true, 8000);
      // Only an ok reply replaces the cached price, so after a failure the last known values
      // remain.
      if (resp.optBoolean("ok")) {
        JSONObject p = new JSONObject();
        p.put("price_text", resp.optString("price_text", ""));
        p.put("buy_url", resp.optString("buy_url", ""));
        price = p;
      }
    } catch (Exception ignored) {}
  }

  private void recheck() {
    String token = prefs.getString("token", "");
    long last = prefs.getLong("checked", 0);
    // Runs at most once per 86,400,000 ms (24 hours) since "checked"; with no token there is
    // nothing to check.
    if (token.isEmpty() || System.currentTimeMillis() - last < 24L * 60 * 60 * 1000) return;
    try {
      JSONObject q = new JSONObject();
      q.put("action", "check");
      q.put("token", token);
      q.put("product", "quarero");
      JSONObject resp = remote(LICENSE_SERVER, "/api/license", q, true, 10000);
      SharedPreferences.Editor ed = prefs.edit();
      // Revokes only on an ok reply that says licensed is false, so a non-ok reply keeps the
      // license while still updating the check time.
      if (resp.optBoolean("ok") && !resp.optBoolean("licensed")) {
        ed.remove("token").remove("email");
      }
      ed.putLong("checked", System.currentTimeMillis()).apply();
    } catch (Exception ignored) {}
  }

  private JSONObject handle(String action, JSONObject p) throws Exception {
    JSONObject out = new JSONObject();
    // A null action throws NullPointerException here, and `request` turns that into an error
    // reply.
    switch (action) {
      case "state":
        // The recheck runs asynchronously, so this reply shows license state from before any
        // revocation it finds.
        pool.execute(this::recheck);
        boolean lic = licensed();
        out.put("ok", true);
        out.put("licensed", lic);
        out.put("email", prefs.getString("email", ""));
        out.put("name", NAME);
        out.put("buy_url", LICENSE_SERVER + "/app/" + PRODUCT + "/license");
        out.put("price_text", "");
        JSONObject pr = price;
        for (Iterator<String> it = pr.keys(); it.hasNext(); ) {
          String k = it.next();
          // Only non-empty cached price fields override the defaults set above.
          if (!pr.optString(k).isEmpty()) out.put(k, pr.optString(k));
        }
        // Unlicensed users get a prefetch of price and both ad kinds.
        if (!lic) {
          background("price", this::fillPrice);
          background("banner", () -> fillBanner(""));
          background("full", this::fillFull);
        }
        return out;
      case "ad":
        out.put("ok", true);
        if (licensed()) {
          out.put("ad", JSONObject.NULL);
          out.put("licensed", true);
          return out;
        }
        // Returns the cached banner right away, which is null on the first call, and refetches
        // with its id excluded so the next call can get a different ad.
        JSONObject cur = banner;
        background("banner", () -> fillBanner(cur != null ? cur.optString("id") : ""));
        out.put("ad", cur == null ? JSONObject.NULL : cur);
        out.put("licensed", false);
        return out;
      case "full":
        out.put("ok", true);
        if (licensed()) {
          out.put("ad", JSONObject.NULL);
          return out;
        }
        // The full-screen ad is handed out once and then cleared, so later calls return null until
        // the refill completes.
        Object ready;
        synchronized (this) {
          ready = full;
          full = null;
        }
        background("full", this::fillFull);
        out.put("ad", ready == null ? JSONObject.NULL : ready);
        return out;
      case "license": {
        String act = p.optString("action", "");
        JSONObject q = new JSONObject();
        q.put("action", act);
        q.put("product", PRODUCT);
        if (act.equals("request_code") || act.equals("verify")) {
          // The email is trimmed and lowercased for request_code and verify.
          q.put("email", p.optString("email", "").trim().toLowerCase());
        }
        if (act.equals("verify")) {
          q.put("code", p.optString("code", ""));
          q.put("label", "Android (" + NAME + ")");
        }
        JSONObject resp;
        try {
          // A network failure gives a fixed error message, while a server reply is passed back as
          // is, whatever its "ok" value.
          resp = remote(LICENSE_SERVER, "/api/license", q, true, 20000);
        } catch (Exception e) {
          out.put("ok", false);
          out.put("error", "No connection to license-store.example. Please check the internet.");
          return out;
        }
        // Only store the license when the reply carries a token.
        if (act.equals("verify") && resp.optBoolean("ok") && !resp.optString("token").isEmpty()) {
          prefs.edit()
              .putString("token", resp.optString("token"))
              .putString("email", resp.optString("email", ""))
              .putLong("checked", System.currentTimeMillis())
              .apply();
          // Clears cached ads so none are served once the license is stored.
          banner = null;
          full = null;
        }
        // The token must never be handed back to the WebView.
        resp.remove("token");
        return resp;
      }
      case "forget":
        // Removes the license only locally; "checked" remains stored.
        prefs.edit().remove("token").remove("email").apply();
        out.put("ok", true);
        return out;
      default:
        out.put("ok", false);
        out.put("error", "unknown");
        return out;
    }
  }
}
