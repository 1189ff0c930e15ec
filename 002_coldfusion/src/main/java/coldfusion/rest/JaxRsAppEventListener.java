package coldfusion.rest;

/**
 * Listens to application events for the REST service.
 */
public class JaxRsAppEventListener {
}
