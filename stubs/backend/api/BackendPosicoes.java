// Stand-in for the PDV backend API, a server that can't be had here: it takes
// POST /entregador/posicao on 127.0.0.1, refuses a request without a Bearer token, and keeps and
// prints each point it receives. An offline backend is this server stopped.
package api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP handler checks method, then Bearer token, then JSON body, answers 405, 401, 400 or 201
 * with an empty body, and queues accepted points that proximo takes in arrival order; the server
 * runs from construction until parar.
 */
public class BackendPosicoes {

    /** One point as it arrived, with the token of its Authorization header. */
    public record Recebido(String token, JSONObject ponto) {
    }

    private final HttpServer server;
    private final BlockingQueue<Recebido> recebidos = new LinkedBlockingQueue<>();

    /** Listens on 127.0.0.1 at the given port; 0 takes a free one. */
    public BackendPosicoes(int porta) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/entregador/posicao", troca -> {
            String auth = troca.getRequestHeaders().getFirst("Authorization");
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 201;
            if (!"POST".equals(troca.getRequestMethod())) {
                status = 405;
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                status = 401;
            } else {
                try {
                    Recebido r = new Recebido(auth.substring("Bearer ".length()), new JSONObject(corpo));
                    recebidos.add(r);
                    System.out.println("backend recebeu " + r.ponto());
                } catch (JSONException e) {
                    status = 400;
                }
            }
            troca.sendResponseHeaders(status, -1);
            troca.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + porta();
    }

    public int porta() {
        return server.getAddress().getPort();
    }

    /** The next point received, waiting up to the given time; null when none came. */
    public Recebido proximo(long millis) throws InterruptedException {
        return recebidos.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void parar() {
        server.stop(0);
    }
}
