/*
 * Serves plugin lookups by copying a matching plugin directory or jar from an image server plugins
 * path into a local plugins directory, then reading the local copy back as a plugin. localFind and
 * localFindAll open a fresh image server path for each request, list the candidate name-version
 * pairs when the request is a range, and pass each candidate to cache, which syncs source to
 * destination and records the outcome. The m_cached map is shared state that remembers both
 * successes and failures, so later requests for the same name-version skip the server.
 * m_lastCachedSourceMod keeps the newest source modification time among successful copies. The
 * non-private methods that reach the map are synchronized.
 */
package com.ralnoro.app;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This repository caches Plugins that exist locally under {@link #m_plugins}.
 * <p>These are cached from the plugins directory of an image server path.
 */
final class SDSImageServerCacheRepository extends Repository {

  private final File/*<Location>*/ m_plugins;
  private final String/*<Location>*/ m_imageServerPlugins;
  private final boolean m_debug;

  /**
   * A null value marks a name-version that failed to cache, so containsKey tells "failed before"
   * apart from "never tried".
   */
  private Map/*<NameVersion, Plugin>*/ m_cached = new HashMap/*<NameVersion, Plugin>*/();
  /**
   * Long.MIN_VALUE means nothing has been cached yet; localGetTimestamp reports this value.
   */
  private long m_lastCachedSourceMod = Long.MIN_VALUE;

  SDSImageServerCacheRepository(
    Repository parent,
    boolean behaviorDevLookThrough,
    RepositoryOptions repositoryOptions,
    String imageServerPathPluginsParent,
    File/*<LocationParent>*/ localPluginsParent)
  {
    super(parent, behaviorDevLookThrough, repositoryOptions);
    if (localPluginsParent == null) {
      throw Util.illegalNull("localPluginsParent");
    }
    SDSImageServerConnection.validatePath(imageServerPathPluginsParent);

    // The trailing slash is added only when missing, so "/img/a" and "/img/a/" both become
    // "/img/a/plugins/".
    String p = imageServerPathPluginsParent.endsWith("/") ? imageServerPathPluginsParent : imageServerPathPluginsParent + '/';
    m_imageServerPlugins = p + "plugins" + '/';
    m_plugins = new File(Util.canonical(localPluginsParent), "plugins");
    m_debug = repositoryOptions.m_debug;

    if (m_debug) {
      System.out.println("Setting up image server cache between " + m_imageServerPlugins + " and " + m_plugins);
      System.out.flush();
    }
  }

  protected/*<Location>*/ File getLocation() {
    return m_plugins;
  }

  protected synchronized Plugin localFind(PluginRequest request) throws IllegalArgumentException {
    if (request == null) {
      throw Util.illegalNull("request");
    }
    String name = request.getName();
    VersionSpec range = request.getRange();
    SDSTraversalPath sourcePluginsDir = new SDSImageServerPath(m_imageServerPlugins);
    try {
      // For a range, candidates are tried in the sorted set's order and the first one that caches
      // is returned; an exact version goes straight to cache.
      if (range.isRange()) {
        // calc range:
        for (Iterator i = calcPossibleVersions(name, sourcePluginsDir, range).iterator(); i.hasNext();) {
          Plugin p = cache((NameVersion) i.next(), sourcePluginsDir);
          if (p != null) {
            return p;
          }
        }
        return null;
      } else {
        return cache(new NameVersion(name, range), sourcePluginsDir);
      }
    } finally {
      // The server path is closed on every exit, including a return from inside the loop.
      sourcePluginsDir.close();
    }
  }

  private SortedSet/*<NameVersion>*/ calcPossibleVersions(
    String/*<BundleSymbolicName>*/ symbolicName,
    SDSTraversalPath/*<Location>*/ sourcePluginsDir,
    VersionSpec range)
  {
    if (symbolicName == null) {
      throw Util.illegalNull("symbolicName");
    }
    if (sourcePluginsDir == null) {
      throw Util.illegalNull("sourcePluginsDir");
    }
    symbolicName = symbolicName.trim();
    if (symbolicName.length() <= 0) {
      throw Util.illegalArgument("symbolicName", symbolicName);
    }
    if (range == null) {
      range = VersionSpec.ANY;
    }

    SortedSet/*<NameVersion>*/ rc = new TreeSet/*<NameVersion>*/();
    // The underscore keeps "foo" from matching "foobar_1.0", since that name does not start with
    // "foo_".
    String/*<BundleSymbolicName>*/ prefix = symbolicName + '_';

    long t0 = System.currentTimeMillis();
    String[] list = sourcePluginsDir.list();
    long t1 = System.currentTimeMillis();
    if (m_debug) {
      System.out.println(
        "dir listing (size " + (list != null ? Integer.toString(list.length) : "null")
        + ") of " + sourcePluginsDir.getRelPath()
        + " to calculate possible versions of " + symbolicName
        + " range " + range.toRangeString(true) + " took " + ((t1 - t0) / 1000.0d) + "s");
    }

    if (list != null) {
      // n is the prefix length, so with prefix "com.x_" the entry "com.x_1.2.0.jar" yields
      // "1.2.0.jar" and then "1.2.0".
      for (int n = prefix.length(), i = 0; i < list.length; i++) {
        String/*<Filename>*/ name = list[i];
        if (name == null || !name.startsWith(prefix)) {
          continue;
        }
        // A jar's ".jar" suffix is dropped before the version is parsed. Whatever parseVersion
        // rejects, returned as null, is skipped.
        String version = name.substring(n);
        if (version.endsWith(".jar")) {
          version = version.substring(0, version.length() - 4);
        }
        VersionSpec v = VersionSpec.parseVersion(version);
        if (v != null && range.includes(v)) {
          rc.add(new NameVersion(symbolicName, v));
        }
      }
    }

    // Previously cached versions within the range are added to the result as well.
    for (Iterator nvs = m_cached.keySet().iterator(); nvs.hasNext();) {
      NameVersion nv = (NameVersion) nvs.next();
      if (nv == null) {
        continue;
      }
      String/*<BundleSymbolicName>*/ name = nv.getName();
      VersionSpec version = nv.getVersion();
      // Failed entries with null values are included too; cache then returns null for them from
      // the map without contacting the server.
      if (name != null && version != null && symbolicName.equals(name) && range.includes(version)) {
        rc.add(nv);
      }
    }

    return rc;
  }

  private Plugin cache(NameVersion nv, SDSTraversalPath/*<Location>*/ sourcePluginsDir) {
    if (nv == null) {
      throw Util.illegalNull("nv");
    }
    if (sourcePluginsDir == null) {
      throw Util.illegalNull("sourcePluginsDir");
    }

    // A hit returns the remembered plugin, or null for a remembered failure, without touching
    // either path.
    if (m_cached.containsKey(nv)) {
      Plugin rc = (Plugin) m_cached.get(nv);
      if (m_debug) {
        System.out.println(
          (rc != null
            ? (nv.getName() + ' ' + nv.getVersion().toVersionString() + " previously cached")
            : (nv.getName() + ' ' + nv.getVersion().toVersionString() + " previously failed to cache")));
      }
      return rc;
    }

    // Handle non-jar format first. Just try it to find the directory.
    String/*<Filename>*/ pluginLocName =
      nv.getName() + '_' + nv.getVersion().toVersionString();

    // push validates the name before it is appended to the local plugins directory.
    SDSFileTraversalPath dest = new SDSFileTraversalPath(m_plugins);
    dest.push(pluginLocName);
    long lastSourceMod = Long.MIN_VALUE;
    String syncError;
    SDSTraversalPath source = sourcePluginsDir;
    // sourcePluginsDir is shared across candidates, so it is pushed here and popped in the finally
    // block, leaving it at the plugins directory for the next call.
    source.push(pluginLocName);

    long t0 = System.currentTimeMillis();
    try {
      if (source.isDirectory()) {
        SDSSyncTraversalPath sync = new SDSSyncTraversalPath(source, dest, m_debug);
        syncError = sync.run();
        if (syncError == null) {
          lastSourceMod = sync.getLatestSourceMod();
        }
      } else {
        // Didn't find the non-jar format. Try to find a jar format. If found, drop directory partially created and retry with jar
        dest.delete();
        // Both paths step back to the plugins directory and take the same name with ".jar"
        // appended, so source and destination stay aligned.
        source.pop();
        dest.pop();
        pluginLocName = pluginLocName + ".jar";
        source.push(pluginLocName);
        dest.push(pluginLocName);

        if (!source.isFile()) {
          // conclusively not in cache, so return null:
          dest.delete();
          // Storing null records that neither a directory nor a jar exists, so the server is not
          // asked again for this name-version. The finally block still pops source.
          m_cached.put(nv, null);
          return null;
        }

        SDSSyncTraversalPath sync = new SDSSyncTraversalPath(source, dest, m_debug);
        syncError = sync.run();
        if (syncError == null) {
          lastSourceMod = sync.getLatestSourceMod();
        }
      }
    } finally {
      // In the jar branch source was popped and pushed again, so this single pop undoes the net
      // one push on every path.
      source.pop();
    }
    long t1 = System.currentTimeMillis();
    if (m_debug) {
      System.out.print(
        "caching " + nv.getName() + ' ' + nv.getVersion().toVersionString()
        + " took " + ((t1 - t0) / 1000.0d) + "s");
      if (syncError != null) {
        System.out.print(", error = " + syncError);
      }
      System.out.println();
    }

    Plugin rc = null;
    if (syncError == null) {
      // The local copy is rescanned, and it becomes a plugin only if its name and version equal
      // the requested ones; otherwise rc stays null.
      FilePluginData pdata = FilePluginData.refresh(m_plugins, pluginLocName, null,
        new FilePluginData.AttrScanner());
      if (nv.getName().equals(pdata.m_idName) && nv.getVersion().equals(pdata.m_version)) {
        rc = pdata.toPlugin(m_plugins);
      }
    } else if (m_debug) {
      System.out.println("Unable to sync " + nv.getName() + ' ' + nv.getVersion().toVersionString() + " with image server: " + syncError);
      System.out.flush();
    }
    // Both outcomes are stored, so a sync error or identity mismatch is also remembered as a
    // failure for this instance.
    m_cached.put(nv, rc);
    if (rc != null) {
      // Only successful copies advance the timestamp, and max keeps it from moving backwards.
      m_lastCachedSourceMod = Math.max(m_lastCachedSourceMod, lastSourceMod);
    }
    return rc;
  }

  /**
   * Synchronized like localFind, since it also goes through cache().
   */
  protected synchronized Plugin[] localFindAll(PluginRequest request) throws IllegalArgumentException {
    if (request == null) {
      throw Util.illegalNull("request");
    }
    String name = request.getName();
    VersionSpec range = request.getRange();
    SDSTraversalPath sourcePluginsDir = new SDSImageServerPath(m_imageServerPlugins);
    try {
      if (range.isRange()) {
        // Unlike localFind, every candidate in the range is cached and each non-null plugin is
        // collected.
        Iterator/*<NameVersion>*/ i = calcPossibleVersions(name, sourcePluginsDir, range).iterator();
        List rc = new ArrayList();
        while (i.hasNext()) {
          Plugin p = cache((NameVersion) i.next(), sourcePluginsDir);
          if (p != null) {
            rc.add(p);
          }
        }
        // An empty result returns the shared ZERO_PLUGINS array rather than a new empty array.
        return rc.isEmpty() ? Plugin.ZERO_PLUGINS : ((Plugin[]) rc.toArray(new Plugin[rc.size()]));
      } else {
        Plugin p = cache(new NameVersion(name, range), sourcePluginsDir);
        return p != null ? new Plugin[] { p } : Plugin.ZERO_PLUGINS;
      }
    } finally {
      sourcePluginsDir.close();
    }
  }

  protected long localGetTimestamp() {
    return m_lastCachedSourceMod;
  }

  protected synchronized void localPutAllPlugins(Map map) throws IllegalArgumentException {
    // Copies the map as it stands, null values for failed name-versions included.
    map.putAll(m_cached);
  }

  public Repository reindex(long ifNotNewerThan) {
    // No reindexing takes place; ifNotNewerThan is ignored and the same instance is returned.
    return this;
  }

  public Plugin[] find(PickList pickList) throws IllegalArgumentException, RepositoryException {
    // Timing and printing happen only in debug mode; both branches return the same super.find
    // result.
    if (m_debug) {
      long t0 = System.currentTimeMillis();
      Plugin[] rc = super.find(pickList);
      long t1 = System.currentTimeMillis();
      System.out.println(this + " processing pick list " + pickList + " took " + ((t1 - t0) / 1000.0d) + 's');
      return rc;
    } else {
      return super.find(pickList);
    }
  }

  public Plugin find(PluginRequest request) throws IllegalArgumentException {
    // A null request skips the timing branch, so request.getName is never called on null;
    // super.find handles the argument check.
    if (!m_debug || request == null) {
      return super.find(request);
    } else {
      long t0 = System.currentTimeMillis();
      Plugin rc = super.find(request);
      long t1 = System.currentTimeMillis();
      System.out.println(this + " processing request for " + request.getName() + ' ' + request.getRange().toRangeString(true) + " took " + ((t1 - t0) / 1000.0d) + 's');
      return rc;
    }
  }
}
