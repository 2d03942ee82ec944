/*
 * Sends a serializable object as a persistent JMS ObjectMessage to a named queue found through
 * JNDI. Each call to send looks up the connection factory, opens a connection and a non-transacted
 * auto-acknowledge session, resolves the queue under the queues prefix, sends, then closes the
 * sender, session and connection. The InitialContext is created on the first lookup and kept in a
 * field for later calls, while the connection, session and sender fields are replaced on every
 * call. Lookup and connect failures are printed and the method returns without sending, but a
 * failure while sending is rethrown as a RuntimeException.
 */
package com.evvalio.sds.jms;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MessageSender {

	private QueueConnectionFactory qcf = null;
	private QueueConnection conn = null;
	private QueueSession sess = null;
	private QueueSender sender = null;
	private InitialContext context = null;
	/**
	 * Passed as the JMS time-to-live, where zero means the message never expires.
	 */
	private int messageLifespan = 0;
	
	private static String jmsDomainName   = "jmsdom";
	
	/**
	 * JNDI names are built from the domain prefix, so send(msg, "X") resolves the queue as
	 * jmsdom/MQueues/X.
	 */
	private String queueFactoryName = jmsDomainName + "/MQueueFactory";
	private String queuesName       = jmsDomainName + "/MQueues";
	
	public MessageSender() {
	}
	
	public void send(Serializable msg, String queueName) {
		// Uses the JMS default priority, which is 4 on the 0 to 9 scale.
		send(msg, queueName, Message.DEFAULT_PRIORITY);
	}
	
	public void send(Serializable msg, String queueName, int priority) {
		try {
			qcf = getConnectionFactory(queueFactoryName);
			conn = qcf.createQueueConnection();
			sess = conn.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);		

		}catch (NamingException nme){
			nme.printStackTrace();
			System.err.println("error: Cannot find Broker - " + nme);
			return;
		}catch (JMSException ex){
			ex.printStackTrace();
			System.err.println("error: Cannot connect to Broker - " + ex);
			return;	
		}catch (Exception exc){
			exc.printStackTrace();
		}
		try{

			// Relies on getConnectionFactory in the first block having already set context.
			Queue sendQueue = (Queue)context.lookup(queuesName + "/" + queueName);
			System.out.println("About to send to queue "+sendQueue);
			sender = sess.createSender(sendQueue);

		}catch(JMSException ex){
			System.err.println("error: Cannot create send queue - " + ex);
			return;
		}catch(NamingException nex){
			System.err.println("error: Cannot create send queue - " + nex);
			return;
		}
		try{  

			conn.start();
			
			ObjectMessage message = sess.createObjectMessage();
			message.clearBody();
			message.setObject(msg);
			message.setJMSCorrelationID("");

			// Persistent delivery asks the provider to keep the message if it restarts.
			sender.send(message, DeliveryMode.PERSISTENT, priority, messageLifespan);

			System.out.println("Message sent");
			conn.stop();
  
		}catch(JMSException ex){
			System.err.println("Error: Cannot send message - " + ex);
			ex.printStackTrace();
			throw new RuntimeException("Cannot send message", ex);
		}finally{
			// Closes in the reverse order of creation.
			try{
				sender.close();
				sess.close();
				conn.close();
			}catch(JMSException ex){
				System.err.println("Error: Could not close connection - " + ex);
			}		
		}

	}
	
    private QueueConnectionFactory getConnectionFactory(String queueFactoryName) throws NamingException {
        if (context == null) {
        	context = new InitialContext();
        }

        System.out.println("About to lookup "+queueFactoryName);
        Object obj = context.lookup(queueFactoryName);

        System.out.println("Object is "+obj);
        return (QueueConnectionFactory) obj;
    }	
	
	
}
