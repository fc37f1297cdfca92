/*
 * Walks a tree of absolute server paths as a stack: push appends a simple name to the current
 * location and saves the old one in m_parents, and pop restores it. Each location asks the server
 * for a listing reply on its first query and caches it. Every query and download goes through a
 * connection set that is opened on first use and dropped by close.
 */
package com.ralnoro.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 *	Traversal-only access to a path on an image server.
 *	<p>
 *	Each location visited keeps the server's reply for it,
 *	which is fetched lazily on first query.
 */
class SDSImageServerPath implements SDSTraversalPath
{
    private static final int NUM_CONNECTIONS = 1;

	/**
	 * Saved ancestors, bottom first; index 0 is always the constructor's location, because it is
	 * only added while the list is empty, and getRelPath uses it as its base.
	 */
	private final List/*<LocData>*/ m_parents = new ArrayList();
	private LocData m_current;
	/**
	 * Null until the first server request and again after close, so a request after close connects
	 * anew.
	 */
	private SDSImageServerConnection[] m_connections;
	private int m_indexNextConnection;

	SDSImageServerPath(String path)
	{
		SDSImageServerConnection.validatePath(path);
		//^throws if illegal.

		m_current = new LocData(path);
	}

	@Override
	public void push(String name)
	{
		SDSImageServerConnection.validateSimpleName(name);
		m_parents.add(m_current);
		m_current = new LocData(m_current, name);
	}

	@Override
	public void pop()
		throws EmptyStackException
	{
		int n = m_parents.size();
		if(n <= 0)
			throw new EmptyStackException();
		//else:
		m_current = (LocData)m_parents.remove(n - 1);
	}

	@Override
	public int relativeDepth()
	{
		return m_parents.size();
	}

	@Override
	public String getPath()
	{
		return m_current.getPath();
	}

	/**
	 *	Returns the current path relative to the path that was passed
	 *	to the constructor, or "/" while still at that starting path.
	 */
	@Override
	public String getRelPath()
	{
		// Example: constructed with "/a/" (stored as "/a"), then push("b") and push("c"); base
		// becomes "/a/", current is "/a/b/c", and the result is "b/c", with no leading slash.
		int n = m_parents.size();
		if(n <= 0) {
			return "/";
		}
		//else:

		String base = ((LocData)m_parents.get(0)).m_locPath;
		if(!base.endsWith("/"))
			base = base + "/";
		String path = m_current.m_locPath;
		if(!path.startsWith(base)) {
			assert(false);
			throw new IllegalStateException();
		}

		return path.substring(base.length());
	}//getRelPath()

	@Override
	public void close()
	{
		SDSImageServerConnection[/**/] conn = m_connections;
		m_connections = null;
		if(conn == null)
			return;
		//else:

		for(int i = 0; i < conn.length; ++i) {
			SDSImageServerConnection c = conn[i];
			if(c != null)
				c.close();
		}
	}

	private SDSImageServerConnection getConnection()
		throws IOException
	{
		SDSImageServerConnection[/**/] conn = m_connections;
		if(conn == null) {
			// If connect throws, m_connections stays null, so the next call tries to connect
			// again.
			conn = new SDSImageServerConnection[NUM_CONNECTIONS/*>0*/];
			for(int i = 0; i < conn.length; ++i)
				conn[i] = SDSImageServerConnection.connect();
			m_connections = conn;
		}
		// With NUM_CONNECTIONS at 1 this always hands back the same connection; the index wraps
		// round-robin for larger values.
		SDSImageServerConnection rc = conn[m_indexNextConnection];
		if(++m_indexNextConnection >= m_connections.length)
			m_indexNextConnection = 0;
		return rc;
	}

	@Override
	public String[] list()
	{
		return m_current.list();
	}

	@Override
	public boolean isDirectory()
	{
		return m_current.isDirectory();
	}

	@Override
	public boolean isFile()
	{
		return m_current.isFile();
	}

	@Override
	public boolean exists()
	{
		return m_current.exists();
	}

	/**
	 *	If an exception is caught while querying the server,
	 *	returns zero.
	 */
	@Override
	public long lastModified()
	{
		return m_current.lastModified();
	}

	@Override
	public long length()
	{
		return m_current.length();
	}


	@Override
	public InputStream openSource()
		throws IOException
	{
		return m_current.openSource();
	}

	private class LocData
	{
		private final String m_locPath;
		private SDSImageServerConnection.Reply m_data;

		LocData(String path)
		{
			SDSImageServerConnection.validatePath(path);
			// Drops one trailing slash so children join cleanly: "/a/" becomes "/a", while the
			// root "/" is kept as is.
			if(path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length()-1);
			m_locPath = path;
		}

		LocData(LocData parent, String name)
		{
			if(parent == null)
				throw Util.illegalNull("parent");
			//else:

			SDSImageServerConnection.validateSimpleName(name);

			String usePath;
			String p = parent.m_locPath;
			// Avoids a double slash under the root: "/" plus "b" gives "/b", while "/a" plus "b"
			// gives "/a/b".
			if(p.equals("/"))
				usePath = "/" + name;
			else
				usePath = p + "/" + name;
			SDSImageServerConnection.validatePath(usePath);
			m_locPath = usePath;
		}

		private SDSImageServerConnection.Reply refresh()
		{
			// Uses a listing request, whose reply carries existence, type, time and length, plus
			// the names already read in full for a directory. A failure returns null without
			// caching, so the next query retries.
			try {
				SDSImageServerConnection conn = getConnection();
				SDSImageServerConnection.Reply rc = conn.list(m_locPath);
				m_data = rc;
				return rc;
			}
			catch(IOException e) {
				return null;
			}
		}

		private SDSImageServerConnection.Reply getData()
		{
			SDSImageServerConnection.Reply rc = m_data;
			if(rc == null)
				rc = refresh();
			return rc;
		}

		public String getPath()
		{
			return m_locPath;
		}

		public boolean isDirectory()
		{
			SDSImageServerConnection.Reply data = getData();
			if(data != null)
				return data.isDirectory();
			//else:
			return false;//if exception is caught
		}

		public boolean isFile()
		{
			SDSImageServerConnection.Reply data = getData();
			if(data != null)
				return data.isFile();
			//else:
			return false;//if exception is caught
		}

		public boolean exists()
		{
			SDSImageServerConnection.Reply data = getData();
			if(data != null)
				return data.exists();
			//else:
			return false;//if exception is caught
		}

		public long lastModified()
		{
			SDSImageServerConnection.Reply data = getData();
			if(data != null)
				return data.lastModified();
			//else:
			return 0;//if exception is caught
		}

		public long length()
		{
			SDSImageServerConnection.Reply data = getData();
			if(data != null)
				return data.length();
			//else:
			return 0;//if exception is caught
		}

		public String[] list()
		{
			SDSImageServerConnection.Reply data = getData();
			if(data != null)
				return data.list();
			//else:
			return null;//if exception is caught
		}

		public InputStream openSource()
			throws IOException
		{
			// Only an already cached reply is checked, without fetching one; a known non-file
			// fails at once, and otherwise the server decides through get.
			SDSImageServerConnection.Reply data = m_data;
			if(data != null && !data.isFile())
				throw new FileNotFoundException();
			//else:
			SDSImageServerConnection conn = getConnection();
			// Each request on a connection first finishes its previous reply and closes that
			// reply's stream, so the stream returned here stays readable only until the next
			// request, such as a first query on another location.
			data = conn.get(m_locPath);
			// The reply carries a stream only when the server flagged new content (REPL_NEW), so a
			// missing or non-file path ends up here.
			InputStream rc = data.getStream();
			if(rc == null)
				throw new IOException();
			//else:
			return rc;
		}//openSource()

	}//class LocData

}//class SDSImageServerPath
