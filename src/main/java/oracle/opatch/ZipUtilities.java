/*
 * Extracts every entry of a zip into a destination folder, replacing existing files, and returns
 * the first path segment of the first entry. I/O failures and an archive without entries surface
 * as RuntimeExceptions that name the zip.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks patch zips.
 */
public class ZipUtilities
{
    private ZipUtilities()
    {
    }

    /** Extracts the zip into destDir and returns the name of its top-level directory */
    public static String unzip(String zip, String destDir)
    {
        String topLevelDir = null;
        try (ZipFile zf = new ZipFile(zip))
        {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (topLevelDir == null)
                    topLevelDir = entry.getName().split("/")[0];
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created because a file entry can come before its directory
                // entry, or have none.
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry))
                {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to extract \"" + zip + "\": " + e.getMessage());
        }
        // Still null only when the archive had no entries.
        if (topLevelDir == null)
            throw new RuntimeException("The zip file \"" + zip + "\" is empty.");
        return topLevelDir;
    }
}
