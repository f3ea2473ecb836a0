package oracle.opatch.opatchprereq;

/**
 * Fixed values of the prereq checks.
 */
public class PrereqResource
{
    /** Libraries that the tool needs, under the Oracle home */
    public static final String[] reqdLibs = { "OPatch/jlib/opatch.jar" };

    /** Libraries that the tool can do without, under the Oracle home */
    public static final String[] optionalLibs = { "oui/jlib/OraPrereq.jar" };

    /** The lowest OUI version that the tool works with */
    public static final String minOUIVersion = "10.2.0.1.0";

    private PrereqResource()
    {
    }
}
