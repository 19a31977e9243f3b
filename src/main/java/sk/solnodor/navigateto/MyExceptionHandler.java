package sk.solnodor.navigateto;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception's stack trace, with the time, to a file in the given folder, then
 * hands the exception on to the handler that was the default before it.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String path;
    private final Thread.UncaughtExceptionHandler previous;

    public MyExceptionHandler(String path) {
        this.path = path;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Date now = new Date();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".stacktrace";
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(new File(path, name), true));
            out.println(new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(now)
                    + " " + thread.getName());
            ex.printStackTrace(out);
        } catch (IOException e) {
            // the crash is still handed on below
        } finally {
            if (out != null)
                out.close();
        }
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }
}
