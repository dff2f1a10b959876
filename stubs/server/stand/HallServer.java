// Stand-in for the game server (not the real one): HTTP front end, settings and start/stop for tests.
package stand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One HTTP POST per request to /yz on 127.0.0.1: body = the request string ("c=LOGIN+10001+abc", UTF-8),
 * reply body = the reply string (UTF-8). Usage: java -cp target/test-classes stand.HallServer [port [cqVersion]].
 */
public final class HallServer {
    public static final int DEFAULT_PORT = 18080;

    /**
     * The CQ version announced in the game list. The client's own is 11071: any other value shows its
     * upgrade prompt (a value ending in "1" makes the client install and quit). Read at every HELLO/GAMES.
     */
    public static volatile String cqVersion = "11071";

    private static HttpServer server;
    private static Hall hall;

    private HallServer() {
    }

    /** Starts a fresh stand-in (new state) on the port (0 = any free port); returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        hall = new Hall();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/yz", HallServer::exchange);
        server.start();
        hall.port = server.getAddress().getPort();
        return hall.port;
    }

    /** Stops the server, if running. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Ends the user's session, as the real server does when it closes it. */
    public static synchronized void end() {
        hall.end();
    }

    /** One request string straight to the running stand-in's hall (no HTTP); its reply. */
    public static String handle(String request) {
        Hall h;
        synchronized (HallServer.class) {
            h = hall;
        }
        if (h == null) {
            throw new IllegalStateException("stand-in not started");
        }
        String reply;
        try {
            reply = h.handle(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "ERR|" + e + "|";
        }
        if (!(request.startsWith("c=POLL") && (reply.equals("OK|") || reply.equals("OK|OK|")))) {
            System.out.println("[stand] " + request + "  ->  " + reply);
        }
        return reply;
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            byte[] reply = handle(new String(body.toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (args.length > 1) {
            cqVersion = args[1];
        }
        port = start(port);
        System.out.println("[stand] stand-in game server on http://127.0.0.1:" + port + "/yz (CQ version " + cqVersion + ")");
    }
}
