/*
 * Exercises each home and inventory prereq in its failing case: every test breaks one part of a
 * fresh sample installation with a shell command and expects the named check to fail with a given
 * reason. assertFails builds the Sample, applies the change through Sample.sh, runs the check
 * against the sample's own oraInst.loc through Sample.run, and matches both the failure line and
 * the reason in the output. The returned Sample lets a test run further checks on the same broken
 * layout.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Each home and inventory check in its failing case; StartTest runs them passing */
public class HomeChecksTest
{
    /** Makes the change in a new sample, runs the check and expects it to fail with the reason */
    private static Sample assertFails(String change, String check, String reason, String... args) throws Exception
    {
        // Only a first extra argument equal to "rac" is passed on, making a cluster home; with any
        // other arguments, or none, the sample gets no options.
        Sample s = new Sample(args.length > 0 && args[0].equals("rac") ? new String[] { "rac" } : new String[0]);
        s.sh(change);
        // -invPtrLoc points the check at the sample's oraInst.loc, so the central inventory it
        // reads is the sample's oraInventory.
        String out = s.run(check, "-invPtrLoc", s.home + "/oraInst.loc");
        // The output names a prereq with its first letter lowered: "CheckOracleHome" is reported
        // as "checkOracleHome".
        String name = Character.toLowerCase(check.charAt(0)) + check.substring(1);
        assertTrue(out, out.contains("Prereq \"" + name + "\" failed.\n"));
        // "$DIR" in the reason is replaced by the sample's temporary folder, which is known only
        // at run time, so "$DIR/home is not a directory" is matched as "<sample folder>/home is
        // not a directory".
        assertTrue(out, out.contains(reason.replace("$DIR", s.dir)));
        return s;
    }

    @Test
    public void oracleHome() throws Exception
    {
        // Replacing the home folder with an empty file of the same name keeps the path present but
        // makes it no folder.
        assertFails("rm -rf home && touch home", "CheckOracleHome", "$DIR/home is not a directory");
    }

    @Test
    public void jdk() throws Exception
    {
        assertFails("rm home/jdk/bin/java", "CheckJDK", "$DIR/home/jdk/bin/java does not exist");
    }

    @Test
    public void ouiLocation() throws Exception
    {
        assertFails("rm -r home/oui", "CheckOUILocation", "$DIR/home/oui is not a directory");
    }

    @Test
    public void ouiVersionCompatible() throws Exception
    {
        assertFails("echo OUI_VERSION=10.1.0.5.0 > home/oui/oraparam.ini", "CheckOUIVersionCompatible",
                    "The OUI version 10.1.0.5.0 is lower than the lowest compatible version 10.2.0.1.0");
    }

    @Test
    public void productXML() throws Exception
    {
        assertFails("echo '<PRD_LIST>' > home/inventory/ContentsXML/comps.xml", "CheckProductXML",
                    "The product file of the home cannot be read");
    }

    @Test
    public void oraInstLocation() throws Exception
    {
        // A missing inventory_loc line and an inventory_loc line with an empty value fail in the
        // same way.
        assertFails("sed -i /inventory_loc/d home/oraInst.loc", "CheckOraInstLocation", "does not name inventory_loc");
        Sample s = assertFails("sed -i 's/inventory_loc=.*/inventory_loc=/' home/oraInst.loc", "CheckOraInstLocation",
                               "does not name inventory_loc");
        // With no usable inventory location, the read-write session check reports that it is not
        // executed instead of passing or failing.
        assertTrue(s.run("CheckCentralInventoryForRWSession", "-invPtrLoc", s.home + "/oraInst.loc")
                   .contains("Prereq \"checkCentralInventoryForRWSession\" is not executed."));
    }

    @Test
    public void centralInventoryLocation() throws Exception
    {
        assertFails("rm oraInventory/ContentsXML/inventory.xml", "CheckCentralInventoryLocation",
                    "The central inventory $DIR/oraInventory has no readable");
    }

    @Test
    public void centralInventoryForOH() throws Exception
    {
        assertFails("echo '<INVENTORY><HOME_LIST/></INVENTORY>' > oraInventory/ContentsXML/inventory.xml",
                    "CheckCentralInventoryForOH", "$DIR/home is not registered in the central inventory");
    }

    @Test
    public void centralInventoryForRWSession() throws Exception
    {
        assertFails("touch oraInventory/locks/writer.lock", "CheckCentralInventoryForRWSession",
                    "locked by another session: $DIR/oraInventory/locks/writer.lock exists");
        // The shell expands $PWD after the cd into the sample folder, so the inventory location
        // becomes the sample's "none" folder, which does not exist.
        Sample s = assertFails("sed -i \"s|=.*oraInventory|=$PWD/none|\" home/oraInst.loc", "CheckCentralInventoryForRWSession",
                               "$DIR/none/locks/writer.lock cannot be created");
        // The failing check must not create the missing inventory folder while trying to make its
        // lock file.
        assertFalse(new File(s.dir, "none").exists());
    }

    @Test
    public void ifOHLockedForPatching() throws Exception
    {
        assertFails("touch home/.patch_storage/patch_locked", "CheckIfOHLockedForPatching", "locked by a patch session");
    }

    @Test
    public void requiredLibsFailsOnlyForTheRequiredJar() throws Exception
    {
        String warning = "WARNING: Prereq related jar \"OraPrereq.jar\" is not found.";
        // Both jars are removed, but only opatch.jar is listed as missing; the absent
        // OraPrereq.jar yields just the warning line that follows the list.
        assertFails("rm home/OPatch/jlib/opatch.jar home/oui/jlib/OraPrereq.jar", "CheckRequiredLibs",
                    "Missing libraries: [$DIR/home/OPatch/jlib/opatch.jar]\n" + warning);
    }

    @Test
    public void userAdminPrivilege() throws Exception
    {
        // Giving the home to the user nobody makes the current user not its owner.
        assertFails("chown nobody home", "CheckUserAdminPrivilege", "is owned by nobody, not by the current user");
    }

    @Test
    public void standAloneHome() throws Exception
    {
        // "true" changes nothing: the "rac" option alone lays out a cluster home, which the
        // stand-alone check rejects.
        assertFails("true", "CheckStandAloneHome", "The Oracle home is a cluster home, on the nodes", "rac");
    }
}
