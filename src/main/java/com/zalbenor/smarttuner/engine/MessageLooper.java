package com.zalbenor.smarttuner.engine;

import java.util.LinkedList;

/**
 * A message loop on a thread of its own, started on construction. Messages are handled one at a
 * time, in the order they were posted.
 */
public abstract class MessageLooper
{
	public static class WorkData
	{
	}
	
	private static class Message
	{
		private final int type;
		private final WorkData data;
		
		private Message(int type, WorkData data)
		{
			this.type = type;
			this.data = data;
		}
	}
	
	private final LinkedList<Message> queue = new LinkedList<Message>();
	private volatile boolean bRunning = true;
	
	public MessageLooper()
	{
		Thread thread = new Thread("MessageLooper")
		{
			@Override
			public void run()
			{
				loop();
			}
		};
		thread.start();
	}
	
	public abstract void handle(int type, WorkData data) throws InterruptedException;
	
	/**
	 * Queues a message and returns at once, also when called from the loop's own thread. With
	 * clearPending set, the messages still waiting are dropped first.
	 */
	public void post(int type, WorkData data, boolean clearPending)
	{
		synchronized (queue)
		{
			if (clearPending)
			{
				queue.clear();
			}
			
			queue.add(new Message(type, data));
			queue.notify();
		}
	}
	
	/**
	 * The loop handles the messages already queued, then ends once the queue is empty. It does not
	 * wait for the thread, so it may be called while a handler waits for the caller's lock.
	 */
	public void quit()
	{
		synchronized (queue)
		{
			bRunning = false;
			queue.notify();
		}
	}
	
	public boolean isRunning()
	{
		return bRunning;
	}
	
	private void loop()
	{
		try
		{
			while (true)
			{
				Message message;
				synchronized (queue)
				{
					while (bRunning && queue.isEmpty())
					{
						queue.wait();
					}
					
					if (queue.isEmpty())
					{
						return;
					}
					
					message = queue.removeFirst();
				}
				
				handle(message.type, message.data);
			}
		}
		catch (InterruptedException e)
		{
			bRunning = false;
		}
	}
}
