package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With the "dev" profile the origin is http://localhost, port 80.
 */
@TestPropertySource(properties = "spring.profiles.active=dev")
class FeedbackTest extends ApiTestBase {
    private static final String FEEDBACK = "{\"email\":\"me@example.com\",\"content\":\"Copy works\"}";

    @Test
    void feedbackIsPostedToTheOrigin() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        origin.createContext("/api/feedback/add", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Closed, so the client keeps no connection that the other test could reuse.
            exchange.getResponseHeaders().set("Connection", "close");
            // A length of -1 sends a 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        origin.start();
        try {
            data(apiPost("/api/app/feedback", FEEDBACK));
        } finally {
            // Stopped in finally, so port 80 is free again even when the call throws; the refused
            // connection in the other test depends on that.
            origin.stop(0);
        }
        // Both sides are compared as JSON trees, so spacing or key order in the forwarded body
        // doesn't matter; the AtomicReference carries the body over from the server's handler
        // thread.
        assertEquals(MAPPER.readTree(FEEDBACK), MAPPER.readTree(received.get()));
    }

    @Test
    void feedbackWithNoOriginAnswersTheReason() throws Exception {
        JsonNode res = apiPost("/api/app/feedback", FEEDBACK);
        assertEquals("error", res.get("status").asText());
        // The whole response is passed as the failure message, so a different error is shown in
        // full.
        assertTrue(res.get("msg").asText().contains("Connection refused"), res.toString());
    }
}
