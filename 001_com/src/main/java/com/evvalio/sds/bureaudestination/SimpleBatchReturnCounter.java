/*
 * Holds a batch return count in memory only, starting at the constructor's value and rising by one
 * on each incrementAndStore call.
 */
package com.evvalio.sds.bureaudestination;

public class SimpleBatchReturnCounter implements BatchReturnCounter {

    int m_count;
    public SimpleBatchReturnCounter( int Count ){
        m_count = Count;
    }
    
    @Override
    public void incrementAndStore() {
        m_count++;
        
    }

    @Override
    public int getCount() {
        return m_count;
    }

    @Override
    public void storePosition( int endPosition ) {
        
     }

}
