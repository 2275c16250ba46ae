// Stand-in for the app's backend (not app code): the HTTP paths the app calls. Uploads
// (POST /file/upload-image and /file/upload-video, multipart part "file") are stored under a new id
// and answered {"imageId": id}; GET /file/<...>/<id> serves any stored file named by a path
// segment (/file/image/<id>, /file/video/<key>, /file/insecure-video/<key>); sticker images at
// /static/stickers/<pack>/<n>.png; and the plain pages the web-view screens load.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.Store.Blob;
import stubserver.Store.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

class Http {
    private final StubServer server;
    private final HttpServer http;
    private final Map<String, byte[]> stickerImages = new HashMap<>();

    Http(StubServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                synchronized (server) {
                    handle(exchange);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        Store st = server.store;
        if (post && (path.equals("/file/upload-image") || path.equals("/file/upload-video"))) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Blob file = contentType == null ? null : filePart(read(ex.getRequestBody()), contentType);
            if (file == null) {
                send(ex, 400, "application/json", "{\"error\":\"no file part\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String id = Store.newId();
            st.files.put(id, file);
            JsonObject reply = new JsonObject();
            reply.addProperty("imageId", id);
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/file/")) {
            for (String segment : path.substring(6).split("/")) {
                Blob file = st.files.get(segment);
                if (file != null) {
                    send(ex, 200, file.type, file.bytes);
                    return;
                }
            }
            send(ex, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/static/stickers/[^/]+/\\d+\\.png")) {
            String[] parts = path.split("/");
            String pack = parts[3], n = parts[4].replace(".png", "");
            if (!st.stickers.has(pack) || !st.stickers.getAsJsonObject(pack).has(n)) {
                send(ex, 404, "text/plain", "No such sticker".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] png = stickerImages.get(pack + "/" + n);
            if (png == null) stickerImages.put(pack + "/" + n, png = Png.solid(96, 96, (pack + "/" + n).hashCode() & 0xFFFFFF));
            send(ex, 200, "image/png", png);
        } else if (path.equals("/register") && post) {
            Map<String, String> f = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            String email = f.getOrDefault("email", "").trim();
            String error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please enter a valid email address"
                    : st.userByEmail(email) != null ? "An account already exists for " + email
                    : f.getOrDefault("password", "").isEmpty() ? "Please choose a password" : null;
            if (error != null) {
                page(ex, "Register", "<p>" + esc(error) + "</p>" + registerForm());
            } else {
                server.createUser(email, f.get("password"), f.getOrDefault("firstname", ""), f.getOrDefault("lastname", ""));
                redirect(ex, "/register/done");
            }
        } else if (path.equals("/register")) {
            page(ex, "Register", registerForm());
        } else if (path.equals("/register/done")) {
            page(ex, "Registered", "<p>Your account is ready. Sign in with your email and password.</p>");
        } else if (path.equals("/invite") && post) {
            Map<String, String> f = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            String email = f.getOrDefault("email", "").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                page(ex, "Invite", "<p>Please enter a valid email address</p>" + inviteForm(f.getOrDefault("id", "")));
            } else {
                st.invited.add(email);
                System.out.println("[stub] invitation sent to " + email + " by " + f.get("id"));
                redirect(ex, "/invite/done");
            }
        } else if (path.equals("/invite")) {
            page(ex, "Invite", inviteForm(query.getOrDefault("id", "")));
        } else if (path.equals("/invite/done")) {
            page(ex, "Invited", "<p>Your invitation is on its way.</p>");
        } else if (path.equals("/commendation/redeem")) {
            User u = st.users.get(query.getOrDefault("id", ""));
            page(ex, "Rewards", u == null ? "<p>Unknown user</p>"
                    : "<p>" + esc(u.firstname + " " + u.lastname) + " has " + st.score(u.id) + " points to redeem.</p>");
        } else if (path.equals(Store.str(st.network, "user_agreement", ""))) {
            page(ex, "User agreement", "<p>By using " + esc(Store.str(st.network, "name", "")) + " you agree to keep its conversations confidential.</p>");
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String registerForm() {
        return "<form method=\"post\" action=\"/register\"><input name=\"email\" placeholder=\"Email\"><input name=\"firstname\" placeholder=\"First name\">"
                + "<input name=\"lastname\" placeholder=\"Last name\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Register</button></form>";
    }

    private String inviteForm(String uid) {
        String network = Store.str(server.store.network, "name", "");
        return "<form method=\"post\" action=\"/invite\"><input type=\"hidden\" name=\"id\" value=\"" + esc(uid) + "\">"
                + "<input name=\"email\" placeholder=\"Colleague's email\"><button type=\"submit\">Invite</button></form>"
                + "<p><a href=\"sms:?body=" + esc("Join me on " + network) + "\">Invite by SMS</a></p>";
    }

    /** The bytes and type of the multipart part named "file", or null. */
    static Blob filePart(byte[] body, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.matches("(?is).*content-disposition:[^\\r\\n]*name=\"file\".*")) {
                String type = "application/octet-stream";
                for (String h : headers.split("\r\n")) if (h.toLowerCase().startsWith("content-type:")) type = h.substring(13).trim();
                byte[] data = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                return new Blob(type, data);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(303, -1);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
