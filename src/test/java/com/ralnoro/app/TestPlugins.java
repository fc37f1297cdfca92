package com.ralnoro.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds small plugins for tests: jars and directories whose manifests hold the given headers.
 */
final class TestPlugins {

   private TestPlugins() {
   }

   /** headers: name, value, name, value... */
   static Manifest manifest(String name, String version, String[] headers) {
      // Each pair in headers becomes a main attribute; an odd count runs past the array's end.
      Manifest mf = new Manifest();
      Attributes a = mf.getMainAttributes();
      a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      if (name != null) a.putValue("Bundle-SymbolicName", name);
      if (version != null) a.putValue("Bundle-Version", version);
      for (int i = 0; headers != null && i < headers.length; i += 2)
         a.putValue(headers[i], headers[i + 1]);
      return mf;
   }

   /** The compiled test classes, among them the fixture application and plugins. */
   static final File TEST_CLASSES = new File("target/test-classes").getAbsoluteFile();

   /** The launcher jar, built before the *IT tests run. */
   static final File LAUNCHER = new File("target/ralnoro-app.jar").getAbsoluteFile();

   /** A jar of the test classes under the package directories, such as "fixture/app". */
   static File classJar(File dir, String filename, Manifest mf, String[] packageDirs) throws IOException {
      List entries = new ArrayList();
      for (int i = 0; i < packageDirs.length; i++) {
         // Each package directory must exist and hold only files: listFiles gives null for a
         // missing directory, and readAllBytes fails on a subdirectory.
         File[] files = new File(TEST_CLASSES, packageDirs[i]).listFiles();
         for (int j = 0; j < files.length; j++) {
            entries.add(packageDirs[i] + '/' + files[j].getName());
            entries.add(Files.readAllBytes(files[j].toPath()));
         }
      }
      return jar(dir, filename, mf, entries.toArray());
   }

   /** Copies the test classes under a package directory into a directory plugin. */
   static void copyClasses(File pluginDir, String packageDir) throws IOException {
      File to = new File(pluginDir, packageDir);
      to.mkdirs();
      File[] files = new File(TEST_CLASSES, packageDir).listFiles();
      for (int j = 0; j < files.length; j++)
         Files.copy(files[j].toPath(), new File(to, files[j].getName()).toPath());
   }

   /**
    * Runs java with the arguments in workDir and returns what it printed, then a last line
    * "exit" and its exit code.
    */
   static String java(File workDir, String[] args) throws Exception {
      List command = new ArrayList();
      command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      command.addAll(Arrays.asList(args));
      // Merging stderr into stdout puts error output in the returned text, and running in workDir
      // makes relative paths in args resolve there.
      Process p = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
      // Closing stdin makes any read by the child see end of input instead of waiting.
      p.getOutputStream().close();
      InputStream in = p.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      // The output is read to the end before waitFor, so the child never blocks on a full pipe.
      for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
      // "exit" is appended with no separator, so the child's own output must end with a newline.
      return out.toString("UTF-8") + "exit " + p.waitFor();
   }

   /** A jar plugin; entries: path, content (a String or bytes), path, content... */
   static File jar(File dir, String filename, Manifest mf, Object[] entries) throws IOException {
      dir.mkdirs();
      File f = new File(dir, filename);
      // JarOutputStream writes the manifest as the jar's first entry.
      JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
      try {
         // null entries make a jar holding only the manifest.
         for (int i = 0; entries != null && i < entries.length; i += 2) {
            out.putNextEntry(new JarEntry((String)entries[i]));
            Object content = entries[i + 1];
            out.write((content instanceof String) ? ((String)content).getBytes("UTF-8") : (byte[])content);
         }
      }
      finally {
         // Closed in finally so the file is released even when an entry fails.
         out.close();
      }
      return f;
   }

   /** A directory plugin with META-INF/MANIFEST.MF. */
   static File dir(File dir, String dirname, Manifest mf) throws IOException {
      File d = new File(dir, dirname);
      // mkdirs also creates the plugin directory itself.
      new File(d, "META-INF").mkdirs();
      OutputStream out = new FileOutputStream(new File(d, "META-INF/MANIFEST.MF"));
      try {
         mf.write(out);
      }
      finally {
         out.close();
      }
      return d;
   }
}
