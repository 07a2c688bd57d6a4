/*
 * Stand-in for the host platform: the start that loads the plug-in and serves its entry points
 * over HTTP on 127.0.0.1, as the host would. POST "/" + the @ApiController value calls
 * doCustomService with the request body; POST at an @ApiPostMapping path calls that method with
 * the body's member named by its @ApiParam. Each answer is the returned result as JSON.
 * Arguments: the JSON data file that fills the DataStore, then the port (or -Dport; 8080 when unset).
 */
package kd.bos.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.fi.ap.mservice.api.InvoiceAutoFillApi;

public final class ApiHost {

    /** What one path does with the request body; it answers the object to send back as JSON. */
    private interface Call {
        Object answer(Map<String, Object> body) throws Exception;
    }

    private ApiHost() {
    }

    public static void main(String[] args) throws IOException {
        try (Reader data = Files.newBufferedReader(Path.of(args[0]), UTF_8)) {
            DataStore.load(data);
        }
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        InvoiceAutoFillApi plugin = new InvoiceAutoFillApi();
        serve(server, "/" + plugin.getClass().getAnnotation(ApiController.class).value(), plugin::doCustomService);
        for (Method method : plugin.getClass().getMethods()) {
            ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
            if (mapping != null) {
                String param = method.getParameters()[0].getAnnotation(ApiParam.class).value();
                serve(server, mapping.value(), body -> method.invoke(plugin, body.get(param)));
            }
        }
        server.start();
        System.out.println("Serving InvoiceAutoFillApi on http://127.0.0.1:" + port);
    }

    @SuppressWarnings("unchecked")
    private static void serve(HttpServer server, String path, Call call) {
        server.createContext(path, exchange -> {
            int status = 200;
            Object answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = Map.of("message", "POST only");
            } else {
                try (Reader body = new InputStreamReader(exchange.getRequestBody(), UTF_8)) {
                    answer = call.answer(DataStore.GSON.fromJson(body, Map.class));
                } catch (Exception e) {
                    status = 400;
                    answer = Map.of("message", String.valueOf(e));
                }
            }
            byte[] bytes = DataStore.GSON.toJson(answer).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
