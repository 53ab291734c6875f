// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.security;

public final class ACL {
    /** The identity of the host itself, which sees everything. */
    public static final Object SYSTEM = "SYSTEM";

    private ACL() { }
}
