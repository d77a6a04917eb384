/*
 * Shared by the tests. reset clears the static fields of KeepAliveModule, HttpUtil,
 * GaodeLocationUtils and NotificationTask. module builds a KeepAliveModule the way the host does,
 * over a freshly set-up Activity. Backend is a loopback HTTP server that answers GET with a fixed
 * status and body and queues each POST for the test to take.
 */
package com.dalvovel.rider;

import android.app.Activity;

import com.dalvovel.rider.keep_alive.KeepAliveModule;
import com.dalvovel.rider.keep_alive.NotificationTask;
import com.dalvovel.rider.util.GaodeLocationUtils;
import com.dalvovel.rider.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** What the tests share: the host's loading of the module, a loopback backend, a clean start. */
public class RiderTestSupport {

    /** Clears the plug-in's static state, which outlives each test's application. */
    public static void reset() {
        // Every field goes back to null, so a test that needs a token, address or key must set it
        // again after calling reset.
        KeepAliveModule.context = null;
        HttpUtil.xAccessToken = null;
        HttpUtil.getAudioListUrl = null;
        HttpUtil.URL = null;
        GaodeLocationUtils.AMapKey = null;
        GaodeLocationUtils.currentLocation = null;
        NotificationTask.audioMap = null;
    }

    /** The module as the uni-app host loads it, over a started Activity. */
    public static KeepAliveModule module() {
        KeepAliveModule module = new KeepAliveModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /** A loopback backend: GET answers status and body; each POST is recorded as "token body". */
    public static class Backend implements AutoCloseable {
        public final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        private final HttpServer server;

        public Backend(int status, String body) throws IOException {
            // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 leaves
            // the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // Each POST is queued as its X-Access-Token header, a space and the raw body, e.g.
                // tok {"latitude":1.0,"longitude":2.0}, and is answered 200 with no body (-1).
                if ("POST".equals(exchange.getRequestMethod())) {
                    uploads.add(exchange.getRequestHeaders().getFirst("X-Access-Token") + " "
                            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // Any other method gets the configured status and body, with the length taken
                    // from the UTF-8 bytes so the client reads exactly that many.
                    byte[] answer = body.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(status, answer.length);
                    exchange.getResponseBody().write(answer);
                }
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for exchanges still in
            // progress.
            server.stop(0);
        }
    }
}
