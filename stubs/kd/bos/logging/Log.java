/*
 * Stand-in for the host platform's logger: "{}" placeholders; lines go to stderr when the setting
 * standin.log is true, errors always.
 */
package kd.bos.logging;

import java.util.regex.Matcher;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        if (Boolean.getBoolean("standin.log")) {
            write("INFO", message, args);
        }
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object... args) {
        String line = message;
        Throwable thrown = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            } else {
                line = line.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
            }
        }
        System.err.println(level + " " + name + " - " + line + (thrown == null ? "" : " : " + thrown));
    }
}
