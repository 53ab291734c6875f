/*
 * Tests VinesScanBuilder end to end against a ScannerStandIn HTTP server that runs on loopback for
 * the whole class, with string credentials placed in the static CredentialsProvider store. All
 * tests share that one server. Each perform-based test first calls findings to set the results
 * that the next started scan will report, so the tests do not depend on their run order. The tests
 * also check the descriptor's URL check and credential list, which read the global Jenkins
 * permission set.
 */
package org.jenkinsci.plugins.vines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;
import hudson.util.Secret;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanner.ScannerStandIn;

class VinesScanBuilderTest {
    /**
     * TaskListener has a single abstract method, so this lambda sends every log line to stdout.
     */
    private static final TaskListener LISTENER = () -> System.out;
    private static ScannerStandIn scanner;
    private static String target;

    /**
     * JUnit gives each test a new directory, so the build folder and the archive check in one test
     * never see another test's files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startScanner() throws Exception {
        // Port 0 lets the OS choose a free port. The server accepts only the Authorization header
        // "Bearer tok", so credential "vines" is accepted and credential "wrong", whose secret is
        // "nope", gets 401.
        scanner = ScannerStandIn.start(0, "tok", 0, 0, 0, 0.0);
        target = "http://127.0.0.1:" + scanner.port() + "/";
        // The property value has no trailing slash, while target has one.
        System.setProperty("org.jenkinsci.plugins.vines.VinesClient.baseUrl", "http://127.0.0.1:" + scanner.port());
        CredentialsProvider.STORE.put("vines", new StringCredentialsImpl("vines", Secret.fromString("tok")));
        CredentialsProvider.STORE.put("wrong", new StringCredentialsImpl("wrong", Secret.fromString("nope")));
    }

    /**
     * A scan copies these fields when it is started by POST, so they must be set before perform.
     * The high and medium counts stay at the 0 passed to start.
     */
    private void findings(int critical, double maxCvss, String finalState) {
        scanner.critical = critical;
        scanner.maxCvss = maxCvss;
        scanner.finalState = finalState;
    }

    /**
     * Returns the path where the report would be archived (dir/build/archive/vines-report.pdf).
     * The file exists only if perform completed.
     */
    private File perform(String credentialsId, String url, double cvssCutoff) throws Exception {
        Run<?, ?> run = new Run<>(dir.resolve("build").toFile());
        new VinesScanBuilder(credentialsId, url, 1, 1, cvssCutoff, 1, 0, 0, false)
                .perform(run, new FilePath(dir.resolve("ws").toFile()), new EnvVars(), new Launcher(), LISTENER);
        return new File(run.getArtifactsDir(), "vines-report.pdf");
    }

    private String abort(String credentialsId, String url, double cvssCutoff) {
        // Any exception other than AbortException, or no exception at all, fails the assertion
        // instead of returning a message.
        return assertThrows(AbortException.class, () -> perform(credentialsId, url, cvssCutoff)).getMessage();
    }

    @Test
    void scanWithinGatesArchivesReport() throws Exception {
        // One critical finding with a maximum CVSS of 6.9 under a 7.0 cutoff is expected to pass
        // and produce a PDF.
        findings(1, 6.9, "finished");
        File pdf = perform("vines", target, 7.0);
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF-"));
    }

    @Test
    void gatesFailBuildBeforeReport() {
        findings(2, 0.0, "finished");
        assertEquals("[Vines] Quality gates failed", abort("vines", target, 7.0));
        // A maximum CVSS equal to the cutoff (7.0 against 7.0) is expected to fail, just as two
        // criticals do.
        findings(1, 7.0, "finished");
        assertEquals("[Vines] Quality gates failed", abort("vines", target, 7.0));
        // No archive folder means the gates fail before anything is archived.
        assertFalse(dir.resolve("build/archive").toFile().exists());
    }

    @Test
    void performAbortsOnScanAndTargetErrors() throws Exception {
        // The first status poll returns "running" and later polls return "failed".
        findings(0, 0.0, "failed");
        assertEquals("[Vines] Scan error state", abort("vines", target, 0));
        assertEquals("[Vines] Failed to start scan: HTTP 401", abort("wrong", target, 0));
        int closed;
        // Opens and then closes a socket to get a port that nothing is very likely listening on,
        // so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertTrue(abort("vines", "http://127.0.0.1:" + closed + "/", 0)
                .startsWith("[Vines] Target not reachable: Connection failed to 127.0.0.1:" + closed));
        assertEquals("[Vines] Invalid target URL: Must start with http:// or https://", abort("vines", "ftp://x/", 0));
    }

    @Test
    void noTokenAtAllIsAnError() {
        // Skipped when VINES_TOKEN is set, so the test covers only the case where neither a
        // credential nor that variable is present.
        assumeTrue(System.getenv("VINES_TOKEN") == null);
        assertThrows(IllegalStateException.class, () -> perform(null, target, 0));
    }

    @Test
    void checkTargetUrl() {
        VinesScanBuilder.DescriptorImpl d = new VinesScanBuilder.DescriptorImpl();
        // Surrounding spaces and an upper-case scheme are accepted.
        assertEquals(FormValidation.Kind.OK, d.doCheckTargetUrl(" HTTPS://example.test/app ").kind);
        assertEquals("Target URL is required", d.doCheckTargetUrl("  ").getMessage());
        assertEquals("Must start with http:// or https://", d.doCheckTargetUrl("example.test").getMessage());
        assertEquals("Host is missing", d.doCheckTargetUrl("http:///path").getMessage());
        assertTrue(d.doCheckTargetUrl("http://a b/").getMessage().startsWith("Invalid URL: "));
    }

    /**
     * Maps each option to its value, which is the credential id, or "" for the empty option.
     */
    private static List<String> ids(StandardListBoxModel m) {
        return m.stream().map(StandardListBoxModel.Option::value).collect(Collectors.toList());
    }

    @Test
    void credentialsListedOnlyWithPermission() {
        VinesScanBuilder.DescriptorImpl d = new VinesScanBuilder.DescriptorImpl();
        // With no item and no global ADMINISTER permission, only the empty option appears, and
        // even the current value "vines" is left out.
        assertEquals(List.of(""), ids(d.doFillCredentialsIdItems(null, "vines")));
        Item useItem = p -> p == CredentialsProvider.USE_ITEM;
        // The store is a sorted map, so "vines" comes before "wrong". The unknown current value
        // "gone" is appended after the stored ids.
        assertEquals(List.of("", "vines", "wrong", "gone"), ids(d.doFillCredentialsIdItems(useItem, "gone")));
        assertEquals(List.of(""), ids(d.doFillCredentialsIdItems(p -> false, "vines")));
        // The permission set belongs to the singleton Jenkins and is shared by all tests, so the
        // finally block must clear it.
        Jenkins.get().permissions.add(Jenkins.ADMINISTER);
        try {
            // "vines" is already listed, so includeCurrentValue does not add it again.
            assertEquals(List.of("", "vines", "wrong"), ids(d.doFillCredentialsIdItems(null, "vines")));
        } finally {
            Jenkins.get().permissions.clear();
        }
    }

    @Test
    void summaryFallsBackToScanEndpoint() throws Exception {
        // ScannerStandIn answers GET /api/v1/report/{id} with 404, because its switch has no plain
        // "report" case. Only /api/v1/scan/{id} returns a body with "target", so the asserted
        // value can only come from that route.
        VinesClient client = new VinesClient(new Run<>(dir.toFile()), LISTENER, "vines");
        String id = client.startScan(target);
        assertEquals(target, client.getSummary(id).path("target").asText());
    }
}
