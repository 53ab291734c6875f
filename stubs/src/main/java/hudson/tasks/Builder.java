// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.tasks;

/** A build step. */
public abstract class Builder { }
