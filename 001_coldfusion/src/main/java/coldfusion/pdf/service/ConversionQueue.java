/*
 * Holds pending conversion requests in a bounded queue and expires those that wait too long.
 * Callers add a task with enqueue, a dispatcher thread takes tasks from getQueue and runs each one
 * with a service, and the task's run method calls the shared converter and then signals both the
 * task's waiters and the dispatcher lock. A daemon monitor thread, started by the constructor,
 * scans the queue on each pass and fails any task that has waited past its own timeout or past the
 * queue timeout. The converter must be set before any task runs.
 */
package coldfusion.pdf.service;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public final class ConversionQueue
{

	private ArrayBlockingQueue<ConversionTask> queue;
	private int maxSize;
	private Converter converter;
	private volatile boolean stopped = false;
	private TimeoutMonitor monitor;

	ConversionQueue(int size)
	{
		maxSize = size;
		queue = new ArrayBlockingQueue<ConversionTask>(maxSize);
		monitor = new TimeoutMonitor();
		monitor.setDaemon(true);
		monitor.start();
	}

	public ConversionTask enqueue(String data,
			HttpServletResponse response,
			long timeout,
			String serviceType) throws IllegalStateException
	{
		ConversionTask task = new ConversionTask(data,
				response,
				timeout,
				serviceType);
		// ArrayBlockingQueue.add throws IllegalStateException once all maxSize slots are taken, so
		// a full queue rejects the request instead of blocking the caller.
		queue.add(task);
		PdfLogger.log(Level.INFO,
				"Added the conversion task to waitingQ successfully");
		return task;
	}

	public Converter getConverter()
	{
		return converter;
	}

	public void setConverter(Converter converter)
	{
		this.converter = converter;
	}

	public BlockingQueue<ConversionTask> getQueue()
	{
		return queue;
	}

	void stop()
	{
		// The flag alone does not end the monitor: its loop keeps running until the queue is also
		// empty, and the interrupt only cuts short its current sleep.
		stopped = true;
		monitor.interrupt();
	}

	private class TimeoutMonitor extends Thread
	{

		@Override
		public void run()
		{
			// a stopped queue still expires the tasks left in it
			while (!stopped || !queue.isEmpty())
			{
				// The queue timeout is held in milliseconds, so the default of 300 seconds makes
				// each pass sleep 300000 ms, and an expired task is caught on the first scan after
				// its limit passes.
				long sleepInterval = ConverterSettings.getInstance()
						.getQueueTimeout();
				// Expire tasks that waited longer than their own timeout or the queue timeout
				for (ConversionTask task : queue)
				{
					long enqueueTime = task.getEnqueueTime();
					long currTime = System.currentTimeMillis();
					long totalTimeTaken = currTime - enqueueTime;
					// A task stays queued only while its age is within its own timeoutMillis and,
					// if still queued, within the queue timeout; with timeoutMillis 60000, a task
					// aged 70000 ms is expired. The contains check is there because the iterator
					// can return a task the dispatcher has already taken.
					if (totalTimeTaken <= task.timeoutMillis
							&& !(queue.contains(task)
							&& totalTimeTaken > sleepInterval))
					{
						continue;
					}
					task.statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
					task.errorCode = "QUEUE_WAITING_TIMEOUT";
					queue.remove(task);
					PdfLogger.logSource(task.input);
					synchronized (task)
					{
						task.done = true;
						task.notify();
					}
				}
				try
				{
					Thread.sleep(sleepInterval);
				}
				catch (InterruptedException ex)
				{

				}
			}
		}
	}

	public class ConversionTask implements Runnable
	{

		private String input;
		private HttpServletResponse response;
		private boolean succeeded;
		private boolean done;
		private long enqueueTime;
		private int statusCode;
		private String errorCode;
		private long timeoutMillis;
		private ConversionService service;
		private String serviceType;

		ConversionTask(String data,
				HttpServletResponse response,
				long timeout,
				String serviceType)
		{
			this.input = data;
			this.response = response;
			succeeded = false;
			this.timeoutMillis = timeout;
			this.serviceType = serviceType;
			this.setEnqueueTime(System.currentTimeMillis());
		}

		@Override
		public void run()
		{
			try
			{
				// The dispatcher sets the service before handing the task to its executor; without
				// one the task fails with status 429.
				if (service == null)
				{
					throw new PDFConversionException(
							429,
							ErrorMessages.noFreeService);
				}
				succeeded = converter.convert(input,
						response,
						service,
						timeoutMillis);
			}
			catch (PDFConversionException ex)
			{
				statusCode = ex.getStatusCode();
				errorCode = ex.getErrorCode();
				PdfLogger.log(Level.SEVERE, errorCode);
				PdfLogger.log(Level.SEVERE, ex.getDetails());
				succeeded = false;
			}
			finally
			{
				// Both notifications run whether conversion succeeded or threw: the first wakes
				// whoever waits on this task for done, the second wakes the dispatcher, which may
				// be waiting for a service to free up.
				synchronized (this)
				{
					done = true;
					notify();
				}
				synchronized (TaskDispatcher.getLock())
				{
					TaskDispatcher.getLock().notify();
				}
			}
		}

		void setService(ConversionService service)
		{
			this.service = service;
		}

		HttpServletResponse getResponse()
		{
			return response;
		}

		public String getServiceType()
		{
			return serviceType;
		}

		public int getStatusCode()
		{
			return statusCode;
		}

		public boolean isSucceeded()
		{
			return succeeded;
		}

		public boolean isDone()
		{
			return done;
		}

		public String getErrorCode()
		{
			return errorCode;
		}

		void setStatusCode(int streamCode)
		{
			this.statusCode = streamCode;
		}

		void setErrorCode(String errorCode)
		{
			this.errorCode = errorCode;
		}

		private void setEnqueueTime(long enqueueTime)
		{
			this.enqueueTime = enqueueTime;
		}

		private long getEnqueueTime()
		{
			return enqueueTime;
		}
	}
}
