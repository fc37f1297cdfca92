/*
 * Starts an image server stub as a separate Java process before each test, and has forked launcher
 * JVMs fetch plugins through it into a local repository. The stub serves a root whose environment
 * file gives dev a look-through of two plugin directories and gives bare none. m_servers carries
 * the stub's port into each run. The tests cover caching followed by an unchanged second run, a
 * read timeout against a listener that never speaks, and the error for an environment without
 * look-through.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Caches plugins from the image server stub, run as its own process, into the default
 * repository of an application launched through AppClassLoader.
 */
public class ImageServerCacheIT {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The stub process, started in startStub and destroyed in stopStub after every test.
    */
   private Process m_stub;
   /**
    * The servers option pointing at the stub's loopback port, built from the stub's first output
    * line.
    */
   private String m_servers;

   @Before
   public void startStub() throws Exception {
      File root = tmp.newFolder("root");
      // dev looks through /sds/dev, then /sds/base, under the root; bare has only an unrelated
      // variable, which anEnvironmentWithoutLookThroughIsReported relies on.
      AppClassLoaderIT.write(new File(root, "sas/tools/dat/defenv.dat"), "dev: SDSLOOK=/sds/dev:/sds/base\nbare: OTHER=1\n");
      // greet sits in the first look-through directory and requires exactly base 1.0.0, which sits
      // only in the second, so resolving greet needs both.
      TestPlugins.classJar(new File(root, "sds/dev/plugins"), "greet_1.2.0.jar", TestPlugins.manifest("greet", "1.2.0",
         new String[] { "Require-Bundle", "base;bundle-version=\"[1.0.0,1.0.0]\"" }), new String[] { "fixture/greet" });
      TestPlugins.copyClasses(TestPlugins.dir(new File(root, "sds/base/plugins"), "base_1.0.0",
         TestPlugins.manifest("base", "1.0.0", null)), "fixture/base");
      // The java launcher runs the stub source file directly, with the root as its argument;
      // stderr is merged into stdout, so one reader sees everything.
      m_stub = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
         new File("stubs/ImageServerStub.java").getAbsolutePath(), root.getPath() }).redirectErrorStream(true).start();
      // The first line names the port as its last space-separated word: a line ending " on port
      // 40123" gives 40123.
      String line = new BufferedReader(new InputStreamReader(m_stub.getInputStream(), "UTF-8")).readLine();
      assertTrue(line, line != null && line.contains(" on port "));
      m_servers = "-Dsas.app.repository.sds.servers=127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
   }

   @After
   public void stopStub() {
      m_stub.destroy();
   }

   @Test
   public void cachesPluginsFoundOnlyOnTheServerAndCopiesNothingUnchanged() throws Exception {
      File work = tmp.getRoot();
      // A leftover greet_1.2.0 directory, deleted before the jar is cached, links to a directory
      // outside it, whose files stay.
      new File(work, "local/plugins/greet_1.2.0").mkdirs();
      AppClassLoaderIT.write(new File(work, "keep/file"), "");
      Files.createSymbolicLink(new File(work, "local/plugins/greet_1.2.0/link").toPath(), new File(work, "keep").toPath());
      TestPlugins.classJar(work, "app.jar", TestPlugins.manifest(null, null, null), new String[] { "fixture/app", "fixture/cp" });
      AppClassLoaderIT.write(new File(work, "app.picklist"), "greet;bundle-version=\"[1.0,2.0)\"\n");
      String[] props = { "-Dsas.app.repository.sds.env=dev", m_servers, "-Dsas.app.repository.path=local" };
      String[] run = { props[0], props[1], props[2], "-cp", TestPlugins.LAUNCHER.getPath(),
         "-Djava.system.class.loader=com.ralnoro.app.AppClassLoader", "-Dcom.ralnoro.app.Repository.DEBUG=true",
         "-Dsas.app.launch.picklist=app.picklist", "-Dsas.app.class.path=app.jar", "fixture.app.Main", "x" };
      String out = TestPlugins.java(work, run);
      // greet is copied as one jar, while the directory plugin base is copied file by file, as its
      // per-file copying line shows.
      assertTrue(out, out.contains("copying greet_1.2.0.jar\n") && out.contains("copying base_1.0.0/fixture/base/Base.class\n")
         && out.contains("hello x from base and extra\n") && out.endsWith("exit 0"));
      assertTrue(new File(work, "local/plugins/greet_1.2.0.jar").isFile()
         && new File(work, "local/plugins/base_1.0.0/fixture/base/Base.class").isFile());
      // The leftover directory is gone but the linked directory's file remains, so the delete
      // removed the link without following it.
      assertTrue(new File(work, "keep/file").isFile() && !new File(work, "local/plugins/greet_1.2.0").exists());

      // A second run with the same options must start the application without copying anything,
      // since the local copies are unchanged.
      out = TestPlugins.java(work, run);
      assertTrue(out, out.contains("hello x from base and extra\n") && out.endsWith("exit 0"));
      assertFalse(out, out.contains("copying"));
   }

   @Test(timeout = 120000)
   public void aServerThatNeverSendsItsGreetingTimesOut() throws Exception {
      new File(tmp.getRoot(), "local/plugins").mkdirs();
      // Port 0 picks a free port; the OS accepts connections on it but nothing ever writes, so the
      // launcher waits for a greeting that never comes.
      ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      try {
         String out = TestPlugins.java(tmp.getRoot(), new String[] { "-Dsas.app.repository.sds.env=dev",
            "-Dsas.app.repository.sds.servers=127.0.0.1:" + silent.getLocalPort(), "-Dsas.app.repository.path=local",
            "-jar", TestPlugins.LAUNCHER.getPath(), "-test" });
         // The timeout shows in the output and -test exits with 2; the JUnit timeout bounds the
         // test if the launcher hung instead.
         assertTrue(out, out.contains("SocketTimeoutException") && out.endsWith("exit 2"));
      }
      finally {
         // Closed in finally so the port is released even when the assertion fails.
         silent.close();
      }
   }

   @Test
   public void anEnvironmentWithoutLookThroughIsReported() throws Exception {
      new File(tmp.getRoot(), "local/plugins").mkdirs();
      String out = TestPlugins.java(tmp.getRoot(), new String[] { "-Dsas.app.repository.sds.env=bare", m_servers,
         "-Dsas.app.repository.path=local", "-jar", TestPlugins.LAUNCHER.getPath(), "-test" });
      // bare has no SDSLOOK entry in defenv.dat, so -test reports it and exits with 2.
      assertTrue(out, out.contains("Environment bare has no look-through value") && out.endsWith("exit 2"));
   }
}
