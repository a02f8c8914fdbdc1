/*
 * Stand-in for the app's API server, which can't be had here; it is no part of the app. It runs on
 * the JDK's HttpServer at 127.0.0.1 and does the server's work for real: form fields are POSTed to
 * <address><Method> and JSON comes back, {"retval":0,...} or {"retval":N,"retdesc":"..."}. The
 * accounts and the issued app codes come from accounts.txt beside it.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {

    public static final String DATA_FILE = "stubs/apiserver/accounts.txt";

    private final Map<String, String> accountCodes = new HashMap<>();
    private final Map<String, String> appCodes = new HashMap<>();
    /** aukey to {wmid, salt} */
    private final Map<String, String[]> sessions = Collections.synchronizedMap(new HashMap<>());
    /** what the server was told, one line a call, in order */
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());
    /** how many of the next calls get HTTP 503 and no answer, as a busy server gives */
    public volatile int failNext;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public ApiServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && words[0].equals("account")) {
                accountCodes.put(words[1], words[2]);
            } else if (words.length == 3 && words[0].equals("app")) {
                appCodes.put(words[2], words[1]);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/API/", this::handle);
        http.start();
    }

    /** The address that the app's api_url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/API/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/API/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        if (failNext > 0) {
            failNext--;
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        JSONObject answer;
        try {
            answer = answer(method, form);
        } catch (JSONException e) {
            answer = error(1, "Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String method, Map<String, String> form) throws JSONException {
        if (method.equals("Authorization")) {
            String wmid = form.get("wmid");
            String code = accountCodes.get(wmid);
            if (code == null || !code.equals(form.get("code"))) {
                return error(2, "Wrong WMID or code");
            }
            String aukey = randomText();
            String salt = randomText();
            sessions.put(aukey, new String[]{wmid, salt});
            return new JSONObject().put("retval", 0)
                    .put("retdata", new JSONObject().put("aukey", aukey).put("salt", salt));
        }

        String dataText = form.get("data");
        JSONObject data = new JSONObject(dataText == null ? "{}" : dataText);
        String[] session = sessions.get(data.optString("aukey"));
        if (session == null) {
            return error(3, "Unknown aukey");
        }
        if (!hash(session[1], session[0] + ':' + dataText + ':' + method.toUpperCase(Locale.ROOT)).equals(form.get("hash"))) {
            return error(4, "Wrong hash");
        }

        String record;
        switch (method) {
            case "Activate":
                if (data.optString("deviceId").isEmpty()) {
                    return error(5, "No device id");
                }
                record = "deviceId=" + data.optString("deviceId") + " accountName=" + data.optString("accountName");
                break;
            case "SetAppInstallationResult":
            case "SetAppKeepingResult":
                String confirmCode = data.optString("confirmCode");
                if (!appCodes.containsKey(confirmCode)) {
                    return error(6, "Unknown confirm code");
                }
                record = "package=" + appCodes.get(confirmCode) + " confirmCode=" + confirmCode
                        + " isInstalled=" + data.optString("isInstalled");
                break;
            case "SetFirebaseDeviceId":
                record = "firebaseDeviceId=" + data.optString("firebaseDeviceId");
                break;
            default:
                return error(7, "Unknown method " + method);
        }
        record = method + " wmid=" + session[0] + " " + record;
        records.add(record);
        System.out.println("[api server] " + record);
        return new JSONObject().put("retval", 0);
    }

    private static JSONObject error(int retval, String retdesc) {
        return new JSONObject(Map.of("retval", retval, "retdesc", retdesc));
    }

    /** Base64 of HMAC-SHA256 keyed with the salt in upper case. */
    private static String hash(String salt, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt.toUpperCase().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            text.append(letters.charAt(random.nextInt(letters.length())));
        }
        return text.toString();
    }
}
