/*
 * Stand-in for the image server that com.ralnoro.app.SDSImageServerConnection talks to: a small
 * server, written from that class's requests and replies, that serves the files under a local
 * directory as the image server's "/" on the loopback address, so that runs and tests of the
 * image-server cache need no real image server.
 *
 *     java stubs/ImageServerStub.java <root-dir> [port]
 *
 * It prints the port it listens on (an ephemeral one when no port is given). Per connection it
 * sends the "Send" greeting, then answers each request (version, user, time, size, flags, ext,
 * path) with flags, time, size and, where the request asks for one, a body: a directory's
 * listing for a listing request, or a file's content unless the request's time and size already
 * match the file's.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ImageServerStub {

    // Request flags.
    static final int R_QUERY = 1 << 0;
    static final int R_DIRL = 1 << 2;

    // Reply flags.
    static final int REPL_NOTFND = 1 << 0;
    static final int REPL_GOOD = 1 << 1;
    static final int REPL_NEW = 1 << 2;
    static final int REPL_DIR = 1 << 4;
    static final int REPL_DIRL = 1 << 9;

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/ImageServerStub.java <root-dir> [port]");
            System.exit(2);
        }
        File root = new File(args[0]).getCanonicalFile();
        int port = (args.length > 1) ? Integer.parseInt(args[1]) : 0;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("ImageServerStub serving " + root + " on port " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s, root)).start();
        }
    }

    static void serve(Socket s, File root) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeBytes("Send");
            out.flush();
            while (true) {
                try {
                    in.readInt(); // version
                }
                catch (EOFException e) {
                    return;
                }
                in.readFully(new byte[16]); // user
                int time = in.readInt();
                int size = in.readInt();
                int flags = in.readInt();
                in.readFully(new byte[4]); // ext
                byte[] path = new byte[in.readInt()];
                in.readFully(path); // ends with a zero byte
                String p = new String(path, 0, Math.max(0, path.length - 1), StandardCharsets.US_ASCII);
                File f = new File(root, p).getCanonicalFile();
                reply(out, f.toPath().startsWith(root.toPath()) ? f : null, flags, time, size);
                out.flush();
            }
        }
        catch (IOException e) {
            // the client went away
        }
    }

    static void reply(DataOutputStream out, File f, int flags, int time, int size) throws IOException {
        if (f == null || !f.exists()) {
            header(out, REPL_NOTFND, 0, 0);
            return;
        }
        int mtime = (int) (f.lastModified() / 1000);
        if (f.isDirectory()) {
            if ((flags & (R_QUERY | R_DIRL)) != R_DIRL) {
                header(out, REPL_DIR, mtime, 0);
                return;
            }
            String[] names = f.list();
            Arrays.sort(names);
            byte[] listing = String.join("\n", names).getBytes(StandardCharsets.US_ASCII);
            header(out, REPL_DIR | REPL_DIRL, mtime, 0);
            out.writeInt(listing.length);
            out.write(listing);
            return;
        }
        int length = (int) f.length();
        if ((flags & (R_QUERY | R_DIRL)) != 0 || (time == mtime && size == length && time != 0)) {
            header(out, REPL_GOOD, mtime, length);
            return;
        }
        header(out, REPL_GOOD | REPL_NEW, mtime, length);
        Files.copy(f.toPath(), out);
    }

    static void header(DataOutputStream out, int flags, int mtime, int length) throws IOException {
        out.writeInt(flags);
        out.writeInt(mtime);
        out.writeInt(length);
    }
}
