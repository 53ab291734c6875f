/*
 * Wraps the scanner's REST API for one build. The constructor settles a bearer token, first from a
 * Jenkins string credential looked up in the run's context and otherwise from the VINES_TOKEN
 * environment variable, and builds one proxy-aware HttpClient that every call reuses. startScan
 * posts the target and returns the scan id; getStatus, getKpi, getSummary and fetchPdf then take
 * that id and GET JSON or PDF bytes. All calls share the token, client and ObjectMapper, and all
 * but getSummary turn a non-2xx status into an IOException.
 */
package org.jenkinsci.plugins.vines;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.ProxyConfiguration;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.Secret;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

public class VinesClient {
    /**
     * Every endpoint URL is this prefix followed by an absolute path, so the property should name
     * a root without a trailing slash.
     */
    private static final String BASE_URL = System.getProperty("org.jenkinsci.plugins.vines.VinesClient.baseUrl", "https://scanner-api.example"); // read once, at class load
    private final Run<?, ?> run;
    private final TaskListener listener;
    /**
     * Left non-final because the constructor may replace a missing or blank credential with the
     * environment value.
     */
    private Secret token; // nullable
    private final HttpClient http;
    private final ObjectMapper om = new ObjectMapper();

    public VinesClient(Run<?, ?> run, TaskListener listener, String credentialsId) {
        this.run = run; this.listener = listener;
        this.token = resolveToken(credentialsId);
        // Use Jenkins proxy configuration
        this.http = ProxyConfiguration.newHttpClientBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
        // A credential whose secret is blank counts as missing, so the environment variable also
        // backs up an empty credential; with neither set, construction fails before any request is
        // made.
        if (token == null || token.getPlainText().isBlank()) {
            String env = System.getenv("VINES_TOKEN");
            if (env == null || env.isBlank()) {
                throw new IllegalStateException("[Vines] API token not found (Credentials or VINES_TOKEN required).");
            }
            listener.getLogger().println("[Vines] Using VINES_TOKEN from environment.");
            this.token = Secret.fromString(env);
        }
    }

    private Secret resolveToken(String credentialsId) {
        // A null or blank id skips the lookup and leaves the environment fallback to the
        // constructor.
        if (credentialsId == null || credentialsId.isBlank()) return null;
        // The lookup runs in the context of the run with no domain requirements; an id that
        // matches no string credential gives null, which is treated like no id.
        StringCredentials c = CredentialsProvider.findCredentialById(
                credentialsId, StringCredentials.class, run, Collections.emptyList());
        return c == null ? null : c.getSecret();
    }

    public String startScan(String targetUrl) throws IOException, InterruptedException {
        String url = BASE_URL + "/api/v1/scans";
        // The target is spliced into a hand-built JSON object, and escape turns each quote into
        // backslash-quote so the string literal stays closed.
        String bodyJson = "{\"target\":\"" + escape(targetUrl) + "\"}";
    HttpRequest req = ProxyConfiguration.newHttpRequestBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token.getPlainText())
                .header("Content-Type", "application/json")
        .timeout(Duration.ofMinutes(2))
                .POST(HttpRequest.BodyPublishers.ofString(bodyJson, StandardCharsets.UTF_8))
                .build();
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps only the hundreds digit: 201 / 100 = 2 passes, while 302 / 100 =
        // 3 throws with just the code as its message.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + resp.statusCode());
        }
        var node = om.readTree(resp.body());
        // The id is looked for in three places in turn: top-level scan_id, then top-level id, then
        // data.scan_id. asText(null) yields null for an absent field, so each later lookup runs
        // only when the earlier one found nothing or blank text. The result may still be null or
        // blank, which the caller checks.
        String id = node.path("scan_id").asText(null);
        if (id == null || id.isBlank()) {
            id = node.path("id").asText(null);
        }
        if (id == null || id.isBlank()) {
            var alt = node.path("data").path("scan_id");
            if (!alt.isMissingNode()) {
                id = alt.asText(null);
            }
        }
        return id;
    }

    public JsonNode getStatus(String scanId) throws IOException, InterruptedException {
        // The scan id is appended to the path as given.
        String url = BASE_URL + "/api/v1/scan/" + scanId + "/status";
        HttpRequest req = ProxyConfiguration.newHttpRequestBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token.getPlainText())
        .timeout(Duration.ofSeconds(30))
                .GET().build();
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() / 100 != 2) throw new IOException("HTTP " + resp.statusCode());
        return om.readTree(resp.body());
    }

    public JsonNode getKpi(String scanId) throws IOException, InterruptedException {
        String url = BASE_URL + "/api/v1/scan/" + scanId + "/kpi";
        HttpRequest req = ProxyConfiguration.newHttpRequestBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token.getPlainText())
        .timeout(Duration.ofSeconds(30))
                .GET().build();
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() / 100 != 2) throw new IOException("HTTP " + resp.statusCode());
        return om.readTree(resp.body());
    }

    public JsonNode getSummary(String scanId) throws IOException, InterruptedException {
        String[] templates = new String[] {
                BASE_URL + "/api/v1/scan/%s/summary",
                BASE_URL + "/api/v1/scan/%s",
                BASE_URL + "/api/v1/scan/%s/status?details=1"
        };
        // Tries the three endpoints in order and returns the first 2xx response whose body parses
        // as JSON. A non-2xx reply or an unparsable body moves on to the next one, and null means
        // none worked. Exceptions from send are not caught and end the search.
        for (String t : templates) {
            String url = String.format(t, scanId);
            HttpRequest req = ProxyConfiguration.newHttpRequestBuilder(URI.create(url))
                    .header("Authorization", "Bearer " + token.getPlainText())
            .timeout(Duration.ofSeconds(30))
                    .GET().build();
            HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() / 100 == 2) {
                try { return om.readTree(resp.body()); } catch (Exception ignore) {}
            }
        }
        return null;
    }

    public byte[] fetchPdf(String scanId) throws IOException, InterruptedException {
        String url = BASE_URL + "/api/v1/report/" + scanId + "/pdf";
        HttpRequest req = ProxyConfiguration.newHttpRequestBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token.getPlainText())
        .timeout(Duration.ofMinutes(2))
                .GET().build();
        // The two-minute timeout matches startScan; the bytes of a 2xx reply are returned
        // unchanged and may be empty.
        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (resp.statusCode() / 100 != 2) throw new IOException("HTTP " + resp.statusCode());
        return resp.body();
    }

    private static String escape(String s) {
        // Backslashes must be doubled before quotes are escaped; in the other order the backslash
        // added before each quote would itself be doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
