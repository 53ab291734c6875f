// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

/** HTTP builders; proxy settings are the host's and none are set here. */
public final class ProxyConfiguration {
    private ProxyConfiguration() { }

    public static HttpClient.Builder newHttpClientBuilder() { return HttpClient.newBuilder(); }

    public static HttpRequest.Builder newHttpRequestBuilder(URI uri) { return HttpRequest.newBuilder(uri); }
}
