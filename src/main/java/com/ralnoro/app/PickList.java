package com.ralnoro.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

/**
 * The plugins an application asks for: required and optional requests in order, the names that
 * are never selected, and whether the plugins' own Require-Bundle requests are followed too.
 */
public final class PickList {

   static final Attributes.Name ATTR_NAME_REQUIRE_BUNDLE = new Attributes.Name("Require-Bundle");
   static final Attributes.Name ATTR_NAME_EXCLUDE_BUNDLE = new Attributes.Name("SAS-Exclude-Bundle");

   /**
    * No requests, no exclusions, not recursive.
    */
   static final PickList EMPTY = new PickList(PluginRequest.ZERO_REQUESTS, false);

   private final PluginRequest[] m_requests;
   /**
    * Insertion order is kept so that write and toString list the exclusions in the order they
    * came. A repeated name is held once.
    */
   private final Set m_excludes = new LinkedHashSet();
   private final boolean m_recursive;

   /**
    * Splits merged requests into the required and optional ones and the excluded names.
    */
   private PickList(PluginRequest[] merged, boolean recursive) {
      // The merged array holds at most one request a name, and an exclusion has already beaten any
      // request of its name. So m_requests and m_excludes never share a name.
      List requests = new ArrayList();
      for (int i = 0; i < merged.length; i++) {
         if (merged[i].isExclude())
            m_excludes.add(merged[i].getName());
         else
            requests.add(merged[i]);
      }
      m_requests = (PluginRequest[])requests.toArray(new PluginRequest[requests.size()]);
      m_recursive = recursive;
   }

   /**
    * Merges the requests, each a PluginRequest.
    */
   PickList(Collection requests, boolean recursive) throws RepositoryException, ClassCastException {
      // merge throws ClassCastException when an element is not a PluginRequest. It throws
      // RepositoryException when two ranges of one name do not overlap.
      this(merge(requests), recursive);
   }

   /**
    * Reads a manifest's Require-Bundle and SAS-Exclude-Bundle (comma-separated names).
    */
   PickList(Attributes attr, boolean recursive) throws RepositoryException {
      // A missing Require-Bundle header gives no requests rather than an error.
      this(merge(readAttributes(attr)), recursive);
   }

   /**
    * Reads a pick-list file: UTF-8 lines, each blank, a <code>#</code> comment, <code>-name</code>
    * to exclude that plugin, or Require-Bundle clauses.
    */
   PickList(InputStream s) throws IOException, RepositoryException {
      // A pick-list file is always recursive.
      this(merge(readLines(s)), true);
   }

   private static PluginRequest[] merge(Collection requests) throws RepositoryException {
      if (requests == null) throw Util.illegalNull("requests");
      PluginRequest.Merger merger = new PluginRequest.Merger();
      for (Iterator i = requests.iterator(); i.hasNext();)
         merger.add((PluginRequest)i.next());
      return merger.finish();
   }

   private static List readAttributes(Attributes attr) throws RepositoryException {
      if (attr == null) throw Util.illegalNull("attr");
      String rb = attr.getValue(ATTR_NAME_REQUIRE_BUNDLE);
      PluginRequest[] requests = PluginRequest.parseRequireBundle(rb);
      // parseRequireBundle gives null only for a malformed value. A missing value gives an empty
      // array.
      if (requests == null)
         throw new RepositoryException(Util.format("PickList.requireBundle.ex.fmt.txt", rb));
      List rc = new ArrayList(Arrays.asList(requests));
      String excludes = attr.getValue(ATTR_NAME_EXCLUDE_BUNDLE);
      if (excludes != null) {
         // StringTokenizer skips empty tokens, and blank ones are dropped below because
         // PluginRequest rejects a blank name: "a, ,b" gives a and b.
         StringTokenizer tok = new StringTokenizer(excludes, ",");
         while (tok.hasMoreTokens()) {
            String name = tok.nextToken().trim();
            if (name.length() > 0)
               rc.add(new PluginRequest(name, VersionSpec.ANY, PluginRequest.TYPE_EXCLUDE));
         }
      }
      return rc;
   }

   private static List readLines(InputStream s) throws IOException, RepositoryException {
      if (s == null) throw Util.illegalNull("s");
      // The reader is not closed here; the caller owns and closes the stream.
      BufferedReader r = new BufferedReader(new InputStreamReader(s, Util.UTF8));
      List rc = new ArrayList();
      for (String line; (line = r.readLine()) != null;) {
         line = line.trim();
         if (line.length() <= 0 || line.startsWith("#")) continue;
         // "-foo" and "- foo" both exclude foo, because PluginRequest trims the name. A lone "-"
         // is not an exclusion and goes on to parseRequireBundle.
         if (line.startsWith("-") && line.substring(1).trim().length() > 0) {
            rc.add(new PluginRequest(line.substring(1), VersionSpec.ANY, PluginRequest.TYPE_EXCLUDE));
            continue;
         }
         // A line may hold several comma-separated clauses. One bad clause fails the whole file.
         PluginRequest[] requests = PluginRequest.parseRequireBundle(line);
         if (requests == null)
            throw new RepositoryException(Util.format("PickList.line.ex.fmt.txt", line));
         rc.addAll(Arrays.asList(requests));
      }
      return rc;
   }

   /**
    * Reads and merges, in order, the pick-list files of a value separated by File.pathSeparator.
    */
   static PickList calcMergedPickListForSysProp(String value) throws RepositoryException {
      if (value == null) throw Util.illegalNull("value");
      List all = new ArrayList();
      StringTokenizer tok = new StringTokenizer(value, File.pathSeparator);
      while (tok.hasMoreTokens()) {
         // A relative path resolves against the working directory.
         File f = new File(tok.nextToken().trim());
         InputStream s = null;
         try {
            s = new FileInputStream(f);
            all.addAll(readLines(s));
         }
         catch (IOException e) {
            // The first file that cannot be read stops the merge, and nothing is returned for the
            // files read before it.
            throw new RepositoryException(Util.format("PickList.file.ex.fmt.txt", f), e);
         }
         finally {
            // Runs on failure too, so each opened file is closed.
            Util.close(s);
         }
      }
      // All lines of all files are merged as one collection. So an exclusion in any file beats a
      // request of that name in any other, whatever their order.
      return new PickList(all, true);
   }

   boolean isEmpty() {
      // Exclusions alone do not make the list non-empty.
      return m_requests.length <= 0;
   }

   boolean isRecursive() {
      return m_recursive;
   }

   /**
    * A new pick list that also excludes these names.
    */
   PickList addExcludeNames(Set names) throws RepositoryException {
      if (names == null) throw Util.illegalNull("names");
      // Rebuilding through merge drops any current request whose name is newly excluded. This pick
      // list is left unchanged.
      List rc = new ArrayList(Arrays.asList(m_requests));
      Set excludes = new LinkedHashSet(m_excludes);
      excludes.addAll(names);
      for (Iterator i = excludes.iterator(); i.hasNext();)
         rc.add(new PluginRequest((String)i.next(), VersionSpec.ANY, PluginRequest.TYPE_EXCLUDE));
      return new PickList(rc, m_recursive);
   }

   /**
    * Returns the required and optional requests in order; adds their names to rcNames and the
    * excluded names to rcExcludes, each when not null.
    */
   PluginRequest[] getRequestsAndExcludes(Set rcNames, Set rcExcludes) {
      if (rcNames != null) {
         for (int i = 0; i < m_requests.length; i++)
            rcNames.add(m_requests[i].getName());
      }
      if (rcExcludes != null) rcExcludes.addAll(m_excludes);
      // A copy, so callers cannot change this list's requests.
      return m_requests.clone();
   }

   /**
    * Puts Require-Bundle and SAS-Exclude-Bundle into attr (each removed when there is nothing to
    * write), and the user main class as SAS-User-Main-Class when useLaunchLocator, else as
    * Main-Class.
    */
   void write(Attributes attr, String userMainClass, boolean useLaunchLocator) {
      if (attr == null) throw Util.illegalNull("attr");
      if (userMainClass == null) throw Util.illegalNull("userMainClass");
      // PluginRequest.toString writes each request as a Require-Bundle clause, so the value reads
      // back through the Attributes constructor.
      put(attr, ATTR_NAME_REQUIRE_BUNDLE, Arrays.asList(m_requests));
      put(attr, ATTR_NAME_EXCLUDE_BUNDLE, m_excludes);
      // Only one of the two main-class attributes is put; the other is left in attr as it was.
      attr.put(useLaunchLocator ? LaunchLocatorEntryPoint.ATTR_NAME_USER_MAIN : Attributes.Name.MAIN_CLASS, userMainClass);
   }

   private static void put(Attributes attr, Attributes.Name name, Collection values) {
      if (values.isEmpty())
         attr.remove(name);
      else
         attr.put(name, join(values));
   }

   private static String join(Collection values) {
      StringBuffer b = new StringBuffer();
      for (Iterator i = values.iterator(); i.hasNext();) {
         if (b.length() > 0) b.append(',');
         b.append(i.next());
      }
      return b.toString();
   }

   public String toString() {
      return "PickList[requests: " + join(Arrays.asList(m_requests)) + "; excludes: " + join(m_excludes)
         + (m_recursive ? "; recursive]" : "]");
   }
}
