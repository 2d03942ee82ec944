package com.evvalio.standardinfrastructure.utilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the threads that wait until a lost FTP connection is back. A waiting
 * thread resumes with an InterruptedException when {@link #notifyAllThreads()}
 * is called.
 */
public class FTPDisconnectedThreadsController
{
	private static final Set<Thread> s_waitingThreads = new HashSet<Thread>();

	/**
	 * Blocks the calling thread, the given one, until it is notified.
	 * @param thread the calling thread
	 * @throws InterruptedException when the thread is notified
	 */
	public void addThread(Thread thread) throws InterruptedException
	{
		synchronized (s_waitingThreads)
		{
			s_waitingThreads.add(thread);
		}
		while (true)
		{
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	/**
	 * Wakes up all waiting threads.
	 */
	public void notifyAllThreads()
	{
		synchronized (s_waitingThreads)
		{
			for (Thread thread : s_waitingThreads)
			{
				thread.interrupt();
			}
			s_waitingThreads.clear();
		}
	}
}
