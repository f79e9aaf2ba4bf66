/*
 * Stand-in server: the console's output. Every message, action bar, sound, view and log line that
 * the stand-ins show goes through line(), which prints it and keeps it for whoever drives the
 * console (the console program or a test) to read back with take().
 */
package standin;

public final class Log {
    private static final StringBuilder kept = new StringBuilder();

    private Log() {}

    /** Prints one line of output and keeps it. */
    public static synchronized void line(String text) {
        System.out.println(text);
        kept.append(text).append('\n');
    }

    /** The output kept since the last call, which is then forgotten. */
    public static synchronized String take() {
        String out = kept.toString();
        kept.setLength(0);
        return out;
    }
}
