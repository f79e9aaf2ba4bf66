/*
 * Stand-in server: a set of console words that one stand-in adds to the console (Console.add).
 */
package standin;

public interface ConsoleHandler {
    /**
     * Runs the line when its first word is one of this handler's and returns true; returns false
     * and does nothing otherwise. words is the line split on blanks, line the whole line.
     */
    boolean handle(String[] words, String line);
}
