package oracle.opatch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The console and the log of one run. Each run writes its own log file in the temporary folder.
 */
public class OLogger
{
    private static File logFile = null;
    private static PrintWriter log = null;

    static
    {
        try
        {
            logFile = File.createTempFile("opatchprereq_", ".log");
            log = new PrintWriter(new FileWriter(logFile, true), true);
        }
        catch (IOException e)
        {
            System.err.println("Unable to create the log file: " + e.getMessage());
        }
    }

    private OLogger()
    {
    }

    /** Returns the path of this run's log file */
    public static String getLogFile()
    {
        return logFile == null ? null : logFile.getAbsolutePath();
    }

    /** Prints to the console and the log */
    public static void println(String msg)
    {
        System.out.println(msg);
        printlnOnLog(msg);
    }

    /** Prints to the log only */
    public static void printlnOnLog(String msg)
    {
        if (log != null)
            log.println(msg);
    }

    /** Prints a debug line to the log only */
    public static void debug(StringBuffer msg)
    {
        printlnOnLog("[debug] " + msg);
    }

    /** Prints a stack trace to the log only */
    public static void printStackTrace(Throwable t)
    {
        if (log != null)
            t.printStackTrace(log);
    }
}
