package com.ralnoro.app;

/**
 * A plugin repository or pick list could not be read, or a request could not be satisfied.
 */
public class RepositoryException extends Exception {

   private static final long serialVersionUID = 1L;

   public RepositoryException(String message) {
      super(message);
   }

   /**
    * Package-private, so only code in this package wraps an underlying cause.
    */
   RepositoryException(String message, Throwable cause) {
      super(message, cause);
   }
}
