/*
 * Configures the root logger: initialize installs one formatted console handler or none, and
 * setLogLevel later changes the level of the root and its handlers together.
 */
package unnamed;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up java.util.logging for the command line.
 */
public final class LogConfig
{
    public static void initialize(boolean console)
    {
        // Set before the ConsoleHandler is made, so that its formatter prints the time, level,
        // message and exception.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s: %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers())
            root.removeHandler(handler);
        if (console)
        {
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(Level.ALL);
            root.addHandler(handler);
        }
        // The handler allows ALL but the root stays at INFO, so FINE records such as the apktool
        // output that ApkInfo logs stay hidden until setLogLevel lowers this.
        root.setLevel(Level.INFO);
    }

    /**
     * Applies a level name such as FINEST; null leaves the level as it is.
     */
    public static void setLogLevel(String level)
    {
        if (level == null)
            return;
        // An unknown level name throws IllegalArgumentException.
        Level parsed = Level.parse(level.toUpperCase());
        Logger root = Logger.getLogger("");
        root.setLevel(parsed);
        for (Handler handler : root.getHandlers())
            handler.setLevel(parsed);
    }
}
