// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.security;

/** A named permission. */
public final class Permission {
    public final String name;

    public Permission(String name) { this.name = name; }
}
