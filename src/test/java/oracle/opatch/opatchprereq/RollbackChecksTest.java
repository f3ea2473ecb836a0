/*
 * Tests the checks run before rolling patches back, each given a patch id list with -id: a patch's
 * storage folder must exist, ids not installed are skipped or reported, a patch that another
 * installed patch needs is refused, and a -sid must name an instance of the home.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RollbackChecksTest
{
    @Test
    public void rollbackableNeedsThePatchStorage() throws Exception
    {
        Sample s = new Sample();
        // Removing its folder under .patch_storage leaves 1001 installed but with nothing saved to
        // restore.
        s.sh("rm -r home/.patch_storage/1001");
        String out = s.run("CheckRollbackable", "-id", "1001");
        assertTrue(out, out.contains("Prereq \"checkRollbackable\" for patch 1001 failed.\n"
                                     + "Patch 1001 cannot be rolled back: " + s.home + "/.patch_storage/1001 does not exist."));
        out = s.run("CheckRollbackable", "-id", "3000");
        // An id that is not installed fails with a different reason than missing storage.
        assertTrue(out, out.contains("Patch 3000 is not present in the Oracle Home."));
    }

    @Test
    public void idListSkipsThePatchesNotInstalled() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckForInputValues", "-id", "1004,3000");
        // The id that is not installed is listed and skipped, and the check still passes on the
        // rest.
        assertTrue(out, out.contains("Following patches are not installed and are skipped:\n[3000]"));
        assertTrue(out, out.contains("Prereq \"checkForInputValues\" passed."));
    }

    @Test
    public void rollbackDependentsNamesTheInstalledPatchThatNeedsIt() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckPatchRollbackDependents", "-id", "1001,1004");
        // Each id gets its own verdict: 1001 fails because installed 1004 needs it, while 1004
        // passes.
        assertTrue(out, out.contains("Prereq \"checkPatchRollbackDependents\" for patch 1001 failed.\n"
                                     + "The installed patch 1004 needs patch 1001."));
        assertTrue(out, out.contains("Prereq \"checkPatchRollbackDependents\" for patch 1004 passed."));
    }

    @Test
    public void rollbackSidFailsForASidThatIsNoInstance() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckRollbackSid", "-id", "1002", "-sid", "NOSUCH");
        assertTrue(out, out.contains("Prereq \"checkRollbackSid\" for patch 1002 failed.\n"
                                     + "SID NOSUCH is not an instance of the Oracle home [ORCL]."));
        out = s.run("CheckRollbackSid", "-id", "1001");
        // For 1001 the check does not judge a SID, reporting instead that the patch is neither
        // online nor has sql related actions.
        assertTrue(out, out.contains("Patch \"1001\" is neither an online patch nor has sql related actions."));
    }
}
