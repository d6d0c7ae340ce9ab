/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that answers the
 * calls of SysClient and FlowClient from the users and flow packages in data.txt beside it, and serves the
 * packages' images. Start it from the project's root: java stubs/server/FlowServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class FlowServer {
    static final Path DIR = Path.of("stubs", "server");
    static final String[] USER = {"mdn", "userId", "totalFlow", "remainingFlow", "carryoverFlow", "remainingFare", "totalFare", "userJifenAmount"};
    static final String[] PACKAGE = {"flowPageageId", "flowPageageName", "flowPageagePoints", "flowPageageDes", "thumb", "hotTitle"};
    static final int SIGN_POINTS = 10;
    static final List<Map<String, String>> users = new ArrayList<>();
    static final Map<String, Map<String, String>> packages = new LinkedHashMap<>();
    static final Map<String, LocalDate> signDays = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("data.txt"))) {
            String[] cells = line.split("\\|");
            if (cells[0].equals("user")) {
                users.add(record(USER, cells));
            } else if (cells[0].equals("package")) {
                packages.put(cells[1], record(PACKAGE, cells));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("FlowServer on 127.0.0.1:" + port);
    }

    static Map<String, String> record(String[] keys, String[] cells) {
        Map<String, String> record = new LinkedHashMap<>();
        for (int i = 1; i < cells.length; i++) {
            record.put(keys[i - 1], cells[i]);
        }
        return record;
    }

    static synchronized void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = uri.getPath();
        if (path.startsWith("/thumb/")) {
            String name = path.substring("/thumb/".length());
            if (packages.values().stream().noneMatch(flowPackage -> name.equals(flowPackage.get("thumb")))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, Files.readAllBytes(DIR.resolve(name)));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, json(answer(path, query, "http://" + exchange.getRequestHeaders().getFirst("Host"))).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> answer(String path, Map<String, String> query, String address) {
        boolean order = path.equals("/order");
        String key = query.get(order ? "userId" : "mdn");
        Map<String, String> user = users.stream().filter(record -> record.get("mdn").equals(key) || record.get("userId").equals(key))
                .findFirst().orElse(null);
        Map<String, String> flowPackage = packages.get(query.get(order ? "flowPackageId" : "id"));
        if ((path.equals("/bill") || path.equals("/sign") || order) && user == null) {
            return refusal("0002", "用户不存在");
        }
        if ((path.equals("/package") || order) && flowPackage == null) {
            return refusal("0004", "流量包不存在");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resCode", "0000");
        switch (path) {
            case "/bill":
                answer.putAll(user);
                break;
            case "/sign":
                if (LocalDate.now().equals(signDays.put(user.get("mdn"), LocalDate.now()))) {
                    return refusal("0003", "今天已签到");
                }
                answer.put("userJifenAmount", addPoints(user, SIGN_POINTS));
                break;
            case "/sms":
                System.out.println("SMS to " + query.get("mdn") + ": " + query.get("content"));
                break;
            case "/package":
                Map<String, String> detail = new LinkedHashMap<>(flowPackage);
                detail.put("thumb", address + "/thumb/" + flowPackage.get("thumb"));
                answer.put("flowPackageDetailInfo", detail);
                break;
            case "/order":
                int points = Integer.parseInt(flowPackage.get("flowPageagePoints"));
                if (Integer.parseInt(user.get("userJifenAmount")) < points) {
                    return refusal("0005", "积分不足");
                }
                answer.put("userJifenAmount", addPoints(user, -points));
                System.out.println("Order " + flowPackage.get("flowPageageName") + " for " + query.get("mdn") + " by " + user.get("mdn"));
                break;
            default:
                return refusal("0404", "未知接口");
        }
        return answer;
    }

    static String addPoints(Map<String, String> user, int points) {
        user.put("userJifenAmount", "" + (Integer.parseInt(user.get("userJifenAmount")) + points));
        return user.get("userJifenAmount");
    }

    static Map<String, Object> refusal(String code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resCode", code);
        answer.put("resMsg", message);
        return answer;
    }

    static String json(Map<String, ?> map) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        map.forEach((key, value) -> out.add(quote(key) + ":" + (value instanceof Map ? json((Map<String, ?>) value) : quote(String.valueOf(value)))));
        return out.toString();
    }

    static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
