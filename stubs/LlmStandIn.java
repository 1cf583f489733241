/*
 * LlmStandIn: a small stand-in for the LLM servers the AI providers call, for use where no real
 * LLM server can be had. It is not a language model: the assistant reply is the text of the last
 * user message of the request, as sent (for an image message, its text part).
 *
 * It answers, in the shapes the providers in com.fenvanex.ai.provider.impl send and read:
 *   GET  /api/tags                                        Ollama model list (models asked for so far)
 *   POST /api/chat                                        Ollama chat (LocalProvider)
 *   POST .../chat/completions                             OpenAI-compatible chat (OpenAIProvider)
 *   POST .../services/aigc/text-generation/generation     DashScope text generation (QwenProvider)
 * The two keyed APIs answer 401 when the request has no bearer token.
 *
 * Start (single-file program, JDK only, binds 127.0.0.1):  java stubs/LlmStandIn.java 11434
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class LlmStandIn {

    /**
     * Lists only models named in some earlier POST body, sorted by name; a real Ollama /api/tags
     * lists the models installed on the server, whether or not anyone has asked for them.
     */
    private static final Set<String> MODELS = new ConcurrentSkipListSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 11434;
        // Replies go out at once: without TCP_NODELAY each one waits on the client's delayed ACK
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LlmStandIn::handle);
        server.start();
        System.out.println("LLM stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.equals("/api/tags")) {
                List<Object> models = new ArrayList<>();
                for (String name : MODELS) {
                    models.add(map("name", name, "model", name));
                }
                send(ex, 200, map("models", models));
                return;
            }
            if (!"POST".equals(method)) {
                send(ex, 404, map("error", "not found: " + method + " " + path));
                return;
            }
            Object parsed = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
            if (!(parsed instanceof Map)) {
                send(ex, 400, map("error", "request body is not a JSON object"));
                return;
            }
            Map<?, ?> req = (Map<?, ?>) parsed;
            String model = req.get("model") instanceof String ? (String) req.get("model") : "";
            if (!model.isEmpty()) {
                MODELS.add(model);
            }
            boolean keyed = !path.equals("/api/chat");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-blank text after "Bearer" is accepted; OpenAI and DashScope answer 401 for a
            // key they don't recognise, while this stub checks only that a key is present.
            if (keyed && (auth == null || auth.replaceFirst("^Bearer", "").isBlank())) {
                send(ex, 401, map("error", map("message", "missing API key", "code", "invalid_api_key")));
                return;
            }
            if (path.equals("/api/chat")) {
                List<?> messages = list(req.get("messages"));
                // The reply repeats the prompt instead of generating text, and any model name,
                // even an unknown or empty one, is answered.
                String prompt = messages.isEmpty() ? text(req.get("prompt")) : lastUserText(messages);
                String reply = prompt == null ? "" : prompt;
                // Ollama's /api/chat streams its reply as a series of JSON objects unless the
                // request sets "stream" to false; this stub ignores "stream" and always sends one
                // complete object.
                send(ex, 200, map("model", model, "created_at", java.time.Instant.now().toString(),
                        "message", map("role", "assistant", "content", reply),
                        "done", true, "done_reason", "stop",
                        "prompt_eval_count", countTokens(messages, req.get("prompt")),
                        "eval_count", words(reply)));
            } else if (path.endsWith("/chat/completions")) {
                List<?> messages = list(req.get("messages"));
                String reply = orEmpty(lastUserText(messages));
                // Token counts here are whitespace-separated words, so they differ from the
                // tokenizer counts a real server reports.
                int in = countTokens(messages, null);
                int out = words(reply);
                send(ex, 200, map("id", "chatcmpl-" + System.nanoTime(), "object", "chat.completion",
                        "created", System.currentTimeMillis() / 1000, "model", model,
                        "choices", List.of(map("index", 0,
                                "message", map("role", "assistant", "content", reply),
                                "finish_reason", "stop")),
                        "usage", map("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out)));
            } else if (path.endsWith("/services/aigc/text-generation/generation")) {
                Map<?, ?> input = req.get("input") instanceof Map ? (Map<?, ?>) req.get("input") : Map.of();
                List<?> messages = list(input.get("messages"));
                String reply = orEmpty(lastUserText(messages));
                int in = countTokens(messages, null);
                int out = words(reply);
                send(ex, 200, map("request_id", "req-" + System.nanoTime(),
                        "output", map("choices", List.of(map(
                                "message", map("role", "assistant", "content", reply),
                                "finish_reason", "stop"))),
                        "usage", map("input_tokens", in, "output_tokens", out, "total_tokens", in + out)));
            } else {
                send(ex, 404, map("error", "not found: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 400, map("error", "bad request: " + e.getMessage()));
        }
    }

    /** Text of the last message with role "user"; for a list of content parts, its text parts. */
    private static String lastUserText(List<?> messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i) instanceof Map && "user".equals(((Map<?, ?>) messages.get(i)).get("role"))) {
                return text(((Map<?, ?>) messages.get(i)).get("content"));
            }
        }
        return null;
    }

    private static String text(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object part : (List<?>) content) {
                if (part instanceof Map && "text".equals(((Map<?, ?>) part).get("type"))) {
                    sb.append(orEmpty(text(((Map<?, ?>) part).get("text"))));
                }
            }
            return sb.toString();
        }
        return null;
    }

    private static int countTokens(List<?> messages, Object prompt) {
        int n = words(text(prompt));
        for (Object m : messages) {
            if (m instanceof Map) {
                n += words(text(((Map<?, ?>) m).get("content")));
            }
        }
        return n;
    }

    private static int words(String s) {
        return s == null || s.isBlank() ? 0 : s.trim().split("\\s+").length;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : List.of();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = write(body, new StringBuilder()).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static StringBuilder write(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(String.valueOf(e.getKey()), sb).append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) sb.append(',');
                write(((List<?>) v).get(i), sb);
            }
            sb.append(']');
        } else {
            sb.append(v);
        }
        return sb;
    }

    /** Minimal JSON reader: objects become Maps, arrays Lists, numbers Doubles. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("trailing data at " + i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }
    }
}
