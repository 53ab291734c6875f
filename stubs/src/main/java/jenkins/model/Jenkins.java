// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package jenkins.model;

import hudson.security.Permission;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The host; it holds the current user's global permissions. */
public final class Jenkins {
    public static final Permission ADMINISTER = new Permission("Hudson/Administer");
    private static final Jenkins INSTANCE = new Jenkins();

    /** The current user's permissions, set by the host. */
    public final Set<Permission> permissions = new CopyOnWriteArraySet<>();

    public static Jenkins get() { return INSTANCE; }

    /**
     * No implied permissions here, unlike Jenkins.
     */
    public boolean hasPermission(Permission p) { return permissions.contains(p); }
}
