/*
 * Parses the prereq command line and starts the chosen check by reflection on PQSession. main
 * requires "prereq" as the first argument, logs the session name and version and the log path,
 * then walks the remaining arguments. -help prints the usage. An option with a value sets an
 * OPatchEnv field or calls the session method of that name. The first bare word that names a
 * session method becomes the check, and any other argument goes to the session's defaultArgument.
 * An error recorded in argumentError stops the loop and ends the run with exit code 1 before
 * anything runs; otherwise the home is stored in OPatchEnv and passed to the check, or to
 * defaultOption when no check was named.
 */
package oracle.opatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.opatch.opatchprereq.PQSession;

/**
 * The command line of the patch tool, and its start.
 */
public class OPatchACL
{
    private static final String USAGE =
        "Usage: prereq <CheckName>|runAll [-oh <home>] [-ph <patch dir>] [-phBaseDir <dir or zip>]\n"
      + "              [-phBaseFile <list file>] [-id <id>[,<id>...]] [-sid <sid>[,<sid>...]]\n"
      + "              [-invPtrLoc <oraInst.loc>] [-help]\n"
      + "  <CheckName>  the prereq to run, e.g. CheckConflictAgainstOH; runAll runs them all\n"
      + "  -oh          the Oracle home (default: $ORACLE_HOME)\n"
      + "  -ph          a patch directory\n"
      + "  -phBaseDir   a directory or zip holding patches\n"
      + "  -phBaseFile  a file listing patch directories, directories of patches or patch zips\n"
      + "  -id          installed patch IDs\n"
      + "  -sid         database SIDs\n"
      + "  -invPtrLoc   the oraInst.loc (default: <home>/oraInst.loc, else /etc/oraInst.loc)";

    /**
     * Set by setArgumentError or by the home test after the loop; once it is non-null the argument
     * loop stops and main exits with 1.
     */
    private static String argumentError = null;

    private OPatchACL()
    {
    }

    /** Records an argument error: the start prints it and runs nothing */
    public static void setArgumentError(Object session, String message) throws IllegalAccessException
    {
        // The session argument is not read; only the message is kept, and a later call replaces an
        // earlier one.
        argumentError = message;
    }

    public static void main(String[] args) throws Exception
    {
        Class<?> session = PQSession.class;
        // Without "prereq" first, the usage is printed and the run exits with 1 before anything is
        // logged.
        if (args.length == 0 || !args[0].equals("prereq"))
        {
            System.out.println(USAGE);
            System.exit(1);
        }
        OLogger.println(callSession(session, "getSessionName") + " version " + callSession(session, "getSessionVersion"));
        OLogger.println("Log file location: " + OLogger.getLogFile());

        // The environment's home is the default; -oh overrides it, and an empty value counts as no
        // home in the test after the loop.
        String oracleHome = System.getenv("ORACLE_HOME");
        Method check = null;
        for (int i = 1; i < args.length && argumentError == null; i++)
        {
            String arg = args[i];
            // Both "-ph" and "ph" look up the method "ph", and the lookup is lower-cased, so
            // "CheckJDK" finds a method "checkjdk" if the session declares one.
            Method m = sessionMethod(session, arg.startsWith("-") ? arg.substring(1) : arg);
            // These five options take a value even when the session has no method of that name;
            // the switch below handles them.
            boolean envOption = arg.matches("-(oh|ph|id|sid|invPtrLoc)");
            if (arg.equals("-help"))
            {
                System.out.println(USAGE);
                System.exit(0);
            }
            else if (envOption || (arg.startsWith("-") && m != null))
            {
                // An option given as the last argument has no value, e.g. "prereq checkjdk -oh"
                // records an error.
                if (i + 1 == args.length)
                {
                    setArgumentError(null, "The option " + arg + " needs a value.");
                    break;
                }
                // The pre-increment consumes the value, so the next iteration skips it.
                String value = args[++i];
                switch (arg)
                {
                    case "-oh": oracleHome = value; break;
                    case "-ph": OPatchEnv.setPatchloc(value); break;
                    case "-id": OPatchEnv.setPatchIDs(value); break;
                    case "-sid": OPatchEnv.setSids(value); break;
                    case "-invPtrLoc": OPatchEnv.setInvPtrLoc(value); break;
                    // Other dash options reach this branch only when m is non-null, so m can be
                    // invoked; -phBaseDir, for example, becomes a call of the session's
                    // "phbasedir" with the value.
                    default: m.invoke(null, value);
                }
            }
            else if (!arg.startsWith("-") && m != null && check == null)
                check = m;
            else
                session.getMethod("defaultArgument", String.class).invoke(null, arg);
        }
        // A home is demanded only when a check was named; with no check, defaultOption may receive
        // a null home.
        if (argumentError == null && check != null && (oracleHome == null || oracleHome.equals("")))
            argumentError = "No Oracle home given: use -oh or set ORACLE_HOME.";
        if (argumentError != null)
        {
            OLogger.println("Argument error: " + argumentError);
            System.exit(1);
        }

        // Set before the invoke so that OPatchEnv readers such as getInvPtrLoc and getDBSIDs see
        // this home while the check runs.
        OPatchEnv.setOracleHome(oracleHome);
        try
        {
            (check != null ? check : session.getMethod("defaultOption", String.class)).invoke(null, oracleHome);
        }
        catch (InvocationTargetException e)
        {
            // invoke wraps whatever the check throws; the cause's stack goes to the log, and its
            // message, or its toString when the message is null, goes to the console.
            Throwable cause = e.getCause();
            OLogger.printStackTrace(cause);
            OLogger.println(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            System.exit(1);
        }
    }

    /** Returns the session's public static method of that name, lower-cased, taking a String */
    private static Method sessionMethod(Class<?> session, String name)
    {
        try
        {
            // getMethod finds only public methods, inherited ones included; a non-static match is
            // rejected because main invokes with a null target.
            Method m = session.getMethod(name.toLowerCase(), String.class);
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    /** Calls one of the session's protected static methods that take no argument */
    private static Object callSession(Class<?> session, String name) throws Exception
    {
        // getDeclaredMethod with setAccessible lets non-public methods be called; a missing name
        // throws NoSuchMethodException out of main.
        Method m = session.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
