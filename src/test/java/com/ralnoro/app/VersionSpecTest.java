/*
 * Checks VersionSpec, which holds either one version or a range of versions. The tests cover
 * parsing with rejection of bad text, ordering, which versions a range includes, writing back as
 * strings, and a binary round trip through data streams. The helpers v and r parse a version and a
 * range, and both give null on text they reject.
 */
package com.ralnoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class VersionSpecTest {

   private static VersionSpec v(String s) {
      return VersionSpec.parseVersion(s);
   }

   private static VersionSpec r(String s) {
      return VersionSpec.parseRange(s);
   }

   @Test
   public void parsesVersionsCanonicallyAndRejectsMalformedText() {
      // Missing minor and micro parts become 0, and surrounding spaces are trimmed.
      assertEquals("1.0.0", v("1.0").toVersionString());
      assertEquals("1.2.3.q_x-1", v(" 1.2.3.q_x-1 ").toVersionString());
      assertEquals("17.0.0", v("17").toVersionString());
      // Each bad input gives null rather than throwing: null, blank, trailing dot, letters in
      // number parts, a negative part, a fifth part, "!" in the qualifier, and an eleven-digit
      // number.
      String[] bad = { null, " ", "1.", "a.b", "-1.0", "1.0.0.", "1.0.0.a.b", "1.0.0.q!", "99999999999" };
      for (int i = 0; i < bad.length; i++)
         assertNull(bad[i], v(bad[i]));
   }

   @Test
   public void ordersByNumbersThenQualifierWithNoQualifierFirst() {
      // Parts compare as numbers, so 1.10 is above 1.9; a version with no qualifier sorts below
      // the same version with one.
      assertTrue(v("1.10").compareTo(v("1.9")) > 0);
      assertTrue(v("2.0.0").compareTo(v("1.99.99")) > 0);
      assertTrue(v("1.0.0").compareTo(v("1.0.0.a")) < 0);
      assertTrue(v("1.0.0.b").compareTo(v("1.0.0.a")) > 0);
      // 1.0 and 1.0.0 are equal and share a hash code.
      assertEquals(v("1.0"), v("1.0.0"));
      assertEquals(v("1.0").hashCode(), v("1.0.0").hashCode());
   }

   @Test
   public void rangesIncludeVersionsWithinTheirBounds() {
      // "[" includes the lower end and ")" excludes the upper, so 1.9.9.z is inside but 2.0 is
      // not.
      VersionSpec closedOpen = r("[1.0,2.0)");
      assertTrue(closedOpen.includes(v("1.0")));
      assertTrue(closedOpen.includes(v("1.9.9.z")));
      assertFalse(closedOpen.includes(v("2.0")));
      VersionSpec openClosed = r("(1.0,2.0]");
      assertFalse(openClosed.includes(v("1.0")));
      assertTrue(openClosed.includes(v("2.0")));
      // A bare version given as a range means "at least", with no upper end: 100 is included and
      // 1.4.9 is not.
      VersionSpec atLeast = r("1.5");
      assertTrue(atLeast.isRange());
      assertFalse(atLeast.includes(v("1.4.9")));
      assertTrue(atLeast.includes(v("100")));
      assertTrue(VersionSpec.ANY.includes(v("0.0.0")));
      // An exact version includes only itself, and a qualifier makes a version differ.
      VersionSpec exact = v("1.2");
      assertTrue(exact.includes(v("1.2.0")));
      assertFalse(exact.includes(v("1.2.0.q")));
   }

   @Test
   public void parsesRangesAndWritesThemBack() {
      // Surrounding quotes are accepted, and equal ends collapse to an exact version that still
      // writes back as a closed range.
      VersionSpec exact = r("\"[1.0,1.0.0]\"");
      assertFalse(exact.isRange());
      assertEquals(v("1.0"), exact);
      assertEquals("[1.0.0,1.0.0]", exact.toRangeString(false));
      // true wraps the range string in quotes.
      assertEquals("\"[1.0.0,2.0.0)\"", r("[1,2)").toRangeString(true));
      assertEquals("(1.0.0,2.0.0]", r("(1,2]").toRangeString(false));
      assertEquals("1.5.0", r("1.5").toRangeString(false));
      assertEquals("0.0.0", VersionSpec.ANY.toRangeString(false));
      // Each bad input gives null: an unclosed or unopened bracket, inverted ends, an empty open
      // range, a non-numeric end, a single value in brackets, and empty text.
      String[] bad = { "[1.0,2.0", "1.0,2.0]", "[2.0,1.0]", "(1.0,1.0]", "[x,2]", "[1.0]", "" };
      for (int i = 0; i < bad.length; i++)
         assertNull(bad[i], r(bad[i]));
   }

   @Test
   public void writesAndReadsVersionsAndRanges() throws Exception {
      VersionSpec[] specs = { v("1.2.3.q"), v("4"), r("[1,2)"), r("(1,2]"), r("3"), VersionSpec.ANY };
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < specs.length; i++)
         specs[i].writeTo(out);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      for (int i = 0; i < specs.length; i++) {
         VersionSpec back = VersionSpec.readFrom(in);
         assertEquals(specs[i], back);
         assertEquals(specs[i].toRangeString(false), back.toRangeString(false));
      }
      // A version passed through crossClassLoaderBoundary comes back equal to the original.
      assertEquals(v("1.2.3.q"), NonAPI.crossClassLoaderBoundary(v("1.2.3.q")));
   }
}
