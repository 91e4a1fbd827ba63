/*
 * Stand-in for the game's score server (scores.example), which can't be had here: it answers
 * the ranking screen's two calls on 127.0.0.1 and keeps the scores in memory.
 */
package scoreserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {

  private final HttpServer server;
  private final Map<String, String> nicknames = new HashMap<>();
  private final Map<String, Long> scores = new HashMap<>();

  public ScoreServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/pooldive/ranking/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Score server stand-in on port " + new ScoreServer(Integer.parseInt(args[0])).getPort());
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] keyValue = URLDecoder.decode(pair, UTF_8).split("=", 2);
      query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
    }
    boolean japanese = "0".equals(query.get("l"));
    String device = query.get("d");
    String nickname = query.get("n");
    String score = query.getOrDefault("s", "");
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String body;
    if (path.equals("/pooldive/ranking/")) {
      StringBuilder page = new StringBuilder("<html><body><h1>" + (japanese ? "ランキング" : "Ranking") + "</h1><ol>");
      scores.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).forEach(entry ->
          page.append("<li>").append(nicknames.get(entry.getKey()).replace("&", "&amp;").replace("<", "&lt;"))
              .append(" ").append(entry.getValue()).append(entry.getKey().equals(device) ? " *" : "").append("</li>"));
      body = page.append("</ol></body></html>").toString();
    } else if (device == null || nickname == null || nickname.isEmpty() || !score.matches("-?\\d{1,18}")) {
      status = 400;
      body = "bad request";
    } else {
      nicknames.put(device, nickname);
      long points = Long.parseLong(score);
      scores.put(device, points);
      long place = 1 + scores.values().stream().filter(other -> other > points).count();
      body = japanese
          ? nickname + " さん " + score + " 点: " + place + " 位 / " + scores.size() + " 人"
          : nickname + " " + score + " points: rank " + place + " of " + scores.size();
    }
    byte[] bytes = body.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", (path.endsWith("/") ? "text/html" : "text/plain") + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
