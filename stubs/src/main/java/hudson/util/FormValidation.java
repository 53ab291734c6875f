// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson.util;

/** The verdict of a form field check. */
public final class FormValidation {
    /**
     * Jenkins also has WARNING.
     */
    public enum Kind { OK, ERROR }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) { this.kind = kind; this.message = message; }

    public static FormValidation ok() { return new FormValidation(Kind.OK, null); }

    public static FormValidation error(String message) { return new FormValidation(Kind.ERROR, message); }

    public String getMessage() { return message; }
}
