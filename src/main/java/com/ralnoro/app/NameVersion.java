/*
 * Pairs a non-empty name with a non-range version, caching the hash at construction and the
 * version string on first use. Equality and hashing use both fields, ordering sorts by name and
 * then newest version first, and scoreNameMatch ranks how closely a file name resembles the pair.
 */
package com.ralnoro.app;

import java.io.Serializable;

/**
<a href="http://en.wikipedia.org/wiki/Tuple">2-tuple</a> of a name and a
non-range {@link VersionSpec} {@link #getVersion()}, ordered by name and
then by descending version, which can also score how well a file name
matches it.
*/
class NameVersion implements Comparable,Serializable {
    private static final long serialVersionUID=
            6351099779026919737L;

    /**
     * Equals the highest value scoreNameMatch can return, for name, underscore, version.
     */
    static int maxNameMatchScore() {
        return 8;
    }

    // higher scores for file names that look more like idName_version,
    // idName-version, idName, or version
    static int scoreNameMatch(String filename,final String idName,
            final String version) {
        if (filename == null) {
            assert false;
            return 0;
        }

        // With idName "foo" and version "1.0": "foo_1.0" scores 8, "foo-1.0" 7, "foo" 6, "foo1.0"
        // 5, "foo.jar" 4, "1.0" 3, "bar-1.0" 2, "bar-1.0.jar" 1, anything else 0.
        final int n=idName.length();
        if (filename.startsWith(idName)) {
            if (filename.endsWith(version)) {
                // Exactly one separator character may sit between name and version for the top two
                // scores.
                if (filename.length()==n+version.length()+1) {
                    char c=filename.charAt(n);
                    if (c==UNDERSCORE) return 8;
                    if (c==HYPHEN) return 7;
                }
                return 5;
            }
            else if (filename.length() == n) {
                return 6;
            }
            return 4;
        }
        if (filename.endsWith(version)) {
            if (filename.length()==version.length()) {
                return 3;
            }
            return 2;
        }
        if (filename.indexOf(version) >=0) {
            return 1;
        }
        return 0;
    }

    // idName must be non-empty; version must not be a range
    NameVersion(final String idName, final VersionSpec version) {
        if (idName == null) {
            assert false;
            throw Util.illegalNull("idName");
        }
        if (idName.length()<=0) {
            assert false;
            throw Util.illegalArgument(
                    "idName.length()",idName.length());
        }
        if (version == null) {
            assert false;
            throw Util.illegalNull("version");
        }
        if (version.isRange()) {
            assert false;
            throw Util.illegalArgument(
                    "version.isRange()",
                    Boolean.TRUE);
        }
        m_name = idName;
        m_version = version;
        final int PRIME = 31;
        // Combines both fields the same way equals compares them, so equal instances share a hash.
        m_hashCode = (PRIME * (PRIME + idName.hashCode())) +
                version.hashCode();
    }
    private final String m_name;
    private final VersionSpec m_version;
    private final int m_hashCode;// precomputed

    public String getName() {
        return m_name;
    }
    public VersionSpec getVersion() {
        return m_version;
    }

    /**
     * The string is derived from the version on first call and kept in a transient field, so it is
     * recomputed after deserialization.
     */
    String getVersionString() {// lazy
        String rc=m_versionString;
        if (rc == null) {
            m_versionString=(rc = m_version.toVersionString());
        }
        return rc;
    }
    private transient String m_versionString;

    int scoreNameMatch(final String filename) {
        return scoreNameMatch(filename,m_name,getVersionString());
    }

    @Override
    public int hashCode() {
        return m_hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || !(o instanceof NameVersion)) {
            return false;
        }
        final NameVersion a = (NameVersion)o;
        final String name = getName();
        final String aname = a.getName();
        // The reference check avoids a string compare when both share the same name instance.
        if ((name != aname) && !name.equals(aname)) {
            return false;
        }
        final VersionSpec version = getVersion();
        final VersionSpec aVersion = a.getVersion();
        return (version == aVersion) || version.equals(aVersion);
    }

    @Override
    public int compareTo(final Object o) throws ClassCastException {
        // Casting null succeeds, so a null argument reaches the check and sorts after this
        // instance.
        final NameVersion a = (NameVersion)o;
        if (a == null) {
            return -1;
        }
        int rc;
        final String name = getName(),aname = a.getName();
        // Names differing only in case are ordered by the case-insensitive compare first and then
        // split by the exact compare, so ordering agrees with equals.
        if ((rc = name.compareToIgnoreCase(aname)) != 0
                || (rc = name.compareTo(aname)) != 0) {
            return rc;
        }
        // higher versions sort first
        final VersionSpec version = getVersion(),aVersion = a.getVersion();
        // Negating the version comparison places higher versions before lower ones for the same
        // name.
        return -version.compareTo(aVersion);
    }

    private static final char UNDERSCORE = '_';
    private static final char HYPHEN = '-';
}
