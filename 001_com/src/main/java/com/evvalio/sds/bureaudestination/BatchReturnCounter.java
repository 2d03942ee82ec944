package com.evvalio.sds.bureaudestination;

/**
 * Keeps count of the records of a batch return that have been processed, so
 * that processing resumes where it stopped.
 */
public interface BatchReturnCounter
{
    /**
     * @return the number of records processed
     */
    public int getCount();

    /**
     * Stores the number of records processed.
     * @param position the number of records processed
     */
    public void storePosition( int position );

    /**
     * Counts one more record processed and stores the count.
     */
    public void incrementAndStore();
}
