/*
 * Tests the start of a prereq run: the version banner, an unknown option handed to the session's
 * default handler, argument errors that stop the run before any check with exit code 1, the
 * message when no check is named, and runAll passing every listed check on an unchanged sample
 * with one patch. Every run goes through Sample, in a process of its own.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void dispatchesTheCheckAndOtherArguments() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckOracleHome", "-foo");
        assertTrue(out, out.startsWith("OPatchPrereq version 1.0.0"));
        // -foo matches no known option, so the session logs it through defaultArgument, and the
        // check still runs and passes with exit code 0.
        assertTrue(out, out.contains("PQSession::defaultArgument(), arg = -foo"));
        assertTrue(out, out.contains("Prereq \"checkOracleHome\" passed."));
        assertEquals(0, s.exit);
    }

    @Test
    public void argumentErrorRunsNoCheck() throws Exception
    {
        Sample s = new Sample();
        // A base folder that does not exist is rejected while the arguments are parsed, so
        // checkOracleHome never shows in the output.
        String out = s.run("CheckOracleHome", "-phBaseDir", "/no/such");
        assertTrue(out, out.contains("Argument error: Patch base location is not valid."));
        assertFalse(out, out.contains("checkOracleHome"));
        assertEquals(1, s.exit);
    }

    @Test
    public void noCheckNamedRunsDefaultOption() throws Exception
    {
        Sample s = new Sample();
        // With no arguments only "prereq" is sent, not even -oh.
        String out = s.prereq();
        assertTrue(out, out.contains("Please specify the prereq to be executed."));
        assertEquals(1, s.exit);
    }

    @Test
    public void runAllPassesOnTheSampleHome() throws Exception
    {
        Sample s = new Sample();
        // -ph gives the one patch that the per-patch checks report, by id 2001.
        String out = s.run("runAll", "-ph", s.dir + "/patches/2001");
        assertFalse(out, out.contains("failed"));
        // Each entry ends in the name's closing quote or in its "for patch" suffix, so the "Prereq
        // \"" + entry + " passed." string matches one check's line and not a longer name with the
        // same prefix.
        for (String check : new String[] { "checkApplicable\" for patch 2001", "checkCentralInventoryForOH\"",
                "checkCentralInventoryLocation\"", "checkConflictAgainstOH\"", "checkConflictAmongPatchesWithDetail\"",
                "checkIfOHLockedForPatching\"", "checkJDK\"", "checkOracleHome\"", "checkOraInstLocation\"",
                "checkOUILocation\"", "checkOUIVersionCompatible\"", "checkPatchShipHome\" for patch 2001",
                "checkRequiredLibs\"", "checkSystemCommandAvailable\" for patch 2001", "checkSystemSpace\"",
                "checkUserAdminPrivilege\"", "checkRACNodeList\"", "checkRemoteCopyAndRemove\"" })
            assertTrue(check + "\n" + out, out.contains("Prereq \"" + check + " passed."));
    }
}
