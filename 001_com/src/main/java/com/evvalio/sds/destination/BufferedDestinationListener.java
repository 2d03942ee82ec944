package com.evvalio.sds.destination;

import com.evvalio.sds.destination.exception.InvalidDestinationListenerException;
import com.evvalio.standardinfrastructure.systemlogging.Message;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * BufferedDestinationListener provides a DestinationListener
 * implementation which buffers all notifications.
 *
 * Note that this class uses the persistence framework unit of work.
 *
 */

public class BufferedDestinationListener
   implements DestinationListener {

   /**
    * The client to use when submitting work objects.
    */
   short m_clientId = 0;


   /**
    * Private so that every instance is built with an explicit client id; that id is the only key
    * used to look up buffered notifications.
    */
   private BufferedDestinationListener() {
   } // end constructor - BufferedDestinationListener()


   /**
    * BufferedDestinationListener - convenience constructor.
    *
    * @param clientId short containing the id of the client under
    *                  which the work objects will be submitted.
    */

   public BufferedDestinationListener(short clientId) {
      m_clientId = clientId;
   } // end constructor - BufferedDestinationListener(short clientId)


   /**
    * getClientId - get the client id of the system.  The client
    *               id is the parameter passed to the constructor
    *               of this listener.
    *
    * @return short clientId.
    */

   public short getClientId() {
      return m_clientId;
   } // end method - getClientId()


   /**
    * deliveryComplete - Called when a notice has been posted to
    *               a destination indicating deliver of all packages
    *               has completed.  Note that there is no guarantee
    *               that all the packages will have been delivered to 
    *               cards at this time - only that the set of packages
    *               submitted for delivery have been transmitted to the
    *               destination.  Also note that packages can be submitted
    *               to a destination after delivery is posted and before
    *               completed notification is broadcast.  In this case
    *               packages will be held on the destination until a subsequent
    *               deliver packages request is issued to the destination.
    *
    * In the case of buffering notifications no action is taken by
    * this method apart from storing the notification for subsequent
    * dispatching.
    *
    * @param uow UnitOfWork to take part of.
    * 
    * @param destinationId String identifying the destination on which
    *                     work should be scheduled.
    *
    * @param result of operation.
    *
    * @see DestinationResult
    *
    */

   public void deliveryComplete(UnitOfWork uow, String destinationId,
         DestinationResult result) {
      String title = "BufferedDestinationListener.deliveryComplete(): ";
      // Traced before validation, so an empty id still shows up in the trace log.
      Message.trace(title + "destinationId = " + destinationId);

      // A null destinationId throws NullPointerException here. An empty one raises an alarm and an
      // error but does not return, so the notification is still stored below.
      if(destinationId.length() == 0) {
         Message.alarm(title + "Delivery Notification Failed : " +
               "No Destination Identifier");
         Message.error(title + "Delivery Notification Failed : " +
               "No Destination Identifier");
      }

      // Reached for empty ids as well as valid ones; the validation above only reports.
      Message.trace("   --- Store Delivery Complete Notification for : " + 
            destinationId);

      // just store the notification (type 2: delivery complete) - we will dispatch it later
      result.setNotificationType(DestinationResult.COMPLETE_NOTIFICATION);
      // The notification type is set on the caller's result object before it is stored, so the
      // stored record carries the complete type and the caller's object stays changed. The record
      // becomes part of uow and lasts only if that unit of work commits.
      DestinationResult.create(result,uow);

   } // end method - deliveryComplete(UnitOfWork,String,DestinationResult)


   /**
    * deliveryPosted - Called when a delivery has been posted to a Destination
    *               for delivery.  For One of a group destinations this
    *               is the time at which the selected card/package will be
    *               removed from grid management as the package will be
    *               immediately delivered.
    *
    * In the case of buffering notifications no action is taken by
    * this method apart from storing the notification for subsequent
    * dispatching.
    *
    * @param uow UnitOfWork to take part of.
    * 
    * @param destinationId String identifying the destination on which
    *                     work should be scheduled.
    *
    * @param result of operation.
    *
    * @see DestinationResult
    *
    */

   public void deliveryPosted(UnitOfWork uow, String destinationId,
         DestinationResult result) {
      String title = "BufferedDestinationListener.deliveryPosted(): ";
      Message.trace(title + "destinationId = " + destinationId);

      // A null destinationId throws NullPointerException here. An empty one is reported but still
      // stored below.
      if(destinationId.length() == 0) {
         Message.alarm(title + "Delivery Notification Failed : " +
               "No Destination Identifier");
         Message.error(title + "Delivery Notification Failed : " +
               "No Destination Identifier");
      }

      Message.trace("   --- Store Delivery Posted Notification for : " + 
            destinationId);

      // just store the notification (type 1: delivery posted) - we will dispatch it later
      result.setNotificationType(DestinationResult.POSTED_NOTIFICATION);
      // The notification type must be set before create so the stored record is marked as posted.
      // The caller's result object keeps the changed type.
      DestinationResult.create(result,uow);

   } // end method - deliveryPosted(UnitOfWork,String,DestinationResult)

   /**
    * deliveryProgress - method is called by destinations which
    *          provide incremental package delivery notification.
    *          All packages for Scheduled And On Demand
    *          destinations provide incremental progress as packages
    *          are transmitted to target cards.
    *          <BR><BR>
    *          Note that each destination may send progress information
    *          after some number of packages, or after some fixed period
    *          of delay or both.
    *
    * In the case of buffering notifications no action is taken by
    * this method.
    *
    * @param totalElements number of delivery packages.
    *
    * @param elementsComplete number already delivered.
    *
    * @param elementsFailed number which did not get delivered.
    *
    * @param estimatedDeliveryTime that the delivery will take.
    */

   public void deliveryProgress(int totalElements, int elementsComplete, int elementsFailed,
         long estimatedDeliveryTime) {
   } // end method - deliveryProgress(int,int,int,long)

   /**
    * deliverBufferedNotifications - Called to
    * deliver any queued delivery state notification requests.
    *
    * In the case of buffering notifications no action is taken by
    * this method.
    *
    * @param uow UnitOfWork to take part of.
    *
    * @param listener identifying the listener for which buffered
    *         requests are to be delivered.
    *
    * @exception InvalidDestinationListenerException if the listener
    *                       is invalid.
    */

   public void deliverBufferedNotifications(UnitOfWork uow,
         String listener) throws InvalidDestinationListenerException {
   } // end method - deliverBufferedNotifications(UnitOfWork,String)

   /**
    * areBufferedNotifications - Used to
    * query whether the listener has any queued delivery state notification
    * requests.
    *
    * In the case of buffering notifications no action is taken by
    * this method apart from returning a flag to indicate whether there
    * are any buffered notifications.
    *
    * @param uow UnitOfWork to take part of.
    *
    * @return boolean true if there are buffered notifications.
    */

   public boolean areBufferedNotifications(UnitOfWork uow) {

      // The client id traced here is the one given to the constructor and used as the lookup key
      // below.
      Message.trace("BufferedDestinationListener.areBufferedNotifications(): " + 
            "clientId = " + m_clientId);

      // Only the first match is checked through hasNext, so the answer is a yes or no, never a
      // count. Nothing is removed or dispatched by this query.
      if(DestinationResult.locateAll(uow,m_clientId).hasNext()) {
         Message.trace("   --- Buffered Notifications ARE present");
         return true;
      } else {
         Message.trace("   --- NO Buffered Notifications present");
      }
      return false;
   } // end method - areBufferedNotifications(UnitOfWork)

} // end class - BufferedDestinationListener
