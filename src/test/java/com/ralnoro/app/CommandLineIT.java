/*
 * Runs the launcher jar's command line in forked JVMs against two repository locations and checks
 * the output and exit code of -test, -install and bad invocations. It then reads the installed
 * indexes back in this process through Repository.newChain.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * <code>java -jar ralnoro-app.jar -install|-test</code> in a forked JVM, since main exits.
 */
public class CommandLineIT {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * A null property runs without one; otherwise it goes before -jar, because options after the
    * jar name would reach the program as arguments.
    */
   private String run(String property, String arg) throws Exception {
      return TestPlugins.java(tmp.getRoot(), (property == null)
         ? new String[] { "-jar", TestPlugins.LAUNCHER.getPath(), arg }
         : new String[] { property, "-jar", TestPlugins.LAUNCHER.getPath(), arg });
   }

   @Test
   public void installIndexesAndTestListsTheDefaultRepository() throws Exception {
      File one = tmp.newFolder("one"), two = tmp.newFolder("two");
      TestPlugins.jar(new File(one, "plugins"), "a_1.0.0.jar", TestPlugins.manifest("a", "1.0.0", null), null);
      TestPlugins.jar(new File(two, "plugins"), "b_1.0.0.jar", TestPlugins.manifest("b", "1.0.0", null), null);
      String path = "-Dsas.app.repository.path=one" + File.pathSeparator + "two";

      // -test reports the first location as the repository and the second as its ancestor, in path
      // order.
      assertEquals("repository loc " + new File(one, "plugins").getCanonicalPath() + "\nancestor repository loc "
         + new File(two, "plugins").getCanonicalPath() + "\nexit 0", run(path, "-test"));

      assertEquals("exit 0", run(path, "-install"));
      assertTrue(new File(one, "plugins.index").isFile() && new File(two, "plugins.index").isFile());
      // late is added only after -install wrote the indexes, and the chain below is expected to
      // find b but not late.
      TestPlugins.jar(new File(two, "plugins"), "late_1.0.0.jar", TestPlugins.manifest("late", "1.0.0", null), null);
      Repository r = Repository.newChain(new File[] { one, two });
      assertEquals("b", r.find(new PluginRequest("b", VersionSpec.ANY, (byte)0)).getName());
      assertNull(r.find(new PluginRequest("late", VersionSpec.ANY, (byte)0)));

      // Without the path property -test exits with 2, while an unknown argument exits with 1.
      String out = run(null, "-test");
      assertTrue(out, out.contains("sas.app.repository.path is not set") && out.endsWith("exit 2"));
      out = run(path, "-bogus");
      assertTrue(out, out.contains("Unknown argument -bogus: use -install or -test") && out.endsWith("exit 1"));
   }
}
