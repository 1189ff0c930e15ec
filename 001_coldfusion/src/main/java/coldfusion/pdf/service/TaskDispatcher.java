/*
 * Moves queued conversion tasks onto services in a single loop: it takes a task, finds the pool
 * for its service type, uses an idle service or creates and prepares a new one within capacity,
 * and hands the task to a cached thread pool. When no service is available it keeps the task and
 * waits on the static lock, which task completion and service start notify. After stopped is set
 * the loop ends, and tasks the executor never started get 410.
 */
package coldfusion.pdf.service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import coldfusion.pdf.service.ConversionQueue.ConversionTask;

public class TaskDispatcher implements Runnable
{

	private BlockingQueue<ConversionTask> taskQueue;
	private volatile boolean stopped;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private ConversionQueue queue;
	private static Object lock = new Object();

	private TaskDispatcher(ConversionQueue queue)
	{
		this.queue = queue;
		this.taskQueue = this.queue.getQueue();
		this.stopped = false;
	}

	public static TaskDispatcher create(ConversionQueue queue)
	{
		return new TaskDispatcher(queue);
	}

	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	public static Object getLock()
	{
		return lock;
	}

	@Override
	public void run()
	{
		ConversionTask task = null;

		while (!stopped)
		{
			try
			{
				// A task that found no service is kept across iterations, so it is retried before
				// anything else is taken from the queue.
				if (task == null)
				{
					task = taskQueue.take();
					PdfLogger.log(Level.INFO,
							"Task picked up by: "
							+
							task.getServiceType());
				}
				ConversionService service = null;
				boolean created = false;
				boolean isServiceUp = false;
				ServicePool pool = null;
				try
				{
					pool = ServicePoolManager.getInstance().getPool(task.getServiceType());
					// Idle services are preferred; a new one is only added to the list here and is
					// prepared outside the pool lock.
					synchronized (pool)
					{
						if (pool.hasIdleService())
						{
							service = pool.getIdleServices().poll();
							PdfLogger.log(Level.INFO,
									"Selecting "
									+
									task.getServiceType()
									+
									"service from available idle services");
							PdfLogger.log(Level.INFO,
									"Service selected: "
									+
									service.getClass());
						}
						else if (pool.hasCapacity())
						{
							service = pool.createService(task.getServiceType());
							pool.getServices().add(service);
							created = true;
							PdfLogger.log(Level.INFO,
									"Launching the new reactor service");
						}

					}
					if (service != null)
					{
						synchronized (service)
						{
							if (created)
							{
								isServiceUp = pool.prepareService(service);
								if (!isServiceUp)
								{
									service = null;
								}
							}

							isServiceUp = service != null;
							if (service != null)
							{
								task.setService(service);
								PdfLogger.log(Level.INFO,
										"Executing the task using service: "
										+
										service.getClass());
								executor.execute(task);
								task = null;
							}
						}
					}
				}
				catch (PDFConversionException ex)
				{
					PdfLogger.log(Level.SEVERE,
							ex.getErrorCode());
					PdfLogger.log(Level.SEVERE,
							ex.getDetails());
				}
				if (!isServiceUp)
				{
					synchronized (lock)
					{
						// The condition is re-checked under the lock so an idle service that
						// appeared meanwhile is used without waiting; pool is null when getPool
						// threw.
						if (pool == null || !pool.hasIdleService())
						{
							lock.wait();
						}
					}
				}
			}
			catch (InterruptedException ex)
			{
				PdfLogger.log(Level.SEVERE,
						"Failed in the Execution of service");
				PdfLogger.log(Level.SEVERE,
						ex.getMessage());
			}
		}
		// shutdownNow returns only tasks that never began running; each gets 410 Gone, and
		// failures to send it are ignored.
		List<Runnable> runnables = executor.shutdownNow();
		for (int i = 0; i < runnables.size(); i++)
		{
			ConversionTask task_err = (ConversionTask) runnables.get(i);
			try
			{
				task_err.getResponse().sendError(HttpServletResponse.SC_GONE);
			}
			catch (IOException ex)
			{
			}
		}
	}
}
