package coldfusion.osgi.services;

/**
 * The service of the GraphQLClient module bundle, looked up in the OSGi container.
 */
public interface GraphQLClientService {
}
