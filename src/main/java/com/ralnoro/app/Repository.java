package com.ralnoro.app;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A store of plugins and its parent chain. A request is answered by this repository or, when it
 * holds no match, by its parents.
 */
public abstract class Repository {

   /**
    * System property naming the locations of the default repository, separated by
    * File.pathSeparator, each the parent of a <code>plugins</code> directory, the first the child.
    */
   static final String PROP_REPOSITORY_PATH = "sas.app.repository.path";

   /**
    * System property naming an image-server environment: its look-through locations are cached
    * from the image server below the local chain.
    */
   static final String PROP_SDS_ENV = "sas.app.repository.sds.env";

   private final Repository m_parent;

   /**
    * When true, a request is answered by the highest matching version in the whole chain instead
    * of by the first repository that holds a match.
    */
   final boolean m_devLookThrough;

   /**
    * options is only checked; this class does not keep it.
    */
   protected Repository(Repository parent, boolean behaviorDevLookThrough, RepositoryOptions options) {
      if (options == null) throw Util.illegalNull("options");
      m_parent = parent;
      m_devLookThrough = behaviorDevLookThrough;
   }

   /**
    * The chain of the locations in the system property <code>sas.app.repository.path</code>.
    * When <code>sas.app.repository.sds.env</code> names an environment, one image-server cache
    * repository a look-through location of that environment follows, in look-through order, each
    * caching into the plugins directory of the last local location.
    */
   public static Repository getDefaultRepository() throws RepositoryException {
      GetSystemPropertyAction action = new GetSystemPropertyAction(new String[] { PROP_REPOSITORY_PATH, PROP_SDS_ENV });
      // Read privileged so that a caller without property permission under a security manager
      // still gets the values.
      AccessController.doPrivileged(action);
      String[] values = action.getValues();
      File[] locations = Util.getPathFiles(values[0]);
      if (locations.length <= 0)
         throw new RepositoryException(Util.format("Repository.defaultRepository.unset.ex.fmt.txt", PROP_REPOSITORY_PATH));
      // Without an environment, this is a plain chain without dev look-through.
      if (values[1] == null) return newChain(locations);

      String[] lookThrough;
      try {
         lookThrough = SDSLookThrough.getSingleUseLookthrough(values[1]);
      }
      catch (IOException e) {
         throw new RepositoryException(Util.format("Repository.sds.unreachable.ex.fmt.txt", values[1], e), e);
      }
      // A null look-through is its own error, apart from an unreachable server.
      if (lookThrough == null)
         throw new RepositoryException(Util.format("Repository.sds.noLookThrough.ex.fmt.txt", values[1]));
      RepositoryOptions options = new RepositoryOptions();
      Repository parent = null;
      // Built from the last, so lookThrough[0] ends up the parent of the local chain's last
      // repository.
      for (int i = lookThrough.length - 1; i >= 0; i--)
         parent = new SDSImageServerCacheRepository(parent, false, options, lookThrough[i], locations[locations.length - 1]);
      // Dev look-through is off throughout this chain.
      return PluginsDirRepository.newChain(locations, false, parent, options);
   }

   /**
    * One repository a location, each the parent of the one before.
    */
   public static Repository newChain(File[] locations) throws RepositoryException {
      return PluginsDirRepository.newChain(locations, false);
   }

   public Repository getParent() {
      return m_parent;
   }

   /** The plugins directory. */
   protected abstract File getLocation();

   /**
    * Writes this repository's index when it is missing or not newer than the given time, does the
    * same for the parents, and returns a repository that reads the new index.
    */
   public abstract Repository reindex(long ifNotNewerThan);

   /** The highest version held by this repository alone that the request's range includes. */
   protected abstract Plugin localFind(PluginRequest request) throws IllegalArgumentException;

   /** Adds this repository's plugins to map, keyed by NameVersion; null values are skipped. */
   protected abstract void localPutAllPlugins(Map map) throws IllegalArgumentException;

   /**
    * The highest version the request's range includes, held by this repository or, when it holds
    * none, by its parent chain. With dev look-through, the highest in the whole chain, this
    * repository winning a tie.
    */
   public Plugin find(PluginRequest request) throws IllegalArgumentException {
      if (request == null) throw Util.illegalNull("request");
      Plugin rc = localFind(request);
      // Without dev look-through, the parents are asked only when this repository holds no match.
      if (m_parent == null || (rc != null && !m_devLookThrough)) return rc;
      Plugin p = m_parent.find(request);
      // Only a strictly higher version replaces the local one, so the nearer repository wins a
      // tie. Each parent applies its own flag in turn.
      return (p != null && (rc == null || p.getVersion().compareTo(rc.getVersion()) > 0)) ? p : rc;
   }

   /**
    * Resolves the pick list's requests in order, each name once, never an excluded name; a
    * recursive pick list adds each selected plugin's own requests after those waiting. Each host
    * is followed by its fragments.
    */
   public Plugin[] find(PickList pickList) throws IllegalArgumentException, RepositoryException {
      if (pickList == null) throw Util.illegalNull("pickList");
      // The excluded names start out decided, so they are never selected.
      Set decided = new HashSet();
      // The excluded names go straight into decided.
      LinkedList queue = new LinkedList(Arrays.asList(pickList.getRequestsAndExcludes(null, decided)));
      List hosts = new ArrayList();
      while (!queue.isEmpty()) {
         PluginRequest r = (PluginRequest)queue.removeFirst();
         // The first request of a name decides it. Later ones, including a plugin's own requests
         // with other ranges, are skipped, not merged.
         if (!decided.add(r.getName())) continue;
         Plugin p = find(r);
         if (p == null) {
            // A missed optional request still leaves its name decided, so a later required request
            // of that name is not tried.
            if (r.isOptional()) continue;
            throw new RepositoryException(Util.format("Repository.find.missing.ex.fmt.txt",
               r.getName(), r.getRange().toRangeString(false)));
         }
         hosts.add(p);
         // Appended at the end, so resolution is breadth-first. A malformed Require-Bundle of the
         // plugin throws here.
         if (pickList.isRecursive()) queue.addAll(Arrays.asList(p.getRequests()));
      }
      // Without hosts, the chain is not scanned for fragments.
      if (hosts.isEmpty()) return Plugin.ZERO_PLUGINS;

      // The fragments of the chain, each to its Fragment-Host.
      Map fragmentHosts = new HashMap();
      Plugin[] all = getAllPlugins();
      for (int j = 0; j < all.length; j++) {
         PluginRequest fh = all[j].getFragmentHost();
         // Fragments come from the whole chain, regardless of dev look-through. A decided name,
         // whether selected or excluded, is never added as a fragment.
         if (fh != null && !decided.contains(all[j].getName())) fragmentHosts.put(all[j], fh);
      }
      List rc = new ArrayList();
      for (Iterator i = hosts.iterator(); i.hasNext();) {
         Plugin host = (Plugin)i.next();
         rc.add(host);
         // Keyed by fragment name, so fragments follow their host in name order, each at its
         // highest version.
         Map fragments = new TreeMap();
         for (Iterator e = fragmentHosts.entrySet().iterator(); e.hasNext();) {
            Map.Entry entry = (Map.Entry)e.next();
            Plugin f = (Plugin)entry.getKey();
            PluginRequest fh = (PluginRequest)entry.getValue();
            if (!fh.getName().equals(host.getName())
               || !fh.getRange().includes(host.getVersion()))
               continue;
            Plugin best = (Plugin)fragments.get(f.getName());
            // getAllPlugins holds one plugin a NameVersion, so two fragments of one name never tie
            // on version.
            if (best == null || f.getVersion().compareTo(best.getVersion()) > 0)
               fragments.put(f.getName(), f);
         }
         // Host names are unique here, so each fragment follows at most one host.
         rc.addAll(fragments.values());
      }
      return (Plugin[])rc.toArray(new Plugin[rc.size()]);
   }

   /**
    * The plugins of the whole chain, one a NameVersion, a child's winning over its parents'.
    */
   private Plugin[] getAllPlugins() {
      List chain = new ArrayList();
      for (Repository r = this; r != null; r = r.m_parent)
         chain.add(r);
      Map all = new HashMap();
      // Parents come first, so a child's plugin overwrites a parent's of the same NameVersion.
      for (int i = chain.size() - 1; i >= 0; i--) {
         Map local = new HashMap();
         ((Repository)chain.get(i)).localPutAllPlugins(local);
         for (Iterator e = local.entrySet().iterator(); e.hasNext();) {
            Map.Entry entry = (Map.Entry)e.next();
            if (entry.getValue() != null) all.put(entry.getKey(), entry.getValue());
         }
      }
      return (Plugin[])all.values().toArray(new Plugin[all.size()]);
   }

   public String toString() {
      return getClass().getName() + '[' + getLocation() + ']';
   }
}
