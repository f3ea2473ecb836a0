package oracle.opatch;

import java.io.File;
import java.nio.file.Paths;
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
                files.add(Paths.get(path, new File(a.getAttribute("file_name")).getName()).normalize().toString());
            else if (a.getTagName().equals("archive"))
                files.add(Paths.get(path, a.getAttribute("name"), new File(a.getAttribute("object_name")).getName()).normalize().toString());
        }
    }

    public String getPatchID() { return patch.getPatchID(); }
    public ArrayList<String> getBugs() { return patch.getBugs(); }
    /** The home paths that the copy and archive actions touch */
    public ArrayList<String> getFiles() { return files; }
    public PatchObject getPatch() { return patch; }
}
