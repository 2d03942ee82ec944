/*
 * A synchronized first-in-first-out queue: add appends and wakes every waiting thread, while take
 * removes the oldest element, waiting up to a timeout for one and throwing
 * ThreadQueueTimeoutException if none arrives.
 */
package com.evvalio.sds.common;

import com.evvalio.sds.common.exception.ThreadQueueTimeoutException;

import java.util.ArrayList;

public class ThreadQueue
{
    private ArrayList m_list = new ArrayList(5);
    /**
     * With the default of 0, take() never waits, so an empty queue throws at once.
     */
    private long m_timeout = 0;

    public ThreadQueue() {;}

    public ThreadQueue(long waitTimeOut)
    {
        m_timeout = waitTimeOut;
    }

    public synchronized void add(Object element)
    {
        m_list.add(element);
        this.notifyAll();
    }


    public synchronized Object take() throws InterruptedException, ThreadQueueTimeoutException
    {
        return take( m_timeout );
    }

    public synchronized Object take(long timeOut) throws InterruptedException, ThreadQueueTimeoutException
    {
        Object element = null ;
        long duration = timeOut ;
        long start = System.currentTimeMillis();
        long stop = start ;
        // Each wait is only for the time left, so a wake-up from clear or a spurious one does not
        // stretch the limit: with a 500 ms timeout and a wake at 200 ms on an empty queue, it
        // waits 300 ms more.
        while( (m_list.size() <= 0)  &&  ((stop - start) < duration) )
        {
            // Thread waits for a notify on the Q.add or on time out
            long remaining = duration - ( stop - start );
            wait(remaining);
            stop = System.currentTimeMillis() ;
        }

        if ( m_list.size() > 0 )
        {
          element = m_list.get(0);
          m_list.remove(0);
          return element;
        }
        else
        {
          throw new ThreadQueueTimeoutException();
        }
    }

    public synchronized void clear()
    {
        m_list.clear();
        this.notifyAll();
    }

    public synchronized int size()
    {
        return m_list.size();
    }
}
