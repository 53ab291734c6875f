// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.model;

import hudson.security.Permission;

/** A job or folder, handed in by the host with the current user's permissions on it. */
public interface Item {
    Permission EXTENDED_READ = new Permission("Item/ExtendedRead");

    boolean hasPermission(Permission p);
}
