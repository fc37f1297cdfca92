package com.ralnoro.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request for a plugin by name and version range: required, optional, or an exclusion.
 */
public final class PluginRequest {

   /**
    * The constructor accepts only types from TYPE_REQUIRED to TYPE_OPTIONAL, so every type must
    * stay inside that range.
    */
   static final byte TYPE_REQUIRED = 0;
   static final byte TYPE_EXCLUDE = 1;
   static final byte TYPE_OPTIONAL = 2;

   static final PluginRequest[] ZERO_REQUESTS = new PluginRequest[0];

   private final String m_name;
   private final VersionSpec m_range;
   private final byte m_type;

   PluginRequest(String name, VersionSpec range, byte type) {
      if (name == null) throw Util.illegalNull("name");
      // The name is trimmed, so Merger treats " a " and "a" as one name.
      name = name.trim();
      if (name.length() <= 0) throw Util.illegalArgument("name", name);
      if (range == null) throw Util.illegalNull("range");
      if (type < TYPE_REQUIRED || type > TYPE_OPTIONAL) throw Util.illegalArgument("type", new Byte(type));
      m_name = name;
      m_range = range;
      m_type = type;
   }

   public String getName() {
      return m_name;
   }

   public VersionSpec getRange() {
      return m_range;
   }

   public boolean isOptional() {
      return m_type == TYPE_OPTIONAL;
   }

   boolean isExclude() {
      return m_type == TYPE_EXCLUDE;
   }

   /**
    * Splits s on the separator, except inside double quotes.
    */
   static List splitOutsideQuotes(String s, char separator) {
      List rc = new ArrayList();
      boolean quoted = false;
      int start = 0;
      // A quote toggles quoting and stays in the piece. An unclosed quote keeps the rest as one
      // piece.
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '"') quoted = !quoted;
         else if (c == separator && !quoted) {
            rc.add(s.substring(start, i));
            start = i + 1;
         }
      }
      // Empty pieces are kept and the list is never empty: "a,,b" gives "a", "", "b", and "" gives
      // one "".
      rc.add(s.substring(start));
      return rc;
   }

   /**
    * Parses an OSGi Require-Bundle value: comma-separated clauses, each a name followed by
    * <code>;bundle-version=</code> (quoted or not) and <code>;resolution:=optional</code>; other
    * attributes and directives are ignored. A blank value gives an empty array; a clause with an
    * empty name or a bad range gives null.
    */
   static PluginRequest[] parseRequireBundle(String value) {
      if (value == null || value.trim().length() <= 0) return ZERO_REQUESTS;
      List clauses = splitOutsideQuotes(value, ',');
      PluginRequest[] rc = new PluginRequest[clauses.size()];
      for (int i = 0; i < rc.length; i++) {
         List parts = splitOutsideQuotes((String)clauses.get(i), ';');
         // parts always has a first element, which is the clause's name.
         String name = ((String)parts.get(0)).trim();
         // An empty clause, as in "a,,b" or a trailing "a,", makes the whole value null.
         if (name.length() <= 0) return null;
         VersionSpec range = VersionSpec.ANY;
         byte type = TYPE_REQUIRED;
         for (int j = 1; j < parts.size(); j++) {
            String part = (String)parts.get(j);
            // "resolution:=optional" splits at '=' into key "resolution:" and value "optional",
            // hence the colon in the key below. Parts without '=' are ignored.
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String key = part.substring(0, eq).trim();
            String v = part.substring(eq + 1).trim();
            // Keys are matched case-sensitively.
            if (key.equals("bundle-version")) {
               range = VersionSpec.parseRange(v);
               if (range == null) return null;
            }
            else if (key.equals("resolution:") && v.equals("optional")) {
               type = TYPE_OPTIONAL;
            }
         }
         rc[i] = new PluginRequest(name, range, type);
      }
      return rc;
   }

   /**
    * The Require-Bundle clause of this request.
    */
   public String toString() {
      // bundle-version is always written, even for VersionSpec.ANY.
      String s = m_name + ";bundle-version=" + m_range.toRangeString(true);
      return isOptional() ? (s + ";resolution:=optional") : s;
   }

   /**
    * Merges requests into one request a name, in the order the names first came: an exclusion
    * wins; otherwise the ranges are intersected, and the request is required if any was.
    */
   static final class Merger {

      /**
       * When put replaces a name's request, LinkedHashMap keeps the name at its first position, so
       * finish returns first-arrival order.
       */
      private final Map m_requests = new LinkedHashMap();

      void add(PluginRequest r) throws RepositoryException {
         if (r == null) throw Util.illegalNull("r");
         PluginRequest old = (PluginRequest)m_requests.get(r.m_name);
         // An exclusion replaces whatever came before it, and any later request of its name is
         // ignored below, so the exclusion wins in either order.
         if (old == null || r.isExclude()) {
            m_requests.put(r.m_name, r);
            return;
         }
         if (old.isExclude()) return;
         VersionSpec range = old.m_range.intersect(r.m_range);
         // Disjoint ranges, such as [1,2) and [3,4), fail the add and leave the earlier request in
         // place.
         if (range == null) {
            throw new RepositoryException(Util.format("PluginRequest.Merger.conflict.ex.fmt.txt",
               r.m_name, old.m_range.toRangeString(false), r.m_range.toRangeString(false)));
         }
         // Required wins: optional merged with required gives required.
         byte type = (old.isOptional() && r.isOptional()) ? TYPE_OPTIONAL : TYPE_REQUIRED;
         m_requests.put(r.m_name, new PluginRequest(r.m_name, range, type));
      }

      PluginRequest[] finish() {
         return (PluginRequest[])m_requests.values().toArray(new PluginRequest[m_requests.size()]);
      }
   }
}
