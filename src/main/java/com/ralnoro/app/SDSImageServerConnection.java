package com.ralnoro.app;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 *	A connection to an image server from which read-only
 *	files and directory listings can be downloaded.
 *	<p>
 *	This class only contains the mechanism for downloading
 *	files from the server and returning the results; it does
 *	not know anything about the content of the files.
 *
 *	@see SDSImageServerPath
 */
class SDSImageServerConnection
{
	// Character set used to read directory listings and text files from the server.
	static final Charset US_ASCII = Charset.forName("US-ASCII");

	/**
	 * Servers are tried round-robin, starting from a randomly chosen one.
	 */
	private static final String[] SERVER_NAMES =
		serverNames(new String[]{
			"imgsrv-a.example",
			"imgsrv-b.example",
			});

	/**
	 * System property that, when set, replaces the fixed server names: comma-separated
	 * <code>host</code> or <code>host:port</code>, the port 5070 when absent.
	 */
	static final String PROP_SERVERS = "sas.app.repository.sds.servers";

	private static String[] serverNames(String[] fixed)
	{
		String value = (String)AccessController.doPrivileged(
			new GetSystemPropertyAction(PROP_SERVERS));
		if(value == null)
			return fixed;
		//else:
		List rc = new ArrayList();
		StringTokenizer tok = new StringTokenizer(value, ",");
		while(tok.hasMoreTokens()) {
			String server = tok.nextToken().trim();
			if(server.length() > 0)
				rc.add(server);
		}
		return (String[])rc.toArray(new String[rc.size()]);
	}

	// Never true at run time; only keeps the Reply constructor referenced.
	private static boolean RUN_DEAD_CODE;

	static {
		if(SERVER_NAMES == null) {
			assert(false);
			throw new IllegalStateException(Util.illegalNull("SERVER_NAMES"));
		}
		//else:
		if(SERVER_NAMES.length <= 0) {
			assert(false);
			throw new IllegalStateException(Util.illegalArgument("SERVER_NAMES.length",
				new Integer(SERVER_NAMES.length)));
		}
		//else:
		RUN_DEAD_CODE = false;
		if(RUN_DEAD_CODE) {
			new Reply(0/*no flags -> will not attempt any streams*/, 0, 0, (InputStream)null);
		}
	}

	/**
	 * Index of the next server to try, kept in 0..SERVER_NAMES.length-1; the random start spreads
	 * clients across servers.
	 */
	private static int s_nextServerIndex = new Random().nextInt(SERVER_NAMES.length/*>0*/);

	private static final int ImageServerPort = 5070;

	private static final int SOCKET_TIMEOUT = 60000;

	/**
	 * The four ASCII bytes "Send" packed big-endian, matching what DataInputStream.readInt returns
	 * for them.
	 */
	private static final int CONNECT_OK_HEADER = ('S' << 24) | ('e' << 16) | ('n' << 8) | 'd';

	private static final int REQUEST_VERSION	= 2;

	private static final byte[] REQUEST_USER	= new byte[16];

	private static final byte[] REQUEST_EXT		= new byte[4];

	static final int R_QUERY = 1 << 0;
	static final int R_DIRL  = 1 << 2;

	/**
	 * Establish a Socket connection to an image server.
	 * <p>
	 * This method will round-robin between the available servers
	 * and skip past servers that fail to connect. It returns
	 * a connection if it can find <i>any</i> server that is
	 * accepting connections, and throws the first exception
	 * encountered only if all servers fail.
	 *
	 * @see #connect()
	 */
	static synchronized Socket connectSocket()
		throws IOException
	{
		// The loop stops once the index wraps back to this value, so each server is tried at most
		// once per call.
		int origServerIndexTried = s_nextServerIndex;

		Socket rc = null;
		IOException firstException = null;
		while(true) {
			String server = SERVER_NAMES[s_nextServerIndex];
			if(++s_nextServerIndex >= SERVER_NAMES.length)
				s_nextServerIndex = 0;//wrap with no % overhead since all less than max by at most 1
			Socket s = null;
			try {
				int colon = server.lastIndexOf(':');
				s = (colon < 0)
					? new Socket(server, ImageServerPort)
					: new Socket(server.substring(0, colon),
						Integer.parseInt(server.substring(colon + 1)));
				// The timeout is set first, so a server that never sends its header fails too.
				s.setSoTimeout(SOCKET_TIMEOUT);
				readOkHeader(s);

				rc = s;
			}
			catch(IOException e) {
				if(s != null) {
					try {
						s.close();
					}
					catch(IOException ignored) {
						//ignored: the socket is being discarded anyway
					}
				}
				if(firstException == null)
					firstException = e;
				// When every server has failed, control falls through with rc still null and the
				// first exception is thrown.
				if(s_nextServerIndex != origServerIndexTried)//then still an untried server left
					continue;
			}
			if(rc == null) {
				if(firstException != null)
					throw firstException;
				else {
					assert(false);
					throw new IllegalStateException();//should be impossible
				}
			}
			//else:
			return rc;
		}
	}

	/**
	 * Throws unless the first four bytes from the server equal CONNECT_OK_HEADER.
	 */
	private static void readOkHeader(Socket s)
		throws IOException
	{
		int send = (new DataInputStream(s.getInputStream()))
			.readInt();
		if(send != CONNECT_OK_HEADER)
			throw new IOException(
				s
				+ ": connection failed: expected 'Send' header value of 0x"
				+ Integer.toHexString(CONNECT_OK_HEADER)
				+ " to indicate ok to proceed and instead received 0x"
				+ Integer.toHexString(send)
				);
		//else:
	}

	static SDSImageServerConnection connect()
		throws IOException
	{
		return new SDSImageServerConnection(connectSocket());
	}

	/**
	 * Writes one request in big-endian order: VERSION, USER, TIME, SIZE, flags, EXT, path length
	 * with terminator, then the path bytes and a zero byte. Only R_QUERY and R_DIRL may be set in
	 * flags.
	 */
	private static void writeRequest(
		OutputStream s,
		String path,
		byte[] buffer,
		int flags,
		long localJavaTime,
		long localSize
		)
		throws IOException
	{
		if(s == null)
			throw Util.illegalNull("s");
		//else:

		validatePath(path);
		//^throws if illegal.

		if((flags & (R_QUERY|R_DIRL)) != flags)
			throw Util.illegalArgument("flags", flags + " = 0x" + Integer.toHexString(flags));

		//VERSION(4), USER(16), TIME(4), SIZE(4), P_LEVEL(4), EXT(4), LPATH(4) => 40 bytes
		int min = 8/*VERSION,TIME*/ + REQUEST_USER.length + 8/*SIZE,LPATH*/
			+ path.length() + 1/*null terminator*/ + 4/*P_LEVEL*/ + REQUEST_EXT.length;
		// A buffer that is too small is replaced by a fresh one here; the caller's reference is
		// not updated.
		if(buffer == null || buffer.length < min)
			buffer = new byte[min];
		//else:

		ByteBuffer buf = ByteBuffer.wrap(buffer);

		buf.putInt(REQUEST_VERSION);
		buf.put(REQUEST_USER);
			// The USER field is sent as all zero bytes.

		int time = time_t(localJavaTime);
		int size;
		// The time and size are sent only if the time survives the seconds round trip unchanged
		// and the size fits in a non-negative int. For example 5000 ms goes as 5 and back to 5000,
		// but 5500 ms comes back as 5000, so both fields become zero.
		if(javaTime(time) == localJavaTime
			&& localSize <= Integer.MAX_VALUE && localSize >= 0)
		{
			size = (int)localSize;
		}
		else
			time = size = 0;// so that the file image will be returned regardless
		buf.putInt(time);
		buf.putInt(size);

		buf.putInt(flags);
		buf.put(REQUEST_EXT);

		int n = path.length();
		buf.putInt(n/*not including null terminator*/ + 1/*null terminator*/);
		for(int i = 0; i < n; ++i) {
			// Each char is cut to its low byte, so characters above 0xFF in the path do not keep
			// their value.
			buf.put((byte)path.charAt(i));
		}
		buf.put((byte)0);

		// After flip the remaining count is exactly the bytes written, so only the used prefix of
		// a reused buffer is sent.
		buf.flip();
		s.write(buf.array(), buf.arrayOffset(), buf.remaining());
		s.flush();
	}

	/**
	 * Converts returned time value to a Java millisecond-precision time.
	 */
	static long javaTime(int time_t)
	{
		// Multiplied in long so that large second counts cannot overflow; 1700000000 becomes
		// 1700000000000.
		return 1000L * time_t;
	}

	private static int time_t(long javaMillis)
	{
		// Truncating division drops the milliseconds, and values outside the int range are
		// rejected.
		long rc = javaMillis / 1000;
		if(rc < Integer.MIN_VALUE || rc > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Out of range: " + javaMillis);
		//else:
		return (int)rc;
	}

	static void validatePath(String path)
		throws IllegalArgumentException
	{
		if(path == null)
			throw Util.illegalNull("path");
		//else:

		// Only absolute paths are accepted.
		if(path.length() > 0
			&& path.startsWith("/"))
		{
			//then OK.
		}
		else
			throw Util.illegalArgument("path", path);
	}

	/**
	 * A simple name must be non-empty and contain neither '/', '\\' nor the platform separator.
	 */
	static void validateSimpleName(String name)
	{
		if(name == null)
			throw Util.illegalNull("name");
		//else:

		if(name.length() > 0
			&& name.indexOf('/') < 0
			&& name.indexOf(   '\\') < 0
			&& name.indexOf(
				File.separatorChar) < 0
			&& !name.startsWith("/")
			&& !name.startsWith(File.separator))
		{
			//then OK.
		}
		else
			throw Util.illegalArgument("name", name);
	}

	private Socket m_socket;
	private byte[] m_requestBuffer;
	private Reply m_previous;

	SDSImageServerConnection(Socket s)
	{
		m_requestBuffer = new byte[8192];

		if(s == null)
			throw Util.illegalNull("s");
		//else:
		m_socket = s;
	}

	private void finishPrevious()
	{
		Reply previous = m_previous;
		m_previous = null;
		if(previous != null)
			previous.finish();
	}

	/**
	 * Returns the shared buffer, growing it by at least 1024 bytes when the request would not fit,
	 * so a long path does not force a new allocation on every call.
	 */
	private byte[] getRequestBufferFor(String path)
	{
		validatePath(path);
		//^throws if illegal.

		//VERSION(4), USER(16), TIME(4), SIZE(4), P_LEVEL(4), EXT(4), LPATH(4) => 40 bytes
		int min = 8/*VERSION,TIME*/ + REQUEST_USER.length + 8/*SIZE,LPATH*/
			+ path.length() + 1/*null terminator*/ + 4/*P_LEVEL*/ + REQUEST_EXT.length;
		byte[] rc = m_requestBuffer;
		if(rc.length < min)
			m_requestBuffer = rc = new byte[
				Math.max(rc.length+1024, min)];
		//else:
		return rc;
	}

	Reply query(String path)
		throws IOException
	{
		return requestResponse(path, R_QUERY, 0, 0);
	}

	Reply list(String path)
		throws IOException
	{
		return requestResponse(path, R_DIRL, 0, 0);
	}

	Reply get(String path)
		throws IOException
	{
		return getIfDifferent(path, 0, 0);
	}

	Reply getIfDifferent(
		String path,
		long javaTimeModified,
		long length
		)
		throws IOException
	{
		// Sub-second times cannot be sent exactly, so both values are cleared, which asks for the
		// file unconditionally.
		if(javaTimeModified % 1000 != 0)
			javaTimeModified = length = 0;
		return requestResponse(path, 0, javaTimeModified, length);
	}

	private Reply requestResponse(
		String path, int flags, long localJavaTime, long localSize
		)
		throws IOException
	{
		// Any unread part of the earlier reply is drained first; otherwise its bytes would be read
		// as the header of this response.
		finishPrevious();
		writeRequest(
			m_socket.getOutputStream(),
			path,
			getRequestBufferFor(path),
			flags,
			localJavaTime,
			localSize);

		// Kept so the next request can finish it. Only one reply may be in use per connection at a
		// time.
		return m_previous
			= Reply.readResponse(
				m_socket.getInputStream(), flags);
	}

	void close()
	{
		m_previous = null;
		if(m_socket.isClosed())
			return;
		//else:
		try {
			m_socket.close();
		}
		catch(IOException e) {
			//ignored: the connection is being discarded anyway
		}
	}//close()

	/**
	 * One server response: flags, modification time, length, and either a content stream or a
	 * directory listing.
	 */
	static final class Reply
	{
		private final static long UNSIGNED_INT_MASK = (1L << Integer.SIZE) - 1;

		static final int REPL_NOTFND = ( 1 << 0 );
		static final int REPL_GOOD   = ( 1 << 1 );
		static final int REPL_NEW    = ( 1 << 2 );
		static final int REPL_DIR    = ( 1 << 4 );
		static final int REPL_NOUSER = ( 1 << 5 );
		static final int REPL_NULL   = ( 1 << 6 );

		static final int REPL_DIRL   = ( 1 << 9 );

		private final int m_flags;
		private final long m_javaTime;
		private final long m_imageLength;
		private InputStream m_stream;

		private String[] m_dirListing;

		static Reply readResponse(
			InputStream s,
			int queryFlags)

			throws IOException
		{
			if(s == null)
				throw Util.illegalNull("s");
			//else:

			DataInputStream dis = new DataInputStream(s);
			int flags = dis.readInt();
			int mtime = dis.readInt();
			long javaTime
				= SDSImageServerConnection.javaTime(mtime);
			int imagel = dis.readInt();

			// A body follows only when R_QUERY was not sent: a listing for R_DIRL with REPL_DIRL
			// set, or file content when REPL_NEW is set. All other cases return a reply without a
			// stream.
			if((queryFlags & R_QUERY) == 0) {
				if((queryFlags & R_DIRL) == R_DIRL) {
					if((flags & REPL_DIRL) == REPL_DIRL) {
						if((queryFlags & R_DIRL) == 0) {
							assert(false);
							throw new IllegalStateException();
						}
						//else:

						int len = dis.readInt();
						// The length on the wire is unsigned, so it is widened through the mask;
						// -1 becomes 4294967295.
						long llen = ((long)len) & UNSIGNED_INT_MASK;
						InputStream rcs
							= new SDSPreSizedInputStream(
								s,
								llen,
								true
								);
						try {
							List list = new ArrayList();
							BufferedReader reader
								= new BufferedReader(
									new InputStreamReader(rcs, US_ASCII));
							while(true) {
								String line = reader.readLine();
								if(line == null)
									break;
								//else:

								line = line.trim();
								// Lines that are blank after trimming are skipped.
								if(line.length() <= 0)
									continue;
								//else:

								list.add(line);
							}//while() unlimited

							return new Reply(flags, javaTime, imagel,
								(String[])list.toArray(new String[list.size()]));
						}
						finally {
							Util.close(rcs);
								// Consumes the rest of the listing so the connection stays usable.
						}
					}//if is directory listing
				}
				else if((flags & REPL_NEW) == REPL_NEW) {
					// Here the image length itself gives the size of the content that follows.
					long llen = ((long)imagel) & UNSIGNED_INT_MASK;

					return new Reply(flags, javaTime, imagel,
						new SDSPreSizedInputStream(
							s,
							llen,
							true
							));
				}//if file content data stream
			}

			//else:
			return new Reply(flags, javaTime, imagel, (InputStream)null);
		}//static readResponse()

		private String[] defensiveCopy(
			String[] strings)
		{
			if(strings == null)
				return null;
			//else:

			if(strings.length <= 0)
				return strings;
			//else:

			String[] rc = new String[strings.length];
			System.arraycopy(strings, 0, rc, 0, strings.length);
			return rc;
		}

		private Reply(int flags, long javaTime, long imageLength, InputStream stream)
		{
			if(imageLength < 0)
				throw Util.illegalNegative("imageLength",imageLength);
			//else:

			m_flags = flags;
			m_javaTime = javaTime;
			m_imageLength = imageLength;
			m_stream = stream;
		}

		/**
		 * Listing replies must carry both REPL_DIR and REPL_DIRL and must not be marked missing.
		 * Otherwise the constructor throws.
		 */
		private Reply(int flags, long javaTime, long imageLength, String[] listing)
		{
			if(imageLength < 0)
				throw Util.illegalNegative("imageLength",imageLength);
			//else:

			m_flags = flags;
			m_javaTime = javaTime;
			m_imageLength = imageLength;
			m_stream = null;
			m_dirListing = listing;
			if(!isDirectory()
				|| (m_flags & REPL_DIRL) == 0)
				throw Util.illegalArgument("flags",
					flags + " = " + Integer.toHexString(flags));
		}

		/**
		 * Closing the stream drains what is left of its body. It is safe to call more than once.
		 */
		void finish()
		{
			InputStream stream = m_stream;
			m_stream = null;
			Util.close(stream);
		}

		int flags()
		{
			return m_flags;
		}

		boolean exists()
		{
			// A reply counts as existing only if a positive flag is set and none of NOTFND, NOUSER
			// or NULL is set.
			return (m_flags & (REPL_GOOD|REPL_NEW|REPL_DIR)) != 0
				&& (m_flags & REPL_NOTFND) == 0
				&& (m_flags & REPL_NOUSER) == 0
				&& (m_flags & REPL_NULL) == 0;
		}

		boolean isFile()
		{
			return (m_flags & (REPL_GOOD|REPL_NEW)) != 0
				&& (m_flags & REPL_NOTFND) == 0
				&& (m_flags & REPL_NOUSER) == 0
				&& (m_flags & REPL_NULL) == 0
				&& (m_flags & REPL_DIR) == 0;
		}

		boolean isDirectory()
		{
			return (m_flags & REPL_DIR) == REPL_DIR
				&& (m_flags & REPL_NOTFND) == 0
				&& (m_flags & REPL_NOUSER) == 0
				&& (m_flags & REPL_NULL) == 0;
		}

		long lastModified()
		{
			return m_javaTime;
		}

		long length()
		{
			return m_imageLength;
		}

		InputStream getStream()
		{
			return m_stream;
		}

		String[] list()
		{
			return defensiveCopy(m_dirListing);
		}

	}//class Reply

}//class SDSImageServerConnection
