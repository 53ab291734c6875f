// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.tasks;

/** Describes a kind of build step to the host. */
public abstract class BuildStepDescriptor<T> {
    public abstract boolean isApplicable(Class<?> jobType);

    public abstract String getDisplayName();
}
