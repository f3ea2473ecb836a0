package oracle.opatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the plain XML files of patches, homes and inventories.
 */
public class XmlUtilities
{
    private XmlUtilities()
    {
    }

    /** Parses the file; throws when it is missing or does not parse */
    public static Document parse(String path) throws Exception
    {
        File f = new File(path);
        if (!f.isFile())
            throw new FileNotFoundException("File not found: " + path);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    /** Returns the elements of the given tag under the node, in document order */
    public static ArrayList<Element> elements(Object node, String tag)
    {
        NodeList nl = (node instanceof Document) ? ((Document) node).getElementsByTagName(tag)
                                                 : ((Element) node).getElementsByTagName(tag);
        ArrayList<Element> list = new ArrayList<Element>();
        for (int i = 0; i < nl.getLength(); i++)
            list.add((Element) nl.item(i));
        return list;
    }
}
