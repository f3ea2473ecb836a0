/*
 * Runs the conflict prereqs on a sample home: a new patch against the installed patches, and
 * patches against each other. Each test builds its own Sample, runs a check through it, and
 * matches the output. The detail variants print a line for every pair checked, not only the ones
 * that clash.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConflictChecksTest
{
    @Test
    public void againstOHFailsForAPatchWithOtherBugsOnAnInstalledFile() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckConflictAgainstOH", "-ph", s.dir + "/patches/2002");
        assertTrue(out, out.contains("Prereq \"checkConflictAgainstOH\" failed.\n"
                                     + "Patch 2002 and patch 1001: conflict, common paths: [" + s.home + "/lib/libx.so]"));
        // Adding a trailing slash to the "/lib" path in actions.xml must still yield the same
        // common path, so the comparison does not depend on that slash.
        s.sh("sed -i 's|/lib\"|/lib/\"|' patches/2002/etc/config/actions.xml");
        out = s.run("CheckConflictAgainstOH", "-ph", s.dir + "/patches/2002");
        assertTrue(out, out.contains("Patch 2002 and patch 1001: conflict, common paths: [" + s.home + "/lib/libx.so]"));
    }

    @Test
    public void supersetOfAnInstalledPatchIsNoConflict() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckConflictAgainstOH", "-ph", s.dir + "/patches/2003");
        // A patch that fixes all the bugs of the installed one is reported as its superset, and
        // the prereq still passes.
        assertTrue(out, out.contains("Patch 2003 and patch 1001: 2003 is a superset of 1001"));
        assertTrue(out, out.contains("Prereq \"checkConflictAgainstOH\" passed."));
    }

    @Test
    public void amongPatchesFailsForTwoThatCopyTheSameFile() throws Exception
    {
        Sample s = new Sample();
        // Copies 2002 and 2003 into a new base directory so that the two are checked against each
        // other.
        s.sh("mkdir two && cp -r patches/2002 patches/2003 two/");
        String out = s.run("CheckConflictAmongPatches", "-phBaseDir", s.dir + "/two");
        assertTrue(out, out.contains("Prereq \"checkConflictAmongPatches\" failed.\nPatch 2002 and patch 2003: conflict"));
        // The set that the sample's base.txt names holds no clashing pair, so the same prereq
        // passes.
        assertTrue(s.run("CheckConflictAmongPatches", "-phBaseFile", s.dir + "/base.txt")
                   .contains("Prereq \"checkConflictAmongPatches\" passed."));
    }

    @Test
    public void withDetailListsEveryPair() throws Exception
    {
        Sample s = new Sample();
        String out = s.run("CheckConflictAgainstOHWithDetail", "-ph", s.dir + "/patches/2002");
        // Pairs with no common path are still listed, as "none".
        assertTrue(out, out.contains("Patch 2002 and patch 1001: conflict, common paths: [" + s.home + "/lib/libx.so]\n"
                                     + "Patch 2002 and patch 1002: none\nPatch 2002 and patch 1004: none"));
        s.sh("mkdir two && cp -r patches/2002 patches/2003 two/");
        out = s.run("CheckConflictAmongPatchesWithDetail", "-phBaseDir", s.dir + "/two");
        assertTrue(out, out.contains("Prereq \"checkConflictAmongPatchesWithDetail\" failed.\n"
                                     + "Patch 2002 and patch 2003: conflict, common paths: [" + s.home + "/lib/libx.so]"));
    }
}
