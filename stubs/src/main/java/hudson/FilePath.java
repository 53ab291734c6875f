// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** A file or folder; here always on the local machine. */
public final class FilePath {
    private final File file;

    public FilePath(File file) { this.file = file; }

    public FilePath(FilePath base, String rel) { this(new File(base.file, rel)); }

    public String getRemote() { return file.getPath(); }

    /** Opens the file for writing, creating missing parent folders. */
    public OutputStream write() throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        return Files.newOutputStream(file.toPath());
    }
}
