// Stand-in for the plain-credentials plug-in: only what the plug-in calls and what the host needs to hand it in.
package org.jenkinsci.plugins.plaincredentials;

import hudson.util.Secret;

/** A credential that is one secret string. */
public interface StringCredentials {
    String getId();

    Secret getSecret();
}
