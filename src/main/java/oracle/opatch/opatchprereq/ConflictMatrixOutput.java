package oracle.opatch.opatchprereq;

import java.util.List;

/**
 * The detailed result of a conflict check: every pair of patches with its relation and,
 * where they share any, the common paths.
 */
public class ConflictMatrixOutput extends ConflictOutput
{
    public ConflictMatrixOutput(List<String[]> pairs)
    {
        super(pairs, true);
    }
}
