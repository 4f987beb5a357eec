/*
 * Runs a standalone TCP echo server on the port given as the first argument, serving one client at
 * a time. Each packet is an 8-byte header whose bytes 4..7 give the body length, followed by that
 * many body bytes. The whole packet is written back unchanged, and when the optional second
 * argument is positive, up to that many bytes are printed, four per line. A negative length closes
 * the connection, and any exception drops it; in both cases the server returns to accept the next
 * client.
 */
package cdev.clip;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ClipEchoServer extends Thread
{
    public static void main(String args[])
    {
        int port = Integer.parseInt(args[0]);
        int dumpSize = 0;
        if (args.length > 1)
            dumpSize = Integer.parseInt(args[1]);

        ServerSocket ss;
        Socket s;
        final byte buffer[] = new byte[20000];   // replace this with buffer pool
        InputStream ins;
        OutputStream outs;

        // A failure to open the server socket ends main without output.
        try {
            ss = new ServerSocket(port);

            System.out.println("Server socket created: "+ss);
            while (true) {
                // Any exception while serving one client abandons that client, and the outer loop
                // accepts again.
                try {
                    s = ss.accept();  // block until client connects
                    System.out.println("received a connection from "+s);
                    ins = s.getInputStream();
                    outs = s.getOutputStream();

                    while (true) {
                        int lastRead;

                        // read packet header
                        int totalRead = ins.read(buffer, 0, 8);
                        // read may return fewer bytes than asked, so it is repeated until all 8
                        // header bytes are in; end of stream throws.
                        while (totalRead < 8) {
                            lastRead = ins.read(buffer, totalRead, 8-totalRead);
                            if (lastRead < 0)
                                throw new Exception("bad partial read of length");
                            totalRead += lastRead;
                        }
                        // Byte 4 keeps its sign, so a set top bit makes blen negative. Example:
                        // bytes 4..7 = 0,0,1,0 give blen 256, and 264 bytes in all.
                        int blen = buffer[4];
                        for (int ix = 5; ix < 8; ix++)
                            blen = (blen << 8) + (buffer[ix] & 0xff);
                        if (blen < 0) {
                            s.close();
                            break;  // negative length ends this connection
                        }
                        blen += 8;  // add the 8-byte header; the length is held in bytes 4..7
                        if (dumpSize > 0)
                            System.out.println(" buflen "+blen);
                        totalRead = 8;
                        while (totalRead < blen) {
                            lastRead = ins.read(buffer, totalRead, blen-totalRead);
                            if (lastRead < 0)
                                throw new Exception("bad partial read of length");
                            totalRead += lastRead;
                        }

                        // write reply
                        outs.write(buffer,0, totalRead);
                        // From here blen only bounds the dump. A dumpSize of 0 prints nothing.
                        if (blen > dumpSize)
                            blen = dumpSize;
                        // Example: with 10 bytes to dump, two lines of four bytes are printed,
                        // then the two leftover bytes, then a newline.
                        for (int i = 0; i < blen/4; i++){
                            System.out.print(" "+buffer[4*i]);
                            System.out.print(" "+buffer[4*i+1]);
                            System.out.print(" "+buffer[4*i+2]);
                            System.out.println(" "+buffer[4*i+3]);
                        }
                        for (int i = 4*(blen/4); i < blen; i++)
                            System.out.print(" "+buffer[i]);
                        if (blen > 0)
                            System.out.println(" ");
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
