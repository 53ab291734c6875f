// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.model;

import java.io.PrintStream;

/** Where a build writes its log. */
public interface TaskListener {
    PrintStream getLogger();
}
