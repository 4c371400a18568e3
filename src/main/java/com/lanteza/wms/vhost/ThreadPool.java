/*
 * Wraps a cached thread pool: idle threads are reused and new ones are made when needed. All of
 * them are daemons, so queued work does not keep the JVM alive at exit.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/*
 * Runs tasks on daemon threads.
 */
public class ThreadPool
{
	private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable task)
		{
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}
	});

	public void execute(Runnable task)
	{
		executor.execute(task);
	}
}
