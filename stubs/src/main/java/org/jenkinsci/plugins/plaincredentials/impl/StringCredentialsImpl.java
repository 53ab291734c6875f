// Stand-in for the plain-credentials plug-in: only what the plug-in calls and what the host needs to hand it in.
package org.jenkinsci.plugins.plaincredentials.impl;

import hudson.util.Secret;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** The plain string credential an administrator creates. */
public class StringCredentialsImpl implements StringCredentials {
    private final String id;
    private final Secret secret;

    public StringCredentialsImpl(String id, Secret secret) { this.id = id; this.secret = secret; }

    public String getId() { return id; }

    public Secret getSecret() { return secret; }
}
