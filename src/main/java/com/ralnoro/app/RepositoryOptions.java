package com.ralnoro.app;

import java.security.AccessController;

/**
 * Settings shared by the repositories of one chain, read from system properties.
 */
final class RepositoryOptions {

   /**
    * True when <code>com.ralnoro.app.Repository.DEBUG</code> is true: repositories then report
    * what they look up and cache.
    */
   final boolean m_debug;

   RepositoryOptions() {
      boolean debug = false;
      // An unset property parses as false, and a SecurityException from a denied read also leaves
      // debug false.
      try {
         debug = Boolean.parseBoolean((String)AccessController.doPrivileged(
            new GetSystemPropertyAction("com.ralnoro.app.Repository.DEBUG")));
      }
      catch (SecurityException e) {
      }
      m_debug = debug;
   }
}
