/*
 * Checks plugin resolution over a chain of a child and a parent repository, each holding a
 * "plugins" folder built fresh before every test. The tests cover transitive resolution with
 * fragments, optional and excluded requests, and which repository wins, both in plain chain order
 * and with look-through. They also cover class path and native library selection from manifest
 * headers, and the index files written by reindex, which later chains read instead of opening
 * plugins.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private File m_child;
   private File m_parent;

   /**
    * Returns its argument unchanged; it only shortens the header arrays passed to
    * TestPlugins.manifest.
    */
   private static String[] h(String[] headers) {
      return headers;
   }

   @Before
   public void buildRepositories() throws Exception {
      m_child = tmp.newFolder("child");
      m_parent = tmp.newFolder("parent");
      File c = new File(m_child, "plugins");
      File p = new File(m_parent, "plugins");
      // app requires lib in [1,2), an optional opt that no repository holds, and gone, which only
      // the parent holds.
      TestPlugins.jar(c, "app_1.0.0.jar", TestPlugins.manifest("app", "1.0.0", h(new String[] {
         "Require-Bundle", "lib;bundle-version=\"[1.0,2.0)\",opt;resolution:=optional,gone" })), null);
      TestPlugins.dir(c, "lib_1.0.0", TestPlugins.manifest("lib", "1.0.0", null));
      TestPlugins.jar(c, "lib_1.5.0.jar", TestPlugins.manifest("lib", "1.5.0", h(new String[] { "Require-Bundle", "deep" })), null);
      // Fragments for host app: 1.0.0 accepts app [1,2), 0.9.0 accepts any app, and other.frag
      // wants app [2,3), which app 1.0.0 does not meet.
      TestPlugins.jar(c, "app.frag_1.0.0.jar", TestPlugins.manifest("app.frag", "1.0.0", h(new String[] {
         "Fragment-Host", "app;bundle-version=\"[1.0,2.0)\"" })), null);
      TestPlugins.jar(c, "app.frag_0.9.0.jar", TestPlugins.manifest("app.frag", "0.9.0", h(new String[] {
         "Fragment-Host", "app" })), null);
      TestPlugins.jar(c, "other.frag_1.0.0.jar", TestPlugins.manifest("other.frag", "1.0.0", h(new String[] {
         "Fragment-Host", "app;bundle-version=\"[2.0,3.0)\"" })), null);
      // notes.txt is a jar with no bundle name or version, left in the folder to check that it
      // causes no error.
      TestPlugins.jar(c, "notes.txt", TestPlugins.manifest(null, null, null), null);
      TestPlugins.jar(p, "deep_1.0.0.jar", TestPlugins.manifest("deep", "1.0.0", null), null);
      TestPlugins.jar(p, "lib_1.9.0.jar", TestPlugins.manifest("lib", "1.9.0", null), null);
      TestPlugins.jar(p, "gone_1.0.0.jar", TestPlugins.manifest("gone", "1.0.0", null), null);
   }

   /**
    * Lists plugins as name_version, separated by spaces, in array order.
    */
   private static String ids(Plugin[] plugins) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < plugins.length; i++)
         b.append(i > 0 ? " " : "").append(plugins[i].getName()).append('_').append(plugins[i].getVersion());
      return b.toString();
   }

   /**
    * Pick lists read from text are recursive, so dependencies are followed.
    */
   private static PickList pickList(String text) throws Exception {
      return new PickList(new ByteArrayInputStream(text.getBytes("UTF-8")));
   }

   @Test
   public void resolvesTransitivelyWithFragmentsSkippingOptionalAndExcluded() throws Exception {
      Repository r = Repository.newChain(new File[] { m_child, m_parent });
      // Trace: app, then only its newest matching fragment (1.0.0), then lib 1.5.0 from the child
      // although the parent has 1.9.0, then deep from the parent; the missing opt is optional and
      // gone is excluded.
      assertEquals("app_1.0.0 app.frag_1.0.0 lib_1.5.0 deep_1.0.0", ids(r.find(pickList("app\n-gone\n"))));
      PickList flat = new PickList(Arrays.asList(new PluginRequest[] { new PluginRequest("app", VersionSpec.ANY, (byte)0) }), false);
      // A non-recursive list stops at app and its fragment.
      assertEquals("app_1.0.0 app.frag_1.0.0", ids(r.find(flat)));
      // [1.0,1.5) excludes 1.5.0, so the directory lib 1.0.0 is chosen; it requires nothing.
      assertEquals("lib_1.0.0", ids(r.find(pickList("lib;bundle-version=\"[1.0,1.5)\""))));
      // Without the exclude, gone comes after lib and before deep, so app's own requirements come
      // before lib's.
      assertEquals("app_1.0.0 app.frag_1.0.0 lib_1.5.0 gone_1.0.0 deep_1.0.0", ids(r.find(pickList("app"))));
      try {
         // A required request nothing satisfies throws, naming both the plugin and the range.
         r.find(pickList("nothing;bundle-version=\"[1,2)\""));
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("nothing") && e.getMessage().contains("[1.0.0,2.0.0)"));
      }
   }

   @Test
   public void chainOrderAndDevLookThrough() throws Exception {
      PluginRequest lib = new PluginRequest("lib", VersionSpec.ANY, (byte)0);
      // In a plain chain the child comes first, so its lib 1.5.0 wins over the parent's 1.9.0.
      assertEquals("1.5.0", Repository.newChain(new File[] { m_child, m_parent }).find(lib).getVersion().toString());
      // With look-through the highest version anywhere in the chain wins, here the parent's 1.9.0.
      Repository look = PluginsDirRepository.newChain(new File[] { m_child, m_parent }, true);
      assertEquals("1.9.0", look.find(lib).getVersion().toString());
      assertEquals("deep_1.0.0", ids(new Plugin[] { look.find(new PluginRequest("deep", VersionSpec.ANY, (byte)0)) }));
      TestPlugins.dir(new File(m_child, "plugins"), "lib-1.9.0", TestPlugins.manifest("lib", "1.9.0", null));
      TestPlugins.dir(new File(m_child, "plugins"), "lib_1.9.0", TestPlugins.manifest("lib", "1.9.0", null));
      look = PluginsDirRepository.newChain(new File[] { m_child, m_parent }, true);
      // Once the child also holds lib 1.9.0, find returns the child's lib_1.9.0 directory rather
      // than the parent's jar.
      assertEquals(new File(m_child, "plugins/lib_1.9.0").getCanonicalFile(), look.find(lib).getFile());
      // A single-request find with no match gives null, unlike a pick-list find, which throws.
      assertNull(look.find(new PluginRequest("lib", VersionSpec.parseRange("[3,4)"), (byte)0)));
      try {
         // The temporary root has no plugins folder, and the error names it.
         Repository.newChain(new File[] { m_child, tmp.getRoot() });
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage().contains(tmp.getRoot().toString()));
      }
   }

   @Test
   public void pluginClassPathAndNativeLibrarySelection() throws Exception {
      File location = tmp.newFolder("cp");
      File plugins = new File(location, "plugins");
      // "." in Bundle-ClassPath means the plugin directory itself; the foo=bar attribute on
      // lib/x.jar does not stop that entry. The native clauses cover Windows, sparc Linux, a
      // two-library clause for SunOS or Linux, and a clause with no osname.
      File dir = TestPlugins.dir(plugins, "d_1.0.0", TestPlugins.manifest("d", "1.0.0", h(new String[] {
         "Bundle-ClassPath", "., lib/x.jar;foo=bar",
         "Bundle-NativeCode", "win/foo.dll;osname=win32, sparc/libfoo.so;osname=Linux;processor=sparc,"
            + "lin/libfoo.so;lin/libbar.so;osname=SunOS;osname=Linux;language=en, other/libbaz.so" })));
      File plain = TestPlugins.jar(plugins, "p.jar", TestPlugins.manifest("p", "1", null), null);
      File nested = TestPlugins.jar(plugins, "n.jar", TestPlugins.manifest("n", "1", h(new String[] { "Bundle-ClassPath", "lib/n.jar" })), null);
      File both = TestPlugins.jar(plugins, "b.jar", TestPlugins.manifest("b", "1", h(new String[] {
         "Bundle-ClassPath", "lib/n.jar, .", "Bundle-NativeCode", "libfoo.so" })), null);
      Repository r = Repository.newChain(new File[] { location });
      Plugin d = r.find(new PluginRequest("d", VersionSpec.ANY, (byte)0));
      assertArrayEquals(new URL[] { Util.toURL(dir), Util.toURL(new File(dir, "lib/x.jar")) }, d.getBundleClasspath());
      // A jar with no Bundle-ClassPath has the jar itself as its class path.
      assertArrayEquals(new URL[] { Util.toURL(plain) }, r.find(new PluginRequest("p", VersionSpec.ANY, (byte)0)).getBundleClasspath());
      // A jar whose class path names only a nested jar gets an empty class path; with "." added,
      // only the jar itself is listed.
      assertEquals(0, r.find(new PluginRequest("n", VersionSpec.ANY, (byte)0)).getBundleClasspath().length);
      Plugin b = r.find(new PluginRequest("b", VersionSpec.ANY, (byte)0));
      assertArrayEquals(new URL[] { Util.toURL(both) }, b.getBundleClasspath());
      assertTrue(b.getSelectedNativeLibs().isEmpty());

      // The rest runs only on Linux and is skipped elsewhere.
      assumeTrue(System.getProperty("os.name").equals("Linux"));
      Map libs = d.getSelectedNativeLibs();
      // Only the clause with the two lin libraries is selected; keys are library names, so
      // libfoo.so maps to "foo".
      assertEquals(2, libs.size());
      assertEquals(new File(dir, "lin/libfoo.so"), libs.get("foo"));
      assertEquals(new File(dir, "lin/libbar.so"), libs.get("bar"));
   }

   @Test
   public void reindexWritesIndexesThatLaterRepositoriesRead() throws Exception {
      File lib = new File(m_child, "plugins/lib_1.5.0.jar");
      // Reindexing with the latest possible time writes a plugins.index beside each plugins
      // folder, and resolution gives the same result as before.
      Repository r = Repository.newChain(new File[] { m_child, m_parent }).reindex(Long.MAX_VALUE);
      assertTrue(new File(m_child, "plugins.index").isFile() && new File(m_parent, "plugins.index").isFile());
      assertEquals("app_1.0.0 app.frag_1.0.0 lib_1.5.0 deep_1.0.0", ids(r.find(pickList("app\n-gone\n"))));

      // The index answers without opening any plugin, and a plugin added later stays unseen.
      long stamp = lib.lastModified();
      FileOutputStream out = new FileOutputStream(lib);
      out.write("not a jar".getBytes("UTF-8"));
      out.close();
      lib.setLastModified(stamp);
      TestPlugins.jar(new File(m_child, "plugins"), "late_1.0.0.jar", TestPlugins.manifest("late", "1.0.0", null), null);
      r = Repository.newChain(new File[] { m_child, m_parent });
      // lib 1.5.0 and its dependency on deep still resolve from the index alone, while the late
      // jar stays unknown.
      assertEquals("lib_1.5.0 deep_1.0.0", ids(r.find(pickList("lib;bundle-version=1.5\n"))));
      assertNull(r.find(new PluginRequest("late", VersionSpec.ANY, (byte)0)));

      // An index newer than the given time is kept; a new one reuses unchanged entries.
      assertNull(r.reindex(0).find(new PluginRequest("late", VersionSpec.ANY, (byte)0)));
      // Here the index is rebuilt: late is found, and lib 1.5.0 still resolves although its jar is
      // now junk, because its unchanged entry was reused.
      r = r.reindex(Long.MAX_VALUE);
      assertEquals("late_1.0.0 lib_1.5.0", ids(r.find(pickList("late\nlib;bundle-version=\"[1.5,1.5]\"\n-deep"))));
      // A new chain reads the rewritten index and finds late.
      r = Repository.newChain(new File[] { m_child, m_parent });
      assertEquals("late_1.0.0", ids(new Plugin[] { r.find(new PluginRequest("late", VersionSpec.ANY, (byte)0)) }));
   }
}
