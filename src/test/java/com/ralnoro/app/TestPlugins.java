package com.ralnoro.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
      Manifest mf = new Manifest();
      Attributes a = mf.getMainAttributes();
      a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      if (name != null) a.putValue("Bundle-SymbolicName", name);
      if (version != null) a.putValue("Bundle-Version", version);
      for (int i = 0; headers != null && i < headers.length; i += 2)
         a.putValue(headers[i], headers[i + 1]);
      return mf;
   }

   /** A jar plugin; entries: path, content, path, content... */
   static File jar(File dir, String filename, Manifest mf, String[] entries) throws IOException {
      dir.mkdirs();
      File f = new File(dir, filename);
      JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
      try {
         for (int i = 0; entries != null && i < entries.length; i += 2) {
            out.putNextEntry(new JarEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
         }
      }
      finally {
         out.close();
      }
      return f;
   }

   /** A directory plugin with META-INF/MANIFEST.MF. */
   static File dir(File dir, String dirname, Manifest mf) throws IOException {
      File d = new File(dir, dirname);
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
