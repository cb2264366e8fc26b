package ro.prinono.sfa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Înlocuitor pentru server-ul de update (stand-in, doar pentru teste): publică o versiune
 * pe 127.0.0.1, la un port liber. GET /version.json dă informațiile, GET /LINKsfa.apk dă
 * APK-ul; orice altceva primește 404. Ce publică se poate schimba cât timp rulează.
 */
public class UpdateServerStub {

    private static final String APK_PATH = "/LINKsfa.apk";

    private final HttpServer server;
    private volatile String versionJson = null;
    private volatile byte[] apk = null;

    public UpdateServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Adresa unei căi de pe acest server
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Publică o versiune; fără APK (null), calea lui răspunde 404
     */
    public void publish(String version, int versionCode, byte[] apkBytes) throws Exception {
        apk = apkBytes;
        publishJson(new JSONObject()
                .put("version", version)
                .put("versionCode", versionCode)
                .put("apkUrl", url(APK_PATH))
                .toString());
    }

    /**
     * Publică un version.json dat așa cum este
     */
    public void publishJson(String json) {
        versionJson = json;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String json = versionJson;
        byte[] apkBytes = apk;
        byte[] body = null;
        if (path.equals("/version.json") && json != null) {
            body = json.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals(APK_PATH) && apkBytes != null) {
            body = apkBytes;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
