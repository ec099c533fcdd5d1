/*
 * 账号服务器的替身（stand-in，不是正式服务器），只用于本地运行和测试。
 * 启动：java stubs/AuthServer.java    监听 127.0.0.1:18080（即 server_url）
 * 用户只存在内存里，进程结束即丢失。只依赖 JDK。
 *   POST /api/user/register  {username, password, nickname}
 *   POST /api/user/login     {username, password} → token, username, nickname
 *   GET  /                   代替游戏网页，通过 AuthBridge 与 App 通信
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServer {

    private static final String JSON = "application/json; charset=UTF-8";

    /** 代替游戏网页：加载后读取 loadAuth 显示用户名，并通知 onWebReady */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>"
            + "<p id=\"user\"></p>"
            + "<button onclick=\"AuthBridge.nativeLogout()\">退出登录</button>"
            + "<script>window.onload = function () {"
            + " var auth = JSON.parse(window.AuthBridge.loadAuth() || '{}');"
            + " document.getElementById('user').textContent = auth.username || '';"
            + " window.AuthBridge.onWebReady(); };</script>"
            + "</body></html>";

    /** JSON 中的 "键": "字符串值" */
    private static final Pattern PAIR = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** 用户名 → {密码, 昵称} */
    private static final Map<String, String[]> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);

        server.createContext("/api/user/register", ex -> {
            Map<String, String> req = readJson(ex);
            String username = req.getOrDefault("username", "");
            String password = req.getOrDefault("password", "");
            String nickname = req.getOrDefault("nickname", username);
            if (users.putIfAbsent(username, new String[]{password, nickname}) != null) {
                send(ex, 409, JSON, "{\"code\":409,\"msg\":\"用户名已存在\"}");
            } else {
                send(ex, 200, JSON, "{\"code\":200}");
            }
        });

        server.createContext("/api/user/login", ex -> {
            Map<String, String> req = readJson(ex);
            String username = req.getOrDefault("username", "");
            String[] user = users.get(username);
            if (user == null || !user[0].equals(req.get("password"))) {
                send(ex, 401, JSON, "{\"code\":401,\"msg\":\"用户名或密码错误\"}");
            } else {
                send(ex, 200, JSON, "{\"code\":200,\"token\":\"" + UUID.randomUUID()
                        + "\",\"username\":\"" + escape(username)
                        + "\",\"nickname\":\"" + escape(user[1]) + "\"}");
            }
        });

        server.createContext("/", ex -> send(ex, 200, "text/html; charset=UTF-8", PAGE));

        server.start();
        System.out.println("AuthServer listening on http://127.0.0.1:18080/");
    }

    /** 读取请求体中的扁平 JSON 对象（只取字符串值） */
    private static Map<String, String> readJson(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        Matcher m = PAIR.matcher(body);
        while (m.find()) {
            map.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            c = s.charAt(++i);
            switch (c) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
