package com.ralnoro.app;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * One plugin of a repository: a jar or a directory with a manifest, its name and version, and
 * the manifest values that put it on a class path.
 */
public final class Plugin {

   static final Plugin[] ZERO_PLUGINS = new Plugin[0];

   private final File m_file;
   private final String m_name;
   private final VersionSpec m_version;
   private final String m_propBundleClasspath;
   private final String m_propRequireBundles;
   private final String m_propBundleNativeCode;
   private final String m_fragmentHost;
   private final boolean m_tainted;

   /**
    * A null file means <code>new File(pluginsDir, filename)</code>.
    */
   Plugin(File pluginsDir, String filename, File file, String idName, VersionSpec version,
      String propBundleClasspath, String propRequireBundles, String propBundleNativeCode,
      String fragmentHost, boolean tainted)
   {
      if (idName == null) throw Util.illegalNull("idName");
      if (version == null) throw Util.illegalNull("version");
      // A given file wins: pluginsDir and filename are then neither checked nor used.
      if (file == null) {
         if (pluginsDir == null) throw Util.illegalNull("pluginsDir");
         if (filename == null) throw Util.illegalNull("filename");
         file = new File(pluginsDir, filename);
      }
      m_file = file;
      m_name = idName;
      m_version = version;
      // Any of the header values may be null, meaning the manifest lacks that header.
      m_propBundleClasspath = propBundleClasspath;
      m_propRequireBundles = propRequireBundles;
      m_propBundleNativeCode = propBundleNativeCode;
      m_fragmentHost = fragmentHost;
      m_tainted = tainted;
   }

   public String getName() {
      return m_name;
   }

   public VersionSpec getVersion() {
      return m_version;
   }

   public File getFile() {
      return m_file;
   }

   public boolean isTainted() {
      return m_tainted;
   }

   /**
    * For a directory, each Bundle-ClassPath entry resolved against it, "." or no header meaning
    * the directory itself. For a jar, the jar when there is no header or it lists "."; nested jars
    * cannot be put on a URL class path and are skipped.
    */
   URL[] getBundleClasspath() {
      // Whether the plugin is a directory is asked of the file system on each call.
      boolean dir = m_file.isDirectory();
      Set rc = new LinkedHashSet();
      if (m_propBundleClasspath == null) {
         rc.add(Util.toURL(m_file));
      }
      else {
         StringTokenizer tok = new StringTokenizer(m_propBundleClasspath, ",");
         while (tok.hasMoreTokens()) {
            String entry = tok.nextToken();
            int semi = entry.indexOf(';');
            // Attributes after the first ';' are dropped: "lib/a.jar;x=y" gives "lib/a.jar".
            entry = ((semi >= 0) ? entry.substring(0, semi) : entry).trim();
            if (entry.equals("."))
               rc.add(Util.toURL(m_file));
            else if (dir && entry.length() > 0)
               rc.add(Util.toURL(new File(m_file, entry)));
         }
      }
      // The set also drops repeats and keeps first order, so ".,." gives one URL. Any null from
      // Util.toURL is removed.
      rc.remove(null);
      return (URL[])rc.toArray(new URL[rc.size()]);
   }

   /**
    * Maps the library names of the first Bundle-NativeCode clause that matches this platform to
    * their files. Empty for a jar or without the header.
    */
   Map getSelectedNativeLibs() {
      // Collections.EMPTY_MAP is immutable, so callers must not add to the result.
      if (m_propBundleNativeCode == null || !m_file.isDirectory()) return Collections.EMPTY_MAP;
      Map props = FrameworkProps.getFrameworkProps();
      // Splitting outside quotes keeps a comma inside a quoted value within its clause.
      List clauses = PluginRequest.splitOutsideQuotes(m_propBundleNativeCode, ',');
      for (int i = 0; i < clauses.size(); i++) {
         List paths = new ArrayList();
         List osNames = new ArrayList();
         List processors = new ArrayList();
         List parts = PluginRequest.splitOutsideQuotes((String)clauses.get(i), ';');
         for (int j = 0; j < parts.size(); j++) {
            String part = ((String)parts.get(j)).trim();
            int eq = part.indexOf('=');
            // A part without '=' is a library path, and a clause may list several.
            if (eq < 0) {
               if (part.length() > 0) paths.add(part);
               continue;
            }
            String key = part.substring(0, eq).trim();
            // Quotes are stripped: osname="Linux" gives Linux.
            String value = part.substring(eq + 1).trim().replace("\"", "");
            if (key.equalsIgnoreCase("osname"))
               osNames.add(value);
            else if (key.equalsIgnoreCase("processor"))
               processors.add(value);
         }
         // A clause with attributes but no path never matches.
         if (paths.isEmpty()) continue;
         // Without an osname attribute any OS matches; the same holds for processor.
         if (!osNames.isEmpty() && !FrameworkProps.matchesOsName((String[])osNames.toArray(new String[0]), props))
            continue;
         if (!processors.isEmpty() && !FrameworkProps.matchesProcessor((String[])processors.toArray(new String[0]), props))
            continue;
         // The first matching clause wins, and later clauses are not read.
         Map rc = new HashMap();
         for (int j = 0; j < paths.size(); j++) {
            File f = new File(m_file, (String)paths.get(j));
            // When two paths have the same library name, the later one is kept.
            rc.put(toLibraryName(f.getName()), f);
         }
         return rc;
      }
      return Collections.EMPTY_MAP;
   }

   /**
    * The file name less the platform's library prefix and suffix: "libfoo.so" gives "foo" on
    * Linux.
    */
   private static String toLibraryName(String filename) {
      // On Linux, mapLibraryName("x") is "libx.so", giving prefix "lib" and suffix ".so". On
      // Windows, "x.dll" gives "" and ".dll".
      String mapped = System.mapLibraryName("x");
      int x = mapped.indexOf('x');
      String prefix = mapped.substring(0, x);
      String suffix = mapped.substring(x + 1);
      // The length checks never strip the whole name: "lib.so" gives ".so", not "".
      if (filename.startsWith(prefix) && filename.length() > prefix.length())
         filename = filename.substring(prefix.length());
      if (filename.endsWith(suffix) && filename.length() > suffix.length())
         filename = filename.substring(0, filename.length() - suffix.length());
      return filename;
   }

   /**
    * The plugin's own Require-Bundle requests.
    */
   PluginRequest[] getRequests() throws RepositoryException {
      // Parsed on each call. A missing header gives an empty array; a malformed one throws.
      PluginRequest[] rc = PluginRequest.parseRequireBundle(m_propRequireBundles);
      if (rc == null)
         throw new RepositoryException(Util.format("Plugin.requireBundle.ex.fmt.txt", m_name, m_propRequireBundles));
      return rc;
   }

   /**
    * The host that the Fragment-Host header names, with its range, or null when this plugin is no
    * fragment or the header cannot be read.
    */
   PluginRequest getFragmentHost() {
      // Only the first clause counts. A malformed header reads as no fragment.
      PluginRequest[] rc = PluginRequest.parseRequireBundle(m_fragmentHost);
      return (rc == null || rc.length <= 0) ? null : rc[0];
   }

   public String toString() {
      return m_name + ' ' + m_version.toVersionString() + " (" + m_file + ')';
   }
}
