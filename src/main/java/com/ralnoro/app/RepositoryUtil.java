package com.ralnoro.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Utilities used by {@link Repository}.
 */
final class RepositoryUtil {

  /**
   * Blocks instantiation, including by reflection, since the class only offers static helpers.
   */
  private RepositoryUtil() {
    throw new UnsupportedOperationException();
  }

  private static boolean s_lookedUpGetResources;
  private static Method s_ClassLoader_getResources;
  /**
   * Resolves the method once and caches it, even when the lookup fails, so a null result is not
   * retried. Synchronized so the flag and the method are published together.
   */
  private static synchronized Method getGetResourcesMethod() {
    if (!s_lookedUpGetResources) {
      s_lookedUpGetResources = true;
      s_ClassLoader_getResources = Util.getAccessibleMethod(
        ClassLoader.class, "getResources", new Class[] { String.class }, false, Enumeration.class);
    }
    return s_ClassLoader_getResources;
  }

  private static MainAttrParser s_requireBundleParser;
  /**
   * Lazily builds one shared parser for the Require-Bundle main attribute. Synchronized so
   * concurrent callers see the same instance.
   */
  private static synchronized MainAttrParser getRequireBundleParser() {
    MainAttrParser rc = s_requireBundleParser;
    if (rc == null) {
      s_requireBundleParser = rc = new MainAttrParser(new String[] { "Require-Bundle" });
    }
    return rc;
  }

  /**
   * Adds the bundle classpath URLs of matching plugins to rc in find order, so the LinkedHashSet
   * drops duplicate URLs while keeping first-seen order. Returns only the plugins newly used by
   * this call. The same usedPluginNameVersions map can be passed across several calls so that no
   * plugin name is returned twice.
   */
  static Plugin[] getClasspath(
    Repository repository, PickList pickList, LinkedHashSet rc, Map/*<String, VersionSpec>*/ usedPluginNameVersions)
    throws IllegalArgumentException,
           RepositoryException
  {
    if (repository == null) {
      throw Util.illegalNull("repository");
    }
    if (pickList == null) {
      throw Util.illegalNull("pickList");
    }
    if (rc == null) {
      throw Util.illegalNull("rc");
    }

    // An empty pick list returns the shared empty array and leaves rc and the map untouched.
    if (pickList.isEmpty()) {
      return Plugin.ZERO_PLUGINS;
    }

    // If we are called to find plugins for multiple pick lists,
    // we keep track of already returned plugins by name in
    // usedPluginNameVersions.
    if (usedPluginNameVersions == null) {
      usedPluginNameVersions = new HashMap/*<String, VersionSpec>*/();
    } else if (!usedPluginNameVersions.isEmpty()) {
      // Exclude already used plugins:
      pickList = pickList.addExcludeNames(usedPluginNameVersions.keySet());
    }

    // find plugins
    Plugin[] plugins = repository.find(pickList);

    // extract classpath from each plugin and add it to rc collection:
    List rcPlugins = new ArrayList/*<Plugin>*/();
    for (int i = 0; i < plugins.length; i++) {
      Plugin p = plugins[i];
      String name = p.getName();
      // The first plugin seen for a name wins. Later versions of that name, from this or an
      // earlier call, are skipped entirely.
      if (!usedPluginNameVersions.containsKey(name)) {
        usedPluginNameVersions.put(name, p.getVersion());
        rcPlugins.add(p);
        URL[] cp = p.getBundleClasspath();
        for (int j = 0; j < cp.length; j++) {
          rc.add(cp[j]);
        }
      }
    }

    int n = rcPlugins.size();
    return n > 0 ? ((Plugin[]) rcPlugins.toArray(new Plugin[n])) : Plugin.ZERO_PLUGINS;
  }

  /**
   * Calculates pick list from the plugins' entries in the classloader's classpath.
   * Returns {@link PickList#EMPTY} if none of the classpath entries contains a "Require-Bundle".
   * 
   * @see #parseDepsForURLs
   */
  static PickList parseDepsFor(ClassLoader cl) throws RepositoryException {
    if (cl == null) {
      return PickList.EMPTY;
    }

    List/*<URL>*/ urls = null;
    boolean manifests = false;

    // Alternative 1: collect the manifests via the classloader's getResources("META-INF/MANIFEST.MF")
    Method getResources = getGetResourcesMethod();
    if (getResources != null) {
      try {
        // A failure inside getResources, such as an IOException, arrives wrapped in
        // InvocationTargetException. It is ignored, leaving urls null so the classpath fallback
        // runs.
        Enumeration e = (Enumeration) getResources.invoke(cl, "META-INF/MANIFEST.MF");
        List/*<URL>*/ list = new ArrayList/*<URL>*/();
        while (e.hasMoreElements()) {
          URL u = (URL) e.nextElement();
          if (u != null) {
            list.add(u);
          }
        }
        urls = list;
        manifests = true;
      } catch (IllegalAccessException e) {// no-op
      } catch (InvocationTargetException e) {// no-op
      }
    }

    // Alternative 2: work from the classloader's classpath URLs.
    if (urls == null) {
      URL[] entries = Util.getClassLoaderURLs(cl);
      // A loader with no classpath URLs gives no dependencies.
      if (entries.length <= 0) {
        return PickList.EMPTY;
      }

      // Alternative 2a: expose URLClassLoader.findResources(name):
      try (ExposeFindResources loader = new ExposeFindResources(entries)) {
        // The temporary URLClassLoader searches only the given entries, not its parent chain,
        // because findResources is called directly rather than getResources. Closing it at the
        // end releases the jar files it opened.
        Enumeration e = loader.findResources(
          "META-INF/MANIFEST.MF");
        List/*<URL>*/ list = new ArrayList/*<URL>*/();
        while (e.hasMoreElements()) {
          list.add(e.nextElement());
        }
        urls = list;
        manifests = true;
      } catch (IOException e) {// no-op
      } catch (SecurityException e) {// no-op
      }

      // Alternative 2b: just try to parse the Require-Bundle from each item in the classloader's classpath.
      if (urls == null) {
        // As a last resort, each classpath entry is treated as a jar or a directory, not as a
        // manifest URL.
        urls = Arrays.asList(entries);
        manifests = false;
      }
    }

    if (urls == null || urls.isEmpty()) {
      return PickList.EMPTY;
    }

    // At this point either we have the manifests urls, or else we have all the classpath URLs.
    // Either way, parseDepsForURLs can process them properly.
    return parseDepsForURLs(urls, manifests);
  }

  /**
   * When manifests is true the URLs point straight at manifest files. Otherwise they are classpath
   * entries to inspect. Requests from all URLs are merged into one pick list.
   */
  static PickList parseDepsForURLs(Collection/*<URL>*/ urls, boolean manifests)
    throws RepositoryException
  {
    if (urls == null || urls.isEmpty()) {
      return PickList.EMPTY;
    }

    // parse Require-Bundle for each URL, if any:
    PluginRequest.Merger merger = new PluginRequest.Merger();
    for (Iterator urlsIter = urls.iterator(); urlsIter.hasNext();) {
      URL u = (URL) urlsIter.next();
      if (u == null) {
        continue;
      }

      String requireBundle = manifests ? calcRequireBundleForManifest(u) : calcRequireBundleForClasspathEntry(u);
      if (requireBundle == null) {
        continue;
      }

      PluginRequest[] requests = PluginRequest.parseRequireBundle(requireBundle);
      // A Require-Bundle value that cannot be parsed is a hard error naming the URL, unlike a
      // missing attribute, which is skipped.
      if (requests == null) {
        throw new RepositoryException(Util.format(
          "RepositoryUtil.parseDepsForURLs.parseRequireBundle.ex.fmt.txt",// MSG: java.lang.Object java.lang.String 
          u,
          requireBundle));
      }

      for (int j = 0; j < requests.length; j++) {
        merger.add(requests[j]);
      }
    }

    PluginRequest[] merged = merger.finish();

    return merged.length <= 0 ? PickList.EMPTY : new PickList(Arrays.asList(merged), true);
  }

  private static String calcRequireBundleForClasspathEntry(URL u) {
    if (u == null) {
      return null;
    }

    // First attempt to "parse" the jar of the classpath entry:
    File f = Util.toFile(u);
    if (f != null) {
      JarFile jf = null;
      try {
        // Only a regular file is opened as a jar. A directory, or a jar that fails to open, falls
        // through to the manifest lookup below.
        if (f.isFile()) {
          jf = new JarFile(f);
          Manifest mf = jf.getManifest();
          return mf == null ? null : mf.getMainAttributes().getValue(PickList.ATTR_NAME_REQUIRE_BUNDLE);
        }
      } catch (IOException e) {// no-op
      } catch (SecurityException e) {// no-op
      } finally {
        Util.close(jf);
      }
    }

    // Otherwise assume that the classpath entry f is a directory of some sort, so we try
    // again with the "META-INF/MANIFEST.MF" path referenced against the classpath path f.

    URL mfURL;

    try {
      // Resolves relative to u, so a directory URL must end in '/'. Otherwise the last path
      // segment is replaced.
      mfURL = new URL(u, "META-INF/MANIFEST.MF");
    } catch (MalformedURLException e) {
      return null;// shouldn't happen
    }

    return calcRequireBundleForManifest(mfURL);
  }

  private static String calcRequireBundleForManifest(URL u) {
    if (u == null) {
      return null;
    }

    InputStream s = null;
    try {
      s = u.openStream();
      // Element 0 corresponds to "Require-Bundle", the only attribute the shared parser was built
      // with.
      return getRequireBundleParser().parseValues(s)[0];
    } catch (IOException e) {
      return null;
    } finally {
      Util.close(s);
    }
  }

  /**
   * Exists only to make the protected URLClassLoader.findResources callable here.
   */
  private static final class ExposeFindResources extends URLClassLoader {
    public ExposeFindResources(URL[] urls) {
      super(urls);
    }
    public Enumeration findResources(String name) throws IOException {
      return super.findResources(name);
    }
  }
}
