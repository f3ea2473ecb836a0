/*
 * Runs the OPatch prereq checks named on the command line and prints a passed, failed or
 * not-executed line for each. Most public lower-case methods gather their inputs from OPatchEnv
 * and from the static base settings. They turn patch locations or installed patch IDs into
 * PatchObject or OneOffEntry values, call the matching PrereqAPI check and hand the result to
 * printTheResult. phbasedir and phbasefile write the base settings, so they must run before a
 * check that reads them. parseBaseDirListFile then expands those settings into patch directories,
 * unzipping archives on the way. Without base settings, a check falls back to user-supplied IDs, a
 * rollback patch ID or the single patch location, as each method allows, and runall chains a fixed
 * list of checks over the same shared state.
 */
package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import oracle.opatch.OLogger;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.ZipUtilities;

/**
 * This is a Session Class for the OPatch Prereq Module
 */
public class PQSession
{

    /**
     * Set by phbasedir once its argument exists. While true, patch-location checks read the base
     * directory through parseBaseDirListFile instead of the single patch location. It also wins
     * over a base file when both are set.
     */
    private static boolean baseDir = false;
    /**
     * Set by phbasefile once its argument exists and is readable. parseBaseDirListFile reads the
     * file only when baseDir is false, because it tests the directory first.
     */
    private static boolean phBaseFile = false;
    /**
     * Null until phbasedir accepts an argument. It holds a directory or a .zip path as given, and
     * after a zipped base is unpacked it holds the extracted directory instead.
     */
    private static String  patchBaseDir=null;
    /**
     * Path of a text file listing one patch location per line. It is null until phbasefile accepts
     * it, and it is reopened and reread on every parse.
     */
    private static String  patchBaseFile=null;

    /** Private constructor */
    private PQSession()
    {
    }


    /**
     * Read-only views of the static settings. Protected gives access to other classes of this
     * package too, while only phbasedir, phbasefile and the zip handling in parseBaseDirListFile
     * write the fields.
     */
    protected static boolean isBaseDirProvided() { return baseDir; }
    protected static String getPatchBaseDir() { return patchBaseDir; }
    protected static boolean isPatchBaseFileProvided() { return phBaseFile; }
    protected static String getPatchBaseFile() { return patchBaseFile; }

    /** Returns the location of file "oraInst.loc" */
    private static String getOraInstLocation()
    {
        // The location comes from OPatchEnv unchanged. checkorainstlocation checks it directly,
        // and checkcentralinventorylocation derives the central inventory from it.
        return OPatchEnv.getInvPtrLoc();
    }

    /** prints the result to the user */
    private static void printTheResult(PrereqResult obj, String prereq)
    {
        // A null result prints nothing. The conflict checks leave their result null when building
        // patch objects fails, so there the caller's own error lines are the only output.
        if(obj == null)
            return;
        if(prereq == null)
            return;

        // Only NOT_EXECUTED and FAILED add the result's toString details, and any other status
        // counts as passed. Example: a FAILED result named "checkJDK" prints a blank line, then
        // 'Prereq "checkJDK" failed.', then the details.
        if (obj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
        {
            OLogger.println("\nPrereq "+prereq+" is not executed.");
            OLogger.println(obj.toString());
        }
        else if( obj.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            OLogger.println("\nPrereq "+prereq+" failed.");
            OLogger.println(obj.toString());
        }
        else
            OLogger.println("\nPrereq "+prereq+" passed.");
    }

    /** Returns the user readable Session Name */
    protected static String getSessionName()
    {
        // Fixed label for this session. The version comes separately from getSessionVersion.
        return "OPatchPrereq";
    }

    /** Returns the user readable version of the Session */
    protected static String getSessionVersion()
    {
        // The version is the caller's version from OPatchEnv, not one kept here.
        return OPatchEnv.getCallerVersion();
    }

    /** Default command line option to be invoked, if a command line option is not given  */
    public static void defaultOption(String oracleHomePath)
    {
        // Reached when no prereq option is given. Throwing ends the session before any check runs,
        // and the message points the user to the help text.
        throw new RuntimeException("\nPlease specify the prereq to be executed. Please refer 'opatch prereq -help' for details.");
    }

    /** Default handler for command line arguments of this module */
    public static void defaultArgument(String arg)
    {
        // Unknown arguments are only logged. No field changes, so they have no effect on later
        // checks.
        OLogger.println("PQSession::defaultArgument(), arg = " + arg);
    }


    // command line options

    /** Executes checkOracleHome */
    public static void checkoraclehome(String oracleHomePath)
    {
        // Checks that need only the home path pass it straight to PrereqAPI and print the result
        // under the quoted check name.
        PrereqResult resObj = PrereqAPI.checkOracleHome(oracleHomePath);
        printTheResult(resObj, "\"checkOracleHome\"");
    }

    /** Executes checkJDK */
    public static void checkjdk(String oracleHomePath)
    {
        // Same pass-through pattern as checkoraclehome, with no patch or base settings involved.
        PrereqResult resObj = PrereqAPI.checkJDK(oracleHomePath);
        printTheResult(resObj, "\"checkJDK\"");
    }

    /** Executes checkOUIVersionCompatible */
    public static void checkouiversioncompatible(String oracleHomePath)
    {
        // Home-only check; the result is printed as is.
        PrereqResult resObj = PrereqAPI.checkOUIVersionCompatible(oracleHomePath);
        printTheResult(resObj, "\"checkOUIVersionCompatible\"");
    }

    /** Executes checkProductXML */
    public static void checkproductxml(String oracleHomePath)
    {
        // Home-only check; a null result from PrereqAPI would print nothing.
        PrereqResult resObj = PrereqAPI.checkProductXML(oracleHomePath);
        printTheResult(resObj, "\"checkProductXML\"");
    }

    /** Executes checkPatchsetUpdateCompatible */
    public static void checkpatchsetupdatecompatible(String oracleHomePath)
    {
        // Uses base-directory and base-file if they are provided.
        // Otherwise uses the patch location; if that is not given either, gives up.
        String patchLocation = OPatchEnv.getPatchloc();
        String [] patchLocs = null;
        // Either base setting sends the check through parseBaseDirListFile, which picks the
        // directory before the file.
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try{
                // Besides the two caught I/O exceptions, parseBaseDirListFile can throw
                // RuntimeException for a bad zip or location. That exception is not caught here
                // and leaves this method.
                patchLocs = parseBaseDirListFile();
            } catch (FileNotFoundException e) {
                // FileReader in the base-file branch raises FileNotFoundException when the file
                // cannot be opened, so the message names the base file.
                OLogger.println("File not found: "+getPatchBaseFile());
                return;
            } catch (IOException e) {
                OLogger.println("IOException occured: "+e.getMessage());
                return;
            }
        } else {
            // Without base settings, an empty or missing patch location ends the check before any
            // PatchObject is built.
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkPatchsetUpdateCompatible\" not executed.");
                OLogger.println("No patch location specified");
                return;
            }
            patchLocs = new String[1];
            patchLocs[0] = patchLocation;
        }
        // There is one slot per location, in parse order. A location whose PatchObject cannot be
        // built is logged and its slot stays null, and the array is still passed on at full
        // length.
        PatchObject pObjects[] = new PatchObject[patchLocs.length];
        for (int i =0; i < patchLocs.length; i++) {
            try
            {
                pObjects[i] = new PatchObject(patchLocs[i]);
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkPatchsetUpdateCompatible\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }

        // All patches go to one PrereqAPI call, so a single result covers the set.
        // checkapplicableproduct, by contrast, checks and prints each patch on its own.
        PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pObjects);
        printTheResult(resObj, "\"checkPatchsetUpdateCompatible\"");
    }

    /** Executes checkPatchsetUpdateComponents */
    public static void checkpatchsetupdatecomponents(String oracleHomePath)
    {
        // Gathers locations exactly as checkpatchsetupdatecompatible does, including the uncaught
        // RuntimeException from parseBaseDirListFile.
        String patchLocation = OPatchEnv.getPatchloc();
        String [] patchLocs = null;
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try{
                patchLocs = parseBaseDirListFile();
            } catch (FileNotFoundException e) {
                OLogger.println("File not found: "+getPatchBaseFile());
                return;
            } catch (IOException e) {
                OLogger.println("IOException occured: "+e.getMessage());
                return;
            }
        } else {
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkPatchsetUpdateComponents\" not executed.");
                OLogger.println("No patch location specified");
                return;
            }
            patchLocs = new String[1];
            patchLocs[0] = patchLocation;
        }
        // Same fixed-length array as above, so a patch that fails to build stays a null slot in
        // the set.
        PatchObject pObjects[] = new PatchObject[patchLocs.length];
        for (int i =0; i < patchLocs.length; i++) {
            try
            {
                pObjects[i] = new PatchObject(patchLocs[i]);
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkPatchsetUpdateComponents\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }

        // One call covers all patches, and one line is printed for the set.
        PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pObjects);
        printTheResult(resObj, "\"checkPatchsetUpdateComponents\"");
    }

    /** Executes checkApplicableProduct */
    public static void checkapplicableproduct(String oracleHomePath)
    {
        // Location gathering matches the patchset-update checks, and the per-patch loop below
        // differs from them.
        String patchLocation = OPatchEnv.getPatchloc();
        String [] patchLocs = null;
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try{
                patchLocs = parseBaseDirListFile();
            } catch (FileNotFoundException e) {
                OLogger.println("File not found: "+getPatchBaseFile());
                return;
            } catch (IOException e) {
                OLogger.println("IOException occured: "+e.getMessage());
                return;
            }
        } else {
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkApplicableProduct\" not executed.");
                OLogger.println("No patch location specified");
                return;
            }
            patchLocs = new String[1];
            patchLocs[0] = patchLocation;
        }
        PatchObject pObj = null;
        // Each location is built, checked and printed on its own. An exception for one location is
        // logged, and the loop moves on to the next.
        for ( int i =0; i < patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                pObj = new PatchObject(patchLocs[i]);
                if(!filteredSet.contains(pObj.getPatchID()))
                {
                    filteredSet.add(pObj.getPatchID());
                    PrereqResult resObj = PrereqAPI.checkApplicableProduct(oracleHomePath, pObj);
                    // The label carries the patch ID, so each line names its patch. Example:
                    // 'Prereq "checkApplicableProduct" for patch 123 passed.'
                    printTheResult(resObj, "\"checkApplicableProduct\" for patch "+pObj.getPatchID());
                }
            }
            catch(Exception e)
            {
                // The exception text is printed with the message, and the loop is not stopped.
                OLogger.println("Prereq \"checkApplicableProduct\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
    }

    /** Executes checkPatchInventoryProductMatch*/
    public static void checkpatchinventoryproductmatch(String oracleHomePath)
    {
        // Same gathering and per-patch loop as checkapplicableproduct; only the PrereqAPI call and
        // the printed name differ.
        String patchLocation = OPatchEnv.getPatchloc();
        String [] patchLocs = null;
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try{
                patchLocs = parseBaseDirListFile();
            } catch (FileNotFoundException e) {
                OLogger.println("File not found: "+getPatchBaseFile());
                return;
            } catch (IOException e) {
                OLogger.println("IOException occured: "+e.getMessage());
                return;
            }
        } else {
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkPatchInventoryProductMatch\" not executed.");
                OLogger.println("No patch location specified");
                return;
            }
            patchLocs = new String[1];
            patchLocs[0] = patchLocation;
        }
        PatchObject pObj = null;
        for ( int i =0; i < patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                pObj = new PatchObject(patchLocs[i]);
                if(!filteredSet.contains(pObj.getPatchID()))
                {
                    filteredSet.add(pObj.getPatchID());
                    // Each patch is matched against the home separately, and a failure for one
                    // does not stop the rest.
                    PrereqResult resObj = PrereqAPI.checkPatchInventoryProductMatch(oracleHomePath, pObj);
                    printTheResult(resObj, "\"checkPatchInventoryProductMatch\" for patch "+pObj.getPatchID());
                }
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkPatchInventoryProductMatch\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
    }

    /** Executes checkOUILocation */
    public static void checkouilocation(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkOUILocation(oracleHomePath);
        printTheResult(resObj, "\"checkOUILocation\"");
    }

    /** Executes checkOraInstLocation */
    public static void checkorainstlocation(String oracleHomePath)
    {
        // The home path argument is not used here. The check runs on the oraInst.loc location from
        // OPatchEnv.
        PrereqResult resObj = PrereqAPI.checkOraInstLocation(getOraInstLocation());
        printTheResult(resObj, "\"checkOraInstLocation\"");
    }

    /** Executes checkCentralInventoryLocation */
    public static void checkcentralinventorylocation(String oracleHomePath)
    {
        // The central inventory path is derived from the oraInst.loc location, so this check
        // depends on that location as well.
        String oraInstLocation = getOraInstLocation();
        String centralInventoryLoc = OPatchEnv.getCentralInvLoc(oraInstLocation);
        PrereqResult resObj = PrereqAPI.checkCentralInventoryLocation(centralInventoryLoc);
        printTheResult(resObj, "\"checkCentralInventoryLocation\"");
    }

    /** Executes checkPatchApplicableOnCurrentPlatform */
    public static void checkpatchapplicableoncurrentplatform(String oracleHomePath) throws Exception
    {
        PrereqResult resObj = null;
        String [] patchLocs = null;
        // Unlike the checks above, any exception from parsing the base settings is logged and
        // rethrown. The throws clause lets runall receive it, which ends runall.
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkPatchApplicableOnCurrentPlatform\" not executed.");
                throw e;
            }
        } else {
            patchLocs = new String[1];
            patchLocs[0] = OPatchEnv.getPatchloc();
            // The location is placed in the array before the empty test, so an empty location
            // returns before any PatchObject is built.
            if (patchLocs[0] == null || patchLocs[0].equals(""))
            {
                OLogger.println("Prereq \"checkPatchApplicableOnCurrentPlatform\" not executed.");
                OLogger.println("No patch location specified.");
                return;
            }
        }

        PatchObject pObj [] = null;
        for ( int i =0; i <patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                // A fresh one-element array is made per patch. PrereqAPI takes an array, but each
                // patch is checked and printed separately.
                pObj = new PatchObject[1];
                pObj[0] = new PatchObject(patchLocs[i]);
                if(!filteredSet.contains(pObj[0].getPatchID()))
                {
                    filteredSet.add(pObj[0].getPatchID());
                    resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObj);
                    printTheResult(resObj, "\"checkPatchApplicableOnCurrentPlatform\" for patch "+pObj[0].getPatchID());
                }
            }
            catch(Exception e)
            {
                // The exception text is not shown. The message only suggests checking the
                // location, and the loop continues.
                OLogger.println("\nPrereq \"checkPatchApplicableOnCurrentPlatform\" not executed");
                OLogger.println("Unable to create Patch Object. Check if the given patch location is correct.");
            }
        }
    }

    /** Executes checkPatchShipHome */
    public static void checkpatchshiphome(String oracleHomePath) throws Exception
    {
        PrereqResult resObj = null;

        String [] patchLocs = null;
        // Parse exceptions are logged and rethrown here as well, so runall stops on a bad base
        // setting.
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkPatchShipHome\" not executed.");
                throw e;
            }
        } else {
            patchLocs = new String[1];
            patchLocs[0] = OPatchEnv.getPatchloc();
            if (patchLocs[0] == null || patchLocs[0].equals(""))
            {
                OLogger.println("Prereq \"checkPatchShipHome\" not executed.");
                OLogger.println("No patch location specified.");
                return;
            }
        }

        // Each location is checked as a one-element array before any PatchObject exists, so the
        // ship-home check runs even for a location that PatchObject cannot parse.
        for ( int i =0; i <patchLocs.length; i++) {
            String patchID="";
            String [] patchLocation = new String[1];
            patchLocation[0] = patchLocs[i];
            resObj = PrereqAPI.checkPatchShipHome(patchLocation);
            try {
                // The PatchObject is used only to label the output with its patch ID.
                PatchObject pObj = new PatchObject(patchLocation[0]);
                patchID = pObj.getPatchID();
            } catch (Exception e) {
                // Fallback label. Example: an unparsable /stage/p1 prints as 'Prereq
                // "checkPatchShipHome" for patch /stage/p1' with its status.
                patchID = patchLocation[0];
            }
            printTheResult(resObj, "\"checkPatchShipHome\" for patch "+patchID);
        }
    }

    /** Executes checkUserAdminPrivilege */
    public static void checkuseradminprivilege(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkUserAdminPrivilege(oracleHomePath);
        printTheResult(resObj, "\"checkUserAdminPrivilege\"");
    }

    /** Executes checkSystemCommandAvailable  */
    public static void checksystemcommandavailable(String oracleHomePath) throws Exception
    {
        // Patch sources are tried in a fixed order: base directory or file, then user-supplied
        // patch IDs, then the rollback patch ID, then the single patch location. The first source
        // present decides, and only the last one reads patchLocation.
        String patchLocation = OPatchEnv.getPatchloc();
        PatchObject pObj = null;
        String [] patchLocs = null;
        String [] patchID = new String[1];
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector inPatchIDs= new Vector();
        // True when the patches come from the home's installed one-offs. The loop then builds each
        // PatchObject from the home and inPatchIDs instead of from a location.
        boolean inSystem = false;

        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                // Parse exceptions are rethrown after the message, so runall stops here on a bad
                // base setting.
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("\nPrereq \"checkSystemCommandAvailable\" not executed.");
                throw e;
            }
        } else {
            if (OPatchEnv.isUserSuppliedPatchIDs())
            {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs   = new Vector();

                // checkInstalledOneOffs fills the two vectors, splitting the supplied IDs into
                // installed and not installed, and returns an overall status.
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                                                                    installedPatchIDs, notInstalledPatchIDs);

                // On FAILED, an empty installed vector ends the check. Otherwise the missing IDs
                // are printed as skipped and only the installed ones go on. Example: IDs 1, 2, 3
                // with only 2 installed print [1, 3] and check 2.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // all are not present
                    if (installedPatchIDs.size() == 0)
                    {
                        OLogger.println("None of the given patches are present in the Oracle Home.");
                        return ;
                    }

                    // some are present
                    StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                    tbuf.append(notInstalledPatchIDs.toString());
                    OLogger.println(tbuf.toString());
                }
                else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    printTheResult(pRes,"\"checkSystemCommandAvailable\"");


                // patchLocs holds the filemap info location of each installed ID, at the same
                // index as inPatchIDs. In this mode the loop uses it only for its length and
                // builds each patch from inPatchIDs. A NOT_EXECUTED status above was printed but
                // still reaches this point.
                patchLocs = new String[installedPatchIDs.size()];
                for( int i =0; i < installedPatchIDs.size(); i++) {
                    patchLocs[i] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,(String)installedPatchIDs.elementAt(i));
                }
                inPatchIDs = installedPatchIDs;
                inSystem   = true;
            }
            else if (patchID[0] != null && !(patchID[0].equals("")))
            {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs    = new Vector();

                // The single rollback ID goes through the same inventory check as a one-element
                // array.
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchID, installedPatchIDs,
                                                                    notInstalledPatchIDs);
                // Here both FAILED and NOT_EXECUTED end the check, because there is no other patch
                // to fall back on. On FAILED, the missing ID is the first not-installed element.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // this patch is not present
                    OLogger.println("Patch "+notInstalledPatchIDs.elementAt(0)+" is not present in the Oracle Home.");
                    return ;
                }
                else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                {
                    printTheResult(pRes, "\"checkSystemCommandAvailable\"");
                    return;
                }

                patchLocs    = new String[1];
                // The filemap location fills patchLocs only so the loop runs once; the patch
                // itself is rebuilt from inPatchIDs.
                patchLocs[0] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                                                                (String) installedPatchIDs.elementAt(0));
                inPatchIDs = installedPatchIDs;
                inSystem   = true;
            }
            else
            {
                // Last fallback: the plain patch location, read as a directory by PatchObject.
                if ((patchLocation == null) || (patchLocation.equals("")))
                {
                    OLogger.println("\nPrereq \"checkSystemCommandAvailable\" not executed.");
                    OLogger.println("No patch location specified");
                    return;
                }
                patchLocs = new String[1];
                patchLocs[0] = patchLocation;
            }
        }

        // Each patch is checked on its own. In the inSystem case, index i reads inPatchIDs, which
        // has as many entries as patchLocs.
        for (int i =0; i < patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                pObj = null;
                if (! inSystem)
                    pObj = new PatchObject(patchLocs[i]);
                else
                    pObj = new PatchObject(oracleHomePath, (String) inPatchIDs.elementAt(i));
                if(!filteredSet.contains(pObj.getPatchID()))
                {
                    filteredSet.add(pObj.getPatchID());
                    // The one-off entry and the executable list are both derived from the patch
                    // for this home and checked together in one call.
                    OneOffEntry  oneOff = pObj.toOneOffEntry(oracleHomePath);
                    String [] executables = pObj.getExecutables(oracleHomePath);
                    PrereqResult resObj = PrereqAPI.checkSystemCommandAvailable(oracleHomePath, oneOff,executables);
                    printTheResult(resObj, "\"checkSystemCommandAvailable\" for patch "+pObj.getPatchID());
                }
            }
            catch(Exception e)
            {
                // A failure for one patch is logged with its exception text, and the loop moves
                // on.
                OLogger.println("Prereq \"checkSystemCommandAvailable\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
    }

    /** Executes checkConflictAmongPatches  */
    public static void checkconflictamongpatches(String oracleHomePath) throws Exception
    {
        ConflictOutput resObj = null;
        // Without base settings, the single patch location becomes a one-element OneOffEntry
        // array. With base settings, all parsed locations go to one conflict check together.
        if(!isBaseDirProvided() && !isPatchBaseFileProvided()) {
            String patchLocation = OPatchEnv.getPatchloc();
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("Prereq \"checkConflictAmongPatches\" not executed.");
                OLogger.println("No patch location specified.");
                return;
            }
            // Any exception here leaves resObj null, so after these messages printTheResult prints
            // nothing more.
            try
            {
                OneOffEntry [] oneOffEntries = new OneOffEntry[1];
                PatchObject patchObject = new PatchObject(patchLocation);
                oneOffEntries[0] = patchObject.toOneOffEntry(oracleHomePath);
                resObj = PrereqAPI.checkConflictAmongPatches(oracleHomePath, oneOffEntries);
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkConflictAmongPatches\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        } else {
            String [] patchLocs = null;
            try {
                // Parse exceptions are logged and rethrown, which ends this check and runall.
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkConflictAmongPatches\" not executed");
                throw e;
            }
            try
            {
                // filteredSet spans the whole loop, so locations sharing a patch ID keep only the
                // first in parse order. Example: /b/p1 and /b/p2 both with ID 100, plus /b/p3 with
                // ID 200, give two entries: 100 from p1 and 200.
                ArrayList filteredSet = new ArrayList();
                PatchObject pObj = null;
                ArrayList pObjsList = new ArrayList();
                for (int i =0; i < patchLocs.length; i++) {
                    // A single location that PatchObject cannot parse throws out of the loop. The
                    // conflict check is then skipped for all patches, not just that one.
                    pObj = new PatchObject(patchLocs[i]);
                    if(!filteredSet.contains(pObj.getPatchID()))
                    {
                        filteredSet.add(pObj.getPatchID());
                        pObjsList.add(pObj);
                    }
                }

                // Conversion to OneOffEntry happens only after the ID filter and keeps the list
                // order.
                OneOffEntry[] oneOffEntries = new OneOffEntry[pObjsList.size()];
                for ( int i =0; i < pObjsList.size(); i++ ) {
                    pObj = (PatchObject)pObjsList.get(i);
                    oneOffEntries[i] = pObj.toOneOffEntry(oracleHomePath);
                }
                resObj = PrereqAPI.checkConflictAmongPatches(oracleHomePath, oneOffEntries);
            } catch(Exception e) {
                OLogger.println("Prereq \"checkConflictAmongPatches\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
        // One line is printed for the whole set, or nothing if resObj stayed null.
        printTheResult(resObj, "\"checkConflictAmongPatches\"");
    }

    /** Executes checkConflictAgainstOH  */
    public static void checkconflictagainstoh(String oracleHomePath) throws Exception
    {
        ConflictOutput resObj = null;
        // Same gathering and ID filtering as checkconflictamongpatches; only the PrereqAPI call
        // and the printed name differ.
        if(!isBaseDirProvided() && !isPatchBaseFileProvided()) {
            String patchLocation = OPatchEnv.getPatchloc();
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("Prereq \"checkConflictAgainstOH\" not executed.");
                OLogger.println("No patch location specified.");
                return;
            }
            try
            {
                OneOffEntry [] oneOffEntries = new OneOffEntry[1];
                PatchObject patchObject = new PatchObject(patchLocation);
                oneOffEntries[0] = patchObject.toOneOffEntry(oracleHomePath);
                resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkConflictAgainstOH\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        } else {
            String [] patchLocs = null;
            try {
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkConflictAgainstOH\" not executed");
                throw e;
            }
            try
            {
                // The first location wins for each patch ID, as in the among-patches check, and
                // one unparsable location skips the whole check.
                ArrayList filteredSet = new ArrayList();
                PatchObject pObj = null;
                ArrayList pObjsList = new ArrayList();
                for (int i =0; i < patchLocs.length; i++) {
                    pObj = new PatchObject(patchLocs[i]);
                    if(!filteredSet.contains(pObj.getPatchID()))
                    {
                        filteredSet.add(pObj.getPatchID());
                        pObjsList.add(pObj);
                    }
                }

                OneOffEntry[] oneOffEntries = new OneOffEntry[pObjsList.size()];
                for ( int i =0; i < pObjsList.size(); i++ ) {
                    pObj = (PatchObject)pObjsList.get(i);
                    oneOffEntries[i] = pObj.toOneOffEntry(oracleHomePath);
                }
                resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
            } catch(Exception e) {
                OLogger.println("Prereq \"checkConflictAgainstOH\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
        // Nothing is printed when resObj stayed null after a failure above.
        printTheResult(resObj, "\"checkConflictAgainstOH\"");
    }

    /** Executes checkApplicable */
    public static void checkapplicable(String oracleHomePath) throws Exception
    {
        PrereqResult resObj = null;
        String [] patchLocs=null;
        // Gathers locations like checkpatchapplicableoncurrentplatform and rethrows parse
        // exceptions to runall.
        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkApplicable\" not executed.");
                throw e;
            }
        } else {
            patchLocs = new String[1];
            patchLocs[0] = OPatchEnv.getPatchloc();
            if (patchLocs[0] == null || patchLocs[0].equals(""))
            {
                OLogger.println("Prereq \"checkApplicable\" not executed.");
                OLogger.println("No patch location specified.");
                return;
            }
        }

        PatchObject pObj[] = null;
        for (int i =0; i < patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                // Each patch gets its own one-element array and its own printed line.
                pObj = new PatchObject[1];
                pObj[0] = new PatchObject(patchLocs[i]);
                if(!filteredSet.contains(pObj[0].getPatchID()))
                {
                    filteredSet.add(pObj[0].getPatchID());
                    resObj = PrereqAPI.checkApplicable(oracleHomePath, pObj);
                    printTheResult(resObj, "\"checkApplicable\" for patch "+pObj[0].getPatchID());
                }
            }
            catch(Exception e)
            {
                // The exception text is dropped, and the loop continues with the next location.
                OLogger.println("\nPrereq \"checkApplicable\" not executed");
                OLogger.println("Unable to create Patch Object. Check if the given patch location is correct.");
            }
        }
    }

    /** Executes checkRollback sid */
    public static void checkrollbacksid(String oracleHomePath)
    {
        // Works only on installed patches. The IDs come from the user-supplied list or the
        // rollback ID, and the installed vector filled by checkInstalledOneOffs drives the loop at
        // the end. Base settings and the patch location are not read.
        PrereqResult resObj = null;

        String [] patchID = new String[1];
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector installedPatchIDs = new Vector();
        Vector notInstalledPatchIDs = new Vector();
        StringBuffer tbuf = new StringBuffer();

        if (OPatchEnv.isUserSuppliedPatchIDs())
        {
            PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                                                                installedPatchIDs, notInstalledPatchIDs);
            // On FAILED with none installed the check ends. With some installed, the missing IDs
            // are printed and only the installed ones are checked. NOT_EXECUTED is printed, and
            // the method goes on.
            if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                // all are not present
                if (installedPatchIDs.size() == 0)
                {
                    OLogger.println("None of the given patches are present in the Oracle Home.");
                    return ;
                }

                // some are present
                tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                tbuf.append(notInstalledPatchIDs.toString());
                OLogger.println(tbuf.toString());
            }
            else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                printTheResult(pRes,"\"checkRollbackSid\"");
        }
        else if (patchID[0] == null || patchID[0].equals(""))
        {
            OLogger.println("Prereq \"checkRollbackSid\" not executed.");
            OLogger.println("No patchID specified.");
            return;
        }
        else
        {
            // The rollback ID is checked as a one-element array. On FAILED the missing ID is the
            // first not-installed element and the check ends, while NOT_EXECUTED is printed and
            // the method continues with whatever installedPatchIDs holds.
            PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchID, installedPatchIDs, notInstalledPatchIDs);
            if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OLogger.println("Patch "+notInstalledPatchIDs.elementAt(0)+" is not present in the Oracle Home.");
                return ;
            }
            else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                printTheResult(pRes, "\"checkRollbackSid\"");
        }

        HashSet sidInfo = OPatchEnv.getSidInformation();
        // If no SIDs were given, take the DB SIDs that run on the local node
        // or have no node assigned.
        if(sidInfo.size() == 0){
            // dbNodes is read at the same index as dbSids, so the two arrays are parallel, and an
            // empty node counts as local. Example: SIDs [A, B, C] on nodes [n1, n2, ""] with local
            // node n1 give {A, C}.
            String [] dbSids = OPatchEnv.getDBSIDs();
            String [] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            for(int i=0; i < dbSids.length; i++){
                if(dbNodes[i].equals(localNode) || dbNodes[i].equals("")) {
                    sidInfo.add(dbSids[i]);
                }
            }
        }

        // Each installed patch is rebuilt from the home's inventory by ID, not from a location.
        for (int i=0; i < installedPatchIDs.size(); i++)
        {
            PatchObject pObj[] = null;
            try
            {
                pObj = new PatchObject[1];
                pObj[0] = new PatchObject(oracleHomePath, (String)installedPatchIDs.elementAt(i));
                // Only online patches or patches with SQL-related actions are checked. Any other
                // patch gets an explanation instead of a result line.
                if ( !(pObj[0].isSqlRelatedActions()) && ( !(pObj[0].isOnlinePatch()) ) )
                {
                    OLogger.println("Prereq \"checkRollbackSid\" is not executed for the patch \""+pObj[0].getPatchID()+"\".");
                    OLogger.println("Patch \""+pObj[0].getPatchID()+"\" is neither an online patch nor has sql related actions.");
                }
                else
                {
                    // The same SID set goes with every patch.
                    resObj = PrereqAPI.checkRollbackSid(oracleHomePath, pObj[0], sidInfo, false);
                    printTheResult(resObj, "\"checkRollbackSid\" for patch "+pObj[0].getPatchID());
                }
            }
            catch(Exception e)
            {
                // The stack trace is logged before the messages, and the loop continues with the
                // next installed ID.
                OLogger.printStackTrace(e);
                OLogger.println("\nPrereq \"checkRollbackSid\" not executed");
                OLogger.println("\nUnable to create Patch Object. Check if the given patch is present in the Oracle Home.");
            }
        }
    }

    /** Executes checkRollbackable */
    public static void checkrollbackable(String oracleHomePath)
    {
        PrereqResult resObj = null;

        String [] patchID = new String[1];
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector notInstalledPatchIDs = new Vector();
        Vector installedPatchIDs    = new Vector();

        // Resolves IDs the same way as checkrollbacksid: the supplied list first, then the single
        // rollback ID. Without either, the check ends.
        if (OPatchEnv.isUserSuppliedPatchIDs())
        {
            PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                                                                installedPatchIDs, notInstalledPatchIDs);
            // On FAILED with none installed the check ends. Otherwise the skipped IDs are listed
            // and the installed ones go on to the loop.
            if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                // all are not present
                if (installedPatchIDs.size() == 0)
                {
                    OLogger.println("None of the given patches are present in the Oracle Home.");
                    return ;
                }

                // some are present
                StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                tbuf.append(notInstalledPatchIDs.toString());
                OLogger.println(tbuf.toString());
            }
            else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                printTheResult(pRes,"\"checkRollbackable\"");
        }
        else if (patchID[0] == null || patchID[0].equals(""))
        {
            OLogger.println("Prereq \"checkRollbackable\" not executed.");
            OLogger.println("No patchID specified.");
            return;
        }
        else
        {
            // On FAILED the one missing ID is reported and the check ends. NOT_EXECUTED is
            // printed, and the loop then runs over the filled vector.
            PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchID, installedPatchIDs,
                                                                notInstalledPatchIDs);
            if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OLogger.println("Patch "+notInstalledPatchIDs.elementAt(0)+" is not present in the Oracle Home.");
                return ;
            }
            else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                printTheResult(pRes,"\"checkRollbackable\"");
        }

        for (int i=0; i < installedPatchIDs.size(); i++)
        {
            PatchObject pObj [] = null;
            try
            {
                pObj = new PatchObject[1];
                // Each installed patch is rebuilt from the home by ID and checked alone.
                pObj[0] = new PatchObject(oracleHomePath, (String)installedPatchIDs.elementAt(i));
                resObj = PrereqAPI.checkRollbackable(oracleHomePath, pObj);
                printTheResult(resObj, "\"checkRollbackable\" for patch "+pObj[0].getPatchID());
            }
            catch(Exception e)
            {
                // The exception text is not printed, and the loop moves on.
                OLogger.println("\nPrereq \"checkRollbackable\" not executed");
                OLogger.println("Unable to create Patch Object. Check if the given patch is present in the Oracle Home.");
            }
        }
    }

    /** Executes checkActiveServices */
    public static void checkactiveservices(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkActiveServices(oracleHomePath);
        printTheResult(resObj, "\"checkActiveServices\"");
    }

    /** Executes checkActiveFilesAndExecutables */
    public static void checkactivefilesandexecutables(String oracleHomePath) throws Exception
    {
        // Patch sources and their order match checksystemcommandavailable: base settings, then
        // supplied IDs, then the rollback ID, then the patch location.
        PrereqResult resObj = null;
        PatchObject pObj = null;
        String [] patchLocs = null;
        String patchLocation = OPatchEnv.getPatchloc();
        String [] patchID = new String[1];
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector inPatchIDs = new Vector();
        boolean inSystem = false;

         if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                // Parse exceptions are rethrown after the message, which ends runall at this
                // check.
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("\nPrereq \"checkActiveFilesAndExecutables\" not executed.");
                throw e;
            }
        } else {

            if (OPatchEnv.isUserSuppliedPatchIDs())
            {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs    = new Vector();

                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                                                                    installedPatchIDs, notInstalledPatchIDs);

                // On FAILED, an empty installed vector ends the check. Otherwise the not-installed
                // IDs are printed as skipped and only installed ones are checked.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // all are not present
                    if (installedPatchIDs.size() == 0)
                    {
                        OLogger.println("None of the given patches are present in the Oracle Home.");
                        return ;
                    }

                    // some are present
                    StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                    tbuf.append(notInstalledPatchIDs.toString());
                    OLogger.println(tbuf.toString());
                }
                else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    printTheResult(pRes,"\"checkActiveFilesAndExecutables\"");


                // Filemap locations line up by index with inPatchIDs. In this mode only their
                // count is used, since patches are rebuilt from the home.
                patchLocs = new String[installedPatchIDs.size()];
                for( int i =0; i < installedPatchIDs.size(); i++)
                    patchLocs[i] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,(String)installedPatchIDs.elementAt(i));

                inPatchIDs = installedPatchIDs;
                inSystem   = true;
            }
            else if (patchID[0] != null && !(patchID[0].equals("")))
            {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs    = new Vector();

                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchID, installedPatchIDs,
                                                                    notInstalledPatchIDs);
                // For the single rollback ID, FAILED and NOT_EXECUTED both end the check.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // this patch is not present
                    OLogger.println("Patch "+notInstalledPatchIDs.elementAt(0)+" is not present in the Oracle Home.");
                    return ;
                }
                else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                {
                    printTheResult(pRes, "\"checkActiveFilesAndExecutables\"");
                    return;
                }

                patchLocs = new String[1];
                patchLocs[0] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, (String) installedPatchIDs.elementAt(0));
                inPatchIDs = installedPatchIDs;
                inSystem   = true;
            }
            else
            {
                // Last fallback: the plain patch location, which must be non-empty.
                if ((patchLocation == null) || patchLocation.equals(""))
                {
                    OLogger.println("\nPrereq \"checkActiveFilesAndExecutables\" not executed.");
                    OLogger.println("No patch location specified.");
                    return;
                }
                patchLocs = new String[1];
                patchLocs[0] = patchLocation;
            }
        }

        for (int i =0; i< patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                pObj = null;
                // inSystem chooses how the patch is built: from a location, or from the home and
                // an installed ID at the same index.
                if (! inSystem)
                    pObj = new PatchObject(patchLocs[i]);
                else
                    pObj = new PatchObject(oracleHomePath, (String) inPatchIDs.elementAt(i));
                if(!filteredSet.contains(pObj.getPatchID()))
                {
                    filteredSet.add(pObj.getPatchID());
                    resObj = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, pObj);
                    printTheResult(resObj, "\"checkActiveFilesAndExecutables\" for patch "+pObj.getPatchID());
                }
            }
                catch(Exception e)
            {
                OLogger.println("\nPrereq \"checkActiveFilesAndExecutables\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured:\n"+e.getMessage());
                // The exception is rethrown after the messages. One patch that cannot be built or
                // checked ends the loop and, under runall, every check after this one.
                throw e;
            }
        }
    }

    /** Executes checkIfOHLockedForPatching */
    public static void checkifohlockedforpatching(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkIfOHLockedForPatching(oracleHomePath);
        printTheResult(resObj, "\"checkIfOHLockedForPatching\"");
    }

    /** Utility method */
    public static ConflictMatrixOutput checkConflictAmongPatchesWithDetail(String oracleHomePath) throws Exception
    {
        // Returns the detailed conflict matrix instead of printing it. The result is null when no
        // location is given or building the patches fails, and parse exceptions propagate.
        ConflictMatrixOutput resObj = null;
        OneOffEntry [] oneOffEntries = null;
        if(!isBaseDirProvided() && !isPatchBaseFileProvided()) {
            String patchLocation = OPatchEnv.getPatchloc();
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkConflictAmongPatchesWithDetail\" not executed.");
                OLogger.println("No patch location specified.");
                return null;
            }
            try
            {
                // Without base settings, a one-element OneOffEntry array is built from the single
                // patch location.
                oneOffEntries = new OneOffEntry[1];
                PatchObject patchObject = new PatchObject(patchLocation);
                oneOffEntries[0] = patchObject.toOneOffEntry(oracleHomePath);
                resObj = PrereqAPI.checkConflictAmongPatchesWithDetail(oracleHomePath, oneOffEntries);
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkConflictAmongPatchesWithDetail\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        } else {
            String [] patchLocs = null;
            try {
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkConflictAmongPatchesWithDetail\" not executed");
                throw e;
            }
            try
            {
                // The ID filter spans the loop, so the first location per patch ID is kept, and
                // one unparsable location leaves the result null.
                ArrayList filteredSet = new ArrayList();
                PatchObject pObj = null;
                ArrayList pObjsList = new ArrayList();
                for (int i =0; i < patchLocs.length; i++) {
                    pObj = new PatchObject(patchLocs[i]);
                    if(!filteredSet.contains(pObj.getPatchID()))
                    {
                        filteredSet.add(pObj.getPatchID());
                        pObjsList.add(pObj);
                    }
                }

                oneOffEntries = new OneOffEntry[pObjsList.size()];
                for ( int i =0; i < pObjsList.size(); i++ ) {
                    pObj = (PatchObject)pObjsList.get(i);
                    oneOffEntries[i] = pObj.toOneOffEntry(oracleHomePath);
                }
                resObj = PrereqAPI.checkConflictAmongPatchesWithDetail(oracleHomePath, oneOffEntries);
            } catch(Exception e) {
                OLogger.println("Prereq \"checkConflictAmongPatchesWithDetail\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }

        // Null here means the reason was already logged above.
        return resObj;
    }

    /**  Executes checkConflictAmongPatchesWithDetail  */
    public static void checkconflictamongpatcheswithdetail(String oracleHomePath) throws Exception
    {
        // The detail result is printed only when non-null, through the same printTheResult used by
        // the plain checks.
        ConflictMatrixOutput resObj = checkConflictAmongPatchesWithDetail(oracleHomePath);
        if (resObj != null)
            printTheResult(resObj, "\"checkConflictAmongPatchesWithDetail\"");
    }

    /**  Executes checkConflictAgainstOHWithDetail  */
    public static void checkconflictagainstohwithdetail(String oracleHomePath) throws Exception
    {
        ConflictMatrixOutput resObj = null;
        OneOffEntry [] oneOffEntries = null;
        // Same gathering as checkConflictAmongPatchesWithDetail, but the result is printed here
        // instead of returned.
        if(!isBaseDirProvided() && !isPatchBaseFileProvided()) {
            String patchLocation = OPatchEnv.getPatchloc();
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkConflictAgainstOHWithDetail\" not executed.");
                OLogger.println("No patch location specified.");
                return;
            }
            try
            {
                oneOffEntries = new OneOffEntry[1];
                PatchObject patchObject = new PatchObject(patchLocation);
                oneOffEntries[0] = patchObject.toOneOffEntry(oracleHomePath);
                resObj = PrereqAPI.checkConflictAgainstOHWithDetail(oracleHomePath, oneOffEntries);
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkConflictAgainstOHWithDetail\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        } else {
            String [] patchLocs = null;
            try {
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("Prereq \"checkConflictAgainstOHWithDetail\" not executed");
                throw e;
            }
            try
            {
                // Duplicate patch IDs keep the first location, and any build failure skips the
                // whole detailed check.
                ArrayList filteredSet = new ArrayList();
                PatchObject pObj = null;
                ArrayList pObjsList = new ArrayList();
                for (int i =0; i < patchLocs.length; i++) {
                    pObj = new PatchObject(patchLocs[i]);
                    if(!filteredSet.contains(pObj.getPatchID()))
                    {
                        filteredSet.add(pObj.getPatchID());
                        pObjsList.add(pObj);
                    }
                }

                oneOffEntries = new OneOffEntry[pObjsList.size()];
                for ( int i =0; i < pObjsList.size(); i++ ) {
                    pObj = (PatchObject)pObjsList.get(i);
                    oneOffEntries[i] = pObj.toOneOffEntry(oracleHomePath);
                }
                resObj = PrereqAPI.checkConflictAgainstOHWithDetail(oracleHomePath, oneOffEntries);
            } catch(Exception e) {
                OLogger.println("Prereq \"checkConflictAgainstOHWithDetail\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
        // A null result prints nothing, leaving only the messages logged above.
        printTheResult(resObj, "\"checkConflictAgainstOHWithDetail\"");

    }

    /**  Executes checkCentralInventoryForOH   */
    public static void checkcentralinventoryforoh(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj  = PrereqAPI.checkCentralInventoryForOH(oracleHomePath);
        printTheResult(resObj,"\"checkCentralInventoryForOH\"");
    }

    /**  Executes checkCentralInventoryForRWSession   */
    public static void checkcentralinventoryforrwsession(String oracleHomePath)
    {
        // Home-only check; its result is printed as is.
        PrereqResult resObj  = PrereqAPI.checkCentralInventoryForRWSession(oracleHomePath);
        printTheResult(resObj, "\"checkCentralInventoryForRWSession\"");
    }

    /**   Executes checkRequiredLibs     */
    public static void checkrequiredlibs(String oracleHomePath)
    {
        // reqd jars
        String [] libs = PrereqResource.reqdLibs;
        // The required libraries get a full result line. The optional ones only add a warning on
        // FAILED, and any other optional result prints nothing.
        PrereqResult resObj = PrereqAPI.checkRequiredLibs(oracleHomePath,libs);
        printTheResult(resObj,"\"checkRequiredLibs\"");

        // optional jars
        String [] opLibs = PrereqResource.optionalLibs;
        PrereqResult opResObj = PrereqAPI.checkRequiredLibs(oracleHomePath,opLibs);

        // The warning text is fixed and does not list which optional library failed.
        if (opResObj.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            OLogger.println("WARNING: Prereq related jar \"OraPrereq.jar\" is not found.");
            OLogger.println("So, OPatch Prereqs cannot be invoked from OUI Prereq Checker.");
        }
    }

    /**    Executes checkSystemSpace     */
    public static void checksystemspace(String oracleHomePath) throws Exception
    {
        // Without base settings the single location is used. With them, all parsed locations are
        // checked in one call.
        if(!isBaseDirProvided() && !isPatchBaseFileProvided()) {
            String [] patchLocation = new String[1];
            patchLocation[0] = OPatchEnv.getPatchloc();
            if (patchLocation[0] == null || patchLocation[0].equals(""))
            {
                OLogger.println("\nPrereq \"checkSystemSpace\" no executed.");
                OLogger.println("No patch location specified.");
                return;
            }
            try
            {
                PatchObject pObj = new PatchObject(patchLocation[0]);
                OneOffEntry [] oneOff = new OneOffEntry[1];
                oneOff[0] = pObj.toOneOffEntry(oracleHomePath);
                // The patch location array goes along with the one-off entries, one location per
                // entry here.
                PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOff, patchLocation);
                printTheResult( resObj, "\"checkSystemSpace\"" );
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkSystemSpace\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        } else {
            String [] patchLocs = null;
            try {
                // Parse exceptions are logged and rethrown, which ends runall at this check.
                patchLocs = parseBaseDirListFile();
            } catch (Exception e) {
                OLogger.println("\nPrereq \"checkSystemSpace\" no executed.");
                throw e;
            }
            try
            {
                // The first location per patch ID is kept. Any location that PatchObject cannot
                // parse skips the whole space check.
                ArrayList filteredSet = new ArrayList();
                PatchObject pObj = null;
                ArrayList pObjsList = new ArrayList();
                for (int i =0; i < patchLocs.length; i++) {
                    pObj = new PatchObject(patchLocs[i]);
                    if(!filteredSet.contains(pObj.getPatchID()))
                    {
                        filteredSet.add(pObj.getPatchID());
                        pObjsList.add(pObj);
                    }
                }

                OneOffEntry[] oneOffEntries = new OneOffEntry[pObjsList.size()];
                for ( int i =0; i < pObjsList.size(); i++ ) {
                    pObj = (PatchObject)pObjsList.get(i);
                    oneOffEntries[i] = pObj.toOneOffEntry(oracleHomePath);
                }
                // patchLocs is passed as parsed, before the ID filter, so it can hold more entries
                // than oneOffEntries when locations share an ID.
                PrereqResult resObj = PrereqAPI.checkSystemSpace(oracleHomePath, oneOffEntries, patchLocs);
                printTheResult(resObj, "\"checkSystemSpace\"");
            } catch(Exception e) {
                OLogger.println("Prereq \"checkSystemSpace\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
    }

    /**  Executes checkRACNodeList */
    public static void checkracnodelist(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkRACNodeList(oracleHomePath);
        printTheResult(resObj, "\"checkRACNodeList\"");
    }

    /**  Executes checkForCRSHomeIfRAC */
    public static void checkforcrshomeifrac(String oracleHomePath)
    {
        // Home-only check; the result is printed as is.
        PrereqResult resObj = PrereqAPI.checkForCRSHomeIfRAC(oracleHomePath);
        printTheResult(resObj, "\"checkForCRSHomeIfRAC\"");
    }

    /**   Executes checkRemoteCopyAndRemove */
    public static void checkremotecopyandremove(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkRemoteCopyAndRemove(oracleHomePath);
        printTheResult(resObj, "\"checkRemoteCopyAndRemove\"");
    }

    /**   Executes checkRemoteCommandInvocable */
    public static void checkremotecommandinvocable(String oracleHomePath)
    {
        // Home-only check; the result is printed as is.
        PrereqResult resObj = PrereqAPI.checkRemoteCommandInvocable(oracleHomePath);
        printTheResult(resObj, "\"checkRemoteCommandInvocable\"");
    }

    /**   Executes checkPatchApplyDependents */
    public static void checkpatchapplydependents(String oracleHomePath)
    {
        String patchLocation = OPatchEnv.getPatchloc();
        PatchObject pObj = null;
        PatchObject pObjs[] = null;
        String [] patchLocs = null;
        // Like the patchset-update checks, this catches only the two I/O exceptions from parsing
        // and lets a RuntimeException escape.
        if (isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                 patchLocs = parseBaseDirListFile();
            } catch (FileNotFoundException e) {
                OLogger.println("File not found: "+getPatchBaseFile());
                return;
            } catch (IOException e) {
                OLogger.println("IOException occured: "+e.getMessage());
                return;
            }
        } else {
            if (patchLocation == null || patchLocation.equals(""))
            {
                OLogger.println("\nPrereq \"checkPatchApplyDependents\" not executed.");
                OLogger.println("No patch location specified");
                return;
            }
            patchLocs = new String[1];
            patchLocs[0] = patchLocation;
        }
        // Slots follow parse order. A location that fails to build is logged and its slot stays
        // null.
        pObjs = new PatchObject[patchLocs.length];
        for (int i =0; i < patchLocs.length; i++ ) {
            try
            {
                pObjs[i] = new PatchObject(patchLocs[i]);
            } catch(Exception e) {
                OLogger.println("Prereq \"checkPatchApplyDependents\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }

        try
        {
            // OPatchSessionHelper.getWlsPatchProfile runs once on the whole array before any
            // per-patch check. A RuntimeException there is logged with its trace and reported as a
            // failure of this check, which then stops.
            OPatchSessionHelper.getWlsPatchProfile(pObjs);
        }
        catch (RuntimeException re)
        {
            OLogger.printStackTrace(re);
            OLogger.println("Prereq \"checkPatchApplyDependents\" failed.");
            OLogger.println(re.getMessage());
            return;
        }

        // Each patch is checked alone as a one-element OneOffEntry array, and any exception for
        // one slot is logged before the loop continues.
        for (int i =0; i < pObjs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                pObj = pObjs[i];
                if(!filteredSet.contains(pObj.getPatchID()))
                {
                    filteredSet.add(pObj.getPatchID());
                    OneOffEntry [] oneOffs = new OneOffEntry[1];
                    oneOffs[0] = pObj.toOneOffEntry(oracleHomePath);
                    PrereqResult resObj = PrereqAPI.checkPatchApplyDependents(oracleHomePath, oneOffs);
                    printTheResult(resObj, "\"checkPatchApplyDependents\" for patch "+pObj.getPatchID());
                }
            }
            catch(Exception e)
            {
                OLogger.println("Prereq \"checkPatchApplyDependents\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }

        }
    }

    /** Executes checkPatchRollbackDependents */
    public static void checkpatchrollbackdependents(String oracleHomePath)
    {
        String [] patchIDs = null;
        // Only patch IDs are used here: the supplied list, or else the rollback ID. No patch is
        // looked up in the inventory first.
        if (OPatchEnv.isUserSuppliedPatchIDs())
        {
            patchIDs = OPatchEnv.getUserSuppliedPatchIDs();
        } else {
            patchIDs = new String[1];
            patchIDs[0] = OPatchEnv.getRollbackPatchid();

            if (patchIDs[0] == null || patchIDs[0].equals(""))
            {
                OLogger.println("Prereq \"checkPatchRollbackDependents\" not executed.");
                OLogger.println("No patchID specified.");
                return;
            }
        }

        for (int i=0; i < patchIDs.length; i++ )
        {
            try {
                // Each ID is checked in its own one-element array, so an exception affects only
                // that ID's line.
                final String [] p = new String[1];
                p[0] = patchIDs[i];
                PrereqResult resObj = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, p);
                printTheResult(resObj, "\"checkPatchRollbackDependents\" for patch "+patchIDs[i]);
            } catch (Exception e) {
                OLogger.println("Prereq \"checkPatchRollbackDependents\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured : "+e.getMessage());
            }
        }
    }

    /** Executes checkInstalledoneoffs */
    public static void checkinstalledoneoffs(String oracleHomePath)
    {
        String [] patchIDs = null;
        // IDs come from the supplied list, or from the rollback ID when no list was given.
        if (OPatchEnv.isUserSuppliedPatchIDs())
        {
            patchIDs = OPatchEnv.getUserSuppliedPatchIDs();
        }
        else
        {
            patchIDs = new String[1];
            patchIDs[0] = OPatchEnv.getRollbackPatchid();

            if (patchIDs[0] == null || patchIDs[0].equals(""))
            {
                OLogger.println("Prereq \"checkInstalledOneOffs\" not exected.");
                OLogger.println("No patchID specified.");
                return;
            }
        }
        // The vectors receive the split into installed and not installed, but only the overall
        // result is printed.
        Vector installedPatchIDs = new Vector();
        Vector notInstalledPatchIDs = new Vector();
        PrereqResult resObj = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);
        printTheResult(resObj, "\"checkInstalledOneOffs\"");
    }

    /** Executes checkstandalonehome */
    public static void checkstandalonehome(String oracleHomePath)
    {
        // Home-only check printed under its quoted name.
        PrereqResult resObj = PrereqAPI.checkStandAloneHome(oracleHomePath);
        printTheResult(resObj, "\"checkStandAloneHome\"");
    }

    /** Executes checkforinputvalues */
    public static void checkforinputvalues(String oracleHomePath) throws Exception
    {
            // Patch sources and their order match checksystemcommandavailable. Unlike it, all
            // resulting one-offs go to a single PrereqAPI call at the end.
            PrereqResult resObj = null;
        PatchObject pObj = null;
        String [] patchLocs = null;
        String patchLocation = OPatchEnv.getPatchloc();
        String [] patchID = new String[1];
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector inPatchIDs = new Vector();
        boolean inSystem = false;

        if(isBaseDirProvided()||isPatchBaseFileProvided()) {
            try {
                // Parse exceptions are rethrown after the message, which ends runall.
                patchLocs = parseBaseDirListFile();
            } catch (Exception e)
            {
                OLogger.println("\nPrereq \"checkForInputValues\" not executed.");
                throw e;
            }
        } else {

            if (OPatchEnv.isUserSuppliedPatchIDs())
            {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs    = new Vector();

                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                                                                    installedPatchIDs, notInstalledPatchIDs);

                // On FAILED with none installed the check ends. Otherwise the missing IDs are
                // listed and only installed ones are collected.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // all are not present
                    if (installedPatchIDs.size() == 0)
                    {
                        OLogger.println("None of the given patches are present in the Oracle Home.");
                        return ;
                    }

                    // some are present
                    StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                    tbuf.append(notInstalledPatchIDs.toString());
                    OLogger.println(tbuf.toString());
                }
                else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    printTheResult(pRes,"\"checkForInputValues\"");


                // Each filemap location sits at the index of its installed ID, and only the count
                // is used.
                patchLocs = new String[installedPatchIDs.size()];
                for( int i =0; i < installedPatchIDs.size(); i++) {
                    patchLocs[i] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,(String)installedPatchIDs.elementAt(i));
                }
                inPatchIDs = installedPatchIDs;
                inSystem   = true;
            }
            else if (patchID[0] != null && !(patchID[0].equals("")))
            {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs    = new Vector();

                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchID, installedPatchIDs,
                                                                    notInstalledPatchIDs);
                // For the single rollback ID, FAILED and NOT_EXECUTED both end the check.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    // this patch is not present
                    OLogger.println("Patch "+notInstalledPatchIDs.elementAt(0)+" is not present in the Oracle Home.");
                    return ;
                }
                else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                {
                    printTheResult(pRes, "\"checkForInputValues\"");
                    return;
                }

                patchLocs    = new String[1];
                patchLocs[0] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                                                                (String) installedPatchIDs.elementAt(0));
                inPatchIDs = installedPatchIDs;
                inSystem   = true;
            }
            else
            {
                if ( (patchLocation == null) || (patchLocation.equals("")) )
                {
                    OLogger.println("\nPrereq \"checkForInputValues\" not executed.");
                    OLogger.println("No patch location specified.");
                    return;
                }
                patchLocs = new String[1];
               patchLocs[0] = patchLocation;
            }
        }

            // Entries from every location that builds are collected. Failures are logged and
            // skipped, so the final call may get fewer entries than there are locations, or none.
            ArrayList oneOffsList = new ArrayList();
        for (int i =0; i< patchLocs.length; i++) {
            ArrayList filteredSet = new ArrayList();
            try
            {
                pObj = null;
                if (! inSystem)
                    pObj = new PatchObject(patchLocs[i]);
                else
                    pObj = new PatchObject(oracleHomePath, (String) inPatchIDs.elementAt(i));
                if(!filteredSet.contains(pObj.getPatchID()))
                {
                    filteredSet.add(pObj.getPatchID());
                    oneOffsList.add(pObj.toOneOffEntry(oracleHomePath));
                }
            }
            catch(Exception e)
            {
                OLogger.println("\nPrereq \"checkForInputValues\" not executed");
                OLogger.println("Unable to create Patch Object.\nException occured:\n"+e.getMessage());
            }
        }
        // toArray fills the presized array in list order.
        OneOffEntry [] oneoffs = new OneOffEntry[oneOffsList.size()];
        oneOffsList.toArray(oneoffs);
        resObj = PrereqAPI.checkForInputValues(oracleHomePath,oneoffs);
        printTheResult(resObj, "\"checkForInputValues\"");
    }

    /**  Executes checkDBInstanceUp  */
    public static void checkdbinstanceup(String oracleHomePath)
    {
        PrereqResult resObj = PrereqAPI.checkDBInstanceUp(oracleHomePath);
        printTheResult(resObj, "\"checkDBInstanceUp\"");
    }


    /**   Executes all the Prereqs     */
    public static void runall(String oracleHomePath) throws Exception
    {
        // Runs a fixed sequence. Checks that rethrow end the sequence, so a missing base file
        // parsed by checkapplicable stops every later check. Each base-aware check parses the base
        // settings again, so zips listed there are unpacked again on each call. checkrollbacksid
        // and checkpatchapplydependents are not in the list.
        checkapplicable(oracleHomePath);
        checkcentralinventoryforoh(oracleHomePath);
        checkcentralinventorylocation(oracleHomePath);
        checkconflictagainstoh(oracleHomePath);
        checkconflictagainstohwithdetail(oracleHomePath);
        checkconflictamongpatches(oracleHomePath);
        checkconflictamongpatcheswithdetail(oracleHomePath);
        checkactivefilesandexecutables(oracleHomePath);
        checkifohlockedforpatching(oracleHomePath);
        checkjdk(oracleHomePath);
        checkoraclehome(oracleHomePath);
        checkorainstlocation(oracleHomePath);
        checkouilocation(oracleHomePath);
        checkouiversioncompatible(oracleHomePath);
        checkpatchapplicableoncurrentplatform(oracleHomePath);
        checkpatchshiphome(oracleHomePath);
        checkrequiredlibs(oracleHomePath);
        checkrollbackable(oracleHomePath);
        checksystemcommandavailable(oracleHomePath);
        checksystemspace(oracleHomePath);
        checkuseradminprivilege(oracleHomePath);
        checkracnodelist(oracleHomePath);
        checkremotecommandinvocable(oracleHomePath);
        checkremotecopyandremove(oracleHomePath);
    }

    // check  - if  this directory has entries named like "etc" and "files"
    protected static boolean isValidPatchLoc(String loc) {
        // Matching is by substring, not by exact name. An entry containing "etc" sets hasEtc, one
        // containing "files" sets hasFile, and an entry containing both counts only as etc.
        // Example: entries [etc, files] give true, and [etc, readme.txt] give false.
        boolean hasEtc = false;
        boolean hasFile = false;
        File f = new File(loc);
        // An existing regular file is never taken as a patch directory.
        if(f.exists() && !f.isDirectory()) {
            return false;
        }
        String [] entries = f.list();
        for( int i=0; i < entries.length; i++ ) {
                String entry = entries[i];
                if(entry.indexOf("etc") != -1) {
                        hasEtc = true;
                } else if (entry.indexOf("files") != -1) {
                        hasFile = true;
                }
        }
        // Both kinds of entry must appear somewhere among the immediate children; nested contents
        // are not read.
        return hasEtc && hasFile;
    }


    // Parses the patch base directory or the patch base file given by the user
    // and returns the patch locations found there.
    // If the base directory is itself a patch directory, only that is returned.
    private static String [] parseBaseDirListFile() throws FileNotFoundException, IOException, RuntimeException {
        // The base directory is used when both base settings are given, and the file branch runs
        // only without one. The result lists patch directories as strings, with zips replaced by
        // their extracted top-level directories.
        String [] patchLocs = null;
        String [] tmpPatchLocs = null;
        boolean isBaseDirZipFile = false;

        if (isBaseDirProvided()) {
            String phBaseDir = getPatchBaseDir();
            File patchDir = new File(phBaseDir);

            if(!patchDir.isDirectory()) {
               // The .zip suffix is matched case-sensitively on the path as given.
               if(phBaseDir.endsWith(".zip")) {
                String extractLoc = OPatchEnv.getPatchUnzipLocation();
                isBaseDirZipFile = true;
                // A zipped base is unpacked into the patch unzip location, and its top-level
                // directory becomes the base. patchBaseDir is then overwritten with that path.
                // runall reaches this parser from several checks, so every later call in the same
                // run finds a directory and does not unpack the outer zip again. This call parses
                // the extracted directory as those calls do, so that all of them list the same.
                String topLevelDir = ZipUtilities.unzip(phBaseDir, extractLoc);
                // ZipUtilities.unzip returns the archive's top-level directory name, which is
                // joined to the extraction root to give the new base.
                String fullPath = extractLoc+File.separator+topLevelDir;
                patchDir = new File(fullPath);
                if(!patchDir.exists() || !patchDir.isDirectory()) {
                        throw new RuntimeException("Could not extract the given zip file");
                }
                // From here on the extracted directory is the patch base directory.
                patchBaseDir = fullPath;
                return parseBaseDirListFile();
            } else {
             // A base that exists but is neither a directory nor a .zip ends the parse.
             OLogger.println("The patch base location should be a directory or a zip file.");
                throw new RuntimeException("Invalid patch zip file.");
            }

        } else {
        // A zipped base reaches this test as its extracted directory, through the call above.
        String loc   = patchDir.getAbsolutePath();
        // A base that is itself a patch directory yields one location, its absolute path.
        // Otherwise its children are scanned.
        boolean isValidPatchLoc = isValidPatchLoc(loc);

        if(isValidPatchLoc) { // this is patch dir.
                String [] singlePatch = new String[1];
                singlePatch[0]    = loc;
                return singlePatch;
            }
        }
            // The names are sorted, so the locations, and with them the order of checks and which
            // location wins for a shared patch ID, follow name order. Example: [b.zip, a,
            // notes.txt] becomes [a, b.zip, notes.txt].
            tmpPatchLocs = patchDir.list();

            Arrays.sort(tmpPatchLocs);
            ArrayList al = new ArrayList();
            for ( int i=0; i < tmpPatchLocs.length; i++ )
            {
                // Children are joined to phBaseDir as given, not to its absolute path, so a
                // relative base yields relative locations.
                String pLoc = phBaseDir+File.separator+tmpPatchLocs[i];
                File pFile  = new File(pLoc);
            // Only a non-directory whose name ends in .zip is unpacked. Each child directory is
            // added without an isValidPatchLoc test.
            if(!pFile.isDirectory() && pLoc.endsWith(".zip")) {

                    String fullPath = null;
                    // A zipped base is parsed as its extracted directory (see above), so
                    // isBaseDirZipFile is false here and every zip goes to the patch unzip
                    // location: no base directory is written to.
                    if(isBaseDirZipFile) {
                        String topLevelDir = ZipUtilities.unzip(pLoc, phBaseDir);
                        fullPath = phBaseDir+File.separator+topLevelDir;
                    } else {
                        String extPath = OPatchEnv.getPatchUnzipLocation();
                        String topLevelDir = ZipUtilities.unzip(pLoc, extPath);
                        fullPath = extPath+File.separator+topLevelDir;
                    }

                    pFile = new File(fullPath);
                    // An archive whose extraction leaves no directory ends the whole parse, not
                    // just that entry.
                    if(!pFile.exists() || !pFile.isDirectory()) {
                        StringBuffer tBuff = new StringBuffer("The location ");
                            tBuff.append("\"");tBuff.append(pLoc);tBuff.append("\"");
                            tBuff.append(" is not a valid patch zip file. Its extraction ");
                            tBuff.append("did not create a directory.");
                            OLogger.println(tBuff.toString());
                        throw new RuntimeException(tBuff.toString());
                    }

                    // The extracted top-level directory takes the zip's place in the list.
                    al.add(fullPath);
                }
                else if (pFile.isDirectory()) {
                    al.add(pLoc);
                }
                else {
                    // A child that is neither a directory, a zip nor a regular file stops the
                    // whole parse.
                    if (!pFile.isFile()) {
                        StringBuffer tBuff = new StringBuffer("The location ");
                        tBuff.append("\"");tBuff.append(pLoc);tBuff.append("\"");
                        tBuff.append(" is not a directory or a valid patch zip file. ");
                        OLogger.println(tBuff.toString());
                        throw new RuntimeException("Invalid patch location.");
                    }
                    // plain files in the base directory are skipped
                    StringBuffer tBuff = new StringBuffer("Ignoring file ");
                    tBuff.append("\"");tBuff.append(pLoc);tBuff.append("\"");
                    tBuff.append(" in the patch directory. ");
                    // Ignored files go through printlnOnLog, while the errors above use println.
                    OLogger.printlnOnLog(tBuff.toString());
                }
            }
            patchLocs    = new String[al.size()];
            al.toArray(patchLocs);
        }
        else
        {
            BufferedReader br = null;
            try
            {
                File patchFile = new File(getPatchBaseFile());
                br = new BufferedReader(new FileReader(patchFile));
                ArrayList al = new ArrayList();
                String line;
                // Lines are taken exactly as read, with no trimming.
                for (line = br.readLine(); line != null; line = br.readLine())
                {
                    // skip duplicate and empty lines
                    if ((al.contains(line)) || (line.equals("")))
                    {
                        continue;
                    }
                    // The duplicate test compares the raw line with entries already stored. Each
                    // line must be a directory or a .zip path, and anything else ends the parse
                    // with a RuntimeException.
                    File pDir = new File(line);
                    if(!pDir.isDirectory()) {
                if( line.endsWith(".zip") ) {
                            String extractLoc = OPatchEnv.getPatchUnzipLocation();
                            String topLevelDir = ZipUtilities.unzip(line, extractLoc);
                            String fullPath = extractLoc+File.separator+topLevelDir;
                            pDir = new File(fullPath);
                            if(!pDir.exists() || !pDir.isDirectory()) {
                                StringBuffer tBuff = new StringBuffer("The location ");
                                    tBuff.append("\"");tBuff.append(line);tBuff.append("\"");
                                    tBuff.append(" is not a valid patch zip file. Its extraction ");
                                tBuff.append("did not create a directory.");
                                    OLogger.println(tBuff.toString());
                                throw new RuntimeException(tBuff.toString());
                            }
                            // After unzipping, the line is replaced by the extracted directory,
                            // which is what gets stored.
                            line = fullPath;
                        } else {
                            StringBuffer tBuff = new StringBuffer("The location ");
                        tBuff.append("\"");tBuff.append(line);tBuff.append("\"");
                        tBuff.append(" is not a directory or a valid patch zip file. ");
                            OLogger.println(tBuff.toString());
                            throw new RuntimeException("Invalid patch location.");
                        }
                    }
                    String  loc   = pDir.getAbsolutePath();
                    boolean isValidPatchLoc=isValidPatchLoc(loc);
                    // A line naming a patch directory is stored as written. A line naming a folder
                    // of patches adds each immediate subdirectory by absolute path and skips plain
                    // files. Example: /stage holding p1/, p2/ and list.txt adds /stage/p1 and
                    // /stage/p2.
                    if(isValidPatchLoc) { // this is patch dir.
                            al.add(line);
                    } else {
                        String [] subDirs = pDir.list();
                        // File.list returns null when the directory cannot be read, and the loop
                        // condition treats that as no entries.
                        for ( int i=0; (subDirs!=null && i < subDirs.length); i++ ) {
                            String entry = subDirs[i];
                            String eachSubEntry = loc+File.separator+entry;
                            File eachEntry = new File(eachSubEntry);
                            if(eachEntry.isDirectory()) {
                                al.add(eachSubEntry);
                            }
                        }
                    }
                }
            patchLocs = new String[al.size()];
            al.toArray(patchLocs);
            }
            finally
            {
                // The reader is closed whether the loop ends normally or a bad line throws.
                if (br != null)
                    br.close();
            }
        }
        // The caller gets locations in list order, with no patch-ID filtering done here.
        return patchLocs;
    }


    /** Sets the Patch Base Directory, where patch Location directories reside  */
    public static void phbasedir( String arg )
    {
        OLogger.debug(new StringBuffer("PQSession::phBaseDir()"));
        File fDir = new File( arg );
        // Only existence is checked here. Whether the path is a directory or a zip is decided
        // later by parseBaseDirListFile.
        if (fDir.exists())
        {
            patchBaseDir = arg;
            baseDir = true;
        }
        else
        {
            OLogger.println("The argument \""+arg+"\" does not exists." + "\n");
            try {
                // A rejected argument leaves baseDir false and is reported through
                // OPatchACL.setArgumentError with a new instance of this class. An
                // IllegalAccessException from that call is ignored.
                OPatchACL.setArgumentError( new PQSession(), "Patch base location is not valid." );
            } catch (IllegalAccessException ie) {
            }
        }
    }

    /** Sets the Patch Base File, which lists the patch locations  */
    public static void phbasefile( String arg )
    {
        OLogger.debug(new StringBuffer("PQSession::phBaseFile()"));
        File fFile = new File( arg );
        // The file must exist and be readable. Its lines are validated only when a check parses
        // it.
        if (fFile.exists() && fFile.canRead())
        {
            patchBaseFile = arg;
            phBaseFile    = true;
        }
        else
        {
            OLogger.println("The argument \""+arg+"\" does not exists or is not readable." + "\n");
            try {
                // A rejected file leaves phBaseFile false, so checks fall back to IDs or the patch
                // location. An IllegalAccessException from the error report is ignored.
                OPatchACL.setArgumentError( new PQSession(), "Patch base file is not valid." );
            } catch (IllegalAccessException ie) {
            }
        }
    }
}
