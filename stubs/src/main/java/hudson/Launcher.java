// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson;

/** Starts processes for a build; the plug-in only hands it through. */
public class Launcher { }
