package coldfusion.server;

import javax.servlet.ServletContext;

/**
 * The WebSocket module, as the server starts and calls it.
 */
public interface WebSocketService {

    void start(ServletContext context);
}
