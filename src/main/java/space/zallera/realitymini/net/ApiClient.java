package space.zallera.realitymini.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

import com.google.gson.Gson;

import space.zallera.realitymini.config.ModSettings;

/** JSON over HTTP to the Reality API at {@link ModSettings#apiBaseUrl}. */
public final class ApiClient {
    private static final Gson GSON = new Gson();
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** A finished exchange: any status, with the body as text. */
    public record Response(int status, String body) {
        public boolean isOk() {
            return status >= 200 && status < 300;
        }
    }

    private ApiClient() {}

    public static Response postJson(String path, String token, Object body) throws IOException, InterruptedException {
        return postJsonWithHeaders(path, token, body, Map.of());
    }

    public static Response postJsonWithHeaders(String path, String token, Object body, Map<String, String> headers)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = request(path, token)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        headers.forEach(request::header);
        return send(request.build());
    }

    public static Response getJson(String path, String token) throws IOException, InterruptedException {
        return send(request(path, token).GET().build());
    }

    /** Streams the URL into the file when the answer is 2xx and returns the HTTP status. */
    public static int downloadToFile(String url, Path file) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(10))
                .header("User-Agent", "RealityMiniMod/1.0").GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return response.statusCode();
    }

    /** The body as {@code type}, or an {@link ApiException} carrying a non-2xx status. */
    static <T> T parse(Response response, Class<T> type) throws ApiException {
        if (!response.isOk()) throw new ApiException(response.status(), "HTTP " + response.status());
        return GSON.fromJson(response.body(), type);
    }

    private static HttpRequest.Builder request(String path, String token) {
        String base = ModSettings.get().apiBaseUrl.replaceAll("/+$", "");
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", "RealityMiniMod/1.0");
        if (token != null && !token.isBlank()) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    private static Response send(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body());
    }
}
