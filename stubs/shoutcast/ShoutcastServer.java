// Stand-in for a Shoutcast (v1) radio server, for the app's remote tracks on this machine.
// Serves the stream at / (the given audio files in turn, for as long as a listener stays),
// the status page /7.html computed from its live state, /listen.pls pointing at its own stream,
// and each given file by its name.
//
// Run: java stubs/shoutcast/ShoutcastServer.java PORT [--max=N] [--bitrate=N] FILE...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class ShoutcastServer {
    private final List<Path> files = new ArrayList<>();
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int maxListeners = 32;
    private int bitrate = 128;
    private int listeners;
    private int peak;
    private volatile String nowPlaying = "";
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ShoutcastServer s = new ShoutcastServer();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--max=")) {
                s.maxListeners = Integer.parseInt(args[i].substring(6));
            } else if (args[i].startsWith("--bitrate=")) {
                s.bitrate = Integer.parseInt(args[i].substring(10));
            } else {
                s.files.add(Path.of(args[i]));
            }
        }
        s.start(Integer.parseInt(args[0]));
        System.out.println("Shoutcast stand-in on port " + s.server.getAddress().getPort());
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String body = "<html><body>" + status() + "</body></html>";
                send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/listen.pls")) {
                String own = "http://localhost:" + server.getAddress().getPort() + "/";
                String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + own + "\nTitle1=Shoutcast stand-in\nLength1=-1\nVersion=2\n";
                send(exchange, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            } else {
                for (Path file : files) {
                    if (path.equals("/" + file.getFileName())) {
                        send(exchange, "audio/wav", Files.readAllBytes(file));
                        return;
                    }
                }
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** current,status,peak,max,unique,bitrate,song title */
    synchronized String status() {
        // The status field is always 1 here, where a real Shoutcast server reports 0 while no
        // source is connected.
        return listeners + ",1," + peak + "," + maxListeners + "," + uniqueAddresses.size() + "," + bitrate + "," + nowPlaying;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // No cap at maxListeners: a listener past the limit is still served, where a real
            // Shoutcast server turns it away.
            listeners++;
            peak = Math.max(peak, listeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int bytesPerTick = bitrate * 1000 / 8 / 10;
            // Each listener gets its own pass starting from the first file, where a real server
            // sends one shared broadcast; nowPlaying follows whichever listener changed file last.
            for (int i = 0; !files.isEmpty(); i = (i + 1) % files.size()) {
                byte[] data = Files.readAllBytes(files.get(i));
                nowPlaying = files.get(i).getFileName().toString();
                for (int at = 0; at < data.length; at += bytesPerTick) {
                    out.write(data, at, Math.min(bytesPerTick, data.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
