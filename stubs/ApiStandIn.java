package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Remplaçant (stand-in) du serveur GOAPEL, qu'on ne peut pas avoir ici : il enregistre les
 * accusés de sonnerie (POST /api/calls/{id}/ring-ack) et les refus (POST /api/calls/{id}/reject)
 * avec le jeton reçu, sert les fichiers d'un dossier de photos (404 si absent) et affiche ce
 * qu'il reçoit. Seul : java stubs/ApiStandIn.java PORT DOSSIER_PHOTOS ; les tests le démarrent
 * aussi sur 127.0.0.1.
 */
public class ApiStandIn {

    /** Une requête reçue : méthode, chemin, en-tête Authorization (ou null) et corps. */
    public record Received(String method, String path, String auth, String body) {}

    public final List<Received> received = new ArrayList<>();
    private final HttpServer server;
    private final Path photos;

    public ApiStandIn(int port, Path photos) throws IOException {
        this.photos = photos;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Received r = new Received(x.getRequestMethod(), path, x.getRequestHeaders().getFirst("Authorization"),
                new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("reçu : " + r);
        synchronized (received) { received.add(r); received.notifyAll(); }
        byte[] out;
        int code = 200;
        if ("POST".equals(r.method()) && path.matches("/api/calls/[^/]+/(ring-ack|reject)")) {
            out = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            Path f = photos.resolve(path.substring(path.lastIndexOf('/') + 1));
            if ("GET".equals(r.method()) && Files.isRegularFile(f)) out = Files.readAllBytes(f);
            else { out = new byte[0]; code = 404; }
        }
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    /** Attend (5 s au plus) count requêtes sur ce chemin ; rend celles reçues. */
    public List<Received> await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (received) {
            while (true) {
                List<Received> on = received.stream().filter(r -> r.path().equals(path)).toList();
                long left = end - System.currentTimeMillis();
                if (on.size() >= count || left <= 0) return on;
                received.wait(left);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStandIn api = new ApiStandIn(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "."));
        System.out.println("API de remplacement sur http://127.0.0.1:" + api.port());
    }
}
