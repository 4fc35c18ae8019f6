/*
 * Stand-in for the two Google servers the app talks to, on 127.0.0.1 (the real ones can't be reached here):
 * - POST /token, the service account's token_uri: takes a JWT-bearer grant, checks its signature against the
 *   service account's key, and issues a new access token for it;
 * - POST /v1/projects/<id>/messages:send, FCM's HTTP v1 send: answers 401 for a bearer token it did not issue,
 *   400 with FCM's error JSON for a message that v1 refuses, and else the message's name; it prints each
 *   message it accepts and keeps it in messages.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FcmStandIn {
    private static final List<String> MESSAGE_FIELDS = Arrays.asList(
            "name", "data", "notification", "android", "webpush", "apns", "fcm_options", "token", "topic", "condition");
    private static final List<String> TARGETS = Arrays.asList("token", "topic", "condition");
    private static final List<String> NOTIFICATION_FIELDS = Arrays.asList("title", "body", "image");

    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final PublicKey accountKey;
    private final HttpServer server;

    public FcmStandIn(int port, File serviceAccount) throws Exception {
        JSONObject account = new JSONObject(new String(Files.readAllBytes(serviceAccount.toPath()), StandardCharsets.UTF_8));
        String pem = account.getString("private_key").replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        accountKey = rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::token);
        server.createContext("/v1/projects/", this::send);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        // Only the grant type and the RS256 signature are checked; Google's token endpoint also
        // checks the assertion's claims, such as audience and expiry, and refuses a stale or
        // misaddressed grant.
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jwt.length != 3 || !signed(jwt)) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}");
            return;
        }
        String token = "standin." + UUID.randomUUID();
        // Issued tokens are never removed, so a token stays valid past the expires_in of 3600
        // seconds announced here, unlike Google's, which stop working when they expire.
        issued.add(token);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
    }

    private boolean signed(String[] jwt) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(accountKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.getUrlDecoder().decode(jwt[2]));
        } catch (Exception e) {
            return false;
        }
    }

    private void send(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.matches("/v1/projects/[^/]+/messages:send") || !exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 404, error(404, "Not found: " + path, "NOT_FOUND"));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !issued.contains(authorization.substring(7))) {
            reply(exchange, 401, error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED"));
            return;
        }
        JSONObject message = null;
        String problem;
        try {
            message = new JSONObject(body(exchange)).optJSONObject("message");
            problem = refused(message);
        } catch (JSONException e) {
            problem = "Invalid JSON payload received. " + e.getMessage();
        }
        if (problem != null) {
            reply(exchange, 400, error(400, problem, "INVALID_ARGUMENT"));
            return;
        }
        messages.add(message);
        // The message id is the count of accepted messages, as in projects/p/messages/1, where FCM
        // returns an id of its own.
        String name = path.substring(4, path.length() - 14) + "/messages/" + messages.size();
        System.out.println("FCM stand-in accepted " + name + ": " + message);
        reply(exchange, 200, "{\"name\":\"" + name + "\"}");
    }

    /** Why v1 refuses the message, or null when it takes it. */
    private static String refused(JSONObject message) throws JSONException {
        // Only field names, the single target, notification keys and string data values are
        // checked; FCM's v1 endpoint also validates the contents of android, webpush, apns and
        // fcm_options and refuses reserved data keys, so a message taken here can still be refused
        // there.
        if (message == null) return "Invalid JSON payload received. Missing \"message\".";
        int targets = 0;
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!MESSAGE_FIELDS.contains(key)) return unknown(key, "message");
            if (TARGETS.contains(key)) targets++;
        }
        if (targets != 1) return "Exactly one of token, topic or condition must be specified.";
        JSONObject notification = message.optJSONObject("notification");
        for (Iterator<String> keys = notification == null ? null : notification.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            if (!NOTIFICATION_FIELDS.contains(key)) return unknown(key, "message.notification");
        }
        JSONObject data = message.optJSONObject("data");
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            if (!(data.get(key) instanceof String)) return "Invalid value at 'message.data[" + key + "].value' (TYPE_STRING)";
        }
        return null;
    }

    private static String unknown(String field, String at) {
        return "Invalid JSON payload received. Unknown name \"" + field + "\" at '" + at + "': Cannot find field.";
    }

    private static String error(int code, String message, String status) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
