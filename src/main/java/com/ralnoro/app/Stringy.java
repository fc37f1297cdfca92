package com.ralnoro.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * DataInput/DataOutput wrapper that writes strings through a shared string table.
 **/
final class Stringy implements java.io.DataOutput, java.io.DataInput
{
	private final java.io.DataOutput	m_out;

	/**
	 * When true, this is a gathering pass. Every write is discarded and writeUTF only collects
	 * strings. After finishGathering(), the same calls must be replayed to write real data.
	 */
	private boolean						m_collecting;

	private Map							m_stringMap;

	private final java.io.DataInput		m_in;

	private String[]					m_strings;

	/**
	 * Create and collect via this constructor.  After calling all methods collecting strings...
	 *
	 * @param	delegate	non-null delegate.
	 **/
	public Stringy( java.io.DataOutput delegate )
	{
		if (delegate == null)
		{
			throw Util.illegalNull( "delegate" );
		}

		//  collecting.
		this.m_out = delegate;
		this.m_collecting = true;
		this.m_in = null;
	}

	/**
	 * Create and read via this constructor,
	 **/
	public Stringy( java.io.DataInput delegate )
	{
		if (delegate == null)
		{
			throw Util.illegalNull( "delegate" );
		}

		//  not collecting.
		m_out = null;
		m_in = delegate;
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.write( b, off, len );
		}
	}

	public void write( byte[] b ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.write( b );
		}
	}

	public void write( int b ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.write( b );
		}
	}

	public void writeBoolean( boolean v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeBoolean( v );
		}
	}

	public void writeByte( int v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeByte( v );
		}
	}

	public void writeBytes( String s ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeBytes( s );
		}
	}

	public void writeChar( int v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeChar( v );
		}
	}

	public void writeChars( String s ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeChars( s );
		}
	}

	public void writeDouble( double v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeDouble( v );
		}
	}

	public void writeFloat( float v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeFloat( v );
		}
	}

	public void writeInt( int v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeInt( v );
		}
	}

	public void writeLong( long v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeLong( v );
		}
	}

	public void writeShort( int v ) throws IOException
	{
		if (!m_collecting)
		{
			m_out.writeShort( v );
		}
	}

	/**
	 * This method will either gather unique strings into us for sorting, or write the string index into
	 * the delegate.
	 **/
	public void writeUTF( String str ) throws IOException
	{
		//  if we're collecting, do the collecting.
		if (m_collecting)
		{
			if (str == null)
			{
				return;
			}
			// Empty strings and strings over 16000 chars are kept out of the table. At most 3
			// bytes per char gives 48000 bytes, under the 65535-byte writeUTF limit. Long strings
			// are written inline later, and empty strings become index 1.
			if ((str.length() <= 0) || (str.length() > 16000))
			{
				return;
			}

			//  alloc the map.
			if (m_stringMap == null)
			{
				m_stringMap = new HashMap();
			}

			//  inject to assure later commonality.
			m_stringMap.put( str, null );
			return;
		}

		//  we're writing it out.  if null, then give the value -0-.  if empty, give -1-.  otw the table index (2+).
		if (str == null)
		{
			m_out.writeInt( 0 );
		}
		else
		if (str.length() <= 0)
		{
			m_out.writeInt( 1 );
		}
		else
		{
			//
			//  write out the string value.
			Integer strid = (m_stringMap == null) ? null : (Integer)m_stringMap.get( str );
			if (strid != null)
			{
				m_out.writeInt( strid.intValue() );
			}
			else
			{
				m_out.writeInt( -1 );
				m_out.writeUTF( str );
			}
		}
	}

	/**
	 * Must be called before writing the table in writeStringTable().
	 **/
	void finishGathering()
	{
		if (!m_collecting)
		{
			throw new IllegalStateException();
		}
		// Gathering is one-way, and a second call throws.
		m_collecting = false;
	}

	/**
	 * Write the sorted string table, assigning each string its index.
	 **/
	void writeStringTable() throws java.io.IOException
	{
		Map m;
		String[] array;
		String prev;
		String current;

		//  nothing yet.
		if (m_stringMap == null)
		{
			m_out.writeInt( 0 );
			return;
		}

		//  get the array of values.
		m = m_stringMap;
		int n = m.size();
		array = (String[])m.keySet().toArray( new String[ n ] );
		// Sorting places strings with shared prefixes next to each other, which makes the prefix
		// encoding effective. Indexes start at 2 because 0 means null and 1 means empty.
		Arrays.sort( array );

		//  write out the length.
		m_out.writeInt( n );

		//  write out string values, sharing the common prefix with the previous one (up to 255 chars).
		prev = null;
		for (int zi = 0; zi < n; zi++)
		{
			current = array[zi];
			// Indexes are assigned here. The table must be written before any data that uses
			// writeUTF, or every string goes inline.
			m.put( current, new Integer( 2 + zi ) );

			//  if we've got a previous entry, then we do this best.
			int cpl = 0;
			if (prev != null)
			{
				//  determine the length.
				int max = 255;
				int a = prev.length();
				if (a < max) { max = a; }
				a = current.length();
				if (a < max) { max = a; }

				//  determine the match against the previous.
				while (cpl < max)
				{
					if (prev.charAt( cpl ) != current.charAt( cpl ))
					{
						break;
					}
					cpl++;
				}

				//  write the number of matching characters and write the string.
				//  if no match, then we write it all out.
				m_out.writeByte( cpl & 0xff );
			}

			//  write out the string.
			m_out.writeUTF( (cpl > 0) ? current.substring( cpl ) : current );

			//  keep the buffer.
			prev = current;
		}
	}

	public boolean readBoolean() throws IOException
	{
		return m_in.readBoolean();
	}

	public byte readByte() throws IOException
	{
		return m_in.readByte();
	}

	public char readChar() throws IOException
	{
		return m_in.readChar();
	}

	public double readDouble() throws IOException
	{
		return m_in.readDouble();
	}

	public float readFloat() throws IOException
	{
		return m_in.readFloat();
	}

	/**
	 * Yes, we fill the buffer.  we don't have strings here.
	 **/
	public void readFully( byte[] b, int off, int len ) throws IOException
	{
		m_in.readFully( b, off, len );
	}

	public void readFully( byte[] b ) throws IOException
	{
		m_in.readFully( b );
	}

	public int readInt() throws IOException
	{
		return m_in.readInt();
	}

	public String readLine() throws IOException
	{
		return m_in.readLine();
	}

	public long readLong() throws IOException
	{
		return m_in.readLong();
	}

	public short readShort() throws IOException
	{
		return m_in.readShort();
	}

	public int readUnsignedByte() throws IOException
	{
		return m_in.readUnsignedByte();
	}

	public int readUnsignedShort() throws IOException
	{
		return m_in.readUnsignedShort();
	}

	/**
	 * Read a string by its table index, or directly when the index is -1.
	 *
	 * @return	null for index 0, empty for index 1, otw the string.  table
	 * 			strings start at index 2.
	 **/
	public String readUTF() throws IOException
	{
		String rc;
		int id;

		//  we've either got a known string id or we must read it direct.
		id = m_in.readInt();
		if (id == -1)
		{
			rc = m_in.readUTF();
		}
		else
		if ((id < 0) || (id >= m_strings.length))
		{
			throw new IOException( Util.format( "Stringy.stringTable.index.ex.fmt.txt", new Integer( id ), new Integer( m_strings.length ) ) );
		}
		else
		{
			// Index 0 gives null, because array slot 0 is never filled.
			rc = m_strings[ id ];
		}

		return rc;
	}

	public int skipBytes( int n ) throws java.io.IOException
	{
		return m_in.skipBytes( n );
	}

	/**
	 * Read string table as above.  It is assumed that our delegate is now positioned at
	 * the size value.
	 **/
	void readStringTable() throws java.io.IOException
	{
		int cpl;
		int n;
		String[] array;
		String suffix;
		String prev;

		n = m_in.readInt();
		if (n < 0)
		{
			throw new java.io.IOException( Util.format( "Stringy.stringTable.size.ex.fmt.txt", new Integer( n ) ) );
		}
		// Two extra slots hold index 0 (null) and index 1 (empty), so table entry zi sits at 2 +
		// zi.
		array = new String[ 2 + n ];

		//  index 0 is null, 1 is empty.  each entry after the first is preceded by the length of the
		//  prefix it shares with the previous entry.
		array[ 1 ] = "";
		prev = null;
		for (int zi = 0; zi < n; zi++)
		{
			//  we only read the cpl value after the first value is assured to appear.
			cpl = 0;
			if (prev != null)
			{
				// This mirrors writeStringTable(). The prefix byte is present for every entry
				// except the first.
				cpl = m_in.readUnsignedByte();
			}

			//  read the tentative.
			suffix = m_in.readUTF();
			assert ((prev == null) ? (cpl == 0) : true);

			//  rebuild the full string from the shared prefix.
			array[ 2 + zi ] = prev = ((cpl > 0) && (prev != null)) ? (prev.substring( 0, cpl ) + suffix) : suffix;
		}

		//  save it off.
		m_strings = array;
	}
}
