package com.ralnoro.app;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * An OSGi version (<code>major.minor.micro.qualifier</code>) or a range of versions. Immutable.
 * A range has a lower bound and an optional upper bound, each inclusive or exclusive; a range
 * that holds a single version is always given as that version, whose {@link #isRange()} is false.
 */
public final class VersionSpec implements Comparable, Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * writeTo stores these bits, so changing their values breaks reading data written earlier.
    */
   private static final byte F_LOW_INCLUSIVE = 0x1;
   private static final byte F_HIGH_INCLUSIVE = 0x2;
   private static final byte F_HAS_HIGH = 0x4;

   /**
    * The lower bound of ANY.
    */
   private static final VersionSpec ZERO = new VersionSpec(0, 0, 0, "");

   /** The range that includes every version: 0.0.0 or higher. */
   public static final VersionSpec ANY = new VersionSpec(ZERO, true, null, false);

   private final int m_major;
   private final int m_minor;
   private final int m_micro;
   private final String m_qualifier;

   // A range has a non-null m_low; a version has neither bound.
   private final VersionSpec m_low;
   private final boolean m_lowInclusive;
   private final VersionSpec m_high;
   private final boolean m_highInclusive;

   /**
    * Does no checks; parseVersion and readFrom keep the numbers non-negative.
    */
   private VersionSpec(int major, int minor, int micro, String qualifier) {
      m_major = major;
      m_minor = minor;
      m_micro = micro;
      m_qualifier = qualifier;
      m_low = m_high = null;
      m_lowInclusive = m_highInclusive = false;
   }

   /**
    * The version fields stay zero and are not used by a range.
    */
   private VersionSpec(VersionSpec low, boolean lowInclusive, VersionSpec high, boolean highInclusive) {
      m_major = m_minor = m_micro = 0;
      m_qualifier = "";
      m_low = low;
      m_lowInclusive = lowInclusive;
      m_high = high;
      m_highInclusive = highInclusive;
   }

   /**
    * Parses <code>major[.minor[.micro[.qualifier]]]</code>; missing parts are 0 and empty.
    * Returns null for null, blank or malformed text.
    */
   public static VersionSpec parseVersion(String s) {
      if (s == null) return null;
      s = s.trim();
      if (s.length() <= 0) return null;
      // Limit 4 leaves extra dots in the qualifier, which the qualifier check then rejects. "1.2"
      // gives 1.2.0, while "1." gives an empty part and null.
      String[] parts = s.split("\\.", 4);
      int[] numbers = new int[3];
      for (int i = 0; i < parts.length && i < 3; i++) {
         String p = parts[i];
         // At most 10 digits fit a long, so n cannot overflow before the int check.
         if (p.length() <= 0 || p.length() > 10) return null;
         long n = 0;
         for (int j = 0; j < p.length(); j++) {
            char c = p.charAt(j);
            // Only ASCII digits pass, so a sign is rejected and numbers are never negative.
            if (c < '0' || c > '9') return null;
            n = n * 10 + (c - '0');
         }
         // Rejects values above 2147483647.
         if (n > Integer.MAX_VALUE) return null;
         numbers[i] = (int)n;
      }
      String qualifier = "";
      if (parts.length > 3) {
         qualifier = parts[3];
         if (qualifier.length() <= 0) return null;
         for (int j = 0; j < qualifier.length(); j++) {
            char c = qualifier.charAt(j);
            // isLetterOrDigit also accepts non-ASCII letters, which the 0x7f test rules out.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-') || c > 0x7f) return null;
         }
      }
      return new VersionSpec(numbers[0], numbers[1], numbers[2], qualifier);
   }

   /**
    * Parses a range: <code>[a,b]</code>, <code>[a,b)</code>, <code>(a,b]</code>,
    * <code>(a,b)</code>, or a bare version <code>a</code> meaning "a or higher". Surrounding
    * double quotes are dropped. Returns null for null or malformed text, or a range that holds no
    * version.
    */
   public static VersionSpec parseRange(String s) {
      if (s == null) return null;
      s = s.trim();
      // Lets a quoted manifest value such as bundle-version="[1.0,2.0)" parse.
      if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
         s = s.substring(1, s.length() - 1).trim();
      if (s.length() <= 0) return null;
      char first = s.charAt(0);
      // A bare version has no upper bound: "1.1" includes 1.1.0 and everything above it.
      if (first != '[' && first != '(') {
         VersionSpec low = parseVersion(s);
         return (low == null) ? null : new VersionSpec(low, true, null, false);
      }
      char last = s.charAt(s.length() - 1);
      // Splits at the first comma, so the text after it must be a single version.
      int comma = s.indexOf(',');
      if ((last != ']' && last != ')') || comma < 0) return null;
      VersionSpec low = parseVersion(s.substring(1, comma));
      VersionSpec high = parseVersion(s.substring(comma + 1, s.length() - 1));
      if (low == null || high == null) return null;
      return makeRange(low, first == '[', high, last == ']');
   }

   /**
    * Returns the range between the bounds, the version itself when both bounds are the same
    * included version, or null when the bounds hold no version.
    */
   private static VersionSpec makeRange(VersionSpec low, boolean lowInclusive, VersionSpec high, boolean highInclusive) {
      // A null high means there is no upper bound, so no check is needed.
      if (high != null) {
         int cmp = low.compareTo(high);
         // [1.0,1.0) and (2.0,1.0] hold no version.
         if (cmp > 0 || (cmp == 0 && !(lowInclusive && highInclusive))) return null;
         // [1.0,1.0] collapses to the version 1.0.0, which keeps the rule that such a range is a
         // version.
         if (cmp == 0) return low;
      }
      return new VersionSpec(low, lowInclusive, high, highInclusive);
   }

   public boolean isRange() {
      return m_low != null;
   }

   public int getMajor() {
      return m_major;
   }

   public int getMinor() {
      return m_minor;
   }

   /**
    * A range includes a version within its bounds; a version includes only itself.
    */
   public boolean includes(VersionSpec v) {
      if (v == null) throw Util.illegalNull("v");
      // Comparing to a version with equals means a range argument is never included.
      if (!isRange()) return equals(v);
      int cmp = v.compareTo(m_low);
      if (cmp < 0 || (cmp == 0 && !m_lowInclusive)) return false;
      if (m_high == null) return true;
      cmp = v.compareTo(m_high);
      return cmp < 0 || (cmp == 0 && m_highInclusive);
   }

   /**
    * The versions that both this and other include: a range, a version, or null when none.
    */
   VersionSpec intersect(VersionSpec other) {
      if (other == null) throw Util.illegalNull("other");
      // A version acts as the range [v,v].
      VersionSpec lowA = isRange() ? m_low : this;
      VersionSpec lowB = other.isRange() ? other.m_low : other;
      boolean incA = isRange() ? m_lowInclusive : true;
      boolean incB = other.isRange() ? other.m_lowInclusive : true;
      int cmp = lowA.compareTo(lowB);
      VersionSpec low = (cmp >= 0) ? lowA : lowB;
      // The higher lower bound wins, and on a tie the bound is exclusive if either side is.
      // [1.0,2.0) with (1.0,3.0] gives (1.0.0,2.0.0).
      boolean lowInclusive = (cmp > 0) ? incA : (cmp < 0) ? incB : (incA && incB);

      VersionSpec highA = isRange() ? m_high : this;
      VersionSpec highB = other.isRange() ? other.m_high : other;
      incA = isRange() ? m_highInclusive : true;
      incB = other.isRange() ? other.m_highInclusive : true;
      VersionSpec high;
      boolean highInclusive;
      // A missing upper bound is unbounded, so the other side's bound applies.
      if (highA == null || highB == null) {
         high = (highA == null) ? highB : highA;
         highInclusive = (highA == null) ? incB : incA;
      }
      else {
         cmp = highA.compareTo(highB);
         high = (cmp <= 0) ? highA : highB;
         // The lower upper bound wins, and on a tie the bound is exclusive if either side is.
         highInclusive = (cmp < 0) ? incA : (cmp > 0) ? incB : (incA && incB);
      }
      // [1.0,2.0) with the version 1.5 gives the version 1.5.0. [1.0,2.0) with 3.0 gives null.
      return makeRange(low, lowInclusive, high, highInclusive);
   }

   /**
    * The canonical form of a version: <code>1.0</code> gives <code>1.0.0</code>. A range gives
    * its range string.
    */
   public String toVersionString() {
      if (isRange()) return toRangeString(false);
      String s = m_major + "." + m_minor + "." + m_micro;
      return (m_qualifier.length() > 0) ? (s + '.' + m_qualifier) : s;
   }

   /**
    * Interval notation (<code>[1.0.0,2.0.0)</code>), the bare version for "or higher", and
    * <code>[v,v]</code> for a version; inside double quotes when quoted.
    */
   public String toRangeString(boolean quoted) {
      String s;
      if (!isRange()) {
         String v = toVersionString();
         // Written as [v,v] because a bare version would read back as "v or higher".
         s = "[" + v + "," + v + "]";
      }
      else if (m_high == null && m_lowInclusive) {
         s = m_low.toVersionString();
      }
      else {
         s = (m_lowInclusive ? "[" : "(") + m_low.toVersionString() + ","
            + (m_high == null ? "" : m_high.toVersionString()) + (m_highInclusive ? "]" : ")");
      }
      return quoted ? ('"' + s + '"') : s;
   }

   public String toString() {
      return toVersionString();
   }

   /**
    * Orders versions by major, minor, micro, then qualifier (no qualifier first).
    */
   public int compareTo(Object o) {
      VersionSpec v = (VersionSpec)o;
      if (m_major != v.m_major) return (m_major < v.m_major) ? -1 : 1;
      if (m_minor != v.m_minor) return (m_minor < v.m_minor) ? -1 : 1;
      if (m_micro != v.m_micro) return (m_micro < v.m_micro) ? -1 : 1;
      // String order, so the empty qualifier sorts first, and "10" sorts before "9".
      return m_qualifier.compareTo(v.m_qualifier);
   }

   public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof VersionSpec)) return false;
      VersionSpec v = (VersionSpec)o;
      // A range never equals a version. Two ranges must match in both bounds and in both inclusive
      // flags.
      if (isRange() || v.isRange()) {
         return isRange() && v.isRange()
            && m_lowInclusive == v.m_lowInclusive && m_highInclusive == v.m_highInclusive
            && m_low.equals(v.m_low) && (m_high == null ? v.m_high == null : m_high.equals(v.m_high));
      }
      return compareTo(v) == 0;
   }

   public int hashCode() {
      // Equal ranges have equal bounds and flags, so this stays consistent with equals.
      if (isRange())
         return 31 * m_low.hashCode() + (m_high == null ? 0 : m_high.hashCode())
            + (m_lowInclusive ? 1 : 0) + (m_highInclusive ? 2 : 0);
      return ((m_major * 31 + m_minor) * 31 + m_micro) * 31 + m_qualifier.hashCode();
   }

   void writeTo(DataOutput out) throws IOException {
      // Layout is a range flag, then either three ints and a UTF qualifier, or a flags byte, the
      // low version and the high version when F_HAS_HIGH is set.
      out.writeBoolean(isRange());
      if (!isRange()) {
         out.writeInt(m_major);
         out.writeInt(m_minor);
         out.writeInt(m_micro);
         out.writeUTF(m_qualifier);
         return;
      }
      byte flags = (byte)((m_lowInclusive ? F_LOW_INCLUSIVE : 0) | (m_highInclusive ? F_HIGH_INCLUSIVE : 0)
         | (m_high != null ? F_HAS_HIGH : 0));
      out.writeByte(flags);
      m_low.writeTo(out);
      if (m_high != null) m_high.writeTo(out);
   }

   static VersionSpec readFrom(DataInput in) throws IOException {
      if (!in.readBoolean()) {
         int major = in.readInt();
         int minor = in.readInt();
         int micro = in.readInt();
         String qualifier = in.readUTF();
         // Rejects negative numbers, which parseVersion never produces.
         if (major < 0 || minor < 0 || micro < 0 || qualifier == null) throw new IOException();
         return new VersionSpec(major, minor, micro, qualifier);
      }
      byte flags = in.readByte();
      VersionSpec low = readFrom(in);
      VersionSpec high = ((flags & F_HAS_HIGH) != 0) ? readFrom(in) : null;
      // Range bounds must be versions, so nested ranges are rejected.
      if (low.isRange() || (high != null && high.isRange())) throw new IOException();
      return new VersionSpec(low, (flags & F_LOW_INCLUSIVE) != 0, high, (flags & F_HIGH_INCLUSIVE) != 0);
   }
}
