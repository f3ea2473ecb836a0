/*
 * Implements the prereq checks as static methods that derive a PrereqResult, or a ConflictOutput
 * for conflict checks, from the Oracle home, the central inventory, patch metadata, the process
 * table and external commands. Most checks gather problems into a list and turn it into one
 * verdict, so every problem found is reported rather than only the first. Unreadable input mostly
 * gives NOT_EXECUTED, while checkProductXML, checkOraInstLocation and
 * checkCentralInventoryLocation fail on it and the conflict and rollback-dependent checks can
 * throw. Helpers at the end read comps.xml, inventory/oneoffs, the central inventory through
 * OPatchEnv's pointer file, /proc and the PATH, and run commands with their output appended to the
 * log.
 */
package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.opatch.OLogger;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.XmlUtilities;

/**
 * The prereq checks. Each returns PASSED, FAILED with details that say what was found wrong, or
 * NOT_EXECUTED where its input cannot be read.
 */
public class PrereqAPI
{
    private PrereqAPI()
    {
    }

    // ---- results

    private static PrereqResult passed()
    {
        // Passing results carry empty details.
        return new PrereqResult(PrereqResult.ExecuteStatus.PASSED, "");
    }

    private static PrereqResult failed(String details)
    {
        return new PrereqResult(PrereqResult.ExecuteStatus.FAILED, details);
    }

    private static PrereqResult notExecuted(String details)
    {
        return new PrereqResult(PrereqResult.ExecuteStatus.NOT_EXECUTED, details);
    }

    /** PASSED when there is no problem, else FAILED with each problem on a line */
    private static PrereqResult verdict(List<String> problems)
    {
        // Problems are joined by newlines in the order they were added, e.g. two missing-file
        // messages make a two-line detail.
        return problems.isEmpty() ? passed() : failed(String.join("\n", problems));
    }

    // ---- the home and the central inventory

    public static PrereqResult checkOracleHome(String oracleHome)
    {
        File oh = new File(oracleHome);
        if (!oh.exists())
            return failed("The Oracle home " + oracleHome + " does not exist.");
        if (!oh.isDirectory())
            return failed("The Oracle home " + oracleHome + " is not a directory.");
        // Both read and write access are required, so a read-only home fails here.
        if (!oh.canRead() || !oh.canWrite())
            return failed("The Oracle home " + oracleHome + " is not readable and writable.");
        return passed();
    }

    public static PrereqResult checkJDK(String oracleHome)
    {
        File java = new File(oracleHome, "jdk/bin/java");
        if (!java.isFile())
            return failed("The JDK " + java + " does not exist.");
        // The exit status of "java -version" decides; a run that cannot start or outlasts run's
        // timeout gives -1 and so fails.
        if (run(java.getPath(), "-version") != 0)
            return failed("The JDK " + java + " cannot be run.");
        return passed();
    }

    public static PrereqResult checkOUILocation(String oracleHome)
    {
        File oui = new File(oracleHome, "oui");
        return oui.isDirectory() ? passed() : failed("The OUI location " + oui + " is not a directory.");
    }

    public static PrereqResult checkOUIVersionCompatible(String oracleHome)
    {
        File ini = new File(oracleHome, "oui/oraparam.ini");
        String version = null;
        // A missing or unreadable oraparam.ini is swallowed here and reported below as
        // NOT_EXECUTED through the null version.
        try (FileReader fr = new FileReader(ini))
        {
            Properties props = new Properties();
            props.load(fr);
            version = props.getProperty("OUI_VERSION");
        }
        catch (IOException e)
        {
        }
        if (version == null)
            return notExecuted("Unable to read OUI_VERSION from " + ini + ".");
        String[] have = version.trim().split("\\.");
        String[] need = PrereqResource.minOUIVersion.split("\\.");
        try
        {
            for (int i = 0; i < Math.max(have.length, need.length); i++)
            {
                int h = i < have.length ? Integer.parseInt(have[i]) : 0;
                int n = i < need.length ? Integer.parseInt(need[i]) : 0;
                // The first unequal part decides; equal versions fall through to the final
                // passed().
                if (h != n)
                    return h > n ? passed() : failed("The OUI version " + version
                        + " is lower than the lowest compatible version " + PrereqResource.minOUIVersion + ".");
            }
        }
        catch (NumberFormatException e)
        {
            return notExecuted("The OUI version \"" + version + "\" in " + ini + " is not a version number.");
        }
        return passed();
    }

    public static PrereqResult checkProductXML(String oracleHome)
    {
        try
        {
            // Only whether comps.xml parses matters; the map is discarded, and a missing or
            // malformed file gives FAILED rather than NOT_EXECUTED.
            installedComponents(oracleHome);
            return passed();
        }
        catch (Exception e)
        {
            return failed("The product file of the home cannot be read: " + e.getMessage());
        }
    }

    public static PrereqResult checkOraInstLocation(String invPtrLoc)
    {
        File ptr = new File(invPtrLoc);
        if (!ptr.isFile() || !ptr.canRead())
            return failed("The inventory pointer file " + invPtrLoc + " does not exist or is not readable.");
        // getCentralInvLoc returns null both for a file that cannot be loaded and for an empty or
        // absent inventory_loc.
        if (OPatchEnv.getCentralInvLoc(invPtrLoc) == null)
            return failed("The inventory pointer file " + invPtrLoc + " does not name inventory_loc.");
        return passed();
    }

    public static PrereqResult checkCentralInventoryLocation(String centralInvLoc)
    {
        // A null location is NOT_EXECUTED, and the message names the pointer file that OPatchEnv
        // currently resolves.
        if (centralInvLoc == null)
            return notExecuted("The central inventory location cannot be read from " + OPatchEnv.getInvPtrLoc() + ".");
        File inv = new File(centralInvLoc, "ContentsXML/inventory.xml");
        if (!inv.isFile() || !inv.canRead())
            return failed("The central inventory " + centralInvLoc + " has no readable " + inv + ".");
        return passed();
    }

    public static PrereqResult checkCentralInventoryForOH(String oracleHome)
    {
        try
        {
            // homeEntry matches by canonical path, so a symlinked or differently spelled home
            // still finds its entry.
            if (homeEntry(oracleHome) == null)
                return failed("The Oracle home " + oracleHome + " is not registered in the central inventory.");
            return passed();
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the central inventory: " + e.getMessage());
        }
    }

    public static PrereqResult checkCentralInventoryForRWSession(String oracleHome)
    {
        // The inventory is found through OPatchEnv's pointer file, not through the oracleHome
        // argument.
        String inv = OPatchEnv.getCentralInvLoc(OPatchEnv.getInvPtrLoc());
        if (inv == null)
            return notExecuted("The central inventory location cannot be read from " + OPatchEnv.getInvPtrLoc() + ".");
        // Write access is probed by creating and deleting a lock file; a lock that already exists
        // is taken as another session.
        File lock = new File(inv, "locks/writer.lock");
        if (lock.exists())
            return failed("The central inventory is locked by another session: " + lock + " exists.");
        try
        {
            // mkdir creates only the locks folder itself; its result is not checked, because
            // createNewFile then throws if the folder is absent.
            lock.getParentFile().mkdir();
            // Passes only when the file is both created and deleted; createNewFile returning false
            // or a failed delete falls through to FAILED.
            if (lock.createNewFile() && lock.delete())
                return passed();
        }
        catch (IOException e)
        {
        }
        return failed("Unable to open a read-write session on the central inventory: " + lock + " cannot be created.");
    }

    public static PrereqResult checkIfOHLockedForPatching(String oracleHome)
    {
        // Only the existence of .patch_storage/patch_locked decides; its content is not read.
        File lock = new File(oracleHome, ".patch_storage/patch_locked");
        return lock.exists() ? failed("The Oracle home is locked by a patch session: " + lock + " exists.") : passed();
    }

    public static PrereqResult checkRequiredLibs(String oracleHome, String[] libs)
    {
        ArrayList<String> missing = new ArrayList<String>();
        // Each library path is relative to the home, and each missing one is listed with its full
        // path.
        for (String lib : libs)
            if (!new File(oracleHome, lib).exists())
                missing.add(new File(oracleHome, lib).getPath());
        return missing.isEmpty() ? passed() : failed("Missing libraries: " + missing);
    }

    public static PrereqResult checkUserAdminPrivilege(String oracleHome)
    {
        String owner;
        try
        {
            // getOwner follows links, and a missing or unreadable path throws, giving
            // NOT_EXECUTED.
            owner = Files.getOwner(Paths.get(oracleHome)).getName();
        }
        catch (IOException e)
        {
            return notExecuted("Unable to read the owner of " + oracleHome + ": " + e.getMessage());
        }
        String user = System.getProperty("user.name");
        // The owner name and user.name are compared as exact strings.
        return owner.equals(user) ? passed()
            : failed("The Oracle home " + oracleHome + " is owned by " + owner + ", not by the current user " + user + ".");
    }

    public static PrereqResult checkStandAloneHome(String oracleHome)
    {
        try
        {
            Element home = homeEntry(oracleHome);
            if (home == null)
                return notExecuted("The Oracle home " + oracleHome + " is not registered in the central inventory.");
            // A HOME entry with any NODE element below it is a cluster home; CRS is compared
            // case-insensitively, and a missing attribute reads as empty and so not CRS.
            if (!nodes(home).isEmpty())
                return failed("The Oracle home is a cluster home, on the nodes " + nodes(home) + ".");
            if (home.getAttribute("CRS").equalsIgnoreCase("true"))
                return failed("The Oracle home is a CRS home.");
            return passed();
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the central inventory: " + e.getMessage());
        }
    }

    // ---- the patches to apply

    public static PrereqResult checkPatchShipHome(String[] patchLocations)
    {
        ArrayList<String> problems = new ArrayList<String>();
        for (String loc : patchLocations)
        {
            // Every location is checked, each giving one line that lists all of its missing parts,
            // e.g. [etc/config/actions.xml, files/].
            ArrayList<String> missing = new ArrayList<String>();
            for (String f : new String[] { "etc/config/inventory.xml", "etc/config/actions.xml" })
                if (!new File(loc, f).isFile())
                    missing.add(f);
            if (!new File(loc, "files").isDirectory())
                missing.add("files/");
            if (!missing.isEmpty())
                problems.add("The patch location " + loc + " lacks " + missing + ".");
        }
        return verdict(problems);
    }

    public static PrereqResult checkPatchApplicableOnCurrentPlatform(String oracleHome, PatchObject[] patches)
    {
        String aruId;
        try
        {
            Document props = XmlUtilities.parse(oracleHome + "/inventory/ContentsXML/oraclehomeproperties.xml");
            // The first ARU_ID element's trimmed text is the home's platform; with no such element
            // get(0) throws, which the catch turns into NOT_EXECUTED.
            aruId = XmlUtilities.elements(props, "ARU_ID").get(0).getTextContent().trim();
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the platform of the Oracle home: " + e);
        }
        ArrayList<String> problems = new ArrayList<String>();
        // Compared as exact strings with each platform id from inventory.xml, so a patch that
        // lists no platform fails.
        for (PatchObject p : patches)
            if (!p.getPlatforms().contains(aruId))
                problems.add("Patch " + p.getPatchID() + " is for the platforms " + p.getPlatforms()
                             + ", not for the home's platform " + aruId + ".");
        return verdict(problems);
    }

    public static PrereqResult checkApplicableProduct(String oracleHome, PatchObject patch)
    {
        HashMap<String, String> installed;
        try
        {
            installed = installedComponents(oracleHome);
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the products of the Oracle home: " + e.getMessage());
        }
        ArrayList<String> names = new ArrayList<String>();
        // The first installed component passes the check, so names ends up holding every component
        // only on failure; a patch with no component elements fails with [].
        for (Element c : patch.getComponents())
        {
            if (installed.containsKey(c.getAttribute("internal_name")))
                return passed();
            names.add(c.getAttribute("internal_name"));
        }
        return failed("None of the components " + names + " of patch " + patch.getPatchID() + " is installed in the Oracle home.");
    }

    public static PrereqResult checkPatchInventoryProductMatch(String oracleHome, PatchObject patch)
    {
        // Required components only, matched by name.
        return checkComponents(oracleHome, new PatchObject[] { patch }, false, false);
    }

    public static PrereqResult checkApplicable(String oracleHome, PatchObject[] patches)
    {
        // Required components, matched by name and exact version.
        return checkComponents(oracleHome, patches, false, true);
    }

    public static PrereqResult checkPatchsetUpdateComponents(String oracleHome, PatchObject[] patches)
    {
        // Only psu patches, with all of their components, matched by name.
        return checkComponents(oracleHome, patches, true, false);
    }

    /**
     * Each component of the patches must be installed in the home (at its version where
     * byVersion). psuOnly: only psu patches are checked, with all their components; otherwise
     * only the required (opt_req="R") components are. Null patches are passed over.
     */
    private static PrereqResult checkComponents(String oracleHome, PatchObject[] patches, boolean psuOnly, boolean byVersion)
    {
        HashMap<String, String> installed;
        try
        {
            installed = installedComponents(oracleHome);
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the products of the Oracle home: " + e.getMessage());
        }
        ArrayList<String> problems = new ArrayList<String>();
        for (PatchObject p : patches)
        {
            // Null patches are skipped, and in psuOnly mode so is any patch whose type is not
            // exactly "psu".
            if (p == null || (psuOnly && !p.getPatchType().equals("psu")))
                continue;
            for (Element c : p.getComponents())
            {
                String name = c.getAttribute("internal_name");
                String version = c.getAttribute("version");
                // Outside psuOnly mode a component without opt_req="R" is ignored, including one
                // that has no opt_req attribute.
                if (!psuOnly && !c.getAttribute("opt_req").equals("R"))
                    continue;
                if (!installed.containsKey(name))
                    problems.add("Patch " + p.getPatchID() + " needs the component " + name + ", which is not installed.");
                else if (byVersion && !installed.get(name).equals(version))
                    problems.add("Patch " + p.getPatchID() + " needs " + name + " " + version
                                 + ", the Oracle home has " + installed.get(name) + ".");
            }
        }
        return verdict(problems);
    }

    public static PrereqResult checkPatchsetUpdateCompatible(String oracleHome, PatchObject[] patches)
    {
        ArrayList<PatchObject> installed;
        try
        {
            installed = installedPatches(oracleHome);
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the installed patches: " + e.getMessage());
        }
        ArrayList<String> problems = new ArrayList<String>();
        for (PatchObject p : patches)
        {
            if (p == null || !p.getPatchType().equals("psu"))
                continue;
            for (PatchObject i : installed)
            {
                if (!i.getPatchType().equals("psu"))
                    continue;
                // Every bug of each installed psu must be in the new psu: installed bugs [1,2,3]
                // against new [2,3,4] leave [1], one problem line per installed psu that leaves
                // any.
                ArrayList<String> missing = new ArrayList<String>(i.getBugs());
                missing.removeAll(p.getBugs());
                if (!missing.isEmpty())
                    problems.add("Patch set update " + p.getPatchID() + " lacks the bugs " + missing
                                 + " of the installed patch set update " + i.getPatchID() + ".");
            }
        }
        return verdict(problems);
    }

    public static PrereqResult checkSystemSpace(String oracleHome, OneOffEntry[] oneOffs, String[] patchLocations)
    {
        File oh = new File(oracleHome);
        if (!oh.isDirectory())
            return notExecuted("The Oracle home " + oracleHome + " is not a directory.");
        // Needed space is the size of each patch's files folder plus the current size of each home
        // file the patches touch; files not yet present add nothing.
        long needed = 0;
        for (String loc : patchLocations)
            needed += size(new File(loc, "files"));
        for (OneOffEntry e : oneOffs)
            for (String f : e.getFiles())
                if (new File(f).isFile())
                    needed += new File(f).length();
        // Usable space of the file system holding the home, which the test above ensures is a
        // directory.
        long usable = oh.getUsableSpace();
        return usable >= needed ? passed()
            : failed("The patches need " + needed + " bytes, the file system of the Oracle home has " + usable + " bytes free.");
    }

    public static PrereqResult checkSystemCommandAvailable(String oracleHome, OneOffEntry oneOff, String[] executables)
    {
        TreeSet<String> needed = new TreeSet<String>();
        // Archive actions need ar and make actions need make; fuser is added whenever executables
        // is non-empty, and the TreeSet sorts the names and drops duplicates.
        for (Element a : oneOff.getPatch().getActions())
            if (a.getTagName().equals("archive"))
                needed.add("ar");
            else if (a.getTagName().equals("make"))
                needed.add("make");
        if (executables.length > 0)
            needed.add("fuser");
        ArrayList<String> missing = new ArrayList<String>();
        for (String cmd : needed)
            if (!onPath(cmd))
                missing.add(cmd);
        return missing.isEmpty() ? passed()
            : failed("Patch " + oneOff.getPatchID() + " needs commands that are not on the PATH: " + missing);
    }

    public static PrereqResult checkForInputValues(String oracleHome, OneOffEntry[] oneOffs)
    {
        TreeSet<String> unset = new TreeSet<String>();
        for (OneOffEntry e : oneOffs)
            for (String name : e.getPatch().getVariables())
                if (!name.equals("ORACLE_HOME") && System.getenv(name) == null)
                    unset.add(name);
        return unset.isEmpty() ? passed()
            : failed("The patch actions use variables that are not set in the environment: " + unset);
    }

    public static PrereqResult checkPatchApplyDependents(String oracleHome, OneOffEntry[] oneOffs)
    {
        // The profile that getWlsPatchProfile last recorded; if none was recorded in this run it
        // is empty, and each prerequisite must then be installed.
        HashSet<String> profile = OPatchSessionHelper.getPatchProfile();
        ArrayList<String> problems = new ArrayList<String>();
        for (OneOffEntry e : oneOffs)
            for (String id : e.getPatch().getPrereqPatches())
                if (!isInstalled(oracleHome, id) && !profile.contains(id))
                    problems.add("Patch " + e.getPatchID() + " needs patch " + id + ", which is neither installed nor applied with it.");
        return verdict(problems);
    }

    // ---- conflicts

    public static ConflictOutput checkConflictAgainstOH(String oracleHome, OneOffEntry[] oneOffs) throws Exception
    {
        // Each patch to apply is paired with each installed patch; an installed patch that cannot
        // be read throws out of the check.
        return report(new ConflictOutput(pairs(oneOffs, installedEntries(oracleHome))));
    }

    public static ConflictMatrixOutput checkConflictAgainstOHWithDetail(String oracleHome, OneOffEntry[] oneOffs) throws Exception
    {
        return report(new ConflictMatrixOutput(pairs(oneOffs, installedEntries(oracleHome))));
    }

    public static ConflictOutput checkConflictAmongPatches(String oracleHome, OneOffEntry[] oneOffs)
    {
        // Each patch is paired once with each later one, so n patches give n(n-1)/2 rows.
        return report(new ConflictOutput(pairs(oneOffs, null)));
    }

    public static ConflictMatrixOutput checkConflictAmongPatchesWithDetail(String oracleHome, OneOffEntry[] oneOffs)
    {
        return report(new ConflictMatrixOutput(pairs(oneOffs, null)));
    }

    /** A passing conflict result is printed here: printTheResult prints details only on failure */
    private static <T extends PrereqResult> T report(T result)
    {
        if (result.getResult() == PrereqResult.ExecuteStatus.PASSED)
            OLogger.println(result.toString());
        return result;
    }

    /**
     * Pairs each patch with each other one (others null) or with each of others, as rows of
     * { patch, other, relation, common paths } (see ConflictOutput).
     */
    private static ArrayList<String[]> pairs(OneOffEntry[] patches, OneOffEntry[] others)
    {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < patches.length; i++)
        {
            // With others null only the patches after i are taken, so each unordered pair appears
            // once and no patch meets itself: for A, B, C the rows are A-B, A-C, B-C.
            OneOffEntry[] with = others != null ? others : Arrays.copyOfRange(patches, i + 1, patches.length);
            for (OneOffEntry b : with)
            {
                OneOffEntry a = patches[i];
                // Common paths are the normalized path strings present in both lists; retainAll
                // keeps a's order and duplicates.
                ArrayList<String> common = new ArrayList<String>(a.getFiles());
                common.retainAll(b.getFiles());
                // No shared path gives none; otherwise superset is tested first, so equal bug
                // lists give superset, then subset, else conflict. E.g. a fixing [1,2] and b
                // fixing [2] on a shared file: superset.
                String relation = common.isEmpty() ? "none"
                    : a.getBugs().containsAll(b.getBugs()) ? "superset"
                    : b.getBugs().containsAll(a.getBugs()) ? "subset" : "conflict";
                rows.add(new String[] { a.getPatchID(), b.getPatchID(), relation, common.toString() });
            }
        }
        return rows;
    }

    // ---- installed patches and rollback

    public static PrereqResult checkInstalledOneOffs(String oracleHome, String[] patchIDs, Vector installed, Vector notInstalled)
    {
        // Each ID is appended to exactly one of the caller's vectors, which are not cleared first,
        // so the caller gets the split.
        for (String id : patchIDs)
            (isInstalled(oracleHome, id) ? installed : notInstalled).add(id);
        return notInstalled.isEmpty() ? passed() : failed("Patches not installed in the Oracle home: " + notInstalled);
    }

    public static PrereqResult checkRollbackable(String oracleHome, PatchObject[] patches)
    {
        ArrayList<String> problems = new ArrayList<String>();
        for (PatchObject p : patches)
        {
            // Rollback needs the backup folder .patch_storage/<ID>; only its existence is tested.
            File saved = new File(oracleHome, ".patch_storage/" + p.getPatchID());
            if (!saved.isDirectory())
                problems.add("Patch " + p.getPatchID() + " cannot be rolled back: " + saved + " does not exist.");
        }
        return verdict(problems);
    }

    public static PrereqResult checkPatchRollbackDependents(String oracleHome, String[] patchIDs) throws Exception
    {
        ArrayList<String> problems = new ArrayList<String>();
        // Every installed patch is parsed, so an unreadable one throws out of the check; an
        // installed patch does not count as depending on itself.
        for (PatchObject i : installedPatches(oracleHome))
            for (String id : patchIDs)
                if (!i.getPatchID().equals(id) && i.getPrereqPatches().contains(id))
                    problems.add("The installed patch " + i.getPatchID() + " needs patch " + id + ".");
        return verdict(problems);
    }

    /** PQSession passes false for option; no rule of this check reads it */
    public static PrereqResult checkRollbackSid(String oracleHome, PatchObject patch, HashSet sids, boolean option)
    {
        // An empty SID set fails at once, before any instance is read.
        if (sids.isEmpty())
            return failed("No SID is given for patch " + patch.getPatchID() + ", and the Oracle home has no instance.");
        // Instances come from the home set in OPatchEnv, not from the oracleHome argument.
        List<String> instances = Arrays.asList(OPatchEnv.getDBSIDs());
        ArrayList<String> problems = new ArrayList<String>();
        // The TreeSet sorts the SIDs so that the problem lines come in order; its elements must be
        // mutually comparable, as Strings are.
        for (Object sid : new TreeSet<Object>(sids))
            if (!instances.contains(sid))
                problems.add("SID " + sid + " is not an instance of the Oracle home " + instances + ".");
        return verdict(problems);
    }

    // ---- processes

    public static PrereqResult checkActiveServices(String oracleHome)
    {
        String root;
        try
        {
            // The trailing slash keeps /u01/db from matching /u01/db2; the prefix test is against
            // each process's exe link target from /proc.
            root = new File(oracleHome).getCanonicalPath() + "/";
        }
        catch (IOException e)
        {
            return notExecuted("Unable to resolve " + oracleHome + ": " + e.getMessage());
        }
        ArrayList<String> problems = new ArrayList<String>();
        // A process whose exe could not be read has an empty path and does not match.
        for (String[] p : processes())
            if (p[1].startsWith(root))
                problems.add("Process " + p[0] + " runs " + p[1] + ".");
        return verdict(problems);
    }

    public static PrereqResult checkActiveFilesAndExecutables(String oracleHome, PatchObject patch)
    {
        if (!onPath("fuser"))
            return notExecuted("The command fuser is not on the PATH.");
        TreeSet<String> files = new TreeSet<String>();
        for (String f : patch.toOneOffEntry(oracleHome).getFiles()) // an archive member's file is its archive
            files.add(new File(f).isFile() ? f : new File(f).getParent());
        files.addAll(Arrays.asList(patch.getExecutables(oracleHome)));
        ArrayList<String> problems = new ArrayList<String>();
        for (String f : files)
            if (new File(f).isFile() && run("fuser", f) == 0)
                problems.add("The file " + f + " is in use.");
        return verdict(problems);
    }

    public static PrereqResult checkDBInstanceUp(String oracleHome)
    {
        // Instances come from the dbs/init<SID>.ora names of the home set in OPatchEnv; none gives
        // NOT_EXECUTED.
        String[] sids = OPatchEnv.getDBSIDs();
        if (sids.length == 0)
            return notExecuted("The Oracle home has no database instance (dbs/init<SID>.ora).");
        HashSet<String> names = new HashSet<String>();
        // Instances are matched against argv[0], not the executable path: one counts as up when
        // some process's argv[0] equals ora_pmon_<SID>.
        for (String[] p : processes())
            names.add(p[2]);
        ArrayList<String> problems = new ArrayList<String>();
        for (String sid : sids)
            if (!names.contains("ora_pmon_" + sid))
                problems.add("The instance " + sid + " is down: no ora_pmon_" + sid + " process runs.");
        return verdict(problems);
    }

    // ---- cluster

    public static PrereqResult checkRACNodeList(String oracleHome)
    {
        try
        {
            Element home = homeEntry(oracleHome);
            if (home == null)
                return notExecuted("The Oracle home " + oracleHome + " is not registered in the central inventory.");
            ArrayList<String> nodes = nodes(home);
            // A home without nodes passes; otherwise the local host name must appear exactly in
            // the node list.
            if (!nodes.isEmpty() && !nodes.contains(OPatchEnv.getLocalNode()))
                return failed("The node list " + nodes + " of the Oracle home does not hold the local node " + OPatchEnv.getLocalNode() + ".");
            return passed();
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the central inventory: " + e.getMessage());
        }
    }

    public static PrereqResult checkForCRSHomeIfRAC(String oracleHome)
    {
        try
        {
            Element home = homeEntry(oracleHome);
            if (home == null)
                return notExecuted("The Oracle home " + oracleHome + " is not registered in the central inventory.");
            if (nodes(home).isEmpty())
                return passed();
            // Any HOME entry in the inventory marked CRS="true" satisfies the check, whatever home
            // it is.
            for (Element h : XmlUtilities.elements(centralInventory(), "HOME"))
                if (h.getAttribute("CRS").equalsIgnoreCase("true"))
                    return passed();
            return failed("The Oracle home is a cluster home, and the central inventory has no CRS home.");
        }
        catch (Exception e)
        {
            return notExecuted("Unable to read the central inventory: " + e.getMessage());
        }
    }

    public static PrereqResult checkRemoteCommandInvocable(String oracleHome)
    {
        ArrayList<String> nodes;
        try
        {
            nodes = remoteNodes(oracleHome);
        }
        catch (Exception e)
        {
            return notExecuted(e.getMessage());
        }
        ArrayList<String> problems = new ArrayList<String>();
        // Runs the shell words, the node and "true" for each remote node, e.g. a setting "ssh -o
        // BatchMode=yes" and node n2 run ssh, -o, BatchMode=yes, n2, true; a nonzero exit is a
        // problem, and no remote node means PASSED.
        for (String node : nodes)
            if (run(command(OPatchEnv.getRemoteShell(), node, "true")) != 0)
                problems.add("The remote shell " + OPatchEnv.getRemoteShell() + " cannot run a command on node " + node + ".");
        return verdict(problems);
    }

    public static PrereqResult checkRemoteCopyAndRemove(String oracleHome)
    {
        ArrayList<String> nodes;
        File tmp;
        try
        {
            nodes = remoteNodes(oracleHome);
            tmp = File.createTempFile("opatchprereq_copy", ".tmp");
        }
        catch (Exception e)
        {
            return notExecuted(e.getMessage());
        }
        // The remote file reuses the local temporary file's name under /tmp.
        String dest = "/tmp/remote_" + tmp.getName();
        ArrayList<String> problems = new ArrayList<String>();
        for (String node : nodes)
        {
            // The remove is tried only after a successful copy, so each node adds at most one
            // problem.
            if (run(command(OPatchEnv.getRemoteCopy(), tmp.getPath(), node + ":" + dest)) != 0)
                problems.add("The remote copy " + OPatchEnv.getRemoteCopy() + " cannot copy a file to node " + node + ".");
            else if (run(command(OPatchEnv.getRemoteShell(), node, "rm -f " + dest)) != 0)
                problems.add("The remote shell " + OPatchEnv.getRemoteShell() + " cannot remove a file on node " + node + ".");
        }
        // The local temporary file is deleted after all nodes; the remote copies were removed node
        // by node.
        tmp.delete();
        return verdict(problems);
    }

    /** The words of a command setting (the remote shell or copy), followed by the arguments */
    private static String[] command(String setting, String... args)
    {
        ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(setting.split("\\s+")));
        cmd.addAll(Arrays.asList(args));
        return cmd.toArray(new String[0]);
    }

    /** The nodes of the home's node list other than the local one */
    private static ArrayList<String> remoteNodes(String oracleHome) throws Exception
    {
        Element home = homeEntry(oracleHome);
        if (home == null)
            throw new Exception("The Oracle home " + oracleHome + " is not registered in the central inventory.");
        ArrayList<String> nodes = nodes(home);
        // Removes one occurrence of the local host name from the fresh list that nodes built.
        nodes.remove(OPatchEnv.getLocalNode());
        return nodes;
    }

    // ---- reading the home, the inventory and the system

    /** Component name to version, from the home's comps.xml */
    private static HashMap<String, String> installedComponents(String oracleHome) throws Exception
    {
        Document comps = XmlUtilities.parse(oracleHome + "/inventory/ContentsXML/comps.xml");
        HashMap<String, String> installed = new HashMap<String, String>();
        // A later COMP with the same NAME replaces the version of an earlier one.
        for (Element c : XmlUtilities.elements(comps, "COMP"))
            installed.put(c.getAttribute("NAME"), c.getAttribute("VER"));
        return installed;
    }

    private static boolean isInstalled(String oracleHome, String patchID)
    {
        return new File(OPatchEnv.getPatchFilemapInfoLoc(oracleHome, patchID)).isDirectory();
    }

    /** The patches installed in the home, in name order */
    private static ArrayList<PatchObject> installedPatches(String oracleHome) throws Exception
    {
        ArrayList<PatchObject> list = new ArrayList<PatchObject>();
        // list returns null when the folder is missing or unreadable, which is taken as no
        // installed patch.
        String[] ids = new File(oracleHome, "inventory/oneoffs").list();
        if (ids == null)
            return list;
        // Sorted so that patches, and the rows and problems built from them, come in name order.
        Arrays.sort(ids);
        for (String id : ids)
            list.add(new PatchObject(oracleHome, id));
        return list;
    }

    private static OneOffEntry[] installedEntries(String oracleHome) throws Exception
    {
        ArrayList<PatchObject> installed = installedPatches(oracleHome);
        OneOffEntry[] entries = new OneOffEntry[installed.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = installed.get(i).toOneOffEntry(oracleHome);
        return entries;
    }

    private static Document centralInventory() throws Exception
    {
        // Each call rereads the pointer file and parses inventory.xml again.
        String inv = OPatchEnv.getCentralInvLoc(OPatchEnv.getInvPtrLoc());
        if (inv == null)
            throw new Exception("The inventory pointer file " + OPatchEnv.getInvPtrLoc() + " cannot be read.");
        return XmlUtilities.parse(inv + "/ContentsXML/inventory.xml");
    }

    /** The central inventory's HOME entry of the home, or null */
    private static Element homeEntry(String oracleHome) throws Exception
    {
        // Both sides are canonicalized, so symlinks, "." segments and trailing slashes do not
        // prevent a match; the first matching HOME entry is returned.
        String path = new File(oracleHome).getCanonicalPath();
        for (Element h : XmlUtilities.elements(centralInventory(), "HOME"))
            if (new File(h.getAttribute("LOC")).getCanonicalPath().equals(path))
                return h;
        return null;
    }

    /** The NODE names of a HOME entry: none for a home that is not a cluster home */
    private static ArrayList<String> nodes(Element home)
    {
        ArrayList<String> nodes = new ArrayList<String>();
        // getElementsByTagName finds NODE elements at any depth below the HOME entry.
        for (Element n : XmlUtilities.elements(home, "NODE"))
            nodes.add(n.getAttribute("NAME"));
        return nodes;
    }

    private static long size(File f)
    {
        // Sums the sizes of regular files recursively; a missing path gives 0.
        long total = f.isFile() ? f.length() : 0;
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            total += size(children[i]);
        return total;
    }

    private static boolean onPath(String command)
    {
        // A command counts as present when some PATH folder holds an executable file of that name.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            if (new File(dir, command).canExecute())
                return true;
        return false;
    }

    /** Runs the command, its output going to the log; returns its exit code, -1 when it cannot run */
    private static int run(String... command)
    {
        try
        {
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            // Error output is merged into standard output, which is appended to the log file or
            // discarded when no log file was created.
            pb.redirectOutput(OLogger.getLogFile() == null ? ProcessBuilder.Redirect.DISCARD
                              : ProcessBuilder.Redirect.appendTo(new File(OLogger.getLogFile())));
            Process p = pb.start();
            // A command still running after 120 seconds is killed and reported as -1, as are one
            // that cannot start and an interrupted wait.
            if (p.waitFor(120, TimeUnit.SECONDS))
                return p.exitValue();
            p.destroyForcibly();
        }
        catch (IOException | InterruptedException e)
        {
            OLogger.printlnOnLog("Unable to run " + Arrays.toString(command) + ": " + e.getMessage());
        }
        return -1;
    }

    /** The running processes, each as { pid, executable, argv[0] } */
    private static ArrayList<String[]> processes()
    {
        ArrayList<String[]> list = new ArrayList<String[]>();
        File[] procs = new File("/proc").listFiles();
        for (int i = 0; procs != null && i < procs.length; i++)
        {
            // Only the numeric entries of /proc are processes.
            if (!procs[i].getName().matches("\\d+"))
                continue;
            String exe = "";
            String argv0 = "";
            try
            {
                // exe and argv0 stay empty when unreadable, e.g. for another user's process or one
                // that exits meanwhile.
                exe = Files.readSymbolicLink(new File(procs[i], "exe").toPath()).toString();
            }
            catch (IOException | UnsupportedOperationException e)
            {
            }
            try
            {
                // cmdline holds the arguments separated by NUL bytes, so the part before the first
                // NUL is argv[0].
                argv0 = new String(Files.readAllBytes(new File(procs[i], "cmdline").toPath())).split("\0")[0];
            }
            catch (IOException e)
            {
            }
            list.add(new String[] { procs[i].getName(), exe, argv0 });
        }
        return list;
    }
}
