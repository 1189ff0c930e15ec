package coldfusion.server;

/**
 * Records a request's events for the debugging output.
 */
public interface Debugger {

    /** An HTTP call a page made: the url, the response, where the page called it and when. */
    void http(String url, Object response, Exception location, long startTime, long endTime);
}
