/*
 * Keeps an index record for one plugin in a plugins directory: its file name, a timestamp, whether
 * it was a directory, and a few bundle manifest attributes. refresh builds a record from a
 * directory's META-INF/MANIFEST.MF or from a jar, and reuses the old record when the kind and
 * timestamp are unchanged. writeTo, readFrom and readPluginFrom move records through
 * DataOutput/DataInput in one fixed layout, and toPlugin or readPluginFrom turn them into Plugin
 * objects. AttrScanner pulls the wanted attributes out of a manifest stream byte by byte into a
 * ring buffer as raw UTF-8, which refresh then decodes; a JarFile path fills the scanner when a
 * jar's manifest is not its first file entry.
 */
package com.ralnoro.app;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class FilePluginData implements Comparable
  {
  private static final boolean USE_PLUGIN_TIMESTAMP = true;
  /**
   * Set once when the class loads; refresh, parseValuesFromJar and parseAnotherAttribute's callers
   * print trace output only when it is true.
   */
  static final boolean DEBUG_INDEX;
  static
    {
    boolean debug_index = false;
    try
      {
      // Only a value equal to "true", ignoring case, turns debugging on; a missing property or a
      // SecurityException leaves it false.
      final String value =
        (String) (AccessController.doPrivileged
                  (new GetSystemPropertyAction
                   ("com.ralnoro.app.Repository.DEBUG.INDEX")));
      debug_index = Boolean.parseBoolean(value);
      }
    catch (SecurityException e)
      {
      }
    DEBUG_INDEX = debug_index;
    }

  /**
   * Bits of the single flags byte written after the timestamp. F_WAS_DIR and F_TAINTED carry
   * booleans, and each F_HAS_ bit says that value follows in the stream. Example: a tainted
   * directory with a version and nothing else writes 0x1 | 0x2 | 0x40 = 0x43.
   */
  private static final byte F_WAS_DIR = 0x1;
  private static final byte F_HAS_VERSION = 0x2;
  private static final byte F_HAS_BUNDLE_CLASSPATH = 0x4;
  private static final byte F_HAS_REQUIRE_BUNDLE = 0x8;
  private static final byte F_HAS_FRAGMENT_HOST = 0x10;
  private static final byte F_HAS_BUNDLE_NATIVE_CODE = 0x20;
  private static final byte F_TAINTED = 0x40;

  String m_filename;
  /**
   * Last-modified stamp of the jar, or of the manifest for a directory; refresh compares it to
   * decide whether to rescan.
   */
  private long m_timestamp;
  private boolean m_wasDir;
  String m_idName;
  /**
   * Always a concrete version when set: writeTo refuses ranges, and both readers reject them.
   */
  VersionSpec m_version;
  private String m_propBundleClasspath;
  /**
   * Holds Require-Bundle and SAS-Cycle-Require-Bundle joined by a comma, as built in refresh.
   */
  private String m_propRequireBundles;
  String m_fragmentHost;
  private String m_propBundleNativeCode;
  private boolean m_tainted;
  /**
   * Filled lazily by getFile and never serialized, so records from readFrom start with it null.
   */
  private File m_file;

  /**
   * Built once under the class lock. The order must match the parameters of
   * AttrScanner.reset(String...), because parseValuesFromJar passes the fallback values to it by
   * position.
   */
  private static synchronized Attributes.Name[] s_fallbackKeys()
    {
    Attributes.Name[] keys = s_fallbackKeys;
    if (keys == null)
      {
      s_fallbackKeys = keys = new Attributes.Name[]
        {
        new Attributes.Name("Bundle-ClassPath"),
        PickList.ATTR_NAME_REQUIRE_BUNDLE,
        new Attributes.Name("Bundle-SymbolicName"),
        new Attributes.Name("Bundle-Name"),
        new Attributes.Name("Bundle-Version"),
        new Attributes.Name("SAS-Cycle-Require-Bundle"),
        new Attributes.Name("Fragment-Host"),
        new Attributes.Name("Bundle-NativeCode"),
        new Attributes.Name("Tainted")
        };
      }
    return keys;
    }
  private static Attributes.Name[] s_fallbackKeys;

  /**
   * Reads fields in exactly the order writeTo writes them, with the flags byte deciding which
   * optional fields are present. The id name is not in the stream; the caller supplies it.
   */
  static FilePluginData readFrom(final DataInput in, final String idName)
    throws IOException
    {
    final String filename = in.readUTF();
    final long stamp = in.readLong();
    final byte flags = in.readByte();
    final boolean wasDir = (flags & F_WAS_DIR) != 0;
    final VersionSpec version;
    if ((flags & F_HAS_VERSION) != 0)
      {
      version = VersionSpec.readFrom(in);
      if (version.isRange())
        // can't happen!!  An instantiated version will never be a 
        //   *range* of versions.
        throw new IOException();
      }
    else
      version = null;
    final String propBundleClasspath;
    if ((flags & F_HAS_BUNDLE_CLASSPATH) != 0)
      propBundleClasspath = in.readUTF();
    else
      propBundleClasspath = null;
    final String propRequireBundles; 
    if ((flags & F_HAS_REQUIRE_BUNDLE) != 0)
      propRequireBundles = in.readUTF();
    else
      propRequireBundles = null;
    final String propFragmentHost;
    if ((flags & F_HAS_FRAGMENT_HOST) != 0)
      propFragmentHost = in.readUTF();
    else
      propFragmentHost = null;
    final String propBundleNativeCode;
    if ((flags & F_HAS_BUNDLE_NATIVE_CODE) != 0)
      propBundleNativeCode = in.readUTF();
    else
      propBundleNativeCode = null;
    final boolean tainted = (flags & F_TAINTED) != 0;
    return (new FilePluginData
            (filename, stamp, wasDir, idName, version, propBundleClasspath,
             propRequireBundles, propFragmentHost, propBundleNativeCode,
             tainted));
    }

  /**
   * Reads a record written by writeTo and builds a Plugin directly, skipping the timestamp and
   * directory flag and leaving the file null. A record without a version can't be read here: a
   * missing F_HAS_VERSION bit fails with IOException.
   */
  static Plugin readPluginFrom(final DataInput in, final String idName,
                               final File pluginsDir)
    throws IOException
    {
    assert idName != null;
    assert pluginsDir != null;
    final String filename = in.readUTF();
    // read but ignore the timestamp:
    in.readLong();

    final byte flags = in.readByte();
    if ((flags & F_HAS_VERSION) == 0)
      throw new IOException();
    final VersionSpec version = VersionSpec.readFrom(in);
    if (version.isRange())
      // expect *concrete* version specs here:
      throw new IOException();
    final String propBundleClasspath;
    if ((flags & F_HAS_BUNDLE_CLASSPATH) != 0)
      propBundleClasspath = in.readUTF();
    else
      propBundleClasspath = null;
    final String propRequireBundles; 
    if ((flags & F_HAS_REQUIRE_BUNDLE) != 0)
      propRequireBundles = in.readUTF();
    else
      propRequireBundles = null;
    final String fragmentHost;
    if ((flags & F_HAS_FRAGMENT_HOST) != 0)
      {
      fragmentHost = in.readUTF();
      // A blank Fragment-Host means the stream is broken. With assertions enabled, the assert
      // throws AssertionError before the IllegalStateException is reached; the same holds for
      // Bundle-NativeCode below.
      if (fragmentHost.trim().length() <= 0)
        {
        assert false;
        throw new IllegalStateException("Fragment-Host");
        }
      }

    else
      fragmentHost = null;
    final String propBundleNativeCode;
    if ((flags & F_HAS_BUNDLE_NATIVE_CODE) != 0)
      {
      propBundleNativeCode = in.readUTF();
      if (propBundleNativeCode.trim().length() <= 0)
        {
        assert false;
        throw new IllegalStateException("Bundle-NativeCode");
        }
      }
    else
      propBundleNativeCode = null;
    final boolean tainted = (flags & F_TAINTED) != 0;
    // Plugin takes native code before fragment host, the opposite of the FilePluginData
    // constructor's order.
    return (new Plugin(pluginsDir, filename, null/*unknown*/, idName, version,
                       propBundleClasspath, propRequireBundles,
                       propBundleNativeCode, fragmentHost,
                       tainted));
    }

  /**
   * Returns old unchanged when nothing changed; otherwise it rescans. The scanner's fields are
   * overwritten by each call, so its values are copied out into locals before anything else uses
   * the scanner.
   */
  static FilePluginData refresh
    (final File pluginsDir,
     final String filename,
     final FilePluginData old,
     AttrScanner scanner)
    {
    // With an old record, its cached File is used, so the filename argument does not affect the
    // path in that case.
    final File f = (old != null) ? old.getFile(pluginsDir)
          : new File(pluginsDir, filename);
    final boolean dir = f.isDirectory();
    if (DEBUG_INDEX)
      {
      System.out.println
        ("Updating index for " + f + "(" + (dir ? "dir" : "file") + ")" +
         " in " + pluginsDir);
      }
    final File mf = (dir ? (new File(f, "META-INF/MANIFEST.MF")) : null);
    // For a directory only the manifest's stamp is checked, so edits elsewhere in the directory do
    // not trigger a rescan.
    final long stamp = Util.lastMod(dir ? mf : f);
    // Reuse needs the same kind and the same stamp; a jar replaced by a directory of the same name
    // is rescanned even if the stamps match.
    if ( (old != null) && (dir == old.m_wasDir) && (stamp == old.m_timestamp))
      {
      // re-use old data:
      if (DEBUG_INDEX)
        System.out.println
          ("\tre-using old data based on unchanged plugin timestamp of " + 
           new Date() + " for " + (dir ? mf : f));
      return old;
      }
    String symName = null, name = null, version = null, cp = null,
      rb = null, sasCycle = null, fragmentHost = null,
      nativeCode = null, tainted = null;
    if (dir)
      {
      InputStream stream = null;
      try
        {
        stream = new FileInputStream(mf);
        // parse throws IOException, including UTFDataFormatException for bad UTF-8 or a value too
        // large for the buffer; that is caught below.
        scanner.parse(stream);

        symName = toString(scanner.bundleSymbolicName);
        name = toString(scanner.bundleName);
        version = toString(scanner.bundleVersion);
        cp = toString(scanner.bundleClassPath);
        rb = toString(scanner.requireBundle);
        sasCycle = toString(scanner.sasCycleRequireBundle);
        fragmentHost =  toString(scanner.fragmentHost);
        nativeCode = toString(scanner.bundleNativeCode);
        tainted = toString(scanner.tainted);
        }
      catch (IOException e)
        {
        // unable to open manifest for expanded jar
        if (DEBUG_INDEX)
          {
          System.out.println("Unable to open " + mf + ".");
          e.printStackTrace();
          }
        // toString can fail partway after some locals are set, so every value is cleared and the
        // result is all or nothing.
        tainted = null;
        nativeCode = null;
        fragmentHost = null;
        sasCycle = null;
        rb = null;
        cp = null;
        version = null;
        name = null;
        symName = null;
        }
      finally
        {
        Util.close(stream);
        }
      }
    else
      {
      // Never throws IOException: on failure it resets the scanner, so every scanner field reads
      // as null here.
      parseValuesFromJar(f, scanner);
      try
        {
        symName = toString(scanner.bundleSymbolicName);
        name = toString(scanner.bundleName);
        version = toString(scanner.bundleVersion);
        cp = toString(scanner.bundleClassPath);
        rb = toString(scanner.requireBundle);
        sasCycle = toString(scanner.sasCycleRequireBundle);
        fragmentHost =  toString(scanner.fragmentHost);
        nativeCode = toString(scanner.bundleNativeCode);
        tainted = toString(scanner.tainted);
        }
      catch (UnsupportedEncodingException e)
        {
        // Clears all values so a decode failure partway through leaves no partial set.
        tainted = null;
        nativeCode = null;
        fragmentHost = null;
        sasCycle = null;
        rb = null;
        cp = null;
        version = null;
        name = null;
        symName = null;
        }
      }

    // Blank values become null, so writeTo omits them and readPluginFrom's checks for blank
    // fragment host and native code are not triggered.
    if ( (fragmentHost != null) && (fragmentHost.trim().length() <= 0))
      fragmentHost = null;

    if ( (nativeCode != null) && (nativeCode.trim().length() <= 0))
      nativeCode = null;

    final String combinedRB;
    // Example: rb "a" and sasCycle "b" give "a,b"; an empty or null sasCycle leaves rb as it is.
    if ( (sasCycle != null) && (sasCycle.length() > 0))
      {
      if ( (rb != null) && (rb.length() > 0))
        combinedRB = (rb + ',' + sasCycle);
      else
        combinedRB = sasCycle;
      }
    else
      combinedRB = rb;

    if (DEBUG_INDEX)
      {
      System.out.print
        ("Plugin: filename " + filename +
         ", last mod " + new Date(stamp) +
         ", dir? " + dir +
         ", symbolic name " + calcIdName(symName, name) +
         ", version " + VersionSpec.parseVersion(version) +
         ", cp " + cp);
      if ( (combinedRB != null) && (combinedRB.trim().length() > 0))
        System.out.print(", combinedRB " + combinedRB);
      if ( (fragmentHost != null) && (fragmentHost.trim().length() > 0))
        System.out.print(", fragmentHost " + fragmentHost);
      if ( (nativeCode != null) && (nativeCode.trim().length() > 0))
        System.out.print(", nativeCode " + nativeCode);
      System.out.print
        (", tainted? " + (tainted != null));
      System.out.println();
      }

    // tainted != null tests only that the attribute exists: a manifest line "Tainted: " gives ""
    // and still marks the plugin tainted.
    return (new FilePluginData
            (filename, stamp, dir, calcIdName(symName, name),
             VersionSpec.parseVersion(version),
             cp, combinedRB, fragmentHost, nativeCode, tainted != null));
    }

  /**
   * Falls back to name when symName is null or blank; returns null when neither gives any text.
   * Example: "com.x.y; singleton:=true" yields "com.x.y".
   */
  private static String calcIdName(String symName, String name)
    {
    if ( (symName == null) || (symName.trim().length() <= 0))
      {
      symName = name;
      if (symName == null)
        return null;
      }
    // Drops the parameters after the first ';'.
    final int n = symName.indexOf(';');
    if (n >= 0)
      symName = symName.substring(0, n);
    symName = symName.trim();
    if (symName.length() > 0)
      return symName;
    else
      return null;
    }

  /**
   * Try to parse string values out of the specified <code>jar</code> file.
   * Upon success, the fields in <code>scanner</code> will be set.
   */
  private static void parseValuesFromJar
    (final File jar, AttrScanner scanner)
    throws IllegalArgumentException
    {
    if (jar == null)
      throw Util.illegalNull("jar");

    // first, try quickly scanning the jar file for
    //   its manifest file (assumes manifest is first non-directory entry)
    // Only if that fails should we fall-back to the slower
    //   java.util.jar.JarFile:
    InputStream stream = null;
    ZipInputStream zis = null;
    // break fastScan leaves the try block, runs the finally that closes the streams, and then
    // reaches the JarFile fallback below.
    fastScan:
    try {
      stream = new FileInputStream(jar);
      zis = new ZipInputStream(stream);
      ZipEntry entry = zis.getNextEntry();
      // Skips directory entries until the first file entry.
      while ( (entry != null) && entry.isDirectory())
        entry = zis.getNextEntry();
      if (entry == null)
        break fastScan;
      String entryName = entry.getName();
      // A leading "./" or "/" is removed before the name is compared, and the comparison ignores
      // case.
      if (entryName.startsWith("./"))
        entryName = entryName.substring(2);
      else if (entryName.startsWith("/"))
        entryName = entryName.substring(1);
      if (!("META-INF/MANIFEST.MF".equalsIgnoreCase(entryName)))
        break fastScan;
      // parse the manifest:
      scanner.parse(zis);
      // Reached only when parse finishes. An IOException from parse goes to the catch and then on
      // to the JarFile path, which overwrites whatever the partial scan stored.
      return;
    } catch (IOException e) {
      if (DEBUG_INDEX)
        {
        System.out.println
          ("Unable to fast scan jar manifest for jar " + jar);
        e.printStackTrace();
        }
    } finally {
        Util.close(zis);
        zis = null;
        Util.close(stream);
        stream = null;
    }

    JarFile jarFile = null;
    try
      {
      // The second argument asks JarFile to verify signed entries while reading.
      jarFile = new JarFile(jar, true);
      final String[] values = fallback(jarFile);
      // Positions follow s_fallbackKeys: classpath, require-bundle, symbolic name, name, version,
      // sas-cycle, fragment host, native code, tainted.
      scanner.reset
        (values[0],
         values[1],
         values[2],
         values[3],
         values[4],
         values[5],
         values[6],
         values[7],
         values[8]);
      }
    catch (IOException e)
      {
      // Unable to parse manifest.  Fall through to defaults.
      if (DEBUG_INDEX)
        {
        System.out.println
          ("Fall-back to java.util.jar.JarFile unable to parse manifest " +
           "for jar " + jar);
        e.printStackTrace();
        }
      // Leaves every scanner field null, so refresh sees no attributes at all.
      scanner.reset();
      }
    finally
      {
      Util.close(jarFile);
      }
    }

  /**
   * Returns one slot per fallback key. A missing attribute leaves its slot null, and a jar without
   * a manifest yields all nulls. Attributes lookups by Attributes.Name ignore case.
   */
  private static String[] fallback(final JarFile jf)
    throws IOException
    {
    final Attributes.Name[] fallbackKeys = s_fallbackKeys();
    final String[] values = new String[fallbackKeys.length];
    final Manifest manifest = jf.getManifest();
    if (manifest == null)
      return values;
    final Attributes attr = manifest.getMainAttributes();
    for (int i = 0; i < values.length; i++)
      values[i] = attr.getValue(fallbackKeys[i]);
    return values;
    }
    

  /**
   * Convert the byte array <code>utfBytes</code> into a String.
   * If <code>utfBytes</code> is null, then <code>null</code> is returned.
   * If <code>utfBytes</code> has length 0, "" is returned.  
   * Otherwise, the byte array is assumed to be UTF-8 encoded.
   *
   * @see AttrScanner
   */
  private static String toString(byte[] utfBytes)
    throws UnsupportedEncodingException
    {
    if (utfBytes == null)
      return null;
    else
    if (utfBytes.length <= 0)
      return "";
    else
      return (new String (utfBytes, "UTF-8"));
    }

  /**
   * This constructor is intentionally made uncallable.
   */
  FilePluginData()
    {
    super();
    throw new IllegalArgumentException("Do not call this constructor");
    }

  /**
   * Stores the values as given; the only other work is the debug print below.
   */
  private FilePluginData(final String filename, final long timestamp,
                         final boolean wasDir, final String idName,
                         final VersionSpec version,
                         final String propBundleClasspath,
                         final String propRequireBundles,
                         final String fragmentHost,
                         final String nativeCode,
                         final boolean tainted)
    {
    super();
    m_filename = filename;
    m_timestamp = timestamp;
    m_wasDir = wasDir;
    m_idName = idName;
    m_version = version;
    m_propBundleClasspath = propBundleClasspath;
    m_propRequireBundles = propRequireBundles;
    m_fragmentHost = fragmentHost;
    m_propBundleNativeCode = nativeCode;
    m_tainted = tainted;

    // This if-block only exists for debugging purposes.
    boolean debug = false;
    try
      {
      // Boolean.getBoolean is true only when the named system property is set to "true", ignoring
      // case.
      debug = Boolean.getBoolean("com.ralnoro.app.AppClassLoader.DEBUG");
      }
    catch (SecurityException e)
      {
      }
    if (debug)
      System.out.println(m_filename + " " + m_propBundleClasspath);
    }

  /**
   * Caches the first File built, so a later call with a different pluginsDir still returns the
   * first one.
   */
  File getFile(final File pluginsDir)
    {
    File f = m_file;
    if (f == null)
      m_file = f = new File(pluginsDir, m_filename);
    return f;
    }

  /**
   * Caller must have called <code>getFile()</code> prior to calling this
   *   method.
   */
  Plugin toPlugin(final File pluginsDir)
    {
    // Returns null for a record with no identity, i.e. no symbolic or bundle name, or no version.
    // When getFile was never called, m_file is null and Plugin receives null.
    if ( (m_idName == null) || (m_version == null))
      return null;
    return (new Plugin
            (pluginsDir, m_filename, m_file, m_idName, m_version,
             m_propBundleClasspath, m_propRequireBundles, 
             m_propBundleNativeCode, m_fragmentHost, m_tainted));
    }

  /**
   * Layout: filename (UTF), timestamp (long), flags byte, then the optional version, classpath,
   * require-bundle, fragment host and native code, in that order, each only if set. writeUTF
   * throws UTFDataFormatException for strings over 65535 encoded bytes.
   */
  void writeTo(final DataOutput out) throws IOException
    {
    out.writeUTF(m_filename);
    out.writeLong(m_timestamp);
    byte flags = (m_wasDir ? F_WAS_DIR : 0x0);
    if (m_tainted)
      flags |= F_TAINTED;
    if (m_version != null)
      {
      if (m_version.isRange())
        {
        assert false;
        throw new IllegalStateException();
        }
      flags |= F_HAS_VERSION;
      }
    if (m_propBundleClasspath != null)
      flags |= F_HAS_BUNDLE_CLASSPATH;
    if (m_propRequireBundles != null)
      flags |= F_HAS_REQUIRE_BUNDLE;
    if (m_fragmentHost != null)
      flags |= F_HAS_FRAGMENT_HOST;
    if (m_propBundleNativeCode != null)
      flags |= F_HAS_BUNDLE_NATIVE_CODE;
    // The flags byte goes before the optional fields so readers know which of them follow.
    out.writeByte(flags);
    if (m_version != null)
      m_version.writeTo(out);
    if (m_propBundleClasspath != null)
      out.writeUTF(m_propBundleClasspath);
    if (m_propRequireBundles != null)
      out.writeUTF(m_propRequireBundles);
    if (m_fragmentHost != null)
      out.writeUTF(m_fragmentHost);
    if (m_propBundleNativeCode != null)
      out.writeUTF(m_propBundleNativeCode);
    }

  /**
   * Total ordering of FilePluginData objects, approximating the sorting order
   * used for locating the desired version of a bundle, assuming all candidate
   * plugins for that bundle have already been determined.  Principles for
   * ordering are:
   * <ul>
   * <li>Higher versions first.
   * <li>Equal versions are equal.
   * </ul>
   *   
   */
  public int compareTo(final Object o) throws ClassCastException, IllegalArgumentException
    {
    if (o == this)
      return 0;
    // This record's m_version must be non-null, since it is dereferenced directly; an argument of
    // another type throws ClassCastException.
    return (-1 * m_version.compareTo(((FilePluginData) o).m_version));
    }

  /**
   * Fast manifest scanner whose nine byte[] fields receive raw UTF-8 values. One instance is
   * reused across parses, and each parse starts by clearing the previous results.
   */
  final static class AttrScanner
    {
    AttrScanner()
      {
      super();
      }

    /**
     * Shared array meaning "present but empty", kept distinct from null, which means the attribute
     * was absent.
     */
    final static byte[] ZERO_BYTES = new byte[0];
    /**
     * Inverse of FilePluginData.toString: null stays null, "" becomes ZERO_BYTES, and anything
     * else is UTF-8 encoded.
     */
    private static byte[] toBytes(final String s)
      {
      if (s == null)
        return null;
      else
      if (s.length() <= 0)
        return ZERO_BYTES;
      else
        {
        try
          {
          return s.getBytes("UTF-8");
          }
        catch (UnsupportedEncodingException e)
          {
          throw new RuntimeException(e);
          }
        }
      }

    /**
     * Set only while parse runs; fill reads from it.
     */
    private InputStream m_stream;
    // ring buffer holding the manifest bytes being scanned
    private final byte[] m_buffer = new byte[66 * 1024];
    /**
     * m_start marks the first byte still needed, either unread data or the value being collected.
     * m_end is one past the last byte read. m_end < m_start means the data has wrapped around the
     * buffer end.
     */
    private int m_start;
    private int m_end;
    /**
     * Raw values: null when the key was not seen, ZERO_BYTES when its value was empty.
     */
    byte[] bundleClassPath,
      requireBundle,
      bundleSymbolicName,
      bundleName,
      bundleVersion,
      sasCycleRequireBundle,
      fragmentHost,
      bundleNativeCode,
      tainted;

    void reset()
      {
      m_start = m_end = 0;
      bundleClassPath =
        requireBundle =
        bundleSymbolicName =
        bundleName =
        bundleVersion =
        sasCycleRequireBundle =
        fragmentHost = 
        bundleNativeCode =
        tainted = null;
      }

    /**
     * Used by the JarFile path to load already-decoded strings in place of a byte scan.
     */
    void reset(final String cp,
               final String rb,
               final String symName,
               final String name,
               final String version,
               final String sasCycle,
               final String fragHost,
               final String nativeCode,
               final String taint)
      {
      m_start = m_end = 0;
      bundleClassPath = toBytes(cp);
      requireBundle = toBytes(rb);
      bundleSymbolicName = toBytes(symName);
      bundleName = toBytes(name);
      bundleVersion = toBytes(version);
      sasCycleRequireBundle = toBytes(sasCycle);
      fragmentHost = toBytes(fragHost);
      bundleNativeCode = toBytes(nativeCode);
      tainted = toBytes(taint);
      }

    /**
     * Calls parseAnotherAttribute until it reports a blank line or exhausted input. The stream is
     * not closed here; the caller closes it.
     */
    void parse(final InputStream stream)
      throws IOException, IllegalArgumentException
      {
      if (stream == null)
        throw Util.illegalNull("stream");
      reset();
      m_stream = stream;
      while (parseAnotherAttribute()) ;
      m_stream = null;
      }

    /**
     * Key-matching table indexed by keyState. Each char is the next expected uppercase byte, '*'
     * marks branch points handled by their own code (states 0, 23, 50), and '$' marks where a
     * value begins. Example: after 'R', state 1 expects 'E', and "REQUIRE-BUNDLE: " ends at state
     * 16, the index of the first '$'.
     */
    private final static char[] EXPECTED =
      "*EQUIRE-BUNDLE: $UNDLE-*LASSPATH: $YMBOLICNAME: $AME: $ERSION: $AS-CYCLE-REQUIRE-BUNDLE: $RAGMENT-HOST: $IVECODE: $AINTED: $".toCharArray();
    /**
     * Index of the last '$', the end of "TAINTED: ".
     */
    private final static int MAX_KEY_STATE = 123;

    /**
     * Scans one manifest line plus any continuation lines, storing its value if the key is one of
     * the nine wanted. Returns true when the line ended and more may follow; returns false at a
     * blank line, which ends the main section, or when no more input can be read.
     */
    private boolean parseAnotherAttribute()
      throws IOException
      {
      int pos = m_start;
      boolean copy = false, inValue = false;
      int copyPos = -1;
      // When the data wraps, scanning first runs to the physical end of the buffer.
      int limit = (m_end < pos) ? m_buffer.length : m_end;
      // state is declared as:
      //   0 == not yet seen end of line
      //   1 == just seen \r
      //   2 == just seen end of line
      int state = 0, keyState = 0, expectedKey = -1, numContinuationBytesNeeded = 0;
      while (true)
        {
        if (pos >= limit)
          {
          // exhausted buffer contents read so far:
          if (m_end < pos)
            {
            // here, have reached the physical end of the buffer
            assert limit == m_buffer.length;
            // At the physical end with nothing yet stored at the front, more must be read. Inside
            // a value, m_start must exceed 1 so fill has room, or the value cannot fit. Outside a
            // value, m_start = 0 drops the consumed bytes.
            if (m_end <= 0)
              {
              if (inValue)
                {
                // Continuing requires having room for an extra byte:
                if (m_start <= 1)
                  throw new IOException();
                }
              else
                m_start = 0;
              if (!fill())
                break;
              }
            // Continues from the front of the buffer, where the wrapped data lies.
            pos = 0;
            limit = m_end;
            }
          else
            {
            assert limit == m_end;
            // Inside a value, the bytes from m_start on must be kept, so fill appends after m_end;
            // a buffer with no byte left to add fails with IOException.
            if (inValue)
              {
              // Continuing requires having room for an extra byte:
              if (m_end + 1 >= m_buffer.length)
                throw new IOException();
              }
            else
              {
              // Nothing needs keeping, so the whole buffer is reused from index 0.
              m_start = m_end = pos = 0;
              }
            if (!fill())
              break;
            limit = (m_end < pos) ? m_buffer.length : m_end;
            // This conditional block will never be triggered:
            if (pos >= m_buffer.length)
              pos = 0;
            }
          }
        // consume another byte:
        byte b = m_buffer[pos++];
        // A UTF-8 continuation byte must have the bit pattern 10xxxxxx.
        if (numContinuationBytesNeeded > 0)
          {
          if ((b & 0xc0) == 0x80)
            numContinuationBytesNeeded--;
          else
            throw new UTFDataFormatException();
          }
        else
          {
          // Key matching runs only from the start of a line until a key is matched ('$' reached)
          // or rejected (keyState -1).
          if ((!inValue) && (keyState >= 0))
            {
            // A line that starts with '\r' or '\n' is blank, which ends the manifest's main
            // section.
            if (keyState == 0)
              {
              // start of a line: try to match the first letter of a key
              if (b == 'R' || b == 'r')
                // require-bundle
                keyState = 1;
              else
              if (b == 'B' || b == 'b')
                // bundle-classpath
                // bundle-symbolicname
                // bundle-name
                // bundle-version
                // bundle-nativecode
                keyState = 17;
              else
              if (b == 'S' || b == 's')
                // sas-cycle-require-bundle
                keyState = 64;
              else
              if (b == 'F' || b == 'f')
                // fragment-host
                keyState = 90;
              else
              if (b == 'T' || b == 't')
                // tainted
                keyState = 115;
              else
              if ( (b == '\r') || (b == '\n'))
                return false;
              else
                keyState = -1;
              }
            else
            if (keyState == 23)
              {
              // Branch after "BUNDLE-". Example: "Bundle-Name: " climbs 17 to 23, 'N' jumps to 49,
              // and 'A' leads to 50.
              if (b == 'C' || b == 'c')
                // bundle-classpath
                keyState = 24;
              else
              if (b == 'S' || b == 's')
                // bundle-symbolicname
                keyState = 35;
              else
              if (b == 'N' || b == 'n')
                // bundle-name
                keyState = 49;
              else
              if (b == 'V' || b == 'v')
                // bundle-version
                keyState = 55;
              else
                keyState = -1;
              }
            else
            if (keyState == 50)
              {
              // At state 50, after "BUNDLE-NA", 'M' continues Name and 'T' jumps to 105 for
              // NativeCode.
              if (b == 'M' || b == 'm')
                // bundle-name
                keyState = 51;
              else
              if (b == 'T' || b == 't')
                // bundle-nativeCode
                keyState = 105;
              else
                keyState = -1;
              }
            else
              {
              // must be (keyState > 0 && keyState <= MAX_KEY_STATE)
              if ( (keyState <= 0) || (keyState > MAX_KEY_STATE))
                throw new IllegalStateException();
              // must have seen prefix of key:
              // assume it's no more confusing to ignore case:
              // [A-Z] is 0x41 .. 0x5A, [a-z] is 0x61 .. 0x7A
              if ( (b >= 'a') && (b <= 'z'))
                b -= 'a' - 'A';
              // Example: "Bundle-Vendor" reaches 55 via 'V', matches 'E' to 56, then 'N' is not
              // the expected 'R', so keyState becomes -1 and the rest of the line is skipped.
              if (b == expectedKey)
                keyState++;
              else
                keyState = -1;
              }

            if (keyState >= 0)
              {
              // need to see if expecting '$' in which case we should
              //   enter the state where we are looking for line-ending:
              expectedKey = EXPECTED[keyState];
              // The value starts right after "Key: ", so text after a different number of spaces
              // is not recognized as this key.
              if (expectedKey == '$')
                {
                inValue = true;
                if (pos >= m_buffer.length)
                  pos = 0;
                // From here, bytes before m_start may be overwritten by fill, while the value's
                // bytes are kept.
                m_start = pos;
                }
              // continue to next character in buffer
              continue;
              }
            else // we don't know any key with prefix:
            if (b == '\n')
              {
              // The line ended while a key was still unmatched: no value, and the next call starts
              // after the '\n'.
              state = 2;
              m_start = pos;
              break;
              }
            else                          
            if (b == '\r')
              {
              state = 1;
              // next byte defines whether done with tokenization
              continue;
              }
            }

          if (state != 0)
            {
            if (state == 1) // in this branch, have just seen '\r'
              {
              // After a '\r', a following '\n' belongs to the same line terminator. For an
              // unwanted key's line, the next line starts after that '\n', or at this byte when
              // the '\r' stood alone.
              state = 2;
              if (!inValue)
                {
                // line of a key we don't scan for
                m_start = (b == '\n') ? pos : (pos - 1);
                break;
                }
              if (b == '\n')
                continue;  // get next character
              }
            // break out of tokenization if this line
            //   beginning is not start of continuation line: 
            if (state == 2)
              {
              // A leading space makes the next line a continuation. The space is dropped, and copy
              // mode starts writing the following bytes at copyPos.
              if (b == ' ')
                {
                // next line is continuation sequence with copy semantics:
                state = 0;
                copy = true;
                continue;
                }
              // Done scanning this value
              pos--;
              // pos was stepped back so this byte, the first of the next line, becomes m_start for
              // the next call.
              break;
              }
            }

          // Bytes are signed, so b >= 0 means a single-byte ASCII character.
          if (b >= 0)
            {
            // Need to handle end of 1-byte sequence
            //   being mistaken for line-terminators:
            if (b == '\n')
              {
              state = 2;
              if (!inValue)
                {
                // no value:
                m_start = pos;
                break;
                }
              // copyPos is set at the first line break, so copied continuation bytes overwrite it.
              // Example: "Bundle-ClassPath: a,\r\n b" yields "a,b".
              if (!copy)
                // don't count this character that we
                //   *know* is '\n' when computing copyPos
                copyPos = pos - 1;
              // get next character:
              continue;
              }
            else if (b == '\r')
              {
              // defer copy decision until second character lookahead:
              state = 1;
              if (!copy)
                // don't count this character that we
                //   *know* is '\r' when computing copyPos
                copyPos = pos - 1;
              // get next character:
              continue;
              }
            }
          else if ( (b & 0xe0) == 0xc0)
            {
            // 2-byte sequence:
            numContinuationBytesNeeded = 1;
            }
          else if ( (b & 0xf0) == 0xe0)
            {
            // 3-byte sequence:
            numContinuationBytesNeeded = 2;
            }
          else
            // 4-byte sequences and stray continuation bytes are rejected
            throw new UTFDataFormatException();
          }

        // Shifts continuation bytes left over the removed line breaks and leading spaces; copyPos
        // wraps at the physical end just as pos does.
        if (copy)
          {
          if (copyPos >= m_buffer.length)
            copyPos = 0;
          m_buffer[copyPos++] = b;
          }
        }

      // Leaving buffer.
      // If in the middle of parsing an arbitrary character sequence,
      //   report the situation as a parse error:
      if (numContinuationBytesNeeded > 0)
        throw new UTFDataFormatException();

      if (inValue)
        {
        // With a recorded line break, copyPos is the value's end and the terminator bytes are
        // excluded; otherwise pos is used, as when input ended mid-line.
        final int end = (copyPos > 0) ? copyPos : pos;
        int n1 = end - m_start;
        byte[] value;
        // A negative length means the value wrapped, so it is copied in two parts. Example: with
        // buffer length L, m_start = L - 3 and end 2 give n1 = 3 and n = 5.
        if (n1 < 0)
          {
          // undo wrap-around
          final int n;
          n1 = m_buffer.length - m_start;
          n = n1 + end;
          if (n > 0)
            {
            value = new byte[n];
            System.arraycopy(m_buffer, m_start, value, 0, n1);
            System.arraycopy(m_buffer, 0, value, n1, end);
            }
          else
            value = ZERO_BYTES;
          }
        else if (n1 > 0)
          {
          value = new byte[n1];
          System.arraycopy(m_buffer, m_start, value, 0, n1);
          }
        else
          // 0-length value
          value = ZERO_BYTES;
        // The next call resumes here.
        m_start = pos;
        // keyState still holds the index of the '$' that ended the key, which identifies which
        // field receives the value.
        switch (keyState)
          {
          case 16:
            requireBundle = value;
            break;
          case 34:
            bundleClassPath = value;
            break;
          case 48:
            bundleSymbolicName = value;
            break;
          case 54:
            bundleName = value;
            break;
          case 63:
            bundleVersion = value;
            break;
          case 89:
            sasCycleRequireBundle = value;
            break;
          case 104:
            fragmentHost = value;
            break;
          case 114:
            bundleNativeCode = value;
            break;
          case 123:
            tainted = value;
            break;
          default:
            throw new IllegalStateException();
          }
        }
      // State 2 means a line ended normally; otherwise input ran out or could not be read.
      return (state == 2);
      }

    /**
     * Reads into the free space of the ring buffer, always leaving one unused byte before m_start
     * so m_end never catches up to it. Returns false when there is no room or the stream returns
     * no bytes.
     */
    private boolean fill() throws IOException
      {
      int len;
      // If m_end < m_start, free space runs up to m_start - 1;
      //   otherwise it runs to the end of the buffer, wrapping
      //   around to the beginning when the end is full:
      if (m_end < m_start)
        {
        // Example: m_start 100 and m_end 40 allow 59 bytes, filling indices 40..98.
        len = (m_start - 1) - m_end;
        if (len <= 0)
          return false;
        }
      else
        {
        len = m_buffer.length - m_end;
        // The end is full, so reading wraps to index 0. Example: m_start 100 allows 99 bytes at
        // 0..98.
        if (len <= 0)
          {
          // m_start is *not* 0 in the case of a value:
          len = m_start - 1;
          if (len <= 0)
            return false;
          m_end = 0;
          }
        }
      assert len > 0;
      // read may return fewer bytes than requested; m_end advances only by the count actually
      // read.
      int nRead = m_stream.read(m_buffer, m_end, len);
      if (nRead <= 0)
        return false;
      m_end += nRead;
      return true;
      }
    }
  }
