package com.evvalio.sds.destination;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Proxy for a client's destination listener, either by reference or buffered.
 */
public class DestinationListenerProxy implements DestinationListener {
    private BufferedDestinationListener m_bufferedListener = null;
    private String m_destListenerIOR = null;
    private short m_clientId = 0;

    /**
     * Constructor.
     * @param clientId id of the client.
     * @param listener reference of the listener.
     */
    public DestinationListenerProxy(short clientId, String listener){
        m_clientId = clientId;
        m_destListenerIOR = listener;
        m_bufferedListener = null;
    }
        
    /**
     * Overloaded constructor using a buffered listener.
     * @param clientId
     */
    public DestinationListenerProxy(short clientId) {
        m_clientId = clientId;
        m_destListenerIOR = null;
        m_bufferedListener = new BufferedDestinationListener(clientId);
    }
    
    /* (non-Javadoc)
     * @see com.evvalio.sds.destination.DestinationListener#deliveryComplete(org.eclipse.persistence.sessions.UnitOfWork, java.lang.String, com.evvalio.sds.destination.DestinationResult)
     */
    @Override
    public void deliveryComplete(UnitOfWork uow, String destinationId, DestinationResult deliveryResult) {
    }

    /* (non-Javadoc)
     * @see com.evvalio.sds.destination.DestinationListener#deliveryPosted(org.eclipse.persistence.sessions.UnitOfWork, java.lang.String, com.evvalio.sds.destination.DestinationResult)
     */
    @Override
    public void deliveryPosted(UnitOfWork uow, String destinationId, DestinationResult deliveryResult) {
    }

    /* (non-Javadoc)
     * @see com.evvalio.sds.destination.DestinationListener#deliveryProgress(int, int, int, long)
     */
    @Override
    public void deliveryProgress(int totalElements, int completedElements, int failedElements, long meanDeliveryTimePerPackage) {
    }

}
