/*
 * Builds an application jar whose manifest carries a pick list for greet and a user main class,
 * starts its entry class in a forked JVM, and checks that the real main runs under AppClassLoader
 * with the resolved plugins. It then checks that a failing main exits with 1 and that a jar
 * without the attribute is refused.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launches the fixture application jar through its entry class and the launch locator, in a
 * forked JVM, since the launch replaces the context class loaders of every thread.
 */
public class LaunchLocatorIT {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void launchesTheRealMainThroughAnAppClassLoader() throws Exception {
      File work = tmp.getRoot();
      AppClassLoaderIT.repository(new File(work, "repo"));
      Manifest mf = TestPlugins.manifest(null, null, null);
      // Writes the pick list and fixture.app.Main into mf's main attributes before the jar is
      // built, so the jar carries both.
      NonAPI.adsWritePickList(NonAPI.adsNewRecursivePickList(Arrays.asList(new PluginRequest[] {
         new PluginRequest("greet", VersionSpec.parseRange("[1.0,2.0)"), (byte)0) })), mf.getMainAttributes(), "fixture.app.Main", true);
      TestPlugins.classJar(work, "app.jar", mf, new String[] { "fixture/app", "fixture/cp" });
      String[] args = { "-Dsas.app.repository.path=repo", "-cp", TestPlugins.LAUNCHER + File.pathSeparator + "app.jar",
         "fixture.app.Entry", "a", "b" };

      String out = TestPlugins.java(work, args);
      assertTrue(out, out.startsWith("loader com.ralnoro.app.AppClassLoader\nhello a,b from base and extra\n"
         + "plugins {base=1.0.0, greet=1.2.0}\n") && out.endsWith("exit 0"));

      // Same options, with fail as the only argument, which makes the fixture main throw.
      args = new String[] { args[0], args[1], args[2], args[3], "fail" };
      out = TestPlugins.java(work, args);
      // The trace names fixture.app.Main.main directly under the uncaught exception, so the
      // failure surfaces from the real main unwrapped.
      assertTrue(out, out.contains("Exception in thread \"main\" java.lang.IllegalStateException: main failed\n"
         + "\tat fixture.app.Main.main(") && out.endsWith("exit 1"));

      // Rebuilding app.jar with a bare manifest drops the attribute, so the launch stops with exit
      // 1.
      TestPlugins.classJar(work, "app.jar", TestPlugins.manifest(null, null, null), new String[] { "fixture/app", "fixture/cp" });
      out = TestPlugins.java(work, args);
      assertTrue(out, out.contains("has no SAS-User-Main-Class attribute") && out.endsWith("exit 1"));
   }
}
