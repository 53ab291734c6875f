// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson;

import java.util.TreeMap;

/** The build's environment variables. */
public class EnvVars extends TreeMap<String, String> { }
