// Stand-in for the web site's plain pages that the app shows in a web view (privacy policy, terms
// of service): HTML made from data/pages.json, served under /pages/.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** GET /pages/NAME: the page's title, date and sections; unknown pages answer 404. */
final class Pages {

    static final String PATH = "/pages/";

    private final JsonObject pages;

    Pages(File dataDir) throws IOException {
        pages = ApiServer.read(dataDir, "pages.json", JsonObject.class);
    }

    void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length()).replaceAll("/+$", "");
        JsonObject page = pages.has(name) ? pages.getAsJsonObject(name) : null;
        int status = 200;
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>");
        if (!exchange.getRequestMethod().equals("GET")) {
            status = 405;
            html.append("Method not allowed</title></head><body><h1>Method not allowed</h1>");
        } else if (page == null) {
            status = 404;
            html.append("Not found</title></head><body><h1>Not found</h1>");
        } else {
            String title = escape(page.get("title").getAsString());
            html.append(title).append("</title></head><body><h1>").append(title).append("</h1>\n<p>Last updated ")
                    .append(escape(page.get("updated").getAsString())).append("</p>\n");
            for (JsonElement element : page.getAsJsonArray("sections")) {
                JsonObject section = element.getAsJsonObject();
                html.append("<h2>").append(escape(section.get("heading").getAsString())).append("</h2>\n<p>")
                        .append(escape(section.get("text").getAsString())).append("</p>\n");
            }
        }
        html.append("</body></html>\n");
        byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
