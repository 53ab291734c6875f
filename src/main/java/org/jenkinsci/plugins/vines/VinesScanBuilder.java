/*
 * A Jenkins build step that runs a DAST scan of one target URL and fails the build on the results.
 * perform checks the URL's form and that the host answers, opens a VinesClient, starts the scan
 * and polls its status until it reaches a finished or error state or the deadline passes. It then
 * fetches KPI counts and applies the quality gates, and only when they pass downloads the PDF
 * report into the workspace and archives it. Failures before the report end the build through
 * AbortException, while report problems are only logged. The nested descriptor supplies the
 * pipeline symbol, URL form validation and the credential list.
 */
package org.jenkinsci.plugins.vines;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.fasterxml.jackson.databind.JsonNode;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.ProxyConfiguration;
import hudson.Util;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.security.ACL;
import hudson.tasks.ArtifactArchiver;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.FormValidation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;

import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

public class VinesScanBuilder extends Builder implements SimpleBuildStep {

    private final String credentialsId;   // optional (falls back to VINES_TOKEN env)
    private final String targetUrl;       // required
    private final int pollingIntervalSec; // default 6
    private final int timeoutMinutes;      // default 60
    private final double cvssCutoff;      // Fail if any CVSS >= cutoff (<=0 disables)
    private final int maxCritical;        // Allowed max critical (negative values are clamped to 0)
    private final int maxHigh;            // Allowed max high (negative values are clamped to 0)
    private final int maxMedium;          // Allowed max medium (negative values are clamped to 0)
    private final boolean newOnly;        // reserved

    @DataBoundConstructor
    public VinesScanBuilder(String credentialsId, String targetUrl, int pollingIntervalSec,
                            int timeoutMinutes, double cvssCutoff,
                            int maxCritical, int maxHigh, int maxMedium, boolean newOnly) {
        this.credentialsId = credentialsId;
        this.targetUrl = targetUrl;
        // Zero or negative interval and timeout fall back to the defaults, so a value of 0 or -5
        // becomes 6 seconds and 60 minutes.
        this.pollingIntervalSec = pollingIntervalSec <= 0 ? 6 : pollingIntervalSec;
        this.timeoutMinutes = timeoutMinutes <= 0 ? 60 : timeoutMinutes;
        this.cvssCutoff = cvssCutoff;
        // After the clamp, a limit of 0 means any single finding of that severity fails the gate.
        this.maxCritical = Math.max(0, maxCritical);
        this.maxHigh = Math.max(0, maxHigh);
        this.maxMedium = Math.max(0, maxMedium);
        this.newOnly = newOnly;
    }

    public String getCredentialsId() { return credentialsId; }
    public String getTargetUrl() { return targetUrl; }
    public int getPollingIntervalSec() { return pollingIntervalSec; }
    public int getTimeoutMinutes() { return timeoutMinutes; }
    public double getCvssCutoff() { return cvssCutoff; }
    public int getMaxCritical() { return maxCritical; }
    public int getMaxHigh() { return maxHigh; }
    public int getMaxMedium() { return maxMedium; }
    public boolean isNewOnly() { return newOnly; }

    @Override
    public void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher,
                        TaskListener listener) throws InterruptedException, IOException {

    // The checks run in order: syntax, then a live reachability probe, then token resolution
    // inside VinesClient, so a bad or unreachable URL aborts before any token is needed. A missing
    // token surfaces as VinesClient's IllegalStateException.
    String urlErr = validateUrl(targetUrl);
    if (urlErr != null) throw new AbortException("[Vines] Invalid target URL: " + urlErr);
    try {
        URI u = new URI(targetUrl);
        String reachErr = preflightReachable(u);
        if (reachErr != null) throw new AbortException("[Vines] Target not reachable: " + reachErr);
    } catch (java.net.URISyntaxException e) {
        throw new AbortException("[Vines] Invalid URI");
    }
    VinesClient client = new VinesClient(run, listener, credentialsId);

        listener.getLogger().println("[Vines] Starting scan…");
        String scanId;
        // Any exception from startScan becomes an AbortException carrying the message, or the
        // exception's class name when the message is null.
        try {
            scanId = client.startScan(targetUrl);
        } catch (Exception e) {
            String m = e.getMessage();
            throw new AbortException("[Vines] Failed to start scan: " + (m == null ? e.getClass().getSimpleName() : m));
        }
        // startScan returns null or blank when none of its three id fields held a value.
        if (scanId == null || scanId.isEmpty()) throw new AbortException("[Vines] Missing scan id");
        listener.getLogger().println("[Vines] Scan started: " + scanId);

        // The deadline is wall-clock based. With the defaults that is 60 × 60 000 = 3 600 000 ms,
        // polled about every 6 s. A status fetch that fails only logs, so transient errors do not
        // end polling early; an interrupt (the build aborted) ends it.
        long deadline = System.currentTimeMillis() + Duration.ofMinutes(timeoutMinutes).toMillis();
        JsonNode finalStatus = null;
        while (System.currentTimeMillis() < deadline) {
            JsonNode st;
            try { st = client.getStatus(scanId); } catch (InterruptedException ie) { throw ie; } catch (Exception ex) { listener.getLogger().println("[Vines] Status fetch failed: " + ex.getMessage()); st = null; }
            if (st != null) {
                String state = st.path("status").asText();
                listener.getLogger().println("[Vines] State: " + state);
                // State names are compared ignoring case. Any other state, or a body without
                // status, which reads as empty text, keeps the loop polling.
                if ("finished".equalsIgnoreCase(state) || "completed".equalsIgnoreCase(state)) { finalStatus = st; break; }
                if ("error".equalsIgnoreCase(state) || "failed".equalsIgnoreCase(state)) throw new AbortException("[Vines] Scan error state");
            }
            // The sleep follows every attempt, failed ones included, so the loop can run past the
            // deadline by up to one request plus one interval before the condition is checked
            // again.
            Thread.sleep(pollingIntervalSec * 1000L);
        }
        // Reached only when the deadline passes without a finished state, because error states
        // have already aborted.
        if (finalStatus == null) throw new AbortException("[Vines] Timeout waiting for scan");
        JsonNode kpi;
        try {
            kpi = client.getKpi(scanId);
        } catch (IOException | InterruptedException e) {
            // Catching the exception cleared the interrupt flag; setting it again keeps the
            // interrupt visible to the rest of the build.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            String m = e.getMessage();
            throw new AbortException("[Vines] KPI fetch failed: " + (m == null ? e.getClass().getSimpleName() : m));
        }
        if (kpi == null) throw new AbortException("[Vines] KPI not available");
        // KPI summary for quality gates
        JsonNode sum = dig(kpi, "risk_scores", "summary");
        JsonNode totals = kpi.path("totals");
        int critical = sum.has("critical") ? sum.path("critical").asInt(0) : totals.path("critical").asInt(0);
        int high = sum.has("high") ? sum.path("high").asInt(0) : totals.path("high").asInt(0);
        int medium = sum.has("medium") ? sum.path("medium").asInt(0) : totals.path("medium").asInt(0);
        double maxCvss = dig(kpi, "cvss", "max").asDouble(0.0);

    listener.getLogger().printf("[Vines] Findings (kpi): critical=%d, high=%d, medium=%d; max_cvss=%.2f%n",
        critical, high, medium, maxCvss);

        // Evaluate quality gates
        boolean fail = false;
        // Every gate is evaluated before the abort. A count equal to its limit passes and one
        // above it fails, so with maxHigh 3 the build fails at 4 high findings. The CVSS gate
        // fails when the maximum equals the cutoff, so 7.0 fails against a cutoff of 7.0.
        if (maxCritical >= 0 && critical > maxCritical) fail = true;
        if (maxHigh >= 0 && high > maxHigh) fail = true;
        if (maxMedium >= 0 && medium > maxMedium) fail = true;
        if (cvssCutoff > 0 && maxCvss >= cvssCutoff) fail = true;
        if (fail) throw new AbortException("[Vines] Quality gates failed");

        // Save PDF if available
        try {
            // The report is fetched only after the gates pass. Any exception in this block,
            // including an interrupt, is logged and leaves the build result as it is.
            byte[] pdf = client.fetchPdf(scanId);
            if (pdf != null && pdf.length > 0) {
                // Written to the workspace root, replacing a report left by an earlier build, then
                // archived by an ArtifactArchiver that uses that file name as its pattern.
                FilePath out = new FilePath(workspace, "vines-report.pdf");
                try (OutputStream os = out.write()) { os.write(pdf); }
                // Archive
                new ArtifactArchiver("vines-report.pdf").perform(run, workspace, launcher, listener);
                listener.getLogger().println("[Vines] Report archived: vines-report.pdf");
            } else {
                listener.getLogger().println("[Vines] PDF report not available.");
            }
        } catch (Exception e) {
            listener.getLogger().println("[Vines] PDF download failed: " + e.getMessage());
        }
    }

    /**
     * path returns a missing node rather than null, so for a non-null root the result is never
     * null. A key missing at any depth gives a missing node, whose asInt and asDouble return their
     * defaults; only a null root returns null.
     */
    public static JsonNode dig(JsonNode root, String... keys) {
        if (root == null) return null;
        JsonNode cur = root;
        for (String k : keys) { if (cur == null) return null; cur = cur.path(k); }
        return cur;
    }

    // --- URL validation ---
    private static String validateUrl(String value) {
        // Returns null when the value is acceptable and an error message otherwise; perform and
        // the form check both use it. Blank or whitespace-only input counts as missing. Only http
        // and https pass, in any letter case, and a URI without a host part, such as http:/path,
        // is rejected.
        String v = Util.fixEmptyAndTrim(value);
        if (v == null) return "Target URL is required";
        try {
            URI u = new URI(v);
            String scheme = u.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                return "Must start with http:// or https://";
            }
            if (u.getHost() == null || u.getHost().isBlank()) return "Host is missing";
            return null;
        } catch (java.net.URISyntaxException e) {
            return "Invalid URL: " + e.getMessage();
        }
    }

    /**
     * Returns null when the target gives any HTTP response and a readable reason otherwise. A HEAD
     * request is tried first. DNS, connect, timeout and TLS handshake failures are reported at
     * once, while any other I/O error or an interrupt leads to a one-byte ranged GET whose outcome
     * is final. Each attempt builds its own client with a 5 s connect timeout and an 8 s request
     * timeout.
     */
    private static String preflightReachable(URI u) {
        // Try HEAD with short timeout; fallback to GET with Range: bytes=0-0
        try {
            java.net.http.HttpClient client = ProxyConfiguration.newHttpClientBuilder()
        .connectTimeout(Duration.ofSeconds(5))
                .build();
            java.net.http.HttpRequest head = ProxyConfiguration.newHttpRequestBuilder(u)
                    .method("HEAD", java.net.http.HttpRequest.BodyPublishers.noBody())
        .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "VinesAI-Jenkins-Preflight/1.0")
                    .build();
            java.net.http.HttpResponse<Void> r = client.send(head, java.net.http.HttpResponse.BodyHandlers.discarding());
            return acceptStatus(r.statusCode());
        } catch (IOException | InterruptedException headErr) {
            // Sets the thread's interrupt flag again, because catching the exception cleared it.
            if (headErr instanceof InterruptedException) Thread.currentThread().interrupt();
            if (isTerminalNetworkError(headErr)) return describeNetworkError(headErr, u);
            try {
                java.net.http.HttpClient client = ProxyConfiguration.newHttpClientBuilder()
            .connectTimeout(Duration.ofSeconds(5))
                    .build();
                java.net.http.HttpRequest get = ProxyConfiguration.newHttpRequestBuilder(u)
                        .GET()
            .timeout(Duration.ofSeconds(8))
                        .header("User-Agent", "VinesAI-Jenkins-Preflight/1.0")
                        .header("Range", "bytes=0-0")
                        .build();
                java.net.http.HttpResponse<Void> r = client.send(get, java.net.http.HttpResponse.BodyHandlers.discarding());
                return acceptStatus(r.statusCode());
            } catch (IOException | InterruptedException getErr) {
                if (getErr instanceof InterruptedException) Thread.currentThread().interrupt();
                return describeNetworkError(getErr, u);
            }
        }
    }

    private static String acceptStatus(int sc) {
        // Any status from 100 to 599, including 404 or 500, counts as reachable, because the probe
        // only asks whether a server answers.
        if (sc >= 100 && sc < 600) return null; // any valid HTTP response reachable
        return "HTTP status " + sc;
    }

    private static boolean isTerminalNetworkError(Exception e) {
        // These four exception types are taken to mean the host cannot be reached at all, so no
        // GET retry is made for them.
        return e instanceof java.net.UnknownHostException
                || e instanceof java.net.ConnectException
            || e instanceof java.net.SocketTimeoutException
                || e instanceof javax.net.ssl.SSLHandshakeException;
    }

    private static String describeNetworkError(Exception e, URI u) {
        String host = u.getHost();
        int port = u.getPort() > 0 ? u.getPort() : ("https".equalsIgnoreCase(u.getScheme()) ? 443 : 80);
        if (e instanceof java.net.UnknownHostException) {
            return "Unknown host: " + host + " (DNS lookup failed)";
        }
        if (e instanceof java.net.ConnectException) {
            String msg = e.getMessage();
            return "Connection failed to " + host + ":" + port + (msg != null && !msg.isBlank() ? " (" + msg + ")" : "");
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return "Timed out connecting to " + host + ":" + port;
        }
        if (e instanceof javax.net.ssl.SSLHandshakeException) {
            String msg = e.getMessage();
            return "TLS handshake failed with " + host + (msg != null && !msg.isBlank() ? ": " + msg : "");
        }
        String msg = e.getMessage();
        // Other errors report their message, or the class name when the message is null or blank.
        return msg != null && !msg.isBlank() ? msg : e.getClass().getSimpleName();
    }

    @Extension
    @Symbol("vinesScan")
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {
        public DescriptorImpl() { }

        @Override
        public boolean isApplicable(Class jobType) { return true; }

        @Override
        public String getDisplayName() { return "Vines AI DAST Scan"; }

        /** Inline validation for targetUrl. */
        @POST
        public FormValidation doCheckTargetUrl(@QueryParameter String value) {
            // Runs the same check as perform, so the form shows the same message the build would
            // abort with, minus the log prefix.
            String err = VinesScanBuilder.validateUrl(value);
            return err == null ? FormValidation.ok() : FormValidation.error(err);
        }

        /** Provide string credentials.
         *  If 'item' is null (global/configuration context) they are listed only for administrators.
         */
    @POST
    public StandardListBoxModel doFillCredentialsIdItems(@AncestorInPath Item item,
                             @QueryParameter String credentialsId) {
            // Without permission, the box holds only the empty choice: global scope needs
            // Administer, and an item needs Extended Read or Use Item.
            if (item == null) {
                if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                    StandardListBoxModel empty = new StandardListBoxModel();
                    empty.includeEmptyValue();
                    return empty;
                }
            } else {
                if (!item.hasPermission(Item.EXTENDED_READ)
                        && !item.hasPermission(CredentialsProvider.USE_ITEM)) {
                    StandardListBoxModel empty = new StandardListBoxModel();
                    empty.includeEmptyValue();
                    return empty;
                }
            }
            StandardListBoxModel m = new StandardListBoxModel();
            m.includeEmptyValue();
            // Lists the string credentials visible to the system in the item's context, after the
            // empty choice.
            m.includeAs(ACL.SYSTEM, item, StringCredentials.class, Collections.emptyList());
            // Keep currently selected value visible even if filtered out previously
            m.includeCurrentValue(credentialsId);
            return m;
        }
    }
}
