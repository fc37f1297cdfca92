/*
 * Forks JVMs whose system class loader is AppClassLoader and checks what they print against a
 * repository built in a temporary folder. Each test first calls repository to lay out a greet jar
 * plugin and a base directory plugin. It then writes pick lists and class path entries relative to
 * the work folder, which the expected URLs show to be the forked JVM's working directory. The
 * first test traces the sas.app properties into the loader's URL order, its plugin choice and its
 * library lookup. The second checks that start-up stops for a request no plugin meets and for an
 * unreadable pick list.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the fixture application with AppClassLoader as the system class loader of a forked JVM.
 */
public class AppClassLoaderIT {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Creates missing parent directories, then writes text as UTF-8; an empty string gives an empty
    * file, which is all the native library placeholders need.
    */
   static void write(File f, String text) throws Exception {
      f.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(f);
      out.write(text.getBytes("UTF-8"));
      out.close();
   }

   /**
    * A repository location with the greet jar plugin, which requires the base directory plugin;
    * base carries the native libraries foo and bar for this OS.
    */
   static File repository(File location) throws Exception {
      File plugins = new File(location, "plugins");
      // greet requires base in [1.0,2.0), which base 1.0.0 meets, so resolving greet also pulls in
      // base.
      TestPlugins.classJar(plugins, "greet_1.2.0.jar", TestPlugins.manifest("greet", "1.2.0",
         new String[] { "Require-Bundle", "base;bundle-version=\"[1.0,2.0)\"" }), new String[] { "fixture/greet" });
      // mapLibraryName gives the platform file name for each library, so the layout matches what a
      // lookup on the running OS asks for.
      String foo = "native/" + System.mapLibraryName("foo"), bar = "native/" + System.mapLibraryName("bar");
      // The native code clause names the current os.name, so it applies on whichever system runs
      // the test.
      File base = TestPlugins.dir(plugins, "base_1.0.0", TestPlugins.manifest("base", "1.0.0", new String[] {
         "Bundle-NativeCode", foo + ";" + bar + ";osname=\"" + System.getProperty("os.name") + "\"" }));
      TestPlugins.copyClasses(base, "fixture/base");
      write(new File(base, foo), "");
      write(new File(base, bar), "");
      return location;
   }

   @Test
   public void runsTheApplicationFromPropertiesAndPickLists() throws Exception {
      File work = tmp.getRoot();
      File repo = repository(new File(work, "repo"));
      TestPlugins.classJar(work, "app.jar", TestPlugins.manifest(null, null, null), new String[] { "fixture/app", "fixture/cp" });
      TestPlugins.jar(work, "dev.jar", TestPlugins.manifest(null, null, null), null);
      TestPlugins.jar(new File(work, "devdir"), "d1.jar", TestPlugins.manifest(null, null, null), null);
      TestPlugins.jar(new File(work, "cdir"), "c1.jar", TestPlugins.manifest(null, null, null), null);
      // libdir has its own bar; the assertions expect bar from here, and foo, which only base
      // carries, from the plugin.
      write(new File(work, "libdir/" + System.mapLibraryName("bar")), "");
      write(new File(work, "one.picklist"), "# the application\ngreet;bundle-version=\"[1.0,2.0)\"\n");
      // To VersionSpec.parseRange a bare 1.1 means 1.1.0 or higher, and greet 1.2.0 lies both in
      // that and in [1.0,2.0) from the first pick list.
      write(new File(work, "two.picklist"), "greet;bundle-version=1.1\n-unused\n");

      String out = TestPlugins.java(work, new String[] { "-cp", TestPlugins.LAUNCHER.getPath(),
         "-Djava.system.class.loader=com.ralnoro.app.AppClassLoader", "-Dcom.ralnoro.app.AppClassLoader.DEBUG=true",
         "-Dsas.app.dev.class.path=dev.jar", "-Dsas.app.dev.class.dirs=devdir",
         "-Dsas.app.launch.config=one.picklist" + File.pathSeparator + "two.picklist",
         "-Dsas.app.class.path=app.jar", "-Dsas.app.class.dirs=cdir", "-Dsas.app.class.lib.dirs=libdir",
         "-Dsas.app.repository.path=repo", "fixture.app.Main", "arg1", "arg2" });

      File plugins = new File(repo, "plugins").getCanonicalFile();
      // Expected order: the dev class path, jars from dev class dirs, the resolved plugins greet
      // then base, the class path, then jars from class dirs; each line starts with a tab, and the
      // directory plugin's URL ends with a slash.
      String urls = "\tfile:" + new File(work, "dev.jar").getCanonicalPath() + "\n\tfile:" + new File(work, "devdir/d1.jar").getCanonicalPath()
         + "\n\tfile:" + plugins + "/greet_1.2.0.jar\n\tfile:" + plugins + "/base_1.0.0/\n\tfile:"
         + new File(work, "app.jar").getCanonicalPath() + "\n\tfile:" + new File(work, "cdir/c1.jar").getCanonicalPath() + "\n";
      assertTrue(out, out.contains("Initial URLs:\n" + urls));
      assertTrue(out, out.contains("loader com.ralnoro.app.AppClassLoader\nhello arg1,arg2 from base and extra\n"));
      assertTrue(out, out.contains("plugins {base=1.0.0, greet=1.2.0}"));
      assertTrue(out, out.contains("library foo: " + new File(plugins, "base_1.0.0/native/" + System.mapLibraryName("foo"))));
      assertTrue(out, out.contains("library bar: " + new File(work, "libdir/" + System.mapLibraryName("bar")).getCanonicalPath()));
      assertTrue(out, out.endsWith("exit 0"));
   }

   @Test
   public void startUpStopsForAMissingPluginOrPickListFile() throws Exception {
      File work = tmp.getRoot();
      repository(new File(work, "repo"));
      write(new File(work, "app.picklist"), "greet\nnothere;bundle-version=\"[1.0,2.0)\"\n");
      String[] args = { "-cp", TestPlugins.LAUNCHER.getPath(), "-Djava.system.class.loader=com.ralnoro.app.AppClassLoader",
         "-Dsas.app.launch.picklist=app.picklist", "-Dsas.app.repository.path=repo", "fixture.app.Main" };
      String out = TestPlugins.java(work, args);
      // greet alone would resolve, so the failure comes from nothere, whose range is shown in
      // canonical form, as toRangeString renders [1.0,2.0).
      assertTrue(out, out.contains("No plugin nothere in version range [1.0.0,2.0.0)") && !out.endsWith("exit 0"));
      // Index 3 holds the pick list property, so only that option changes between the two runs.
      args[3] = "-Dsas.app.launch.picklist=missing.picklist";
      out = TestPlugins.java(work, args);
      assertTrue(out, out.contains("Unable to read pick list file missing.picklist") && !out.endsWith("exit 0"));
   }
}
