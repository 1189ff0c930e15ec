/*
 * A process-wide registry of waiting queues, keyed by lower-cased name, whose single instance is
 * created lazily with double-checked locking on a volatile field.
 */
package coldfusion.pdf.service;

import java.util.HashMap;
import java.util.logging.Level;

public class WaitingQueueRegistry
{
  private static volatile WaitingQueueRegistry instance;
  private final HashMap<String, ConversionQueue> queues = new HashMap();

  public static WaitingQueueRegistry getInstance() {
    if (instance == null) {
      synchronized (WaitingQueueRegistry.class) {
        if (instance == null) {
          instance = new WaitingQueueRegistry();
        }
      }
    }

    return instance;
  }

  public ConversionQueue getQueue(String name) {
    String key = name.toLowerCase();

    synchronized (queues) {
      if (!queues.containsKey(key)) {
        // A queue is created on first request with the waiting-queue size that the settings hold
        // at that moment. Later lookups in any letter case return the same queue.
        ConversionQueue queue = new ConversionQueue(ConverterSettings.getInstance().getWaitingQueueSize());
        PdfLogger.log(Level.INFO, "Created Waiting Queue of size: " + ConverterSettings.getInstance().getWaitingQueueSize());
        queues.put(key, queue);
      }
      return queues.get(key);
    }
  }

  public void removeQueue(String name) {
    synchronized (queues) {
      ConversionQueue queue = queues.remove(name.toLowerCase());
      if (queue != null) {
        // A removed queue is stopped, and a later getQueue builds a new one.
        queue.stop();
      }
    }
  }
}
