package coldfusion.osgi.services;

/**
 * The service of the cron scheduler module bundle, looked up in the OSGi container.
 */
public interface CronService {

    void start() throws Exception;

    void stop() throws Exception;
}
