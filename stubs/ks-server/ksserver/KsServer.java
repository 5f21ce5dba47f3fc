/*
 * Stand-in for the customer-service server, which cannot be had here: a small working replacement
 * on the JDK's HTTP server, with the companies of companies.txt beside it and its state in memory.
 * Run alone from the project root: java -Dfile.encoding=UTF-8 stubs/ks-server/ksserver/KsServer.java [port]
 * Every reply is JSON: {"ok":true,"data":...} or {"ok":false,"msg":"..."}.
 */
package ksserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KsServer {
  /** mainAppKey, appKey, compId, compName, noLogo, openModeWay. */
  private final List<String[]> companies = new ArrayList<>();
  /** compId to the bound visitor ids. */
  private final Map<String, Set<String>> visitors = new HashMap<>();
  /** compId/orderId to the order's status. */
  private final Map<String, String> orders = new HashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 28761;
    start(port);
    System.out.println("customer-service stand-in on http://127.0.0.1:" + port + "/");
  }

  /** Starts a server with fresh state on 127.0.0.1:port. */
  public static HttpServer start(int port) throws IOException {
    KsServer ks = new KsServer();
    for (String line : Files.readAllLines(Paths.get("stubs/ks-server/companies.txt"))) {
      if (!line.startsWith("#")) {
        ks.companies.add(line.split(","));
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
      }
      byte[] body = ks.handle(exchange.getRequestURI().getPath().substring(1), query)
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  private synchronized String handle(String action, Map<String, String> query) {
    if (action.equals("getAppKeys")) {
      List<String> list = new ArrayList<>();
      for (String[] company : companies) {
        if (company[0].equals(query.get("appKey"))) {
          list.add(json(company));
        }
      }
      return list.isEmpty() ? fail("appKey不存在") : ok("[" + String.join(",", list) + "]");
    }
    String[] company = null;
    for (String[] each : companies) {
      if (each[1].equals(query.get("appKey")) && each[2].equals(query.get("compId"))) {
        company = each;
      }
    }
    if (company == null) {
      return fail("appKey或compId错误");
    }
    if (action.equals("init")) {
      String style = ",\"noLogo\":" + company[4] + ",\"appcfgStyle\":{\"openModeWay\":" + company[5] + "}}";
      return ok(json(company).replaceAll("}$", style));
    }
    Set<String> bound = visitors.computeIfAbsent(company[2], k -> new HashSet<>());
    String visitor = query.getOrDefault("vid", "");
    if (action.equals("bindVip")) {
      if (visitor.isEmpty()) {
        return fail("访客ID为空");
      }
      bound.add(visitor);
      return ok("null");
    }
    if (!bound.contains(visitor)) {
      return fail("访客未绑定");
    }
    String order = company[2] + "/" + query.get("oid");
    switch (action) {
      case "goodsTrack":
      case "goodsConsult":
        return ok("null");
      case "placeOrder":
        if (orders.containsKey(order)) {
          return fail("订单已存在");
        }
        orders.put(order, query.get("status"));
        return ok("null");
      case "updateOrderStatus":
        if (!orders.containsKey(order)) {
          return fail("订单不存在");
        }
        orders.put(order, query.get("status"));
        return ok("null");
      default:
        return fail("未知接口");
    }
  }

  private static String json(String[] company) {
    return "{\"appKey\":\"" + company[1] + "\",\"compId\":\"" + company[2] + "\",\"compName\":\"" + company[3] + "\"}";
  }

  private static String ok(String data) {
    return "{\"ok\":true,\"data\":" + data + "}";
  }

  private static String fail(String message) {
    return "{\"ok\":false,\"msg\":\"" + message + "\"}";
  }
}
