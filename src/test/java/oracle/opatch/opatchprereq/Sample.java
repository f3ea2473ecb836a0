package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sample installation laid out by stubs/sample-home.sh, and the start run on it in a process
 * of its own, as users run it (PQSession keeps -phBaseDir and -phBaseFile for the process).
 */
public class Sample
{
    public final String dir;
    public final String home;
    /** Environment changes for the runs */
    public final Map<String, String> env = new HashMap<String, String>();
    public int exit;

    public Sample(String... options) throws Exception
    {
        dir = Files.createTempDirectory("sample").toString();
        home = dir + "/home";
        List<String> cmd = new ArrayList<String>(Arrays.asList("bash", "stubs/sample-home.sh", dir));
        cmd.addAll(Arrays.asList(options));
        exec(cmd);
        env.put("OPATCH_REMOTE_SHELL", new File("stubs/remote-shell").getAbsolutePath());
        env.put("OPATCH_REMOTE_COPY", new File("stubs/remote-copy").getAbsolutePath());
    }

    /** Runs a shell command in the sample's folder, e.g. a small change */
    public String sh(String script) throws Exception
    {
        return exec(Arrays.asList("bash", "-c", "cd " + dir + " && " + script));
    }

    /** Runs `prereq check -oh home args...` */
    public String run(String check, String... args) throws Exception
    {
        List<String> all = new ArrayList<String>(Arrays.asList(check, "-oh", home));
        all.addAll(Arrays.asList(args));
        return prereq(all.toArray(new String[0]));
    }

    /** Runs `prereq args...` */
    public String prereq(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "oracle.opatch.OPatchACL", "prereq"));
        cmd.addAll(Arrays.asList(args));
        return exec(cmd);
    }

    private String exec(List<String> cmd) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        exit = p.waitFor();
        return out;
    }
}
