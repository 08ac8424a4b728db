/*
 * Runs a TCP license server. It loads "LIC " lines from a text file, checks each line's DSA
 * signature against the embedded public key, and checks its host lock against this machine's
 * hardware addresses. It then accepts clients on the configured port. Each client sends four
 * random bytes followed by a feature name, and the server replies with an HMAC-SHA1 over the
 * matching LIC line plus those bytes, then the line itself. It holds a seat for that feature until
 * the client disconnects. init must run before start, and any load or verification failure logs an
 * error and ends the server thread before it listens.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state is static, so the init, start and stop methods and the Windows wrappers all drive the
 * same single server thread and client set.
 */
public class ASIPSLicServ
{
    private static String licpath; // license path

    private static int licport; // license port

    /**
     * args[0] is the license file path and args[1] a decimal port; licpath is assigned before the
     * port is parsed, so a non-numeric port throws NumberFormatException after the path is already
     * set.
     */
    public static void init(String[] args)
    {
        licpath = args[0];
        licport = Integer.parseInt(args[1]);
    }

    /**
     * Returns as soon as the server thread is launched; reading, verifying and listening all
     * happen later inside ServerThread.run.
     */
    public static void start()
    {
        server = new ServerThread();
        // Created before server.start() because the server thread adds every accepted connection
        // to this set.
        clients = new HashSet<ClientThread>();
        server.start();
    }

    /**
     * Closing the ServerSocket makes the blocked accept() throw and ends the server loop; closing
     * a client socket makes that client's blocking read end so its finally block releases its
     * seat. If the server never reached listening, sock is still null and the exception is only
     * printed.
     */
    public static void stop()
    {
        // stop listen
        try { server.sock.close(); } catch (Exception e) { System.err.println(e); }

        // stop clients
        Iterator<ClientThread> i = clients.iterator();
        while (i.hasNext())
        {
            try { i.next().sock.close(); }
            catch (Exception e) { System.err.println(e); }
        }
    }

    public static void destroy() {}

    /**
     * Blocks the caller until ServerThread ends, which happens when stop closes the listening
     * socket or when loading or verification fails.
     */
    public static void windowsStart(String[] args)
    {
       init(args);
       start();

       // waiting
       try { server.join(); } 
       catch (Exception e) { System.err.println(e); }
    }

    /**
     * args is not used; stopping needs only the static state set up by start.
     */
    public static void windowsStop(String[] args)
    {
       stop();
    }

    /**
     * Keyed by the second space-separated field of each LIC line; filled by the server thread
     * before it listens and only read by clients afterward.
     */
    private static HashMap<String,String> licLines = new HashMap<String,String>(); // "feature name" => "LIC line"

    /**
     * A list is created for every loaded feature, so get(feat) is non-null for any name found in
     * licLines; its size is compared against the line's seat count.
     */
    private static volatile HashMap<String, LinkedList<ClientThread>> featureClients = new HashMap<String, LinkedList<ClientThread>>(); // clients in use, "feature name" => "client list"

    private static ServerThread server;

    /**
     * Holds each accepted client until it finishes or is rejected, so stop can reach its socket.
     */
    private static volatile HashSet<ClientThread> clients;

    private static class ServerThread extends Thread
    {
        /**
         * Static so stop can reach it through server.sock; it stays null until every license line
         * passes and the port is bound.
         */
        private volatile static ServerSocket sock;

        public void run()
        {
            PrintStream log = System.out;

            // open license file
            BufferedReader reader;
            try
            {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(licpath)));
            }
            catch (Exception e)
            {
                log.println("error: cannot open license file (" + licpath + ")");
                return;
            }

            // read license lines
            try
            {
                String line = reader.readLine();
                while (line != null)
                {
                    // Other lines are ignored. Fields are split on single spaces; index 1 is the
                    // feature name, 5 the seat count, and 6 the host address as 12 uppercase hex
                    // digits.
                    if (line.startsWith("LIC "))
                    {
                        String[] parts = line.split(" ");
                        licLines.put(parts[1], line);
                        // A duplicate feature name replaces both the stored line and its client
                        // list.
                        featureClients.put(parts[1], new LinkedList<ClientThread>());
                    }
                    line = reader.readLine();
                }
            }
            catch (Exception e)
            {
                log.println("error: license file read error");
                return;
            }

            // get public key
            PublicKey publicKey;
            try
            {
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubkey);
                // The embedded bytes are decoded as an X.509-encoded DSA public key; failure stops
                // the server before any line is checked.
                publicKey = KeyFactory.getInstance("DSA").generatePublic(keySpec);
            }
            catch (Exception e)
            {
                log.println("error: public key is corrupted");
                return;
            }

            // verify signatures and host lock
            Iterator<String> lineIter = licLines.values().iterator();
            // Every stored line must pass both checks; the first failure ends the server thread,
            // so one bad line keeps every feature unavailable.
            while (lineIter.hasNext())
            {
                String licLine = lineIter.next();

                // find signature (last part of the LIC line)
                int pos = licLine.indexOf("SIG=");
                if (pos == -1)
                {
                    log.println("error: license signature not found");
                    return;
                }

                // license line without signature
                String body = licLine.substring(0, pos);

                // signature
                pos += 4;
                // Everything after "SIG=" is read as hex, two characters per byte, and the signed
                // text is everything before it. A line ending in "SIG=0A1B" gives sig_len 2 and
                // the bytes 0x0A and 0x1B; an odd trailing character is dropped by the integer
                // division.
                int sig_len = (licLine.length() - pos) / 2;
                byte[] sig = new byte[sig_len];
                for (int j = 0;j < sig_len;j++)
                {
                    String hex_str = licLine.substring(pos + j * 2, pos + (j + 1) * 2);
                    // parseInt yields 0 to 255 and the cast keeps the same bit pattern, so "FF"
                    // gives 255 and then -1.
                    sig[j] = (byte)Integer.parseInt(hex_str, 16);
                }

                // verify
                try
                {
                    Signature sg = Signature.getInstance("SHA1withDSA");
                    sg.initVerify(publicKey);
                    // The signed message is the bytes of body in the platform default charset.
                    sg.update(body.getBytes());
                    boolean ret = sg.verify(sig);
                    if (ret == false)
                    {
                        log.println("error: bad signature");
                        return;
                    }
                }
                catch (Exception e)
                {
                    log.println("error: sign verify error");
                    return;
                }

                // get hardware address (using first 6 bytes)
                try
                {
                    // The signature sits at the end of the line, so field positions in body match
                    // those in the full line.
                    String[] tok = body.split(" ");
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    boolean flag = false; // host matched flag
                    while (en.hasMoreElements())
                    {
                        NetworkInterface nif = en.nextElement();
                        byte[] mac = nif.getHardwareAddress();
                        if ( (mac == null) || (mac.length == 0) ) continue; // skip interfaces without MAC
                        String mac_str = "";
                        // Only the first six bytes are formatted as uppercase two-digit hex, so
                        // bytes 00 1A 2B 3C 4D 5E become "001A2B3C4D5E" to compare with field 6.
                        for (int j = 0;j < 6;j++) mac_str += String.format("%02X", mac[j]);
                        if (mac_str.equals("000000000000")) continue; // skip interfaces with an all-zero MAC

                        // One matching interface is enough; the flag records that a match was
                        // found before the loop exits.
                        if (mac_str.equals(tok[6]))
                        {
                            flag = true;
                            break;
                        }
                    }
                    if (flag == false)
                    {
                        log.println("error: locked to different host");
                        return;
                    }
                }
                catch (Exception e)
                {
                    log.println("error: cannot get hardare address");
                    return;
                }

            }

            // start listening, accept and handle client connections
            try
            {
                // The port is bound only after every line has verified.
                sock = new ServerSocket(licport);
                // The loop ends only when accept throws, for example after stop closes sock, and
                // that exit also prints the cannot-start message below.
                while (true)
                {
                    Socket conn = sock.accept();
                    ClientThread client = new ClientThread(conn);
                    // Tracked before the thread starts so stop can close this connection even
                    // while it is still reading the request.
                    clients.add(client);
                    client.start();
                }
            }
            catch (Exception e)
            {
                log.println("error: cannot start server");
            }
        }
    }

    /**
     * Handles one connection from start to end: it reads the request, looks up the feature, checks
     * the seat count, sends the signed reply, and holds the seat until the peer closes.
     */
    private static class ClientThread extends Thread
    {
        /**
         * Volatile because stop reads it from another thread to close this connection.
         */
        private volatile Socket sock;

        public ClientThread(Socket s)
        {
            sock = s;
        }

        public void run()
        {
            PrintStream log = System.out;

            // get feature name and random numbers from client
            String feat = null;
            InputStream input = null;
            byte[] rnd = null;
            try
            {
                input = sock.getInputStream();
                rnd = new byte[4];
                // The first read takes up to 4 bytes of client random data, and the second takes
                // up to 256 bytes as the feature name, with no length prefix or terminator.
                input.read(rnd);
                byte[] buf = new byte[256];
                // If the stream ends before the name arrives, len is -1, so the String constructor
                // throws and the request is reported as bad.
                int len = input.read(buf);
                feat = new String(buf, 0, len);
            }
            catch (Exception e)
            {
                log.println("error: bad request from client");
                return;
            }

            // find feature
            String line = licLines.get(feat);
            // No seat was taken, so only the socket and the clients entry need releasing before
            // returning.
            if (line == null)
            {
                log.println("error: feature not found (" + feat + ")");
                try
                {
                    sock.close();
                    clients.remove(this);
                }
                catch (Exception e)
                {
                    System.err.println(e);
                }
                return;
            }

            // max clients exceeded check
            String[] tok = line.split(" ");
            // Field 5 is the seat limit; with a limit of 2 and two clients already holding seats,
            // size 2 >= 2 rejects the third.
            int count = Integer.parseInt(tok[5]);
            if (featureClients.get(feat).size() >= count)
            {
                log.println("error: license count exceeds limit (" + feat + ")");
                try
                {
                    sock.close();
                    clients.remove(this);
                }
                catch (Exception e)
                {
                    System.err.println(e);
                }
                return;
            }
            featureClients.get(feat).add(this); // removed again when the client disconnects

            // make input buffer and calculate MAC
            byte[] line_buf = line.getBytes();
            // The HMAC input is the line's bytes followed by the four random bytes; a 40-byte line
            // gives a 44-byte buffer with rnd at positions 40 to 43.
            int line_len = line_buf.length;
            byte[] data = new byte[line_len + 4];
            System.arraycopy(line_buf, 0, data, 0, line_len);
            System.arraycopy(rnd, 0, data, line_len, 4);
            byte[] mac_buf = null;
            try
            {
                // Keyed with the 64-byte hk array; because rnd is part of the input, each
                // different rnd value gives a different MAC for the same line.
                SecretKeySpec secretKey = new SecretKeySpec(hk, "HmacSHA1");
                Mac m = Mac.getInstance("HmacSHA1");
                m.init(secretKey);
                m.update(data);
                mac_buf = m.doFinal();
            }
            catch (Exception e)
            {
                log.println("error: data check failed");
                return;
            }

            // send back MAC + LIC line to client
            try
            {
                OutputStream out = sock.getOutputStream();
                // The reply is the 20-byte HMAC-SHA1 output followed directly by the raw line
                // bytes, with no length field or terminator between or after them.
                out.write(mac_buf);
                out.write(line_buf);
            }
            catch (Exception e)
            {
                log.println("error: send to client failed");
                return;
            }

            // block until client closes the connection or a read error occurs
            // then remove this from feature client list
            try
            {
                // Any further bytes from the client are discarded. read returns -1 when the peer
                // closes and throws when stop closes the socket, and either way control reaches
                // the finally block.
                int c = input.read();
                while (c != -1)
                {
                    c = input.read();
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Releasing the seat here lets the next client for this feature pass the count
                // check.
                featureClients.get(feat).remove(this);
                clients.remove(this);
            }
        }
    }

    // HMAC key (placeholder)
    static final byte[] hk = new byte[64];

    // public key for signature verify
    static final byte[] pubkey = new byte[]
    {
        (byte)0x30, (byte)0x82, (byte)0x01, (byte)0xB8, (byte)0x30, (byte)0x82, (byte)0x01, (byte)0x2C,
        (byte)0x06, (byte)0x07, (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0xCE, (byte)0x38, (byte)0x04,
        (byte)0x01, (byte)0x30, (byte)0x82, (byte)0x01, (byte)0x1F, (byte)0x02, (byte)0x81, (byte)0x81,
        (byte)0x00, (byte)0xE1, (byte)0x9B, (byte)0x97, (byte)0x2A, (byte)0x5F, (byte)0x7E, (byte)0x66,
        (byte)0x32, (byte)0x62, (byte)0x6C, (byte)0x32, (byte)0xDE, (byte)0xC5, (byte)0xD6, (byte)0xF5,
        (byte)0x40, (byte)0xDF, (byte)0xA2, (byte)0xFF, (byte)0x93, (byte)0xE1, (byte)0x42, (byte)0xA4,
        (byte)0x83, (byte)0xB2, (byte)0x33, (byte)0x87, (byte)0x26, (byte)0xAC, (byte)0xF4, (byte)0xDC,
        (byte)0xA6, (byte)0x06, (byte)0x66, (byte)0x7E, (byte)0x75, (byte)0xF5, (byte)0xAB, (byte)0x9B,
        (byte)0xC2, (byte)0xA1, (byte)0xDC, (byte)0x1D, (byte)0x54, (byte)0x57, (byte)0x87, (byte)0xD3,
        (byte)0x55, (byte)0xBF, (byte)0xFD, (byte)0xA1, (byte)0xF8, (byte)0xAD, (byte)0xE7, (byte)0x5E,
        (byte)0x97, (byte)0x96, (byte)0xAC, (byte)0x7D, (byte)0x5D, (byte)0x0C, (byte)0xA9, (byte)0xBD,
        (byte)0x50, (byte)0xDD, (byte)0x26, (byte)0x12, (byte)0x68, (byte)0x2E, (byte)0xA1, (byte)0xE4,
        (byte)0x7E, (byte)0x85, (byte)0x78, (byte)0xDE, (byte)0xDF, (byte)0xF8, (byte)0x99, (byte)0xEE,
        (byte)0x90, (byte)0xFF, (byte)0x9E, (byte)0xF3, (byte)0x64, (byte)0x67, (byte)0x09, (byte)0x63,
        (byte)0x4C, (byte)0x54, (byte)0x6F, (byte)0x1E, (byte)0x08, (byte)0xED, (byte)0xB4, (byte)0x35,
        (byte)0x99, (byte)0xD5, (byte)0x16, (byte)0x0B, (byte)0xF0, (byte)0xC1, (byte)0x5E, (byte)0x73,
        (byte)0xFD, (byte)0xA3, (byte)0x3A, (byte)0x11, (byte)0x41, (byte)0x54, (byte)0xEC, (byte)0x61,
        (byte)0x85, (byte)0xEF, (byte)0x9C, (byte)0xF0, (byte)0xC1, (byte)0xBF, (byte)0x62, (byte)0x21,
        (byte)0x62, (byte)0xCB, (byte)0x7D, (byte)0xF3, (byte)0xAA, (byte)0x4A, (byte)0xCC, (byte)0xC7,
        (byte)0x3B, (byte)0x02, (byte)0x15, (byte)0x00, (byte)0xF6, (byte)0x53, (byte)0xA7, (byte)0xC4,
        (byte)0x8A, (byte)0x95, (byte)0xDA, (byte)0x67, (byte)0xE6, (byte)0x56, (byte)0xD2, (byte)0x26,
        (byte)0x67, (byte)0x74, (byte)0xF7, (byte)0x24, (byte)0x20, (byte)0xD9, (byte)0xD6, (byte)0xEB,
        (byte)0x02, (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xAB, (byte)0x5C, (byte)0xB3, (byte)0x88,
        (byte)0x2A, (byte)0xC9, (byte)0x4A, (byte)0x36, (byte)0x67, (byte)0xEE, (byte)0x5C, (byte)0x4B,
        (byte)0x67, (byte)0xB3, (byte)0xA3, (byte)0x8C, (byte)0x3E, (byte)0x5B, (byte)0x3D, (byte)0x96,
        (byte)0x06, (byte)0xC3, (byte)0x9E, (byte)0x49, (byte)0xE0, (byte)0xD5, (byte)0xFF, (byte)0x65,
        (byte)0xFE, (byte)0x7F, (byte)0x07, (byte)0x75, (byte)0xFE, (byte)0x58, (byte)0x7D, (byte)0x4E,
        (byte)0x6E, (byte)0x7D, (byte)0x10, (byte)0x19, (byte)0x87, (byte)0x7A, (byte)0x18, (byte)0x1A,
        (byte)0xDF, (byte)0x4A, (byte)0xFF, (byte)0x8C, (byte)0x7D, (byte)0x10, (byte)0xF8, (byte)0x20,
        (byte)0x3F, (byte)0x05, (byte)0xF6, (byte)0x04, (byte)0x49, (byte)0x17, (byte)0xDA, (byte)0xFD,
        (byte)0x47, (byte)0x0C, (byte)0x9C, (byte)0xCB, (byte)0x82, (byte)0x66, (byte)0x04, (byte)0xB1,
        (byte)0x7D, (byte)0x72, (byte)0x99, (byte)0x98, (byte)0x2F, (byte)0x8A, (byte)0x42, (byte)0x30,
        (byte)0xAB, (byte)0xE0, (byte)0x82, (byte)0xB4, (byte)0xD5, (byte)0x3F, (byte)0x44, (byte)0xF6,
        (byte)0x74, (byte)0x7B, (byte)0x3D, (byte)0xF9, (byte)0x78, (byte)0x52, (byte)0xDC, (byte)0x05,
        (byte)0x40, (byte)0x63, (byte)0x72, (byte)0xD6, (byte)0x94, (byte)0xC9, (byte)0xB7, (byte)0x07,
        (byte)0x76, (byte)0x40, (byte)0xBA, (byte)0x8C, (byte)0x7B, (byte)0x5F, (byte)0xBC, (byte)0x31,
        (byte)0x98, (byte)0xDD, (byte)0xD9, (byte)0x4D, (byte)0xA9, (byte)0x32, (byte)0x97, (byte)0x0C,
        (byte)0xDF, (byte)0x26, (byte)0x95, (byte)0xAA, (byte)0xA3, (byte)0xB4, (byte)0x80, (byte)0x21,
        (byte)0xB0, (byte)0xC8, (byte)0xCB, (byte)0x77, (byte)0x03, (byte)0x81, (byte)0x85, (byte)0x00,
        (byte)0x02, (byte)0x81, (byte)0x81, (byte)0x00, (byte)0xCC, (byte)0x9E, (byte)0xD1, (byte)0xDA,
        (byte)0xC3, (byte)0x2F, (byte)0xF4, (byte)0x8D, (byte)0x53, (byte)0xE3, (byte)0x12, (byte)0xE3,
        (byte)0x79, (byte)0xC1, (byte)0xEA, (byte)0x5A, (byte)0x30, (byte)0x32, (byte)0x5A, (byte)0xC9,
        (byte)0xFD, (byte)0x65, (byte)0xAE, (byte)0x4F, (byte)0x0C, (byte)0xE2, (byte)0x30, (byte)0x1F,
        (byte)0x19, (byte)0xD2, (byte)0xFC, (byte)0xF0, (byte)0xAC, (byte)0xD1, (byte)0xDD, (byte)0xDF,
        (byte)0xEB, (byte)0x89, (byte)0x66, (byte)0x24, (byte)0x83, (byte)0x82, (byte)0x38, (byte)0x2A,
        (byte)0x9C, (byte)0x31, (byte)0x8A, (byte)0xFB, (byte)0x39, (byte)0xA5, (byte)0x72, (byte)0xE8,
        (byte)0x15, (byte)0x0F, (byte)0x95, (byte)0xEC, (byte)0x64, (byte)0xAC, (byte)0x76, (byte)0xF8,
        (byte)0x57, (byte)0xCE, (byte)0x30, (byte)0x57, (byte)0xAE, (byte)0x70, (byte)0x8E, (byte)0xDD,
        (byte)0xD5, (byte)0x9C, (byte)0xE9, (byte)0x50, (byte)0x27, (byte)0xAB, (byte)0x02, (byte)0xB8,
        (byte)0xFC, (byte)0x12, (byte)0x0E, (byte)0xB7, (byte)0x72, (byte)0xE2, (byte)0x87, (byte)0x4B,
        (byte)0xF2, (byte)0x86, (byte)0x1D, (byte)0xD9, (byte)0x14, (byte)0xCC, (byte)0x36, (byte)0x87,
        (byte)0xEA, (byte)0xFB, (byte)0x85, (byte)0x4A, (byte)0xED, (byte)0x5A, (byte)0x2C, (byte)0xC6,
        (byte)0xFC, (byte)0x8E, (byte)0xF2, (byte)0xB7, (byte)0x1C, (byte)0xFF, (byte)0x82, (byte)0x6C,
        (byte)0x8A, (byte)0xAA, (byte)0x9E, (byte)0xA6, (byte)0x8E, (byte)0x3A, (byte)0x83, (byte)0x74,
        (byte)0xC6, (byte)0x47, (byte)0xE0, (byte)0x2F, (byte)0x6C, (byte)0x20, (byte)0x97, (byte)0x14,
        (byte)0x6E, (byte)0x86, (byte)0xD2, (byte)0xF6
    };
}
