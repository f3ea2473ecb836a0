/*
 * Runs each patch applicability prereq against a sample Oracle home and patch set, and checks the
 * output it prints. Each test makes one shell change to a sample patch so that the check fails,
 * then looks for the failure line and its reason; assertFails holds the steps these tests share.
 * Two tests build their sample by hand instead: one changes the environment rather than a file,
 * and one expects a pass.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each patch applicability check in its failing case; StartTest runs them passing */
public class ApplicabilityChecksTest
{
    /** Runs the check on a changed sample patch and expects it to fail with the reason */
    private static Sample assertFails(String change, String check, String patch, String reason) throws Exception
    {
        // A new Sample per call keeps each test's edits away from every other test.
        Sample s = new Sample();
        // The change is shell text run in the sample directory, for example a sed edit of a
        // patch's inventory.xml.
        s.sh(change);
        String out = s.run(check, "-ph", s.dir + "/patches/" + patch);
        // The prereq name in the output starts lowercase: "CheckApplicable" gives
        // "checkApplicable".
        String name = Character.toLowerCase(check.charAt(0)) + check.substring(1);
        // The (?s) flag lets the dots match across newlines. The group accepts both "Prereq \"x\"
        // failed." and "Prereq \"x\" for patch 2001 failed.", and a newline must follow.
        assertTrue(out, out.matches("(?s).*Prereq \"" + name + "\"( for patch " + patch + ")? failed\\.\n.*"));
        assertTrue(out, out.contains(reason));
        return s;
    }

    @Test
    public void applicable() throws Exception
    {
        // Raising the version the patch needs, from 19.0.0.0.0 to 21.0.0.0.0, makes it newer than
        // what the home has.
        assertFails("sed -i 's/19.0.0.0.0/21.0.0.0.0/' patches/2001/etc/config/inventory.xml", "CheckApplicable", "2001",
                    "Patch 2001 needs oracle.rdbms 21.0.0.0.0, the Oracle home has 19.0.0.0.0.");
    }

    @Test
    public void applicableProduct() throws Exception
    {
        assertFails("sed -i 's/oracle.rdbms/oracle.nosuch/' patches/2001/etc/config/inventory.xml", "CheckApplicableProduct",
                    "2001", "None of the components [oracle.nosuch] of patch 2001 is installed");
    }

    @Test
    public void patchInventoryProductMatch() throws Exception
    {
        assertFails("sed -i 's/oracle.rdbms/oracle.nosuch/' patches/2001/etc/config/inventory.xml",
                    "CheckPatchInventoryProductMatch", "2001", "needs the component oracle.nosuch, which is not installed");
    }

    @Test
    public void patchApplicableOnCurrentPlatform() throws Exception
    {
        // The platform id in the patch becomes 46, while the home's is 226.
        assertFails("sed -i 's/226/46/' patches/2001/etc/config/inventory.xml", "CheckPatchApplicableOnCurrentPlatform", "2001",
                    "Patch 2001 is for the platforms [46], not for the home's platform 226.");
    }

    @Test
    public void patchsetUpdateCompatible() throws Exception
    {
        // Deleting the lines that hold 1003 drops a bug that the installed patch set update 1002
        // carries.
        assertFails("sed -i '/1003/d' patches/2004/etc/config/inventory.xml", "CheckPatchsetUpdateCompatible", "2004",
                    "Patch set update 2004 lacks the bugs [1003] of the installed patch set update 1002.");
    }

    @Test
    public void patchsetUpdateComponents() throws Exception
    {
        assertFails("sed -i 's/oracle.rdbms/oracle.nosuch/' patches/2004/etc/config/inventory.xml",
                    "CheckPatchsetUpdateComponents", "2004", "Patch 2004 needs the component oracle.nosuch");
    }

    @Test
    public void systemSpace() throws Exception
    {
        // truncate makes an 8 TB file, likely sparse, so its size is taken from its length. Only
        // "bytes free" is checked because the free space depends on the disk.
        assertFails("truncate -s 8T patches/2001/files/big", "CheckSystemSpace", "2001", "bytes free");
    }

    @Test
    public void systemCommandAvailable() throws Exception
    {
        Sample s = new Sample();
        // This PATH holds none of the commands the patch lists, so all three are reported.
        s.env.put("PATH", s.dir + "/nothing");
        String out = s.run("CheckSystemCommandAvailable", "-ph", s.dir + "/patches/2001");
        assertTrue(out, out.contains("Patch 2001 needs commands that are not on the PATH: [ar, fuser, make]"));
    }

    @Test
    public void forInputValues() throws Exception
    {
        assertFails("sed -i 's/%ORACLE_HOME%/%SOME_VAR%/' patches/2001/etc/config/actions.xml", "CheckForInputValues", "2001",
                    "variables that are not set in the environment: [SOME_VAR]");
    }

    @Test
    public void patchApplyDependents() throws Exception
    {
        // The shell change "true" leaves the sample unchanged; 2005 fails because its prerequisite
        // 2001 is missing.
        assertFails("true", "CheckPatchApplyDependents", "2005",
                    "Patch 2005 needs patch 2001, which is neither installed nor applied with it.");
    }

    @Test
    public void prereqPatchGivenInTheSameBaseDirIsMet() throws Exception
    {
        Sample s = new Sample();
        // The same patch 2005 passes when it is given with the other patches of the base
        // directory.
        String out = s.run("CheckPatchApplyDependents", "-phBaseDir", s.dir + "/base");
        assertTrue(out, out.contains("Prereq \"checkPatchApplyDependents\" for patch 2005 passed."));
    }
}
