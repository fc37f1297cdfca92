/*
 * Checks how plugin requests are parsed from Require-Bundle text, merged, and carried by PickList
 * through text streams, lists of files and manifest attributes. Merging intersects the ranges of
 * repeated names, keeps the order in which names first appear, makes a request required if any
 * copy was required, and lets an exclude override later requests. The byte passed to the
 * PluginRequest constructor picks the kind: these tests show 0 as required, 1 as exclude and 2 as
 * optional.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Attributes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PickListTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Renders requests in list form so a whole result is checked in one string.
    */
   private static String names(PluginRequest[] rs) {
      return Arrays.asList(rs).toString();
   }

   @Test
   public void parsesRequireBundleClauses() {
      // Leading spaces are trimmed, the visibility directive is dropped from toString,
      // bundle-version is written before resolution, and a clause with no version gets
      // VersionSpec.ANY.
      PluginRequest[] rs = PluginRequest.parseRequireBundle(
         " a.b;bundle-version=\"[1.0,2.0)\";visibility:=reexport , c;resolution:=optional;bundle-version=1.5,d");
      assertEquals(3, rs.length);
      assertEquals("a.b;bundle-version=\"[1.0.0,2.0.0)\"", rs[0].toString());
      assertFalse(rs[0].isOptional());
      assertEquals("c;bundle-version=\"1.5.0\";resolution:=optional", rs[1].toString());
      assertEquals(VersionSpec.ANY, rs[2].getRange());
      // Blank text gives an empty array, but an empty clause or an inverted range like [2,1] makes
      // the whole parse return null.
      assertEquals(0, PluginRequest.parseRequireBundle("  ").length);
      assertNull(PluginRequest.parseRequireBundle("a,;bundle-version=1"));
      assertNull(PluginRequest.parseRequireBundle("a;bundle-version=\"[2,1]\""));
   }

   @Test
   public void mergerIntersectsRangesKeepsFirstOrderAndLetsExcludesWin() throws Exception {
      PluginRequest.Merger m = new PluginRequest.Merger();
      // Trace: a [1,3) optional and a [2,4) required merge to a [2,3) required; b is then
      // excluded, so the later exact 1 does not narrow it and b stays ANY; the two optional c
      // requests stay one optional c.
      PluginRequest[] in = PluginRequest.parseRequireBundle(
         "a;bundle-version=\"[1,3)\";resolution:=optional,b,a;bundle-version=\"[2,4)\",c;resolution:=optional,c;resolution:=optional");
      for (int i = 0; i < in.length; i++) m.add(in[i]);
      m.add(new PluginRequest("b", VersionSpec.ANY, (byte)1));
      m.add(new PluginRequest("b", VersionSpec.parseVersion("1"), (byte)0));
      PluginRequest[] out = m.finish();
      assertEquals("[a;bundle-version=\"[2.0.0,3.0.0)\", b;bundle-version=\"0.0.0\", c;bundle-version=\"0.0.0\";resolution:=optional]",
         names(out));
      assertFalse(out[0].isOptional());

      // Turned into a non-recursive list, the merged requests yield a and c, and b goes to the
      // excludes.
      PickList excluded = new PickList(Arrays.asList(out), false);
      Set excludes = new LinkedHashSet();
      assertEquals(2, excluded.getRequestsAndExcludes(null, excludes).length);
      assertEquals("[b]", excludes.toString());

      try {
         // a is already at [2,3), which has no overlap with [3,4); the error names the plugin and
         // both ranges.
         m.add(new PluginRequest("a", VersionSpec.parseRange("[3,4)"), (byte)0));
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage(), e.getMessage().matches(".*\\ba\\b.*\\[2.0.0,3.0.0\\).*\\[3.0.0,4.0.0\\).*"));
      }
   }

   @Test
   public void readsPickListFilesAndMergesThemInOrder() throws Exception {
      // In the text form "#" lines and blank lines are skipped, lines are trimmed, "-name"
      // excludes a plugin, and one line may hold several comma-separated clauses.
      String text = "# comment\n\n  com.acme.core;bundle-version=\"[1.0.0,1.0.0]\"\n-com.acme.old\nx,y;resolution:=optional\n";
      PickList pl = new PickList(new ByteArrayInputStream(text.getBytes("UTF-8")));
      // Pick lists read from a stream are recursive.
      assertTrue(pl.isRecursive());
      Set names = new LinkedHashSet();
      Set excludes = new LinkedHashSet();
      PluginRequest[] rs = pl.getRequestsAndExcludes(names, excludes);
      assertEquals("[com.acme.core, x, y]", names.toString());
      assertEquals("[com.acme.old]", excludes.toString());
      // A range whose two ends are the same version, [1.0.0,1.0.0], becomes a single version, so
      // isRange is false.
      assertFalse(rs[0].getRange().isRange());
      assertTrue(rs[2].isOptional());
      try {
         // A bad line fails the whole read, and the message quotes that line.
         new PickList(new ByteArrayInputStream("ok\nbad;bundle-version=[x\n".getBytes("UTF-8")));
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage().contains("bad;bundle-version=[x"));
      }

      File f1 = write("one.picklist", "a;bundle-version=\"[1,3)\"\n-c\n");
      File f2 = write("two.picklist", "b\na;bundle-version=2\n");
      // The files are split on the platform path separator and merged in order: a [1,3) and a at
      // least 2 give [2,3), and the exclude c from the first file stays.
      PickList merged = PickList.calcMergedPickListForSysProp(f1 + File.pathSeparator + f2);
      excludes.clear();
      assertEquals("[a;bundle-version=\"[2.0.0,3.0.0)\", b;bundle-version=\"0.0.0\"]",
         names(merged.getRequestsAndExcludes(null, excludes)));
      assertEquals("[c]", excludes.toString());
      File missing = new File(tmp.getRoot(), "missing.picklist");
      try {
         // A missing file in the list throws, naming that file, instead of being skipped.
         PickList.calcMergedPickListForSysProp(f1 + File.pathSeparator + missing);
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage().contains(missing.toString()));
      }
   }

   private File write(String name, String text) throws Exception {
      File f = new File(tmp.getRoot(), name);
      FileOutputStream out = new FileOutputStream(f);
      out.write(text.getBytes("UTF-8"));
      out.close();
      return f;
   }

   @Test
   public void writesManifestAttributesThatReadBack() throws Exception {
      // Required a, optional exact b and excluded c cover all three request kinds in the manifest
      // form.
      PickList pl = new PickList(Arrays.asList(new PluginRequest[] {
         new PluginRequest("a", VersionSpec.parseRange("[1,2)"), (byte)0),
         new PluginRequest("b", VersionSpec.parseVersion("1.2.3"), (byte)2),
         new PluginRequest("c", VersionSpec.ANY, (byte)1) }), true);
      Attributes attr = new Attributes();
      // The existing exclude "stale" checks that write replaces the header, since only c comes
      // back.
      attr.putValue("SAS-Exclude-Bundle", "stale");
      // Passing true stores the main class under SAS-User-Main-Class and leaves Main-Class unset.
      pl.write(attr, "app.Main", true);
      assertEquals("app.Main", attr.getValue("SAS-User-Main-Class"));
      assertNull(attr.getValue(Attributes.Name.MAIN_CLASS));
      PickList back = new PickList(attr, true);
      Set excludes = new LinkedHashSet();
      // The exact version 1.2.3 is written as the closed range [1.2.3,1.2.3].
      assertArrayEquals(new Object[] { "a;bundle-version=\"[1.0.0,2.0.0)\"", "b;bundle-version=\"[1.2.3,1.2.3]\";resolution:=optional" },
         toStrings(back.getRequestsAndExcludes(null, excludes)));
      assertEquals("[c]", excludes.toString());

      // Writing the empty list removes both request headers, and with false it sets the standard
      // Main-Class.
      PickList.EMPTY.write(attr, "app.Other", false);
      assertNull(attr.getValue("Require-Bundle"));
      assertNull(attr.getValue("SAS-Exclude-Bundle"));
      assertEquals("app.Other", attr.getValue(Attributes.Name.MAIN_CLASS));
      assertTrue(new PickList(attr, true).isEmpty());

      // An unclosed range in Require-Bundle makes the attribute constructor throw, quoting the bad
      // text.
      attr.putValue("Require-Bundle", "a;bundle-version=\"[1\"");
      try {
         new PickList(attr, true);
         fail();
      }
      catch (RepositoryException e) {
         assertTrue(e.getMessage().contains("a;bundle-version=\"[1\""));
      }
   }

   private static Object[] toStrings(Object[] a) {
      Object[] rc = new Object[a.length];
      for (int i = 0; i < a.length; i++) rc[i] = a[i].toString();
      return rc;
   }

   @Test
   public void addExcludeNamesDropsTheirRequests() throws Exception {
      // addExcludeNames returns a new list in which a is excluded; pl itself is unchanged and
      // still yields both requests, and null sets are accepted.
      PickList pl = new PickList(new ByteArrayInputStream("a\nb\n".getBytes("UTF-8")));
      Set names = new LinkedHashSet();
      Set excludes = new LinkedHashSet();
      pl.addExcludeNames(new LinkedHashSet(Arrays.asList(new String[] { "a" }))).getRequestsAndExcludes(names, excludes);
      assertEquals("[b]", names.toString());
      assertEquals("[a]", excludes.toString());
      assertEquals(2, pl.getRequestsAndExcludes(null, null).length);
   }
}
