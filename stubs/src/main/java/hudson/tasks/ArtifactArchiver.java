// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.tasks;

import hudson.AbortException;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies the named workspace files (comma-separated) into the run's artifacts folder. */
public class ArtifactArchiver {
    private final String artifacts;

    public ArtifactArchiver(String artifacts) { this.artifacts = artifacts; }

    public void perform(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        // Names are taken literally. The real archiver accepts Ant-style glob patterns.
        for (String name : artifacts.trim().split("\\s*,\\s*")) {
            File from = new File(workspace.getRemote(), name);
            if (!from.isFile()) throw new AbortException("No artifact " + name + " in the workspace");
            File to = new File(run.getArtifactsDir(), name);
            Files.createDirectories(to.getParentFile().toPath());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
