/*
 * Drives the server's start, stop and blocking service entry points against a licence file with no
 * LIC line, on a fresh free port per test. setUp writes that file and captures standard output;
 * tearDown stops the server and restores output. The polling helpers sleep 100 ms between tries
 * for about 10 s: connect waits until the port listens, assertRefused until it stops, and awaitLog
 * until a line appears. The static helpers are shared with the licence tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs of ASIPSLicServ as jsvc and procrun join them, on a licence file with no LIC line.
public class ASIPSLicServTest
{
    /**
     * Captured when the class loads, before setUp replaces it, so tearDown can put back the real
     * output.
     */
    static final PrintStream stdout = System.out;

    ByteArrayOutputStream log;

    String[] args;

    @Before
    public void setUp() throws Exception
    {
        args = new String[] { licenseFile("# no LIC line\n"), String.valueOf(freePort()) };
        log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void tearDown()
    {
        // Runs after every test, failed ones included.
        ASIPSLicServ.stop();
        System.setOut(stdout);
    }

    static String licenseFile(String text) throws Exception
    {
        File file = File.createTempFile("license", ".lic");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file.getPath();
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port; closing the socket frees it for the server.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    // connects, polling until the server listens (10 s at most)
    Socket connect() throws Exception
    {
        // The counter i runs from 0 to 100, so after the 101st refusal the exception is rethrown.
        for (int i = 0;; i++)
        {
            try { Socket s = new Socket("127.0.0.1", Integer.parseInt(args[1])); s.setSoTimeout(10000); return s; }
            catch (ConnectException e) { if (i == 100) throw e; Thread.sleep(100); }
        }
    }

    // a closed listening socket may take a moment to leave the kernel: polls (10 s at most)
    static void assertRefused(int port) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            // A successful connect means the port still listens, so it sleeps and retries; a
            // ConnectException means refusal, which passes.
            try { new Socket("127.0.0.1", port).close(); Thread.sleep(100); }
            catch (ConnectException e) { return; }
        }
        fail("port " + port + " accepts");
    }

    static void awaitLog(ByteArrayOutputStream log, String line) throws Exception
    {
        // With the separator appended, the match must reach the end of a line, so a longer line
        // that only starts with the text does not count.
        line += System.lineSeparator();
        for (int i = 0; i < 100 && !log.toString().contains(line); i++) Thread.sleep(100);
        // The captured log becomes the failure message.
        assertTrue(log.toString(), log.toString().contains(line));
    }

    @Test
    public void startAnswersUnknownFeatureByClosing() throws Exception
    {
        ASIPSLicServ.init(args);
        ASIPSLicServ.start();
        Socket client = connect();
        // Four leading bytes and then the feature name; the licence has no LIC line, so CAD is
        // unknown.
        client.getOutputStream().write(new byte[] { 1, 2, 3, 4, 'C', 'A', 'D' });
        // A result of -1 means the server closed the connection without sending anything.
        assertEquals(-1, client.getInputStream().read());
        awaitLog(log, "error: feature not found (CAD)");
    }

    @Test
    public void clientClosingAtOnceIsBadRequest() throws Exception
    {
        ASIPSLicServ.init(args);
        ASIPSLicServ.start();
        accepted();
    }

    // a client that closes at once: once its refusal is logged, the listening socket is set and earlier clients are accepted
    void accepted() throws Exception
    {
        connect().close();
        awaitLog(log, "error: bad request from client");
    }

    @Test
    public void stopClosesPortAndConnectedClients() throws Exception
    {
        ASIPSLicServ.init(args);
        ASIPSLicServ.start();
        Socket client = connect();
        accepted();
        ASIPSLicServ.stop();
        assertRefused(Integer.parseInt(args[1]));
        // This client was accepted before stop, so end of stream shows that stop also closes open
        // connections.
        assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void windowsStartBlocksUntilWindowsStop() throws Exception
    {
        // windowsStart runs on its own thread because it blocks until windowsStop.
        Thread service = new Thread() { public void run() { ASIPSLicServ.windowsStart(args); } };
        service.start();
        accepted();
        // The service thread is still alive after a client was handled, which shows that it
        // blocks.
        assertTrue(service.isAlive());
        ASIPSLicServ.windowsStop(args);
        service.join(10000);
        assertFalse(service.isAlive());
    }
}
