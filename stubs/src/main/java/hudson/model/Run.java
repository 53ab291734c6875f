// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.model;

import java.io.File;

/** One build, kept in its own folder. */
public class Run<JobT, RunT> {
    private final File rootDir;

    public Run(File rootDir) { this.rootDir = rootDir; }

    public File getArtifactsDir() { return new File(rootDir, "archive"); }
}
