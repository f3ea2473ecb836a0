package oracle.opatch.opatchprereq;

import java.util.List;

/**
 * The result of a conflict check: FAILED when any pair of patches conflicts. Each row is
 * { patch, other patch, relation, common paths }, the relation being conflict, superset
 * (the patch's bugs include all of the other's), subset or none.
 */
public class ConflictOutput extends PrereqResult
{
    public ConflictOutput(List<String[]> pairs)
    {
        this(pairs, false);
    }

    /** allPairs: the details list every pair, not only those that share paths */
    protected ConflictOutput(List<String[]> pairs, boolean allPairs)
    {
        super(status(pairs), details(pairs, allPairs));
    }

    private static ExecuteStatus status(List<String[]> pairs)
    {
        for (String[] p : pairs)
            if (p[2].equals("conflict"))
                return ExecuteStatus.FAILED;
        return ExecuteStatus.PASSED;
    }

    private static String details(List<String[]> pairs, boolean allPairs)
    {
        StringBuffer sb = new StringBuffer();
        for (String[] p : pairs)
        {
            if (p[2].equals("none") && !allPairs)
                continue;
            sb.append("Patch ").append(p[0]).append(" and patch ").append(p[1]).append(": ");
            if (p[2].equals("conflict"))
                sb.append("conflict");
            else if (p[2].equals("none"))
                sb.append("none");
            else
                sb.append(p[0]).append(" is a ").append(p[2]).append(" of ").append(p[1]);
            if (!p[2].equals("none"))
                sb.append(", common paths: ").append(p[3]);
            sb.append("\n");
        }
        return sb.length() == 0 ? "No patches share a path." : sb.toString().trim();
    }
}
