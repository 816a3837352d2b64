/*
 * Stand-in for the license server (Goods.LICENSE_SERVER), which cannot be had here. It listens on
 * loopback at the port that Goods.LICENSE_SERVER names, reads POST /api/license as Goods sends it
 * and always refuses: check answers licensed false, request_code and verify answer ok false, and
 * price answers from stubs/prices.tsv (product, price_text, buy_url).
 */
package com.QuareRo.QuareRo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LicenseServer {
  private LicenseServer() {}

  static HttpServer start() throws IOException {
    List<String> prices = Files.readAllLines(Paths.get("stubs", "prices.tsv"));
    HttpServer s = listen(Goods.LICENSE_SERVER);
    s.createContext("/api/license", ex -> {
      Map<String, String> form =
          form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      JSONObject out = new JSONObject();
      try {
        String action = String.valueOf(form.get("action"));
        if (action.equals("check")) {
          out.put("ok", true).put("licensed", false);
        } else if (action.equals("price")) {
          for (String line : prices) {
            String[] f = line.split("\t");
            if (f[0].equals(form.get("product"))) {
              out.put("ok", true).put("price_text", f[1]).put("buy_url", f[2]);
            }
          }
          if (!out.has("ok")) out.put("ok", false).put("error", "unknown product");
        } else if (action.equals("request_code") || action.equals("verify")) {
          out.put("ok", false).put("error", "This stand-in issues no licenses.");
        } else {
          out.put("ok", false).put("error", "unknown action");
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
      send(ex, out.toString());
    });
    s.start();
    return s;
  }

  /** A server on loopback at the port of the given address. */
  static HttpServer listen(String address) throws IOException {
    int port = URI.create(address).getPort();
    return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
  }

  /** Decodes a form-encoded text such as a=1&b=2. */
  static Map<String, String> form(String text) {
    Map<String, String> out = new HashMap<>();
    for (String pair : text == null ? new String[0] : text.split("&")) {
      String[] kv = pair.split("=", 2);
      out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return out;
  }

  static void send(HttpExchange ex, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
