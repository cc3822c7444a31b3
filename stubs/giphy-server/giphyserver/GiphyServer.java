// Stand-in for the GIPHY API server (it can't be had here), for runs and tests on this machine. It answers
// GET /v1/stickers/trending and /v1/stickers/search?q= (offset, limit; rating and lang are ignored) with
// pages of the stickers in stickers.json, in GIPHY's JSON shape, and serves their images at /media/<id>/.
// Not part of the library: tests compile it; by hand, from the project root:
//   java stubs/giphy-server/giphyserver/GiphyServer.java [port, default 8089] [largest page, default 50]
package giphyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GiphyServer {
  // stickers.json holds flat objects only, so a sticker is read field by field.
  private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)}");
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([\\w.]+))");

  /** Serves the stickers of {@code dir} on 127.0.0.1:{@code port} (0: a free port), at most {@code maxLimit} a page. */
  public static HttpServer start(int port, Path dir, int maxLimit) throws IOException {
    List<Map<String, String>> stickers = new ArrayList<>();
    Matcher object = OBJECT.matcher(Files.readString(dir.resolve("stickers.json")));
    while (object.find()) {
      Map<String, String> sticker = new HashMap<>();
      Matcher field = FIELD.matcher(object.group(1));
      while (field.find()) sticker.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
      stickers.add(sticker);
    }
    // This serves plain HTTP on the loopback address only, while GIPHY's API is served over HTTPS.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/stickers/", exchange -> {
      String endpoint = exchange.getRequestURI().getPath().substring("/v1/stickers/".length());
      if (!endpoint.equals("trending") && !endpoint.equals("search")) {
        send(exchange, 404, "application/json", "{\"meta\":{\"status\":404,\"msg\":\"Not Found\"}}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      // An api_key parameter is never checked here, while GIPHY refuses requests without a valid
      // key.
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
      String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
      List<Map<String, String>> found = new ArrayList<>();
      for (Map<String, String> sticker : stickers) {
        String text = (sticker.get("title") + " " + sticker.get("tags")).toLowerCase(Locale.ROOT);
        boolean matches = endpoint.equals("search") || "true".equals(sticker.get("trending"));
        for (int i = 0; endpoint.equals("search") && i < words.length; i++) matches &= text.contains(words[i]);
        if (matches) found.add(sticker);
      }
      int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), found.size());
      int limit = Math.min(Integer.parseInt(query.getOrDefault("limit", "25")), maxLimit);
      List<Map<String, String>> page = found.subList(offset, Math.min(found.size(), offset + limit));
      String media = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
      StringBuilder json = new StringBuilder("{\"data\":[");
      for (Map<String, String> sticker : page) {
        String id = sticker.get("id");
        if (json.charAt(json.length() - 1) == '}') json.append(',');
        // Each sticker carries only type, id, title and two renditions, far fewer fields and
        // renditions than GIPHY returns.
        json.append("{\"type\":\"sticker\",\"id\":\"").append(id).append("\",\"title\":\"").append(sticker.get("title"))
            .append("\",\"images\":{\"original\":").append(rendition(media + id + "/giphy.gif"))
            .append(",\"preview_gif\":").append(rendition(media + id + "/giphy-preview.gif")).append("}}");
      }
      json.append("],\"pagination\":{\"total_count\":").append(found.size()).append(",\"count\":").append(page.size())
          .append(",\"offset\":").append(offset).append("},\"meta\":{\"status\":200,\"msg\":\"OK\"}}");
      send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/media/", exchange -> {
      String id = exchange.getRequestURI().getPath().split("/")[2];
      for (Map<String, String> sticker : stickers) {
        if (id.equals(sticker.get("id"))) {
          send(exchange, 200, "image/gif", Files.readAllBytes(dir.resolve("media").resolve(sticker.get("file"))));
          return;
        }
      }
      send(exchange, 404, "text/plain", new byte[0]);
    });
    server.start();
    return server;
  }

  private static String rendition(String url) {
    // Every rendition reports a fixed 16 by 16 size, whatever the image file holds, unlike GIPHY,
    // which gives each rendition's own width and height.
    return "{\"url\":\"" + url + "\",\"width\":\"16\",\"height\":\"16\"}";
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    HttpServer server = start(port, Path.of("stubs/giphy-server"), args.length > 1 ? Integer.parseInt(args[1]) : 50);
    System.out.println("GIPHY stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " (GiphySettings.apiBaseUrl)");
  }
}
