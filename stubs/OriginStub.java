/*
 * Stand-in for the remote origin (the vendor's server), which can't be had here. Run it with
 * `java stubs/OriginStub.java [port] [file]` (port 80 by default, which the "dev" profile's origin
 * http://localhost points at; binding it needs root). It keeps each feedback the service posts and
 * refuses every licence request, as a licence server that knows no key would: the user stays on
 * the free tier.
 *
 *   POST /api/feedback/add   a JSON body is appended as one line to the file (feedback.jsonl by
 *                            default) and answered 200; any other body is answered 400
 *   /api/user/now, /api/user/load and anything else   403
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class OriginStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path store = Path.of(args.length > 1 ? args[1] : "feedback.jsonl");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/feedback/add", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || !new Json(body).valid()) {
                answer(exchange, 400, "{\"msg\":\"A JSON body is required\"}");
                return;
            }
            synchronized (OriginStub.class) {
                Files.writeString(store, body.replaceAll("[\\r\\n]+", " ") + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, 200, "{\"data\":null}");
        });
        server.createContext("/", exchange -> answer(exchange, 403, "{\"msg\":\"No licence is issued here\"}"));
        server.start();
        System.out.println("Origin stand-in on http://localhost:" + port + ", feedback kept in " + store.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Checks that a text is one JSON value (RFC 8259) and nothing more.
     */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        boolean valid() {
            try {
                value();
                space();
                return i == s.length();
            } catch (RuntimeException e) {
                return false;
            }
        }

        private void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private char peek() {
            space();
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalStateException();
            i++;
        }

        private void value() {
            char c = peek();
            if (c == '{') {
                i++;
                if (peek() == '}') { i++; return; }
                do { string(); expect(':'); value(); } while (next(','));
                expect('}');
            } else if (c == '[') {
                i++;
                if (peek() == ']') { i++; return; }
                do { value(); } while (next(','));
                expect(']');
            } else if (c == '"') {
                string();
            } else if (!word("true") && !word("false") && !word("null")) {
                number();
            }
        }

        private boolean next(char c) {
            if (peek() == c) { i++; return true; }
            return false;
        }

        private boolean word(String w) {
            if (s.startsWith(w, i)) { i += w.length(); return true; }
            return false;
        }

        private void string() {
            expect('"');
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c < 0x20) throw new IllegalStateException();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw new IllegalStateException();
                    }
                }
            }
            i++;
        }

        private void number() {
            int start = i;
            if (s.charAt(i) == '-') i++;
            while (i < s.length() && "0123456789+-.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (!s.substring(start, i).matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw new IllegalStateException();
        }
    }
}
