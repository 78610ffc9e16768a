package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's URS sign-in service that the login library (com.netease.loginapi) talks
 * to; the real one can't be had. Plain: an app registers (mobInit: the request key comes sealed
 * with this server's public key in pinfo, the answer is an id); then each request names its id and
 * seals its params with that key. A login with an account and password answers a token (an unknown
 * account is created with that password; a third party's user signs in by target and openid),
 * register creates a phone number's account with its password, and checkToken says whether a token
 * was handed out. Everything is kept in memory.
 */
public class UrsServer {

    /** The private half of the key pair whose public half the app holds (res/values/urs.xml). */
    private static final String PRIVATE_KEY = "MIIBVgIBADANBgkqhkiG9w0BAQEFAASCAUAwggE8AgEAAkEA4Sazs4ffNVoPSjBig9Iss8aRH2AwU10+z5mtTB8Nclh6z/c5TfgsNAKoDKdxu2nLyJTkxjAcNlKYbWjsUnIEAQIDAQABAkBT3RGUbqiye7A0Rx960F98Oxs1H6QAeTv7IdfOAccFbsKR8XjbYYcB86CRx5Qes7tT2MbHUbBAyp4WWRrDXd/dAiEA+troIj2iX+Jw3WHvklxBcKKzOdPrFi6hzJRs4VYcnuMCIQDlxNbEH4GDwOd0guMEdihIRpGSR5546TIPrakRaMjCywIhAJUuJapnOO8IvNIK8ev6TThsqWUUb9OrO7Fr+ywuh6q9AiEAnSoTLXvPf2vH5i5RUo/v5eA/WquafmIkWA0VhE8EZBkCIQDmEpAPkKCZTgvAjs+HFbuYmYwjGfqrKvYnqMgtkvgzHA==";

    private final Map<String, String> keys = new ConcurrentHashMap<>();      // app id -> request key
    private final Map<String, String> passwords = new ConcurrentHashMap<>(); // account -> password
    private static final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> account
    /** The params of the last request read, as the app sent them. */
    public static volatile Map<String, String> lastParams;

    /** The account a token was handed out to, or null: the app's backend checks its users' tokens here. */
    public static String accountOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    public void register(LocalServer server) {
        server.route("/urs/mobInit", this::init);
        server.route("/urs/login", this::login);
        server.route("/urs/register", this::registerMobile);
        server.route("/urs/checkToken", this::checkToken);
    }

    private void init(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServer.params(exchange);
        String key;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            key = new String(rsa.doFinal(Base64.getUrlDecoder().decode(form.get("pinfo"))), StandardCharsets.UTF_8).substring(4);
            unseal(form.get("params"), key);
        } catch (Exception e) {
            answer(exchange, 400, "pinfo or params unreadable", "");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        keys.put(id, key);
        answer(exchange, 201, "ok", ",\"id\":\"" + id + "\"");
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (params == null) {
            answer(exchange, 401, "unknown app id or unreadable params", "");
            return;
        }
        String account = params.containsKey("target") ? params.get("target") + ":" + params.get("openid") : params.get("username");
        String password = params.containsKey("target") ? "" : params.get("password");
        if (account == null || account.isEmpty() || password == null) {
            answer(exchange, 400, "account and password required", "");
        } else if (!passwords.computeIfAbsent(account, a -> password).equals(password)) {
            answer(exchange, 412, "wrong password", "");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account);
            answer(exchange, 201, "ok", ",\"token\":\"" + token + "\"");
        }
    }

    private void registerMobile(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (params == null) {
            answer(exchange, 401, "unknown app id or unreadable params", "");
            return;
        }
        String mobile = params.get("mobile");
        String password = params.get("password");
        if (mobile == null || mobile.isEmpty()) {
            answer(exchange, 400, "phone number required", "");
        } else if (password == null || password.isEmpty()) {
            answer(exchange, 400, "password required", "");
        } else if (passwords.putIfAbsent(mobile, password) != null) {
            answer(exchange, 409, "phone number already registered", "");
        } else {
            answer(exchange, 201, "ok", "");
        }
    }

    /** Flat text: code, message, the token's account, the service's address. */
    private void checkToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String account = params == null ? null : tokens.get(String.valueOf(params.get("token")));
        String text = params == null ? "401\nunknown app id or unreadable params\n"
                : account == null ? "410\ntoken invalid\n" : "201\nok\n" + account;
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/urs/";
        LocalServer.send(exchange, 200, "text/plain; charset=utf-8", (text + "\n" + url).getBytes(StandardCharsets.UTF_8));
    }

    /** The sealed params of a registered app's request, or null. */
    private Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServer.params(exchange);
        String key = form.get("id") == null ? null : keys.get(form.get("id"));
        try {
            return key == null ? null : unseal(form.get("params"), key);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> unseal(String sealed, String key) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        Map<String, String> params = new LinkedHashMap<>();
        LocalServer.parseForm(new String(aes.doFinal(Base64.getUrlDecoder().decode(sealed)), StandardCharsets.UTF_8), params);
        return lastParams = params;
    }

    private static void answer(HttpExchange exchange, int code, String message, String more) throws IOException {
        LocalServer.sendJson(exchange, "{\"code\":" + code + ",\"message\":\"" + message + "\"" + more + "}");
    }
}
