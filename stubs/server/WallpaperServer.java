/*
 * Reads wallpapers.json once in the constructor and is already listening when it returns; every
 * count then lives only in that in-memory array, which is never written back to the file. Requests
 * run on a cached thread pool, and api and count both lock this instance. An unknown action or id
 * answers an empty result list.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Replacement for the wallpaper server (the real one can't be had), on 127.0.0.1 at a free port:
 * serves the files under its folder by the request's path (404 when missing), and api/api.php's
 * view_count and download_count, which add one to the views or downloads of the wallpaper with
 * that id in wallpapers.json and answer {"result":[...]} with its id and counts.
 */
public class WallpaperServer {

    private final File root;
    private final JSONArray wallpapers;
    private final HttpServer server;

    public WallpaperServer(File root) throws IOException, JSONException {
        this.root = root;
        wallpapers = new JSONArray(new String(Files.readAllBytes(new File(root, "wallpapers.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The current views or downloads of the wallpaper with that id. */
    public synchronized int count(String id, String field) throws JSONException {
        return find(id).getInt(field);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        int status = 200;
        byte[] body;
        if (path.equals("/api/api.php")) {
            body = api(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private synchronized String api(String query) {
        String action = null, id = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals("action")) action = keyValue.length > 1 ? keyValue[1] : "";
            if (keyValue[0].equals("id")) id = keyValue.length > 1 ? keyValue[1] : "";
        }
        String field = "view_count".equals(action) ? "views" : "download_count".equals(action) ? "downloads" : null;
        try {
            JSONArray result = new JSONArray();
            JSONObject wallpaper = find(id);
            if (field != null && wallpaper != null) {
                wallpaper.put(field, wallpaper.getInt(field) + 1);
                result.put(new JSONObject().put("image_id", id)
                        .put("views", wallpaper.getInt("views")).put("downloads", wallpaper.getInt("downloads")));
            }
            return new JSONObject().put("result", result).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < wallpapers.length(); i++) {
            if (wallpapers.getJSONObject(i).getString("image_id").equals(id)) return wallpapers.getJSONObject(i);
        }
        return null;
    }
}
