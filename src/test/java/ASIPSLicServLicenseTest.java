/*
 * Checks that startup with a missing or badly signed licence file logs the matching error and
 * never leaves the port listening. assertRefusedStart writes the licence text to a temporary file
 * and picks a free port. It redirects standard output into a buffer and runs init and then start.
 * It then waits for the error line, confirms the port refuses connections, and restores standard
 * output even on failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

// The licence check at start; in its own class (so its own JVM), since the LIC lines read stay in static maps.
public class ASIPSLicServLicenseTest
{
    static void assertRefusedStart(String text, String error) throws Exception
    {
        // A null text points at a file that is never created, so opening it fails; this path also
        // replaces "<path>" in the expected message.
        String[] args = { text == null ? new File("missing.lic").getAbsolutePath() : ASIPSLicServTest.licenseFile(text),
                          String.valueOf(ASIPSLicServTest.freePort()) };
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush pushes each printed line into the buffer that awaitLog polls.
        System.setOut(new PrintStream(log, true));
        try
        {
            ASIPSLicServ.init(args);
            ASIPSLicServ.start();
            ASIPSLicServTest.awaitLog(log, error.replace("<path>", args[0]));
            ASIPSLicServTest.assertRefused(Integer.parseInt(args[1]));
        }
        finally { System.setOut(stdout); }
    }

    @Test
    public void badLicenseNeverOpensPort() throws Exception
    {
        // The cases share this LIC line and differ only in what follows it: nothing, or one of two
        // SIG values.
        String line = "LIC CAD 1 2 3 4 001122334455 ";
        assertRefusedStart(null, "error: cannot open license file (<path>)");
        assertRefusedStart(line + "\n", "error: license signature not found");
        assertRefusedStart(line + "SIG=3006020101020101\n", "error: bad signature");
        assertRefusedStart(line + "SIG=00\n", "error: sign verify error");
    }
}
