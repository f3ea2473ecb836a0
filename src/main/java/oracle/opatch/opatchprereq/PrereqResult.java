package oracle.opatch.opatchprereq;

/**
 * The result of one prereq check, with the details that tell why.
 */
public class PrereqResult
{
    public enum ExecuteStatus { PASSED, FAILED, NOT_EXECUTED }

    private ExecuteStatus result;
    private String details;

    public PrereqResult(ExecuteStatus result, String details)
    {
        this.result = result;
        this.details = details;
    }

    public ExecuteStatus getResult()
    {
        return result;
    }

    /** The details of the result */
    public String toString()
    {
        return details;
    }
}
