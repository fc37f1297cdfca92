/*
 * Downloads the default-environment file over a fresh image-server connection, picks the
 * look-through setting for one environment and splits it on colons. Lines start with "<env>:" or
 * "default:" and hold NAME=value pairs. The environment's own SDSLOOK wins, then its SDS_REALENV,
 * then the default SDSLOOK, then the default SDS_REALENV; null if none is found.
 */
package com.ralnoro.app;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the look-through setting of an environment from the
 * default-environment file on the image server.
 */
class SDSLookThrough
{
	private static final String DEF_ENV_UNIX_PATH = "/sas/tools/dat/defenv.dat";
	private static final String DEFAULT_ENV_PREFIX = "default:";
	private static final String VAR_LOOK_THROUGH	= "SDSLOOK";
	private static final String VAR_REALENV			= "SDS_REALENV";

	static String[] getSingleUseLookthrough(String env)
		throws IOException
	{
		String lookThrough = getSingleUseLookthroughString(env);
		if(lookThrough == null)
			return null;
		//else:

		StringTokenizer tok = new StringTokenizer(lookThrough, ":");
		List rc = new ArrayList();
		while(tok.hasMoreTokens()) {
			String s = tok.nextToken();
			// StringTokenizer never returns empty tokens, so this catches only blank ones such as
			// the middle of "a: :b"; a value of only colons yields no tokens and so null.
			if(s == null || (s = s.trim()).length() <= 0) {
				assert(false);
				throw new IOException(
					"bad look-through value for " + env + ": " + lookThrough);
			}
			//else:
			rc.add(s);
		}//while(tok.hasMoreTokens())

		int n = rc.size();
		return
			 n <= 0 ? null : (String[])rc.toArray(new String[n]);
	}

	private static String getSingleUseLookthroughString(String env)
		throws IOException
	{
		if(env == null)
			throw Util.illegalNull("env");
		//else:
		String targetEnv = env.trim();
		if(targetEnv.length() <= 0)
			throw Util.illegalArgument("env",env);
		//else:

		SDSImageServerConnection conn = SDSImageServerConnection.connect();
		InputStream s = null;
		try {
			SDSImageServerConnection.Reply r = conn.get(DEF_ENV_UNIX_PATH);
			if(!r.isFile())
				throw new FileNotFoundException();
			//else:
			s = r.getStream();
			if(s == null)
				throw new FileNotFoundException("No data stream from image server");
			BufferedReader reader
				= new BufferedReader(
					new InputStreamReader(s, SDSImageServerConnection.US_ASCII));
			String prefix = targetEnv + ':';
			String defRealEnv = null;
			String defLookThrough = null;
			String targetRealEnv = null;
			while(true) {
				String line = reader.readLine();
				if(line == null)
					break;
				//else:

				boolean target;
				if(line.startsWith(DEFAULT_ENV_PREFIX))
					target = false;
				else if(line.startsWith(prefix))
					target = true;
				else
					continue;
				//else:

				int varStart =
					(target?prefix:DEFAULT_ENV_PREFIX).length() + 1;
				int equals
					= line.indexOf('=', varStart);
				// Skips lines with no '=' (index -1) or with an empty name.
				if(equals <= varStart)
					continue;
				//else:

				String var = line.substring(varStart, equals).trim();
				boolean lookThrough;
				if(VAR_LOOK_THROUGH.equals(var))
					lookThrough = true;
				else if(VAR_REALENV.equals(var))
					lookThrough = false;
				else
					continue;
				//else:

				String value = line.substring(equals+1).trim();
				if(value.length() <= 0)
					continue;
				//else:

				if(lookThrough) {
					// The environment's own SDSLOOK returns at once; each of the other three keeps
					// the last value seen.
					if(target)
						return value;
					//else:
					defLookThrough = value;
				}
				else {
					if(target)
						targetRealEnv = value;
					else
						defRealEnv = value;
				}
			}//while() reading all lines

			return targetRealEnv != null
				? targetRealEnv
			: defLookThrough != null
				? defLookThrough
			: defRealEnv;
		}//try with s
		finally {
			// Drains any unread rest of the file before the connection is closed; s stays null if
			// no stream was obtained.
			Util.close(s);
			conn.close();
		}
	}//static getSingleUseLookthroughString()

}//class SDSLookThrough
