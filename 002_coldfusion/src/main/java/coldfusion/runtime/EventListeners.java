package coldfusion.runtime;

import java.util.Vector;

/**
 * Listeners to application events, registered by the services at start.
 */
public class EventListeners {

    private static final Vector applicationEventListeners = new Vector();

    public static void addApplicationEventListener(Object listener) {
        if (!applicationEventListeners.contains(listener)) {
            applicationEventListeners.add(listener);
        }
    }
}
