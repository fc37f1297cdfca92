/*
 * Caps reads from a shared stream at a known byte count, so one server reply cannot read into the
 * next. Closing drains the rest when required and leaves the shared stream open.
 */
package com.ralnoro.app;

import java.io.IOException;
import java.io.InputStream;

class SDSPreSizedInputStream extends InputStream
{
	private final InputStream m_in;
	private final boolean m_mustConsume;
	private long m_size;

	public SDSPreSizedInputStream(
		InputStream in,
		long size,
		boolean mustConsume
		)
	{
		if(in == null)
			throw Util.illegalNull("in");
		//else:
		if(size < 0)
			throw Util.illegalArgument("size",new Long(size));
		//else:

		m_in = in;
		m_size = size;
		m_mustConsume = mustConsume;
	}

	@Override
	public int read()
		throws IOException
	{
		if(m_size == 0)
			return -1;
		//else:

		--m_size;
		return
			m_in.read();
	}

	@Override
	public int read(byte[] b, int off, int len)
		throws IOException
	{
		int rc;
		if(m_size <= 0)
			rc = -1;
		else {
			// Clamps the request to the bytes left: with 10 left, a read of 8192 asks for only 10.
			if(m_size < len)
				len = (int)m_size;
			//else:
			len = m_in.read(b, off, len);//IOE
			m_size -= len;
			rc = len;
		}
		return rc;
	}

	/**
	 * Skips any unread remainder when required; the underlying
	 * stream itself is left open.
	 */
	@Override
	public void close()
	{
		// Nothing to drain when draining is not required or the count is used up; read errors
		// while draining are ignored.
		if(!m_mustConsume || m_size <= 0)
			return;//done
		//else:
		byte[] buffer = new byte[8*1024];
		try {
			while(m_size > 0)
				if(read(buffer, 0, buffer.length) < 0)
					break;
		}
		catch(IOException e) {
			//ignored
		}
	}
}
