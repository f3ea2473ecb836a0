package oracle.opatch;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Settings of the run, read from the command line and from the Oracle home.
 */
public class OPatchEnv
{
    private static String oracleHome = null;
    private static String invPtrLoc = null;
    private static String patchloc = null;
    private static String rollbackPatchid = null;
    private static String[] userSuppliedPatchIDs = null;
    private static String[] sids = new String[0];
    private static String patchUnzipLocation = null;

    private OPatchEnv()
    {
    }

    static void setOracleHome(String oh) { oracleHome = oh; }
    static void setInvPtrLoc(String loc) { invPtrLoc = loc; }
    static void setPatchloc(String loc) { patchloc = loc; }
    static void setSids(String list) { sids = split(list); }

    /** -id: one ID is the rollback patch ID, several are the user-supplied patch IDs */
    static void setPatchIDs(String list)
    {
        String[] ids = split(list);
        if (ids.length == 1)
            rollbackPatchid = ids[0];
        else
            userSuppliedPatchIDs = ids;
    }

    private static String[] split(String list)
    {
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** The version of this tool */
    public static String getCallerVersion() { return "1.0.0"; }

    public static String getPatchloc() { return patchloc; }
    public static String getRollbackPatchid() { return rollbackPatchid; }
    public static boolean isUserSuppliedPatchIDs() { return userSuppliedPatchIDs != null; }
    public static String[] getUserSuppliedPatchIDs() { return userSuppliedPatchIDs; }

    /** The oraInst.loc given with -invPtrLoc, else the home's, else /etc/oraInst.loc */
    public static String getInvPtrLoc()
    {
        if (invPtrLoc != null)
            return invPtrLoc;
        if (oracleHome != null && new File(oracleHome, "oraInst.loc").exists())
            return new File(oracleHome, "oraInst.loc").getPath();
        return "/etc/oraInst.loc";
    }

    /** The inventory_loc that the pointer file names, or null when it cannot be read */
    public static String getCentralInvLoc(String invPtrLoc)
    {
        Properties props = new Properties();
        try (FileReader fr = new FileReader(invPtrLoc))
        {
            props.load(fr);
        }
        catch (IOException e)
        {
            return null;
        }
        String loc = props.getProperty("inventory_loc");
        return loc == null || loc.isEmpty() ? null : loc;
    }

    /** The folder that holds what the patch with the given ID installed in the home */
    public static String getPatchFilemapInfoLoc(String oh, String patchId)
    {
        return new File(oh, "inventory/oneoffs/" + patchId).getPath();
    }

    /** The SIDs given with -sid, as a new set */
    public static HashSet<String> getSidInformation()
    {
        return new HashSet<String>(Arrays.asList(sids));
    }

    /** The database instances of the home, one for each dbs/init<SID>.ora */
    public static String[] getDBSIDs()
    {
        TreeSet<String> found = new TreeSet<String>();
        String[] names = new File(oracleHome, "dbs").list();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].startsWith("init") && names[i].endsWith(".ora") && names[i].length() > 8)
                found.add(names[i].substring(4, names[i].length() - 4));
        return found.toArray(new String[0]);
    }

    /** The node of each instance of getDBSIDs: "" for every one */
    public static String[] getDBNodes()
    {
        String[] nodes = new String[getDBSIDs().length];
        Arrays.fill(nodes, "");
        return nodes;
    }

    /** This machine's host name */
    public static String getLocalNode()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            return "localhost";
        }
    }

    /** A folder of this run where patch zips are extracted */
    public static String getPatchUnzipLocation()
    {
        try
        {
            if (patchUnzipLocation == null)
                patchUnzipLocation = Files.createTempDirectory("opatchprereq_unzip").toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to create the patch unzip location: " + e.getMessage());
        }
        return patchUnzipLocation;
    }

    /** The remote shell command: OPATCH_REMOTE_SHELL, default ssh */
    public static String getRemoteShell() { return setting("OPATCH_REMOTE_SHELL", "ssh"); }

    /** The remote copy command: OPATCH_REMOTE_COPY, default scp */
    public static String getRemoteCopy() { return setting("OPATCH_REMOTE_COPY", "scp"); }

    private static String setting(String name, String def)
    {
        String v = System.getenv(name);
        return (v == null || v.equals("")) ? def : v;
    }
}
