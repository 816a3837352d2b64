/*
 * Stand-in for the ad server (Goods.ADS_SERVER), which cannot be had here. It listens on loopback
 * at the port that Goods.ADS_SERVER names and answers GET /api/ad.py?format=F&exclude=ID with the
 * first ad of stubs/ads.tsv (id, format, title, url) of that format whose id is not ID, as
 * {"ad": {...}}, or {"ad": null} when none is left.
 */
package com.QuareRo.QuareRo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AdServer {
  private AdServer() {}

  static HttpServer start() throws IOException {
    List<String> lines = Files.readAllLines(Paths.get("stubs", "ads.tsv"));
    HttpServer s = LicenseServer.listen(Goods.ADS_SERVER);
    s.createContext("/api/ad.py", ex -> {
      Map<String, String> q = LicenseServer.form(ex.getRequestURI().getRawQuery());
      JSONObject out = new JSONObject();
      try {
        out.put("ad", JSONObject.NULL);
        for (String line : lines) {
          String[] f = line.split("\t");
          if (f[1].equals(q.get("format")) && !f[0].equals(q.get("exclude"))) {
            out.put("ad", new JSONObject()
                .put("id", f[0]).put("format", f[1]).put("title", f[2]).put("url", f[3]));
            break;
          }
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
      LicenseServer.send(ex, out.toString());
    });
    s.start();
    return s;
  }
}
