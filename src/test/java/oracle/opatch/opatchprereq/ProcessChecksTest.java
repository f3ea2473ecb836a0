/*
 * Tests the checks that look at running processes and cluster nodes. Tests either start a real
 * process from the sample home or edit the sample's inventory.xml with sed, then match each
 * check's verdict. Cluster tests build the sample with "rac", and the remote checks run through
 * the scripts that Sample sets in OPATCH_REMOTE_SHELL and OPATCH_REMOTE_COPY.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ProcessChecksTest
{
    @Test
    public void nothingRunsFromTheHome() throws Exception
    {
        Sample s = new Sample();
        assertTrue(s.run("CheckActiveServices").contains("Prereq \"checkActiveServices\" passed."));
        assertTrue(s.run("CheckActiveFilesAndExecutables", "-ph", s.dir + "/patches/2001")
                   .contains("Prereq \"checkActiveFilesAndExecutables\" for patch 2001 passed."));
    }

    @Test
    public void executableOfTheHomeInUse() throws Exception
    {
        Sample s = new Sample();
        // A copy of sleep named home/bin/oracle gives a process whose executable lies inside the
        // home.
        s.sh("cp /bin/sleep home/bin/oracle");
        // Taking its input from libserver.a keeps that library open in the process, so the file
        // check finds it in use as well as the executable; 60 seconds outlasts the checks.
        Process p = new ProcessBuilder(s.home + "/bin/oracle", "60").redirectInput(new File(s.home + "/lib/libserver.a")).start();
        try
        {
            String out = s.run("CheckActiveServices");
            assertTrue(out, out.contains("Prereq \"checkActiveServices\" failed.\nProcess " + p.pid() + " runs " + s.home + "/bin/oracle."));
            out = s.run("CheckActiveFilesAndExecutables", "-ph", s.dir + "/patches/2001");
            assertTrue(out, out.contains("The file " + s.home + "/bin/oracle is in use."));
            assertTrue(out, out.contains("The file " + s.home + "/lib/libserver.a is in use."));
        }
        finally
        {
            // Destroying in finally stops the process even when an assertion fails.
            p.destroy();
        }
    }

    @Test
    public void dbInstanceDown() throws Exception
    {
        String out = new Sample().run("CheckDBInstanceUp");
        // The sample runs no ora_pmon_ORCL process, so its instance ORCL counts as down.
        assertTrue(out, out.contains("Prereq \"checkDBInstanceUp\" failed.\nThe instance ORCL is down: no ora_pmon_ORCL process runs."));
    }

    @Test
    public void clusterHomeNeedsTheLocalNodeAndACRSHome() throws Exception
    {
        Sample s = new Sample("rac");
        assertTrue(s.run("CheckRACNodeList").contains("Prereq \"checkRACNodeList\" passed."));
        // The shell turns the quoted host name of this machine in inventory.xml into "other", so
        // the node list no longer holds the local node.
        s.sh("sed -i \"s/\\\"$(hostname)\\\"/\\\"other\\\"/\" oraInventory/ContentsXML/inventory.xml");
        assertTrue(s.run("CheckRACNodeList").contains("does not hold the local node"));
        assertTrue(s.run("CheckForCRSHomeIfRAC").contains("the central inventory has no CRS home."));
    }

    @Test
    public void remoteNodesThroughTheStandIns() throws Exception
    {
        Sample s = new Sample("rac");
        assertTrue(s.run("CheckRemoteCommandInvocable").contains("Prereq \"checkRemoteCommandInvocable\" passed."));
        assertTrue(s.run("CheckRemoteCopyAndRemove").contains("Prereq \"checkRemoteCopyAndRemove\" passed."));
        // Renaming the localhost node makes both remote checks fail and name the renamed node.
        s.sh("sed -i s/localhost/no-such-node/ oraInventory/ContentsXML/inventory.xml");
        assertTrue(s.run("CheckRemoteCommandInvocable").contains("cannot run a command on node no-such-node."));
        assertTrue(s.run("CheckRemoteCopyAndRemove").contains("cannot copy a file to node no-such-node."));
    }
}
