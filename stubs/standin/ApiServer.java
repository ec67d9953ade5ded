/*
 * Stand-in for the report/API panel (not served anywhere): takes the app's form posts under /api/
 * (/api/tv/reporte, /api/app/fallo), prints each one and answers {"code": "<number>"}, the code
 * the app shows to the user. Start: ApiServer <port>.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiServer {
    /** Every form received, "<path> <decoded form>", so a run or a test can read what came. */
    public static final java.util.List<String> RECEIVED = new java.util.concurrent.CopyOnWriteArrayList<>();

    private ApiServer() {
    }

    public static HttpServer start(int port) throws Exception {
        AtomicInteger next = new AtomicInteger(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            byte[] reply;
            int status;
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int code = next.getAndIncrement();
                RECEIVED.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
                System.out.println("api " + exchange.getRequestURI().getPath() + " #" + code + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
                reply = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else {
                reply = new byte[0];
                status = 405;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
