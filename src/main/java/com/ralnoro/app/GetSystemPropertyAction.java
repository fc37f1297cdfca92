package com.ralnoro.app;

import java.security.PrivilegedAction;

/**
 * {@link PrivilegedAction} wrapper for {@link System#getProperty(String)}
 * which performs the access {@link System#getProperty(String)} under
 * privileges.
 */
class GetSystemPropertyAction implements PrivilegedAction {

    /**
     * Key set passed into the constructor or an internally constructed array
     * with a single key as the first member.  Must be {@code nonull}, set by
     * the constructor, and should not change after construction.
     */
    private String[] m_keys;
    /**
     * Array of {@link String} containing the property value for the keys in
     * this object's property key set and ordered by that set.  Any one value
     * can be null.  The elements of this array can be accessed after
     * {@link #run()} completes successfully using {@link #getValue()} and
     * {@link #getValues()}.  Initialized to {@code null}.
     */
    private String[] m_rcValues;

    /**
     * Instantiates a {@link GetSystemPropertyAction} for retrieving a system
     * property value.  This constructor is a single-key version of {@link
     * #GetSystemPropertyAction(String[])}.
     *
     * @param key Property key to bind the getter to.  Must be {@code nonull}
     * and non-empty.
     *
     * @see #run()
     */
    GetSystemPropertyAction(String key)
            throws IllegalArgumentException
    {
        super();

        if (key == null) {
            throw Util.illegalNull("key");
        }
        if (key.length() <= 0) {
            throw Util.illegalArgument("key", key);
        }
        // Storing the single key as a one-element array lets run() serve both constructors.
        m_keys = new String[] {key};
    }

    /**
     * Instantiates a {@link GetSystemPropertyAction} for retrieving system
     * property values.
     *
     * @param keys Property keys to bind the getter for this object to.  Must be
     * non-<code>null</code> and non-empty.  No internal reference is kept for
     * the array.
     *
     * @throws IllegalArgumentException if {@code keys} is null or empty, or if,
     * for any element, {@code keys[element]} is null or empty.
     *
     * @see #GetSystemPropertyAction(String)
     * @see #run()
     */
    GetSystemPropertyAction (String[] keys)
            throws IllegalArgumentException
    {
        super();

        if (keys == null) {
            throw Util.illegalNull("keys");
        }
        if (keys.length <= 0) {
            throw Util.illegalArgument("keys.length", new Integer(keys.length));
        }

        // Copy the array to avoid side effects from changes made by the
        // caller:
        String[] copy = new String[keys.length];
        // The copy is validated and then stored, so changes the caller makes to keys after
        // construction cannot bypass the checks.
        System.arraycopy(keys, 0, copy, 0, keys.length);
        String key;
        for (int i = 0; i < copy.length; i++) {
            key = copy[i];
            if (key == null) {
                throw Util.illegalNull("keys[" + i + ']');
            }
            if (key.length() <= 0) {
                throw Util.illegalArgument("keys[" + i + ']', key);
            }
        }

        m_keys = copy;
    }

    /**
     * Retrieves the first result of the last invocation of {@link #run()}.
     * Must be invoked after {@link #run()} is invoked, or else an {@link
     * IllegalStateException} is thrown.
     *
     * @return Value of the first key from the last invocation of {@link
     * #run()}, or {@code null} if that property is not set.
     *
     * @throws IllegalStateException if called before {@link #run()} is first
     * invoked.
     *
     * @see #getValues()
     */
    public String getValue() throws IllegalStateException {
        // m_rcValues is null until run() completes. After that it always holds at least one
        // element, because keys is never empty.
        String[] values = m_rcValues;
        if ((values == null) || (values.length <= 0)) {
            throw new IllegalStateException();
        }
        // A null result here means the property is unset, not that run() was never called.
        return values[0];
    }

    /**
     * Retrieves a defensive copy of the last set of result of an invocation of
     * {@link #run()}.  Must be invoked after {@link #run()} is invoked or else
     * an {@link IllegalStateException} is thrown.
     *
     * @return Array of {@link String} of the same length, order and contents of
     * {@link #m_rcValues}.  This array can be retained and modified by the
     * calling code.
     * @throws IllegalStateException if called before {@link #run()} is first
     * invoked.
     * @see #getValue()
     */
    public String[] getValues() {
        String[] values = m_rcValues;
        if ((values == null) || (values.length <= 0)) {
            throw new IllegalStateException();
        }
        // The copy keeps callers from changing the stored results.
        String[] rc = new String[values.length];
        System.arraycopy(values, 0, rc, 0, values.length);
        return rc;
    }

    /**
     * Reads the system properties for all keys bound to this object.
     *
     * @return Value of the first key, or {@code null} if that property is not
     * set.  All property values read by this method will be retrievable using
     * {@link #getValue()} or {@link #getValues()}.
     *
     * @see #getValue()
     * @see #getValues()
     */
    public Object run() {
        String[] keys = m_keys;
        String[] values = new String[keys.length];
        for (int i=0; i < keys.length; i++) {
            // If a read throws SecurityException, m_rcValues keeps the results of the previous
            // run.
            values[i] = System.getProperty(keys[i]);
        }

        // The array is published only after every key has been read, so the getters never see a
        // partly filled result.
        m_rcValues = values;
        return values[0];
    }
}
