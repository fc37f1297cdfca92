/*
 * Finds plugins in one plugins directory and groups them by name, reading them from an index file
 * when one exists and otherwise by scanning each directory entry. The name map is built once, on
 * first use, and both lookups read it; between plugins of equal version, the one whose file name
 * matches its name and version best is chosen. Reindexing handles the parents first, rewrites this
 * index when it is not newer than the given time, and returns a new repository, because this one
 * keeps the map it has already built. The index is written to a temporary file that is then
 * renamed over the old one.
 */
package com.ralnoro.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The plugins of one <code>&lt;location&gt;/plugins</code> directory, each a jar or a directory
 * with a manifest. When <code>&lt;location&gt;/plugins.index</code> exists, the plugins are read
 * from it without opening any plugin; otherwise every entry's manifest is read once.
 */
final class PluginsDirRepository extends Repository {

   /**
    * m_location is the directory that holds both plugins and plugins.index; reindex passes it on
    * to the new repository it creates.
    */
   private final File m_location;
   private final File m_plugins;
   private final File m_index;
   private final RepositoryOptions m_options;

   /** Plugin name to a List of its Plugins, read on first use. */
   private Map m_byName;

   /**
    * Private, so instances come only from newChain, which passes a canonical location, and from
    * reindex.
    */
   private PluginsDirRepository(File location, Repository parent, boolean devLookThrough, RepositoryOptions options) {
      super(parent, devLookThrough, options);
      m_location = location;
      m_plugins = new File(location, "plugins");
      m_index = new File(location, "plugins.index");
      m_options = options;
   }

   static Repository newChain(File[] locations, boolean devLookThrough) throws RepositoryException {
      return newChain(locations, devLookThrough, null, new RepositoryOptions());
   }

   /**
    * One repository a location, each the parent of the one before, the last a child of parent.
    */
   static Repository newChain(File[] locations, boolean devLookThrough, Repository parent, RepositoryOptions options)
      throws RepositoryException
   {
      if (locations == null) throw Util.illegalNull("locations");
      // Without this check, the chain returned would be only parent, which may be null.
      if (locations.length <= 0) throw Util.illegalArgument("locations.length", new Integer(locations.length));
      for (int i = 0; i < locations.length; i++) {
         if (locations[i] == null) throw Util.illegalNull("locations[" + i + ']');
         // Every location is checked before any repository is built, so a bad location fails
         // before any part of the chain exists.
         if (!new File(locations[i], "plugins").isDirectory())
            throw new RepositoryException(Util.format("PluginsDirRepository.noPluginsDir.ex.fmt.txt", locations[i]));
      }
      Repository rc = parent;
      // Building backward makes each new repository the parent of the next one built: locations
      // {a, b} with parent P give a, whose parent is b, whose parent is P.
      for (int i = locations.length - 1; i >= 0; i--)
         rc = new PluginsDirRepository(Util.canonical(locations[i]), rc, devLookThrough, options);
      return rc;
   }

   protected File getLocation() {
      return m_plugins;
   }

   /**
    * Synchronized, so that concurrent first calls build the map only once; after that the map is
    * never refreshed.
    */
   private synchronized Map getByName() {
      if (m_byName == null) {
         Map byName = new HashMap();
         // readIndex returns null when it fails, and the code then falls back to scanning the
         // directory.
         Plugin[] plugins = m_index.isFile() ? readIndex() : null;
         if (plugins == null) {
            // An empty map gives no old data to reuse, so the manifest of every entry is read.
            List data = refreshAll(new HashMap());
            plugins = new Plugin[data.size()];
            for (int i = 0; i < plugins.length; i++)
               plugins[i] = ((FilePluginData)data.get(i)).toPlugin(m_plugins);
         }
         // Plugins that share a name but differ in version or file go into one list, kept in the
         // order they were read.
         for (int i = 0; i < plugins.length; i++) {
            List list = (List)byName.get(plugins[i].getName());
            if (list == null) byName.put(plugins[i].getName(), list = new ArrayList());
            list.add(plugins[i]);
         }
         // The field is assigned only once the map is complete.
         m_byName = byName;
      }
      return m_byName;
   }

   /**
    * The plugins written in the index, or null when it cannot be read.
    */
   private Plugin[] readIndex() {
      InputStream s = null;
      try {
         s = new FileInputStream(m_index);
         Stringy in = new Stringy(new DataInputStream(new BufferedInputStream(s)));
         // The string table comes first in the file, as writeIndex writes it, so it must be read
         // before the entries.
         in.readStringTable();
         Plugin[] rc = new Plugin[in.readInt()];
         for (int i = 0; i < rc.length; i++)
            rc[i] = FilePluginData.readPluginFrom(in, in.readUTF(), m_plugins);
         return rc;
      }
      catch (IOException e) {
         // Any IOException, including one from a truncated file, is printed only in debug mode.
         if (m_options.m_debug) System.out.println("Unable to read " + m_index + ": " + e);
         return null;
      }
      finally {
         Util.close(s);
      }
   }

   /**
    * Reads every entry of the plugins directory, reusing the old data of an unchanged entry, and
    * returns the data of the entries that are plugins.
    */
   private List refreshAll(Map oldByFilename) {
      List rc = new ArrayList();
      // File.list returns null when the directory cannot be listed, which gives an empty
      // repository.
      String[] names = m_plugins.list();
      if (names == null) return rc;
      // Sorting makes the scan order, and so the index order, independent of the order the file
      // system lists entries in.
      Arrays.sort(names);
      FilePluginData.AttrScanner scanner = new FilePluginData.AttrScanner();
      for (int i = 0; i < names.length; i++) {
         FilePluginData d = FilePluginData.refresh(m_plugins, names[i], (FilePluginData)oldByFilename.get(names[i]), scanner);
         // Entries without both a name and a version are not plugins and are skipped.
         if (d.m_idName != null && d.m_version != null) {
            d.getFile(m_plugins);
            rc.add(d);
         }
      }
      return rc;
   }

   /**
    * Among the plugins of the request's name whose version its range includes, the highest
    * version; between equal versions, the one whose file name matches the name and version best.
    */
   protected Plugin localFind(PluginRequest request) throws IllegalArgumentException {
      if (request == null) throw Util.illegalNull("request");
      List list = (List)getByName().get(request.getName());
      Plugin rc = null;
      for (int i = 0; list != null && i < list.size(); i++) {
         Plugin p = (Plugin)list.get(i);
         // Example: versions 1.0 and 2.0 both in range give 2.0, whichever of them comes first in
         // the list.
         if (request.getRange().includes(p.getVersion()) && better(p, rc))
            rc = p;
      }
      return rc;
   }

   private static boolean better(Plugin p, Plugin than) {
      if (than == null) return true;
      int cmp = p.getVersion().compareTo(than.getVersion());
      // Only a strictly higher score replaces a plugin of equal version, so the one seen earlier
      // keeps a tie.
      return cmp > 0 || (cmp == 0 && score(p) > score(than));
   }

   private static int score(Plugin p) {
      String filename = p.getFile().getName();
      // The ".jar" suffix is removed so that a jar and a directory with the same base name score
      // alike: "foo_1.0.jar" is scored as "foo_1.0".
      if (filename.endsWith(".jar")) filename = filename.substring(0, filename.length() - 4);
      return new NameVersion(p.getName(), p.getVersion()).scoreNameMatch(filename);
   }

   protected void localPutAllPlugins(Map map) throws IllegalArgumentException {
      for (Iterator i = getByName().values().iterator(); i.hasNext();) {
         List list = (List)i.next();
         for (int j = 0; j < list.size(); j++) {
            Plugin p = (Plugin)list.get(j);
            NameVersion nv = new NameVersion(p.getName(), p.getVersion());
            // For one NameVersion held by several files here, the entry with the higher file-name
            // score wins.
            if (better(p, (Plugin)map.get(nv))) map.put(nv, p);
         }
      }
   }

   public Repository reindex(long ifNotNewerThan) {
      // Parents are reindexed first, and the new repository is built on top of the repositories
      // they return.
      Repository parent = (getParent() == null) ? null : getParent().reindex(ifNotNewerThan);
      if (Util.lastMod(m_index) <= ifNotNewerThan) {
         try {
            writeIndex();
         }
         catch (IOException e) {
            // Wrapped in an unchecked exception because reindex declares no checked one.
            throw new IllegalStateException(Util.format("PluginsDirRepository.index.write.ex.fmt.txt", m_index, e), e);
         }
      }
      // A new instance is needed because this one may already hold a map built from the old index.
      return new PluginsDirRepository(m_location, parent, m_devLookThrough, m_options);
   }

   /**
    * Writes the index: a Stringy string table, the number of entries, then each entry's name and
    * data.
    */
   private void writeIndex() throws IOException {
      Map old = new HashMap();
      InputStream s = null;
      if (m_index.isFile()) {
         try {
            s = new FileInputStream(m_index);
            Stringy in = new Stringy(new DataInputStream(new BufferedInputStream(s)));
            in.readStringTable();
            // Old entries are keyed by file name, so refreshAll can reuse the data of unchanged
            // entries.
            for (int i = in.readInt(); i > 0; i--) {
               FilePluginData d = FilePluginData.readFrom(in, in.readUTF());
               old.put(d.m_filename, d);
            }
         }
         catch (IOException e) {
            // A partly read index is discarded whole, so every entry is read again.
            old.clear();
         }
         finally {
            Util.close(s);
         }
      }
      List entries = refreshAll(old);

      File tmp = new File(m_location, "plugins.index.tmp");
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
      try {
         Stringy stringy = new Stringy(out);
         // In the first pass Stringy gathers the strings; then the table is written and the
         // entries follow again, which is the order readIndex reads them in.
         writeEntries(stringy, entries);
         stringy.finishGathering();
         stringy.writeStringTable();
         writeEntries(stringy, entries);
         // Closing inside the try throws any close error before the rename; the finally block
         // covers the failure path.
         out.close();
      }
      finally {
         Util.close(out);
      }
      // renameTo can fail on some platforms when the target exists, so the old index is deleted
      // first.
      m_index.delete();
      if (!tmp.renameTo(m_index)) throw new IOException(tmp.toString());
      if (m_options.m_debug) System.out.println("Wrote " + m_index + " with " + entries.size() + " plugins");
   }

   private static void writeEntries(DataOutput out, List entries) throws IOException {
      // Layout: the count, then for each entry its name as UTF followed by the data FilePluginData
      // writes.
      out.writeInt(entries.size());
      for (int i = 0; i < entries.size(); i++) {
         FilePluginData d = (FilePluginData)entries.get(i);
         out.writeUTF(d.m_idName);
         d.writeTo(out);
      }
   }
}
