/*
 * Stand-in for the report collection server, which can't be had here: answers each POST
 * with 200 and prints its body, one report a line. Run: java stubs/ReportServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReportServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out);
    }

    /** Starts the server on localhost; port 0 takes a free one. */
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
