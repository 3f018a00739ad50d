/* Stand-in for the app maker's sign-in and order server (not available): a small HTTP server on
   127.0.0.1 answering the CommonApiService calls (POST /<method name>, JSON in and out). Orders stay
   PENDING; only markPaid, a Java call from a test, pays one, and only a paid order gives ZIP. */
package com.file.fileManage.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LocalApiServer {
    private static final long DAY = 24L * 3600 * 1000;
    private static final Gson gson = new Gson();
    private static final List<Product> products = new ArrayList<>();
    private static final Map<String, String> config = new HashMap<>();
    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, Long> zipValidEnd = new HashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static HttpServer server;

    static {
        products.add(new Product(1, "1个月", "9.90", 1));
        products.add(new Product(2, "3个月", "19.90", 3));
        products.add(new Product(3, "12个月", "49.90", 12));
        config.put("isNeedPay", "true");
        config.put("isFreePreview", "false");
        config.put("wxappId", "wx_local_stand_in");
        config.put("disableAlipay", "false");
        config.put("kefuQQ", "800012345");
    }

    /** Starts with no users and no orders. */
    public static synchronized void start(int port) throws IOException {
        stop();
        users.clear();
        zipValidEnd.clear();
        orders.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LocalApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Pays a PENDING order: its user gets ZIP for the product's months (30 days each). */
    public static synchronized boolean markPaid(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null || !"PENDING".equals(order.payStatus)) {
            return false;
        }
        order.payStatus = "PAID";
        long from = Math.max(System.currentTimeMillis(), zipValidEnd.getOrDefault(order.userId, 0L));
        zipValidEnd.put(order.userId, from + order.months * 30 * DAY);
        return true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonElement element = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonObject body = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        Map<String, Object> reply;
        synchronized (LocalApiServer.class) {
            reply = answer(exchange.getRequestURI().getPath(), body);
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> answer(String path, JsonObject body) {
        String deviceId = text(body, "deviceId");
        if (path.equals("/deviceLogin")) {
            if (deviceId == null || deviceId.isEmpty()) {
                return reply(400, "缺少设备标识", null);
            }
            String userId = users.computeIfAbsent(deviceId, d -> String.valueOf(10001 + users.size()));
            Map<String, Object> login = new LinkedHashMap<>();
            login.put("userId", userId);
            login.put("userFeatures", features(userId));
            login.put("config", config);
            return reply(200, "ok", login);
        }
        String userId = users.get(deviceId);
        if (userId == null) {
            return reply(900, "请先登录", null);
        }
        switch (path) {
            case "/productList":
                return reply(200, "ok", products);
            case "/userFeatures":
                return reply(200, "ok", features(userId));
            case "/orderStatus": {
                Order order = orders.get(text(body, "orderNo"));
                return order != null && order.userId.equals(userId) ? reply(200, "ok", order) : reply(404, "订单不存在", null);
            }
            case "/createOrder": {
                String productId = text(body, "productId");
                String payType = text(body, "payType");
                for (Product product : products) {
                    if (String.valueOf(product.id).equals(productId) && ("ALIPAY_APP".equals(payType) || "WXPAY_APP".equals(payType))) {
                        Order order = new Order("LO" + System.currentTimeMillis() + (orders.size() + 1), userId, product.months);
                        if (payType.equals("ALIPAY_APP")) {
                            // Unlike a real Alipay app order string, this one carries no app_id or
                            // sign.
                            order.payParams.put("orderInfo", "out_trade_no=" + order.orderNo + "&total_amount=" + product.price + "&subject=" + product.name);
                        } else {
                            order.payParams.put("appId", config.get("wxappId"));
                            order.payParams.put("partnerId", "1900000000");
                            order.payParams.put("prepayId", "prepay_" + order.orderNo);
                            order.payParams.put("packageValue", "Sign=WXPay");
                            order.payParams.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
                            order.payParams.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                            // WeChat Pay needs a signature over these parameters; here the sign is
                            // left empty.
                            order.payParams.put("sign", "");
                        }
                        orders.put(order.orderNo, order);
                        return reply(200, "ok", order);
                    }
                }
                return reply(400, "商品或支付方式无效", null);
            }
            default:
                return reply(404, "接口不存在", null);
        }
    }

    private static List<Map<String, Object>> features(String userId) {
        Long end = zipValidEnd.get(userId);
        if (end == null || end <= System.currentTimeMillis()) {
            return Collections.emptyList();
        }
        Map<String, Object> feature = new LinkedHashMap<>();
        feature.put("feature", "ZIP");
        feature.put("validEndTime", end);
        return Collections.singletonList(feature);
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    private static class Product {
        final long id;
        final String name;
        final BigDecimal price;
        final transient int months;

        Product(long id, String name, String price, int months) {
            this.id = id;
            this.name = name;
            this.price = new BigDecimal(price);
            this.months = months;
        }
    }

    private static class Order {
        final String orderNo;
        String payStatus = "PENDING";
        final Map<String, String> payParams = new LinkedHashMap<>();
        final transient String userId;
        final transient int months;

        Order(String orderNo, String userId, int months) {
            this.orderNo = orderNo;
            this.userId = userId;
            this.months = months;
        }
    }
}
