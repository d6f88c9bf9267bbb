// Stand-in for the host platform's Log.
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;

/**
 * A console logger. Messages use "{}" placeholders filled from the arguments in order; a
 * trailing Throwable left over after the placeholders is printed with its stack trace.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String format, Object... args) {
        write(System.out, "DEBUG", format, args);
    }

    public void info(String format, Object... args) {
        write(System.out, "INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write(System.err, "WARN", format, args);
    }

    public void error(String format, Object... args) {
        write(System.err, "ERROR", format, args);
    }

    public void error(Throwable t) {
        write(System.err, "ERROR", String.valueOf(t), t);
    }

    private void write(PrintStream out, String level, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = String.valueOf(format);
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable thrown = null;
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        synchronized (out) {
            out.println(LocalDateTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] "
                    + name + " - " + sb);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        }
    }
}
