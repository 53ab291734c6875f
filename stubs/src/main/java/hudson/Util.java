// Stand-in for Jenkins core: only what the plug-in calls and what the host needs to hand it in.
package hudson;

public final class Util {
    private Util() { }

    /** Trims the value; null for null or an empty result. */
    public static String fixEmptyAndTrim(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
