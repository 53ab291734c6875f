// Stand-in for the credentials plug-in: only what the plug-in calls and what the host needs to hand it in.
package com.cloudbees.plugins.credentials;

import hudson.model.Run;
import hudson.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Looks up stored credentials. */
public final class CredentialsProvider {
    public static final Permission USE_ITEM = new Permission("Credentials/UseItem");

    /** The store, credentials by id; the host puts them here. */
    public static final Map<String, Object> STORE = new ConcurrentSkipListMap<>();

    private CredentialsProvider() { }

    /** The stored credential of that id and type, else null. */
    public static <C> C findCredentialById(String id, Class<C> type, Run<?, ?> run, List<?> domainRequirements) {
        // Unlike Jenkins, this ignores the run and domain requirements.
        Object c = STORE.get(id);
        return type.isInstance(c) ? type.cast(c) : null;
    }
}
