// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.util;

/** A secret value, kept out of toString. */
public final class Secret {
    private final String value;

    private Secret(String value) { this.value = value; }

    public static Secret fromString(String value) { return new Secret(value == null ? "" : value); }

    public String getPlainText() { return value; }
}
