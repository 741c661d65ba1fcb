/*
 * A plain stand-in for the crossPromotion ads server, which is not rebuilt here. It answers the
 * SDK's form POST (publisherId, identifier, orientation): a non-empty publisherId gets 200 with a
 * small HTML page built from the posted fields and a cookie; an empty one gets 204, no ads.
 * Run alone with `java stubs/AdServerStub.java PORT`; tests and the example call start(0).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdServerStub {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            String publisherId = form.getOrDefault("publisherId", "");
            if (publisherId.isEmpty()) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            byte[] page = ("<html><body><h1>Ad for " + publisherId + "</h1><p>identifier " + form.get("identifier")
                    + ", orientation " + form.get("orientation") + ", agent " + exchange.getRequestHeaders().getFirst("User-Agent")
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.getResponseHeaders().add("Set-Cookie", "publisher=" + URLEncoder.encode(publisherId, StandardCharsets.UTF_8) + "; Path=/");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Ad server stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
