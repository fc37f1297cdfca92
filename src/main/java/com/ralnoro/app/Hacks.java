package com.ralnoro.app;

import java.awt.AWTError;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EmptyStackException;

/**
 * Hacks, workarounds and other undocumented things that have to
 * be done.  See class method JavaDocs for details.
 *
 * @see #setSystemClassLoader(ClassLoader)
 */
final class Hacks {

    /**
     * Prevents this "static only" class from being constructed.
     */
    private Hacks () {
        // Throwing here also stops construction through reflection.
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the {@linkplain ClassLoader#getSystemClassLoader() system ClassLoader}
     * using a set of hacks.  Hold on to your hats, this is non-standard stuff!!!
     *
     * @param cl Replacement {@link ClassLoader}.
     *
     * @throws IllegalArgumentException if {@code cl == null}.
     */
    static synchronized void setSystemClassLoader(ClassLoader cl)
            throws IllegalArgumentException
    {
        if (cl == null) {
            throw Util.illegalNull("cl");
        }

        // Phase 1: Try a "setSystemClassLoader" method via reflection:
        ClassLoader oldSys = ClassLoader.getSystemClassLoader();
        // If cl is already the system loader, nothing is changed.
        if (oldSys == cl) {
            return;
        }
        Class classLoaderClass = ClassLoader.class;
        // The outcome of this call is not used. Success is judged by reading the system loader
        // again.
        Util.invoke(
                classLoaderClass,
                "setSystemClassLoader",
                new Class[] {classLoaderClass},
                new Object[] {cl},
                /* Ignore: */null,
                /* Ignore: */null
        );
        // Try again!
        oldSys = ClassLoader.getSystemClassLoader();
        if (oldSys == cl) {
            return;
        }

        // Phase 2: Set the static fields scl and sclSet directly:
        Field scl = getAccessibleStaticField(
                classLoaderClass, "scl", classLoaderClass);
        // Phase 2 is skipped entirely unless a static ClassLoader-typed field named scl exists.
        if (scl != null) {
            // A primitive boolean sclSet is preferred. A Boolean field is only looked up when the
            // primitive one is absent.
            Field sclSet = getAccessibleStaticField(
                    classLoaderClass, "sclSet", boolean.class);
            // Only look for a Boolean typed field if there is no boolean one:
            Field sclSet2 = (sclSet == null)
                    ? getAccessibleStaticField(
                            classLoaderClass, "sclSet", Boolean.class)
                    : null;

            Throwable t = null;
            // scl and sclSet are written under one lock on the ClassLoader class object.
            synchronized (classLoaderClass) {
                try {
                    scl.set(null, cl);
                    if (sclSet != null) {
                        sclSet.setBoolean(null, true);
                    }
                    else if (sclSet2 != null) {
                        sclSet2.set(null, Boolean.TRUE);
                    }
                }
                catch (IllegalAccessException e) {
                    t = e;
                }
                catch (IllegalArgumentException e) {
                    t = e;
                }
                catch (NullPointerException e) {
                    t = e;
                }
                catch (ExceptionInInitializerError ei) {
                    // FALLTHRU
                }

                // Reflection failures are rethrown as IllegalStateException with the original
                // exception as the cause.
                if (t != null) {
                    // Transform and rethrow:
                    IllegalStateException ise = new IllegalStateException(
                            t.toString());
                    ise.initCause(t);
                    throw ise;
                }
            }

            oldSys = ClassLoader.getSystemClassLoader();
            if (oldSys == cl) {
                return;
            }
        }

        // Phase 3: Scan through all ClassLoader fields and replace any that
        // still hold the old system ClassLoader:
        Field[] fields;
        try {
            fields = classLoaderClass.getDeclaredFields();
        }
        catch (SecurityException notUsed) {
            // If the fields cannot be listed, this returns without an error, and the system loader
            // may still be the old one.
            return;
        }
        if ((fields == null) || (fields.length <= 0)) {
            return;
        }

        Class clClass = cl.getClass();
        Class type;
        Field f;
        for (int i = 0; i < fields.length; i++) {
            f = fields[i];
            if (f == null) {
                // Next field, please!
                continue;
            }
            type = f.getType();
            // Only static fields whose declared type can hold cl are considered.
            if (!Modifier.isStatic(f.getModifiers())
                    || !type.isAssignableFrom(clClass)) {
                // Next field, please!
                continue;
            }
            if (!Modifier.isPublic(f.getModifiers())) {
                try {
                    f.setAccessible(true);
                }
                catch (SecurityException notUsed) {
                    continue;
                }
            }
            // If we got here, clearly we should try to set this field...
            Throwable t = null;
            try {
                // A field is replaced only while it still holds the old system loader.
                if (f.get(null) == oldSys) {
                    f.set(null, cl);
                }
            }
            catch (IllegalAccessException e) {
                t = e;
            }
            catch (IllegalArgumentException e) {
                t = e;
            }
            catch (NullPointerException e) {
                t = e;
            }
            catch (ExceptionInInitializerError ei) {
                continue;
            }
            if (t != null) {
                // Transform and rethrow:
                IllegalStateException ise = new IllegalStateException(
                        t.toString());
                ise.initCause(t);
                throw ise;
            }
        }
    }

    /**
     * Finds field with the passed-in {@code name} on the passed-in {@link
     * Class} {@code c} provided the field is static and optionally of the
     * passed in {@code desiredType}.
     *
     * @param c {@link Class} such as {@link ClassLoader}.  Must not be
     * {@code null}.
     *
     * @param name Name of field to search for.  Must not be {@code null}.
     *
     * @param desiredType Optional {@link Class} object to check against the
     * value of {@link Field#getType()}.  {@code null} here means to skip
     * this step and simply return a field called {@code name} that is declared
     * by {@code c} as defined by {@link Class#getDeclaredField(String)}.
     *
     * @return
     * <ul>
     *   <li>{@code null} if the field could not be found with the passed-in
     *       name, is not static, did not match the optional {@link Class}
     *       {@code desiredType} or could not be made accessible</li>
     *   <li>Otherwise, the {@link Field} with the indicated {@code name},
     *       made accessible using {@link Field#setAccessible(boolean)} if it
     *       is not public.</li>
     * </ul>
     *
     * @throws IllegalArgumentException if {@code c == null || name == null}.
     */
    private static Field getAccessibleStaticField(
            Class c, String name, Class desiredType
    )
            throws IllegalArgumentException
    {
        if (c == null) {
            throw Util.illegalNull("c");
        }
        if (name == null) {
            throw Util.illegalNull("name");
        }

        Field rc;
        try {
            rc = c.getDeclaredField(name);
            int m = rc.getModifiers();
            if (!Modifier.isStatic(m)) {
                // Wrong field category:
                return null;
            }
            // The field's type must be desiredType or a subtype of it. For boolean.class that
            // means an exact match.
            if ((desiredType != null)
                    && !desiredType.isAssignableFrom(rc.getType()))
            {
                return null;
            }
            if (!Modifier.isPublic(m)) {
                // A SecurityException from setAccessible() is caught below and turns into a null
                // result.
                rc.setAccessible(true);
            }
        }
        catch (NoSuchFieldException notUsed) {
            return null;
        }
        catch (SecurityException notUsed) {
            return null;
        }
        return rc;
    }

    /**
     * Sets the current thread's context {@link ClassLoader} to {@code cl} and
     * pushes a new {@link EventQueue} onto the system event queue, created
     * while {@code cl} is the context {@link ClassLoader}.  Any queue
     * previously pushed by this method is popped first.
     *
     * @param cl {@link ClassLoader}.
     *
     * @throws IllegalArgumentException if {@code cl == null}.
     *
     * @throws SecurityException if the caller does not have the required
     * permissions to call {@link EventQueue#push(EventQueue)}.
     */
    static void updateEventQueueContextClassLoader(ClassLoader cl)
            throws IllegalArgumentException, SecurityException
    {
        if (cl == null) {
            throw Util.illegalNull("cl");
        }

        // Phase I:  Set the context ClassLoader of the current thread:
        Thread t = Thread.currentThread();
        boolean cclWasNull;  // Was the initial ccl null?
        try {
            ClassLoader ccl = t.getContextClassLoader();
            cclWasNull = (ccl == null);
            if (ccl != cl) {
                t.setContextClassLoader(cl);
            }
        }
        catch (SecurityException notUsed) {
            // If the context loader cannot be read or set, this returns without touching the event
            // queue.
            return;
        }

        // Phase II:  Push a new AWT EventQueue constructed while cl is the
        // context ClassLoader:
        Toolkit tk;
        try {
            tk = Toolkit.getDefaultToolkit();
        }
        catch (AWTError notUsed) { return; }

        EventQueue sysQ;
        try {
            sysQ = tk.getSystemEventQueue();

            // Remove previously pushed queues so we can push() a new one:
            try {
                // Only queues of this class are popped, so the loop stops at the first queue
                // pushed by anyone else.
                while (sysQ instanceof EventQueueAccess) {
                    ((EventQueueAccess) sysQ).pop();
                    sysQ = tk.getSystemEventQueue();
                }
            }
            catch (EmptyStackException notUsed) {
                sysQ = tk.getSystemEventQueue();
            }
        }
        catch (SecurityException notUsed) {
            return;
        }
        EventQueueAccess eq = new EventQueueAccess();
        // The context loader is cleared again only if it was null on entry. Otherwise it stays cl.
        if (cclWasNull) {
            try {
                // Restore.  Clear it if it wasn't set when we got here.
                t.setContextClassLoader(null);
            }
            catch (SecurityException notUsed2) {
                // FALLTHRU
            }
        }
        // A SecurityException from push() reaches the caller, as documented.
        sysQ.push(eq);
    }

    /**
     * Private {@link EventQueue} derived class that exposes {@link
     * EventQueue#pop()} to this class.
     *
     * @see EventQueue
     * @see #updateEventQueueContextClassLoader(ClassLoader)
     */
    private static final class EventQueueAccess extends EventQueue {
        /**
         * Instantiates an {@link EventQueueAccess}.  Only to be called from
         * {@link #updateEventQueueContextClassLoader(ClassLoader)}.
         */
        EventQueueAccess() { super(); }

        /**
         * Pops this event queue off the event queue stack.
         *
         * @throws EmptyStackException if no previous push was made on this
         * queue.
         *
         * @see EventQueue#pop()
         */
        protected void pop()
                throws EmptyStackException
        {
            // This override only gives Hacks access to the protected EventQueue.pop().
            super.pop();
        }
    }

}
