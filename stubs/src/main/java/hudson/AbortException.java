// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson;

import java.io.IOException;

/** Ends a build with a message and no stack trace. */
public class AbortException extends IOException {
    public AbortException(String message) { super(message); }
}
