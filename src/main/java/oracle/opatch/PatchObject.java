/*
 * Loads a patch's metadata from the two XML files under etc/config and derives home-specific views
 * from it. The constructor parses both files up front, so a missing or malformed file fails
 * construction, and the getters hand out the very lists it filled. resolve expands %NAME% tokens
 * against the Oracle home and the environment. getExecutables uses it, and so does OneOffEntry,
 * which toOneOffEntry builds to turn copy and archive actions into concrete home paths.
 * getVariables lists the same tokens so that callers can check that they are set.
 */
package oracle.opatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A patch, read from its etc/config/inventory.xml and etc/config/actions.xml.
 */
public class PatchObject
{
    /** A %NAME% in an action or executable path */
    private static final Pattern VARIABLE = Pattern.compile("%([A-Za-z_][A-Za-z0-9_]*)%");
    /**
     * Only these four action tags are kept; any other element of actions.xml is ignored.
     */
    private static final List<String> ACTIONS = Arrays.asList("copy", "archive", "make", "sql");

    private String patchID;
    /**
     * Kept when inventory.xml has no patch_type element.
     */
    private String patchType = "singleton";
    private ArrayList<String> bugs = new ArrayList<String>();
    private ArrayList<Element> components;
    private ArrayList<String> platforms = new ArrayList<String>();
    private ArrayList<String> executables = new ArrayList<String>();
    private ArrayList<String> prereqPatches = new ArrayList<String>();
    private ArrayList<Element> actions = new ArrayList<Element>();

    /** Reads the patch at the given location */
    public PatchObject(String patchLocation) throws Exception
    {
        // Made absolute before its last name segment is taken as the fallback patch ID.
        String location = new File(patchLocation).getAbsolutePath();
        Document inv = XmlUtilities.parse(location + "/etc/config/inventory.xml");
        Document act = XmlUtilities.parse(location + "/etc/config/actions.xml");
        // The folder name is the ID unless a reference_id element exists; with several, the last
        // in document order wins, and the same last-wins rule holds for patch_type.
        patchID = new File(location).getName();
        for (Element e : XmlUtilities.elements(inv, "reference_id"))
            patchID = e.getAttribute("number");
        for (Element e : XmlUtilities.elements(inv, "patch_type"))
            patchType = e.getAttribute("value");
        for (Element e : XmlUtilities.elements(inv, "bug"))
            bugs.add(e.getAttribute("number"));
        components = XmlUtilities.elements(inv, "component");
        for (Element e : XmlUtilities.elements(inv, "platform"))
            platforms.add(e.getAttribute("id"));
        for (Element e : XmlUtilities.elements(inv, "executable"))
            executables.add(e.getAttribute("path"));
        // Every patch element at any depth in inventory.xml is read as the number of a
        // prerequisite patch.
        for (Element e : XmlUtilities.elements(inv, "patch"))
            prereqPatches.add(e.getAttribute("number"));
        // "*" matches every element of actions.xml at any depth, in document order; the ACTIONS
        // filter then keeps only the four action kinds.
        for (Element e : XmlUtilities.elements(act, "*"))
            if (ACTIONS.contains(e.getTagName()))
                actions.add(e);
    }

    /** Reads the patch installed in the Oracle home under the given ID */
    public PatchObject(String oracleHome, String patchId) throws Exception
    {
        // An installed patch is read from the home's inventory/oneoffs/<ID> folder, which must
        // hold the same etc/config layout.
        this(OPatchEnv.getPatchFilemapInfoLoc(oracleHome, patchId));
    }

    public String getPatchID() { return patchID; }
    public String getPatchType() { return patchType; }
    public ArrayList<String> getBugs() { return bugs; }
    /** component elements, with internal_name, version and opt_req */
    public ArrayList<Element> getComponents() { return components; }
    public ArrayList<String> getPlatforms() { return platforms; }
    public ArrayList<String> getPrereqPatches() { return prereqPatches; }
    /** copy, archive, make and sql elements */
    public ArrayList<Element> getActions() { return actions; }

    /**
     * The comparison is exact and case-sensitive against "online".
     */
    public boolean isOnlinePatch() { return patchType.equals("online"); }

    public boolean isSqlRelatedActions()
    {
        // Returns true at the first sql action; a patch with no actions gives false.
        for (Element a : actions)
            if (a.getTagName().equals("sql"))
                return true;
        return false;
    }

    /** Returns the executables with their %NAME%s resolved against the Oracle home */
    public String[] getExecutables(String oracleHome)
    {
        // The result keeps the order of the executable elements, each entry resolved on its own.
        String[] list = new String[executables.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = resolve(executables.get(i), oracleHome);
        return list;
    }

    /** Returns this patch as seen against the Oracle home */
    public OneOffEntry toOneOffEntry(String oracleHome)
    {
        return new OneOffEntry(this, oracleHome);
    }

    /** Returns the names of the %NAME%s that the actions use */
    public TreeSet<String> getVariables()
    {
        TreeSet<String> names = new TreeSet<String>();
        for (Element a : actions)
        {
            NamedNodeMap attrs = a.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                // Every attribute value of every action is scanned, and the TreeSet keeps each
                // name once; e.g. path="%ORACLE_HOME%/lib/%ARCH%" adds ORACLE_HOME and ARCH.
                Matcher m = VARIABLE.matcher(attrs.item(i).getNodeValue());
                while (m.find())
                    names.add(m.group(1));
            }
        }
        return names;
    }

    /** Replaces %ORACLE_HOME% by the home and %NAME% by the environment variable, where set */
    public static String resolve(String value, String oracleHome)
    {
        Matcher m = VARIABLE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            // ORACLE_HOME comes from the argument, not the environment; an unset variable, or a
            // null home, leaves its token as written. E.g. "%ORACLE_HOME%/bin" with home /u01/db
            // gives /u01/db/bin.
            String rep = m.group(1).equals("ORACLE_HOME") ? oracleHome : System.getenv(m.group(1));
            // quoteReplacement keeps dollar signs and backslashes in the value literal instead of
            // reading them as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep == null ? m.group() : rep));
        }
        // Copies the text after the last match, or the whole value when it has no token.
        m.appendTail(sb);
        return sb.toString();
    }
}
