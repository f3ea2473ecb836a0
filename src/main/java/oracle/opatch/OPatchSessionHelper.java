package oracle.opatch;

import java.util.HashSet;

/**
 * State shared by the checks of one session.
 */
public class OPatchSessionHelper
{
    private static HashSet<String> patchProfile = new HashSet<String>();

    private OPatchSessionHelper()
    {
    }

    /** Records and returns the IDs of the patches being applied together; nulls are skipped */
    public static HashSet<String> getWlsPatchProfile(PatchObject[] patches)
    {
        HashSet<String> profile = new HashSet<String>();
        for (PatchObject p : patches)
            if (p != null)
                profile.add(p.getPatchID());
        patchProfile = profile;
        return profile;
    }

    /** The profile last recorded by getWlsPatchProfile */
    public static HashSet<String> getPatchProfile()
    {
        return patchProfile;
    }
}
