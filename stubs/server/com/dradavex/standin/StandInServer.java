package com.dradavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the game's outside servers (mediation, NewsFlash ad server and asset host, metrics,
 * purchase verification), on 127.0.0.1. It serves the files under stubs/server/data by request path,
 * answers the purchase-verify path with "false" always, logs every request with its body, and
 * answers 500 on the paths a test names in failing. Starting it points the code's server URLs at
 * it through the system property "dradavex.server".
 */
public class StandInServer
{
    public static final String SETTING = "dradavex.server";
    private static StandInServer running;

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Set<String> failing = new CopyOnWriteArraySet<>();
    private final Path data = Paths.get("stubs/server/data");
    private final HttpServer server;

    public static synchronized StandInServer start() throws IOException
    {
        if (running == null)
            running = new StandInServer();
        System.setProperty(SETTING, "http://127.0.0.1:" + running.server.getAddress().getPort());
        return running;
    }

    private StandInServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url(String path)
    {
        return System.getProperty(SETTING) + path;
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        // A folder answers per placement: /x?placement=p serves /x/p (NewsFlash ad lists).
        if (query != null && query.matches("(.*&)?placement=[\\w-]+(&.*)?") && Files.isDirectory(data.resolve(path.substring(1))))
            path += "/" + query.replaceAll("^(.*&)?placement=([\\w-]+).*$", "$2");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.err.println("[stand-in server] " + line);

        int status = 200;
        byte[] answer = new byte[0];
        Path file = data.resolve(path.substring(1)).normalize();
        if (failing.stream().anyMatch(path::startsWith))
            status = 500;
        else if (path.endsWith("/verify.php"))
            answer = "false".getBytes(StandardCharsets.UTF_8);
        else if (file.startsWith(data) && Files.isRegularFile(file))
            answer = Files.readAllBytes(file);
        else if (file.startsWith(data) && Files.isRegularFile(Paths.get(file + ".json")))
            answer = Files.readAllBytes(Paths.get(file + ".json"));
        else if ("GET".equals(exchange.getRequestMethod()))
            status = 404;
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(answer);
        }
    }
}
