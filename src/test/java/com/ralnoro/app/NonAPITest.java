/*
 * Checks the static calls that NonAPI offers other programs against plugins built in a temporary
 * folder. The calls covered are: mapping a pick list to plugin URLs; writing requests into
 * manifest attributes and reading them back; resolving a plain jar's dependencies while leaving
 * out plugins a loader already holds; building repository chains from a list of location names;
 * and reading the Tainted header. buildRepository runs before each test and lays out a repository
 * in which greet requires base, and most tests resolve against it. A last test checks the wildcard
 * file matching in Util.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NonAPI's library calls, as other programs use them.
 */
public class NonAPITest {

   /**
    * Each test gets a fresh root folder, so plugins and files written by one test are never seen
    * by another.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * m_repo is the repository location; its plugins sit in the "plugins" subfolder held by
    * m_plugins.
    */
   private File m_repo;
   private File m_plugins;

   @Before
   public void buildRepository() throws Exception {
      m_repo = tmp.newFolder("repo");
      m_plugins = new File(m_repo, "plugins");
      // greet is a jar plugin that requires base, so resolving greet must also bring in base.
      TestPlugins.jar(m_plugins, "greet_1.2.0.jar", TestPlugins.manifest("greet", "1.2.0",
         new String[] { "Require-Bundle", "base" }), null);
      // base is a directory plugin with an empty Tainted header; isTaintedReadsTheTaintedHeader
      // shows that the header marks it as tainted even with no value.
      TestPlugins.dir(m_plugins, "base_1.0.0", TestPlugins.manifest("base", "1.0.0", new String[] { "Tainted", "" }));
   }

   /**
    * Returns a file under the temporary root after handing it and the text to
    * AppClassLoaderIT.write; the tests use it for pick-list files.
    */
   private File file(String name, String text) throws Exception {
      File f = new File(tmp.getRoot(), name);
      AppClassLoaderIT.write(f, text);
      return f;
   }

   @Test
   public void configuratorHelperMapsResolvedPluginsToTheirURLs() throws Exception {
      URL pickList = file("app.picklist", "greet\n").toURI().toURL();
      // The map is keyed "name/version" and keeps resolution order: greet first, then base, the
      // plugin it requires.
      Map m = NonAPI.configuratorHelper(m_repo, pickList, "/");
      assertEquals(Arrays.asList(new Object[] { "greet/1.2.0", "base/1.0.0" }), Arrays.asList(m.keySet().toArray()));
      // The value for a directory plugin is the URL of the directory itself.
      assertEquals(new File(m_plugins, "base_1.0.0").toURI().toURL(), m.get("base/1.0.0"));
      // A missing pick-list file and a missing repository both give null rather than an exception.
      assertNull(NonAPI.configuratorHelper(m_repo, new File(tmp.getRoot(), "none").toURI().toURL(), "/"));
      assertNull(NonAPI.configuratorHelper(new File(tmp.getRoot(), "none"), pickList, "/"));
   }

   @Test
   public void adsCallsWriteAndReadRequests() throws Exception {
      // One request of each kind: a required one with a range, an optional one for b, and an
      // exclude for c.
      PickList pl = NonAPI.adsNewRecursivePickList(Arrays.asList(new PluginRequest[] {
         PluginRequest.parseRequireBundle("a;bundle-version=\"[1,2)\"")[0],
         NonAPI.adsNewOptionalRequest("b", VersionSpec.parseVersion("1.5")),
         NonAPI.adsNewExcludeRequest("c") }));
      Attributes attr = new Attributes();
      // Passing false keeps the main class in the standard Main-Class header; PickListTest shows
      // that true moves it to SAS-User-Main-Class.
      NonAPI.adsWritePickList(pl, attr, "app.Main", false);
      assertEquals("app.Main", attr.getValue(Attributes.Name.MAIN_CLASS));
      PickList back = new PickList(attr, true);

      Map ranges = new TreeMap();
      // The "stale" entry checks that the extracted result does not keep what the map already
      // held.
      ranges.put("stale", null);
      NonAPI.adsExtractRequests(back, ranges);
      // The TreeMap sorts by name; c has no entry because it is an exclude, and the range strings
      // show [1,2) widened to three-part versions.
      assertEquals("{a=[1.0.0,2.0.0), b=1.5.0}", ranges.toString());
      Set excludes = new LinkedHashSet(Arrays.asList(new String[] { "stale" }));
      Set optional = new LinkedHashSet();
      // The three-argument form also drops "stale" from the excludes set, puts c there, and puts b
      // among the optional names; only the two non-excluded requests come back in the array.
      PluginRequest[] rs = NonAPI.adsExtractRequests(back, excludes, optional);
      assertEquals(2, rs.length);
      assertEquals("[c]", excludes.toString());
      assertEquals("[b]", optional.toString());
   }

   @Test
   public void smcCallsResolveDependenciesLeavingOutLoadedPlugins() throws Exception {
      // lib.jar has no Bundle-SymbolicName, only a Require-Bundle on greet, so it acts as a plain
      // jar that needs plugins.
      File lib = TestPlugins.jar(tmp.getRoot(), "lib.jar", TestPlugins.manifest(null, null, new String[] { "Require-Bundle", "greet" }), null);
      Repository r = Repository.newChain(new File[] { m_repo });
      URL greet = new File(m_plugins, "greet_1.2.0.jar").toURI().toURL();
      URL base = new File(m_plugins, "base_1.0.0").toURI().toURL();
      // With no loader, the result lists greet, then base (required by greet), then the jar itself
      // last.
      assertArrayEquals(new URL[] { greet, base, lib.toURI().toURL() }, NonAPI.smcResolveDependencies(new File[] { lib }, r, null));
      File spaced = new File(tmp.getRoot(), "a b/lib.jar").getCanonicalFile();
      // toFile strips the "jar:" prefix and "!/" suffix and decodes the escaped space, giving back
      // the canonical file.
      assertEquals(spaced, Util.toFile(new URL("jar:" + spaced.toURI().toURL() + "!/")));

      String[] keys = { "sas.app.launch.picklist", "sas.app.repository.path" };
      // The properties point AppClassLoader at a pick list holding only base and at the test
      // repository; the finally block clears them so later tests don't see them.
      System.setProperty(keys[0], file("base.picklist", "base\n").getPath());
      System.setProperty(keys[1], m_repo.getPath());
      AppClassLoader loader;
      try {
         loader = new AppClassLoader(getClass().getClassLoader());
         assertEquals("{base=1.0.0}", loader.getLoadedPluginNameVersions().toString());
      }
      finally {
         System.clearProperty(keys[0]);
         System.clearProperty(keys[1]);
      }
      // base is left out here because the loader already holds it, while greet still comes back.
      assertArrayEquals(new URL[] { greet, lib.toURI().toURL() }, NonAPI.smcResolveDependencies(new File[] { lib }, r, loader));

      Map versions = NonAPI.smcGetLoadedPluginVersions(loader);
      // Versions map plugin names to VersionSpec; "1" equals the loaded 1.0.0. A plain
      // URLClassLoader gives null instead of a map.
      assertEquals(VersionSpec.parseVersion("1"), versions.get("base"));
      assertNull(NonAPI.smcGetLoadedPluginVersions(new URLClassLoader(new URL[0])));
      loader.close();
   }

   @Test
   public void newRepositoryChainFindsPluginsAndEclipsePluginsDirectories() throws Exception {
      File base = tmp.newFolder("base");
      // x 1.0.0 sits in a "plugins" folder and x 2.0.0 in an "eclipse/plugins" folder, so both
      // directory layouts are searched.
      TestPlugins.jar(new File(base, "one/plugins"), "x_1.0.0.jar", TestPlugins.manifest("x", "1.0.0", null), null);
      TestPlugins.jar(new File(base, "two/eclipse/plugins"), "x_2.0.0.jar", TestPlugins.manifest("x", "2.0.0", null), null);
      PluginRequest x = new PluginRequest("x", VersionSpec.ANY, (byte)0);
      // With ";" as separator and no look-through, the first location's 1.0.0 wins.
      assertEquals("1.0.0", NonAPI.newRepositoryChain(base, "one;two").find(x).getVersion().toString());
      // ":" also separates, spaces around names are trimmed, and with look-through the parent's
      // higher 2.0.0 is found; the parent's location is the canonical eclipse/plugins folder.
      Repository look = NonAPI.newRepositoryChain(base, " one : two ", true);
      assertEquals("2.0.0", look.find(x).getVersion().toString());
      assertEquals(new File(base, "two/eclipse/plugins").getCanonicalFile(), look.getParent().getLocation());
      try {
         // A location with neither layout fails, and the message names the three/plugins path that
         // was tried.
         NonAPI.newRepositoryChain(base, "one;three");
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(new File(base, "three/plugins").getPath()));
      }
   }

   @Test
   public void isTaintedReadsTheTaintedHeader() throws Exception {
      Repository r = Repository.newChain(new File[] { m_repo });
      assertTrue(new NonAPI().isTainted(r.find(new PluginRequest("base", VersionSpec.ANY, (byte)0))));
      assertFalse(new NonAPI().isTainted(r.find(new PluginRequest("greet", VersionSpec.ANY, (byte)0))));
   }

   @Test
   public void findMatchingFilesFollowsWildcardsAndDirectoryLevels() throws Exception {
      File base = tmp.newFolder("match");
      String[] paths = { "a.jar", "ab.jar", "b.txt", "d/x.jar", "d/e/y.jar", "d/e/f/z.jar", "g/e/w.jar" };
      for (int i = 0; i < paths.length; i++) AppClassLoaderIT.write(new File(base, paths[i]), "");
      assertEquals("[a.jar, ab.jar]", names(base, Util.findMatchingFiles(base, "*.jar")));
      assertEquals("[a.jar]", names(base, Util.findMatchingFiles(base, "?.jar")));
      assertEquals("[a.jar, ab.jar, d/e/f/z.jar, d/e/y.jar, d/x.jar, g/e/w.jar]", names(base, Util.findMatchingFiles(base, "**/*.jar")));
      assertEquals("[d/e/y.jar, g/e/w.jar]", names(base, Util.findMatchingFiles(base, "*/e/*.jar")));
      assertEquals("[d/e/f/z.jar, d/e/y.jar]", names(base, Util.findMatchingFiles(base, "d/e/**")));
      assertEquals("[b.txt]", names(base, Util.findMatchingFiles(base, "b.txt")));
   }

   /**
    * Turns the matched files into sorted, base-relative paths with "/" separators, so the
    * assertions hold on any platform and in any listing order.
    */
   private static String names(File base, File[] files) throws Exception {
      String[] rc = new String[files.length];
      for (int i = 0; i < files.length; i++)
         rc[i] = Util.makeStrictRelativePath(base.getCanonicalFile(), files[i]).replace(File.separatorChar, '/');
      Arrays.sort(rc);
      return Arrays.asList(rc).toString();
   }
}
