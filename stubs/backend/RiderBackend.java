package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the rider backend, which can't be had here. Bound to loopback on the port given:
 * a GET answers the audio list from the JSON file given; a POST (a location upload) prints its
 * X-Access-Token header and body on one line and answers 200.
 * Run: java stubs/backend/RiderBackend.java PORT AUDIO_LIST.json
 */
public class RiderBackend {
    public static void main(String[] args) throws Exception {
        byte[] audioList = Files.readAllBytes(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("upload X-Access-Token=" + exchange.getRequestHeaders().getFirst("X-Access-Token") + " " + body);
            } else {
                answer = audioList;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("rider backend on 127.0.0.1:" + args[0]);
    }
}
