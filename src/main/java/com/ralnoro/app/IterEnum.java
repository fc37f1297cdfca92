package com.ralnoro.app;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Returns objects in a queue of {@link Iterator}s and {@link Enumeration}s
 * in FIFO order.  Methods of this class synchronize on this object; the
 * individual {@link Iterator} and {@link Enumeration} objects passed into this
 * class are not synchronized by it.
 */
final class IterEnum
    implements Enumeration, Iterator
{

    /**
     * Current active {@link Iterator}, if {@link #m_isIt} is true.
     */
    private Iterator m_it;

    /**
     * Current active {@link Enumeration}, if {@link #m_isIt} is false.
     */
    private Enumeration m_enum;

    /**
     * Is there an {@link #m_it} (true) or an {@link #m_enum} (false)? Note
     * any element could be empty of elements.
     */
    private boolean m_isIt;

    /**
     * Pending {@link Enumeration} or {@link Iterator} elements in FIFO order,
     * or {@code null} if none exist.
     */
    private List m_pending;

    /**
     * Are the contents read-only?  I.e. addition and remove not possible?
     */
    private boolean m_readOnly;

    /**
     * Instantiates an empty {@link IterEnum} with no {@link Iterator}s or
     * {@link Enumeration}s.  Useful for adding several {@link Iterator}s or
     * {@link Enumeration}s and then making the IterEnum read-only.
     */
    public IterEnum () {
        super();
    }

    /**
     * Instantiates a {@link IterEnum} queue with the passed-in {@link
     * Iterator}.
     */
    public IterEnum (Iterator it) {
        super();
        m_it = it;
        m_isIt = true;
    }

    /**
     * Instantiates a {@link IterEnum} queue with the passed-in {@link
     * Enumeration}.
     */
    public IterEnum (Enumeration e) {
        super();
        m_enum = e;
        m_isIt = false;
    }

    /**
     * Returns whether or not this Iterator is read only (true) or can have more
     * Iterators and Enumerations added, removed or manipulated.
     */
    public synchronized boolean isReadOnly() {
        return m_readOnly;
    }

    /**
     * "Locks" out add(xxx) and remove() calls for this object.
     */
    public synchronized void setReadOnly() {
        m_readOnly = true;
    }

    /**
     * Adds an {@link Iterator} to the end of the queue if it has more
     * more elements.  If the {@link Iterator} is empty then it will be
     * dropped from the queue.
     *
     * @param it Iterator to add.
     *
     * @throws IllegalStateException if this object has been flagged as
     * read-only using {@link #setReadOnly()}.
     */
    public void add ( Iterator it ) {
        // Null or exhausted sources are dropped before the read-only check, so adding them never
        // throws.
        if (it == null) return;
        if (!it.hasNext()) return;
        // The read-only flag is checked under a separate lock acquisition from the add below.
        if (isReadOnly()) throw new IllegalStateException();

        synchronized (this) {
            List list = m_pending;
            if ((list == null) || list.isEmpty()) {
                // With nothing pending and no current source, the new source becomes current at
                // once instead of being queued.
                Object cur = m_isIt ? m_it : m_enum;
                if (cur == null) {
                    m_isIt = true;
                    m_it = it;
                    m_enum = null;
                    return;
                }
                if (list == null) {
                    // First pending element ever or since current queue has
                    // been exhausted:
                    m_pending = list = new LinkedList();
                }
            }
            // Appending behind existing pending entries keeps FIFO order.
            list.add(it);
        }
    }

    /**
     * Adds an {@link Enumeration} to the end of the queue if it has more
     * more elements.  If the {@link Enumeration} is empty then it will be
     * dropped from the queue.
     *
     * @param e Enumeration to add.
     *
     * @throws IllegalStateException if this object has been flagged as
     * read-only using {@link #setReadOnly()}.
     */
    public void add ( Enumeration e ) {
        if (e == null) return;
        if (!e.hasMoreElements()) return;
        if (isReadOnly()) throw new IllegalStateException();

        synchronized (this) {
            List list = m_pending;
            if ((list == null) || list.isEmpty()) {
                Object cur = m_isIt ? m_it : m_enum;
                if (cur == null) {
                    m_isIt = false;
                    m_enum = e;
                    m_it = null;
                    return;
                }
                if (list == null) {
                    // First pending element ever or since current queue has
                    // been exhausted:
                    m_pending = list = new LinkedList();
                }
            }
            list.add(e);
        }
    }

    public synchronized boolean hasNext() {
        if (m_isIt) {
            Iterator it = m_it;
            if (it == null) return false;
            if (it.hasNext()) return true;
            // The exhausted source is cleared before advancing. If advance() finds nothing,
            // hasNext() keeps returning false.
            m_it = null;
        }
        else {
            Enumeration e = m_enum;
            if (e == null) return false;
            if (e.hasMoreElements()) return true;
            m_enum = null;
        }

        // Advance
        return advance();
    }

    /**
     * Moves to another active Iterator or Enumeration if one is present.
     *
     * @return true if there is another active Iterator or Enumeration ready
     * to be read, or false otherwise.
     */
    private boolean advance() {
        Object o;
        List list = m_pending;
        while (list != null) {
            // m_pending becomes null once it is emptied, so a later add() can install its source
            // as current directly.
            o = list.remove(0);
            if (list.isEmpty()) {
                list = m_pending = null;
            }
            if (o instanceof Iterator) {
                Iterator it = (Iterator) o;
                // Pending sources are checked again, because they may have been drained since they
                // were added.
                if (!it.hasNext()) {
                    // Skip and try again:
                    continue;
                }

                m_isIt = true;
                m_it = it;
                m_enum = null;
                return true;
            }
            else {
                // Entries only come from add(), so anything that is not an Iterator is an
                // Enumeration.
                Enumeration e = (Enumeration) o;
                if (e.hasMoreElements()) {
                    m_isIt = false;
                    m_enum = e;
                    m_it = null;
                    return true;
                }
            }
        }

        // Can go no longer.  All elements were empty:
        return false;
    }

    public synchronized Object next()
        throws NoSuchElementException
    {
        // hasNext() moves on to a pending source once the current one runs out.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (m_isIt) {
            Iterator it = m_it;
            if (it != null) {
                return it.next();
            }
        }
        else {
            Enumeration e = m_enum;
            if (e != null) {
                return e.nextElement();
            }
        }

        throw new NoSuchElementException();
    }

    public synchronized void remove()
        throws UnsupportedOperationException, IllegalStateException
    {
        if (m_isIt) {
            Iterator it = m_it;
            // Removal needs a current Iterator and is refused once the object is read-only.
            if ((it == null) || isReadOnly()) {
                throw new IllegalStateException();
            }
            it.remove();
        }
        else {
            // Enumerations cannot remove elements.
            throw new UnsupportedOperationException();
        }
    }

    public boolean hasMoreElements() {
        // Both views delegate to the same methods, so they share one position.
        return hasNext();
    }

    public Object nextElement() {
        return next();
    }
}
