/*
 * Tests how the patch checks find their patches: a base folder of patches, a zip of that folder, a
 * folder that is itself a patch, a zipped patch and a list file of locations. Each test runs the
 * check through Sample.run and matches or counts the per-patch verdict lines in the output; one
 * test also reads the run's log for the note about a skipped file.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PatchModelTest
{
    /**
     * id is the patch as the output names it; a patch that fails to load is named by its full path
     * instead.
     */
    private static void assertShipHome(String out, String id, String verdict)
    {
        assertTrue(out, out.contains("Prereq \"checkPatchShipHome\" for patch " + id + " " + verdict + "."));
    }

    @Test
    public void baseDirChecksFoldersAndZipsAndFailsTheBrokenPatch() throws Exception
    {
        Sample s = new Sample();
        // Removing actions.xml breaks patch 2005, and notes.txt adds a plain file to the base that
        // is neither a folder nor a zip.
        s.sh("rm base/2005/etc/config/actions.xml && echo notes > base/notes.txt");
        String out = s.run("CheckPatchShipHome", "-phBaseDir", s.dir + "/base");
        assertShipHome(out, "2001", "passed");
        assertShipHome(out, s.dir + "/base/2005", "failed");
        assertTrue(out, out.contains("lacks [etc/config/actions.xml]"));
        assertShipHome(out, "2006", "passed");
        assertFalse(out, out.contains("notes.txt"));
        // The regex keeps the first non-space token after "Log file location: ", the log path;
        // (?s) lets .* span lines, and if the line is absent the whole output is left unchanged
        // and reading it as a path fails.
        String log = out.replaceAll("(?s).*Log file location: (\\S+).*", "$1");
        assertTrue(new String(Files.readAllBytes(Paths.get(log))).contains("Ignoring file \"" + s.dir + "/base/notes.txt\""));
    }

    @Test
    public void baseDirThatIsAPatchIsTheOnlyOne() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckPatchShipHome", "-phBaseDir", s.dir + "/patches/2003");
        assertShipHome(out, "2003", "passed");
        // Splitting on the name gives one more piece than it has occurrences, so length - 1 counts
        // the verdict lines: exactly one patch is found.
        assertEquals(1, out.split("checkPatchShipHome").length - 1);
    }

    @Test
    public void zippedBaseDirIsExtracted() throws Exception
    {
        Sample s = new Sample();
        // jar cfM writes a zip with no manifest, holding only the base folder.
        s.sh("jar cfM bundle.zip base");
        String out = s.run("CheckPatchShipHome", "-phBaseDir", s.dir + "/bundle.zip");
        assertShipHome(out, "2001", "passed");
        assertShipHome(out, "2005", "passed");
        assertShipHome(out, "2006", "passed");
        // runAll parses the base once a check: each parse lists the inner zip's patch once
        out = s.run("runAll", "-phBaseDir", s.dir + "/bundle.zip");
        assertEquals(out, 1, out.split("checkPatchShipHome\" for patch 2006").length - 1);
        // a zipped patch is the only patch, as its folder is
        s.sh("cd patches && jar cfM ../p2003.zip 2003");
        out = s.run("CheckPatchShipHome", "-phBaseDir", s.dir + "/p2003.zip");
        assertShipHome(out, "2003", "passed");
        assertFalse(out, out.contains("failed"));
    }

    @Test
    public void baseFileSkipsEmptyAndRepeatedLines() throws Exception
    {
        Sample s = new Sample();
        // The sample's base.txt lists the three patches; exactly three verdict lines show each one
        // is checked once, despite the empty and repeated lines the test name refers to.
        String out = s.run("CheckPatchShipHome", "-phBaseFile", s.dir + "/base.txt");
        assertShipHome(out, "2001", "passed");
        assertShipHome(out, "2005", "passed");
        assertShipHome(out, "2006", "passed");
        assertEquals(3, out.split("checkPatchShipHome").length - 1);
    }

    @Test
    public void baseFileLineThatIsNeitherFolderNorZipAborts() throws Exception
    {
        Sample s = new Sample();
        // Appending the list file's own path adds a location that is a text file, neither folder
        // nor zip, so the run aborts with exit code 1 before any check passes.
        s.sh("echo " + s.dir + "/base.txt >> base.txt");
        String out = s.run("CheckPatchShipHome", "-phBaseFile", s.dir + "/base.txt");
        assertTrue(out, out.contains("Invalid patch location."));
        assertFalse(out, out.contains("passed"));
        assertEquals(1, s.exit);
    }

    @Test
    public void installedOneOffsNamesTheMissingPatch() throws Exception
    {
        Sample s = new Sample();
        assertTrue(s.run("CheckInstalledOneOffs", "-id", "1001").contains("\"checkInstalledOneOffs\" passed."));
        String out = s.run("CheckInstalledOneOffs", "-id", "1001,3000");
        // The failure names only 3000; 1001 is installed, as the first run shows by passing.
        assertTrue(out, out.contains("\"checkInstalledOneOffs\" failed.\nPatches not installed in the Oracle home: [3000]"));
    }
}
