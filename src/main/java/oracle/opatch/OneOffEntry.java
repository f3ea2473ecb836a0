package oracle.opatch;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A patch as seen against one Oracle home: its ID, its bugs and the home paths that its copy
 * and archive actions touch, resolved.
 */
public class OneOffEntry
{
    private PatchObject patch;
    private ArrayList<String> files = new ArrayList<String>();

    OneOffEntry(PatchObject patch, String oracleHome)
    {
        this.patch = patch;
        for (Element a : patch.getActions())
        {
            String path = PatchObject.resolve(a.getAttribute("path"), oracleHome);
            if (a.getTagName().equals("copy"))
                files.add(path + "/" + new File(a.getAttribute("file_name")).getName());
            else if (a.getTagName().equals("archive"))
                files.add(path + "/" + a.getAttribute("name") + "/" + new File(a.getAttribute("object_name")).getName());
        }
    }

    public String getPatchID() { return patch.getPatchID(); }
    public ArrayList<String> getBugs() { return patch.getBugs(); }
    /** The home paths that the copy and archive actions touch */
    public ArrayList<String> getFiles() { return files; }
    public PatchObject getPatch() { return patch; }
}
