/*
 * Keeps one static slot per server module so that any code loaded with this class can reach a
 * module without having it passed in. Startup code fills each slot through its setter, and callers
 * read it through the matching getter, which returns whatever was last stored. A getter called
 * before its setter, or after clear(), sees an empty slot. clear() empties all of the slots and
 * resets the public Ajax flag, so after it runs every getter behaves as it did before startup
 * until the setters run again.
 */
package coldfusion.server;

import coldfusion.cloud.VendorCredentialService;
import coldfusion.graphql.client.GraphQLConfigService;
import coldfusion.log.LogService;
import coldfusion.nosql.NoSQLServiceImpl;
import coldfusion.osgi.services.ApacheDerbyService;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.osgi.services.AzureBlobModuleService;
import coldfusion.osgi.services.CachingService;
import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.DynamoDBService;
import coldfusion.osgi.services.ExcelService;
import coldfusion.osgi.services.FTPService;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.osgi.services.ImageService;
import coldfusion.osgi.services.InformixDriverService;
import coldfusion.osgi.services.JadoZoomDriverService;
import coldfusion.osgi.services.MySQLDriverService;
import coldfusion.osgi.services.OracleDriverService;
import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PostgreSQLDriverService;
import coldfusion.osgi.services.PresentationService;
import coldfusion.osgi.services.PrintService;
import coldfusion.osgi.services.PubSubService;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.osgi.services.SQLServerDriverService;
import coldfusion.osgi.services.SamlService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.osgi.services.SessionStorageService;
import coldfusion.osgi.services.StorageService;
import coldfusion.osgi.services.SybaseDriverService;
import coldfusion.runtime.ClientScopeService;
import coldfusion.serverless.LambdaXRayService;

/**
 * Registry of the running services. A getter gives null for a service that
 * is not set, except getMetricsService, which throws ServiceNotAvailableException.
 * The getters with a boolean answer the same as those without.
 */
public class ServiceFactory {

    /** A service that callers require is not running. */
    public static class ServiceNotAvailableException extends RuntimeException {
        /**
         * The name becomes the exception message, and getMetricsService passes "Metrics". This is
         * a RuntimeException, so no method has to declare it, and a caller that does not catch it
         * fails the current call.
         */
        public ServiceNotAvailableException(String name) {
            super(name);
        }
    }

    /**
     * Other code reads and writes this flag directly because it has no accessor. clear() puts it
     * back to false so the next startup begins with Ajax off.
     */
    public static boolean isAjaxEnabled = false;

    /**
     * This flag is exposed only through isFiddleServiceEnabled. Unlike isAjaxEnabled, no code
     * outside this class can assign it.
     */
    private static boolean fiddleServiceEnabled = false;

    /**
     * Each slot from here on starts as null and holds the module last given to its setter. Because
     * the slots are static, a module stored here is the one every caller in the same class loader
     * sees.
     */
    private static LogService loggingService;
    private static LambdaXRayService lambdaXRayService;
    private static LicenseService licenseService;
    private static SecurityService securityService;
    private static SchedulerService schedulerService;
    private static WatchService watchService;
    /**
     * This slot is typed as the implementation class rather than an interface, so callers of
     * getNoSQLService can reach that class's own public methods.
     */
    private static NoSQLServiceImpl noSQLService;
    private static RuntimeService runtimeService;
    private static ClientScopeService clientScopeService;
    private static ArchiveDeployService archiveDeployService;
    /**
     * Through this slot, callers see the module only as a ServiceBase, that is, the settings-file
     * behaviour of load, store and file watching. Anything the concrete type adds needs a cast.
     */
    private static ServiceBase cloudConfigService;
    private static GraphQLConfigService graphQLConfigService;
    private static VendorCredentialService vendorCredentialService;
    private static JaxRsService jaxRsService;
    private static RegistryService registryService;
    private static SessionStorageService sessionStorageService;
    private static DebuggingService debuggingService;
    private static ImageService imageService;
    private static CachingService cachingService;
    private static MailSpoolService mailSpoolService;
    private static ExcelService excelService;
    private static XmlRpcService xmlRpcService;
    private static GraphingService newGraphingService;
    private static LanguageService languageService;
    private static PrintService printService;
    private static SolrService solrService;
    private static DocumentService documentService;
    private static PresentationService presentationService;
    /**
     * This slot holds an EventGatewayService, but its accessors are setEventProcessorService and
     * getEventProcessorService, so a search by the type name alone will not find them.
     */
    private static EventGatewayService eventProcessorService;
    private static DotNetService dotNetService;
    private static MonitoringService monitoringService;
    /**
     * This is the one slot whose getter does not accept an empty value; getMetricsService throws
     * instead of returning null.
     */
    private static MetricsService metricsService;
    private static PDFGService pDFGService;
    private static AwsLambdaService lambdaService;
    private static COMService comService;
    private static SamlService samlService;
    private static S3ModuleService s3Service;
    private static StoreService storeService;
    private static AzureBlobModuleService azureBlobService;
    private static PDFService pDFService;
    private static WebSocketService websocketService;
    /**
     * setOrmService writes this slot, while getORMService and getORMService(boolean) read it; the
     * names differ in capitalisation.
     */
    private static ORMService ormService;
    private static ORMSearchService ormSearchService;
    private static ApacheDerbyService apacheDerbyService;
    /**
     * The database driver slots from here follow the plain set/get pattern. Of them, only the
     * SequeLink slot also has a getter that takes a boolean.
     */
    private static OracleDriverService oracleDriverService;
    private static MySQLDriverService mySQLDriverService;
    private static DB2DriverService db2DriverService;
    private static SybaseDriverService sybaseDriverService;
    private static PostgreSQLDriverService postgreSQLDriverService;
    private static SQLServerDriverService sqlServerDriverService;
    private static SequeLinkDriverService sequelinkService;
    private static InformixDriverService informixDriverService;
    private static JadoZoomDriverService jadoZoomDriverService;
    private static DataSourceService dataSourceService;
    private static CronService cronService;
    private static FTPService fTPService;
    /**
     * The SQS, SNS and Service Bus slots hold interfaces from this package. Each interface turns a
     * stored configuration struct into a typed cloud configuration and throws
     * IllegalArgumentException for a bad field.
     */
    private static SQSService sqsService;
    private static SNSService snsService;
    private static ServiceBusService serviceBusService;
    private static DynamoDBService dynamoDBService;
    private static FirestoreService firestoreService;
    private static PubSubService pubSubService;
    private static StorageService storageService;
    private static ReportService reportService;
    private static GraphQLClientService graphQLClientService;
    private static CorbaService corbaService;

    /**
     * The setters only assign; the module previously in the slot is not stopped or otherwise
     * touched. Passing null empties the slot, and afterwards the getter behaves as if nothing had
     * been set.
     */
    public static void setLoggingService(LogService service) {
        loggingService = service;
    }

    /**
     * This returns null until setLoggingService runs, and again after clear(). Code that logs
     * through this service during startup or shutdown therefore has to check for null first.
     */
    public static LogService getLoggingService() {
        return loggingService;
    }

    public static void setLambdaXRayService(LambdaXRayService service) {
        lambdaXRayService = service;
    }

    public static LambdaXRayService getLambdaXRayService() {
        return lambdaXRayService;
    }

    public static void setLicenseService(LicenseService service) {
        licenseService = service;
    }

    public static LicenseService getLicenseService() {
        return licenseService;
    }

    public static void setSecurityService(SecurityService service) {
        securityService = service;
    }

    public static SecurityService getSecurityService() {
        return securityService;
    }

    public static void setSchedulerService(SchedulerService service) {
        schedulerService = service;
    }

    public static SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public static void setWatchService(WatchService service) {
        watchService = service;
    }

    public static WatchService getWatchService() {
        return watchService;
    }

    public static void setNoSQLService(NoSQLServiceImpl service) {
        noSQLService = service;
    }

    public static NoSQLServiceImpl getNoSQLService() {
        return noSQLService;
    }

    /**
     * Until this runs, getRuntimeService gives null, so code that needs the root or lib directory
     * cannot get them from here any earlier.
     */
    public static void setRuntimeService(RuntimeService service) {
        runtimeService = service;
    }

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static void setClientScopeService(ClientScopeService service) {
        clientScopeService = service;
    }

    public static ClientScopeService getClientScopeService() {
        return clientScopeService;
    }

    public static void setArchiveDeployService(ArchiveDeployService service) {
        archiveDeployService = service;
    }

    public static ArchiveDeployService getArchiveDeployService() {
        return archiveDeployService;
    }

    /**
     * The parameter is any ServiceBase, so the slot type does not check that the module stored is
     * the cloud configuration one.
     */
    public static void setCloudConfigService(ServiceBase service) {
        cloudConfigService = service;
    }

    public static ServiceBase getCloudConfigService() {
        return cloudConfigService;
    }

    public static void setGraphQLConfigService(GraphQLConfigService service) {
        graphQLConfigService = service;
    }

    public static GraphQLConfigService getGraphQLConfigService() {
        return graphQLConfigService;
    }

    public static void setVendorCredentialService(VendorCredentialService service) {
        vendorCredentialService = service;
    }

    public static VendorCredentialService getVendorCredentialService() {
        return vendorCredentialService;
    }

    public static void setJaxRsService(JaxRsService service) {
        jaxRsService = service;
    }

    public static JaxRsService getJaxRsService() {
        return jaxRsService;
    }

    public static void setRegistryService(RegistryService service) {
        registryService = service;
    }

    public static RegistryService getRegistryService() {
        return registryService;
    }

    public static void setSessionStorageService(SessionStorageService service) {
        sessionStorageService = service;
    }

    public static SessionStorageService getSessionStorageService() {
        return sessionStorageService;
    }

    /**
     * The required argument is not consulted. For example, with the slot empty,
     * getSessionStorageService(true) returns null exactly as getSessionStorageService() does, so
     * callers that pass true still need their own null check.
     */
    public static SessionStorageService getSessionStorageService(boolean required) {
        return sessionStorageService;
    }

    public static void setDebuggingService(DebuggingService service) {
        debuggingService = service;
    }

    public static DebuggingService getDebuggingService() {
        return debuggingService;
    }

    public static void setImageService(ImageService service) {
        imageService = service;
    }

    public static ImageService getImageService() {
        return imageService;
    }

    /**
     * This gives the same result as getImageService(): the stored image module, or null if none is
     * set, whatever the flag's value.
     */
    public static ImageService getImageService(boolean required) {
        return imageService;
    }

    public static void setCachingService(CachingService service) {
        cachingService = service;
    }

    public static CachingService getCachingService() {
        return cachingService;
    }

    /**
     * Like the other boolean getters, this returns the slot unchanged. Passing true does not turn
     * an empty slot into an exception.
     */
    public static CachingService getCachingService(boolean required) {
        return cachingService;
    }

    public static void setMailSpoolService(MailSpoolService service) {
        mailSpoolService = service;
    }

    public static MailSpoolService getMailSpoolService() {
        return mailSpoolService;
    }

    public static void setExcelService(ExcelService service) {
        excelService = service;
    }

    public static ExcelService getExcelService() {
        return excelService;
    }

    /**
     * The flag has no effect on the result, so callers cannot rely on it to reject a missing Excel
     * module.
     */
    public static ExcelService getExcelService(boolean required) {
        return excelService;
    }

    public static void setXmlRpcService(XmlRpcService service) {
        xmlRpcService = service;
    }

    public static XmlRpcService getXmlRpcService() {
        return xmlRpcService;
    }

    /**
     * This fills the slot that getNewGraphingService reads; the slot holds a GraphingService.
     */
    public static void setNewGraphingService(GraphingService service) {
        newGraphingService = service;
    }

    public static GraphingService getNewGraphingService() {
        return newGraphingService;
    }

    public static void setLanguageService(LanguageService service) {
        languageService = service;
    }

    public static LanguageService getLanguageService() {
        return languageService;
    }

    /**
     * This returns the same value as getLanguageService(), null included.
     */
    public static LanguageService getLanguageService(boolean required) {
        return languageService;
    }

    public static void setPrintService(PrintService service) {
        printService = service;
    }

    public static PrintService getPrintService() {
        return printService;
    }

    public static void setSolrService(SolrService service) {
        solrService = service;
    }

    public static SolrService getSolrService() {
        return solrService;
    }

    public static void setDocumentService(DocumentService service) {
        documentService = service;
    }

    public static DocumentService getDocumentService() {
        return documentService;
    }

    public static void setPresentationService(PresentationService service) {
        presentationService = service;
    }

    public static PresentationService getPresentationService() {
        return presentationService;
    }

    public static void setEventProcessorService(EventGatewayService service) {
        eventProcessorService = service;
    }

    public static EventGatewayService getEventProcessorService() {
        return eventProcessorService;
    }

    public static void setDotNetService(DotNetService service) {
        dotNetService = service;
    }

    public static DotNetService getDotNetService() {
        return dotNetService;
    }

    public static void setMonitoringService(MonitoringService service) {
        monitoringService = service;
    }

    public static MonitoringService getMonitoringService() {
        return monitoringService;
    }

    /**
     * Storing null here empties the slot, and from then on getMetricsService throws rather than
     * returning null.
     */
    public static void setMetricsService(MetricsService service) {
        metricsService = service;
    }

    /**
     * For example, before setMetricsService runs or after clear(), a call throws
     * ServiceNotAvailableException with the message "Metrics". Once a service is set, it is
     * returned unchanged. Callers therefore need no null check, but they must expect the unchecked
     * exception while no metrics service is registered.
     */
    public static MetricsService getMetricsService() {
        if (metricsService == null) {
            throw new ServiceNotAvailableException("Metrics");
        }
        return metricsService;
    }

    public static void setPDFGService(PDFGService service) {
        pDFGService = service;
    }

    public static PDFGService getPDFGService() {
        return pDFGService;
    }

    public static void setLambdaService(AwsLambdaService service) {
        lambdaService = service;
    }

    public static AwsLambdaService getLambdaService() {
        return lambdaService;
    }

    /**
     * The required flag is ignored here too, so a missing Lambda module comes back as null rather
     * than an error.
     */
    public static AwsLambdaService getLambdaService(boolean required) {
        return lambdaService;
    }

    public static void setComService(COMService service) {
        comService = service;
    }

    public static COMService getComService() {
        return comService;
    }

    public static void setSamlService(SamlService service) {
        samlService = service;
    }

    public static SamlService getSamlService() {
        return samlService;
    }

    public static void setS3Service(S3ModuleService service) {
        s3Service = service;
    }

    public static S3ModuleService getS3Service() {
        return s3Service;
    }

    public static void setStoreService(StoreService service) {
        storeService = service;
    }

    public static StoreService getStoreService() {
        return storeService;
    }

    public static void setAzureBlobService(AzureBlobModuleService service) {
        azureBlobService = service;
    }

    public static AzureBlobModuleService getAzureBlobService() {
        return azureBlobService;
    }

    public static void setPDFService(PDFService service) {
        pDFService = service;
    }

    public static PDFService getPDFService() {
        return pDFService;
    }

    public static void setWebsocketService(WebSocketService service) {
        websocketService = service;
    }

    public static WebSocketService getWebsocketService() {
        return websocketService;
    }

    /**
     * This is the only writer of the ORM slot. The two getORMService overloads read what it
     * stores.
     */
    public static void setOrmService(ORMService service) {
        ormService = service;
    }

    public static ORMService getORMService() {
        return ormService;
    }

    /**
     * This answers exactly as getORMService() does; true does not make an absent ORM module fail.
     */
    public static ORMService getORMService(boolean required) {
        return ormService;
    }

    public static void setOrmSearchService(ORMSearchService service) {
        ormSearchService = service;
    }

    public static ORMSearchService getOrmSearchService() {
        return ormSearchService;
    }

    public static void setApacheDerbyService(ApacheDerbyService service) {
        apacheDerbyService = service;
    }

    public static ApacheDerbyService getApacheDerbyService() {
        return apacheDerbyService;
    }

    public static void setOracleDriverService(OracleDriverService service) {
        oracleDriverService = service;
    }

    public static OracleDriverService getOracleDriverService() {
        return oracleDriverService;
    }

    public static void setMySQLDriverService(MySQLDriverService service) {
        mySQLDriverService = service;
    }

    public static MySQLDriverService getMySQLDriverService() {
        return mySQLDriverService;
    }

    public static void setDb2DriverService(DB2DriverService service) {
        db2DriverService = service;
    }

    public static DB2DriverService getDb2DriverService() {
        return db2DriverService;
    }

    public static void setSybaseDriverService(SybaseDriverService service) {
        sybaseDriverService = service;
    }

    public static SybaseDriverService getSybaseDriverService() {
        return sybaseDriverService;
    }

    public static void setPostgreSQLDriverService(PostgreSQLDriverService service) {
        postgreSQLDriverService = service;
    }

    public static PostgreSQLDriverService getPostgreSQLDriverService() {
        return postgreSQLDriverService;
    }

    public static void setSqlServerDriverService(SQLServerDriverService service) {
        sqlServerDriverService = service;
    }

    public static SQLServerDriverService getSqlServerDriverService() {
        return sqlServerDriverService;
    }

    public static void setSequelinkService(SequeLinkDriverService service) {
        sequelinkService = service;
    }

    public static SequeLinkDriverService getSequelinkService() {
        return sequelinkService;
    }

    /**
     * This is the only driver getter with a boolean, and it returns the same slot as
     * getSequelinkService().
     */
    public static SequeLinkDriverService getSequelinkService(boolean required) {
        return sequelinkService;
    }

    public static void setInformixDriverService(InformixDriverService service) {
        informixDriverService = service;
    }

    public static InformixDriverService getInformixDriverService() {
        return informixDriverService;
    }

    public static void setJadoZoomDriverService(JadoZoomDriverService service) {
        jadoZoomDriverService = service;
    }

    public static JadoZoomDriverService getJadoZoomDriverService() {
        return jadoZoomDriverService;
    }

    public static void setDataSourceService(DataSourceService service) {
        dataSourceService = service;
    }

    public static DataSourceService getDataSourceService() {
        return dataSourceService;
    }

    public static void setCronService(CronService service) {
        cronService = service;
    }

    public static CronService getCronService() {
        return cronService;
    }

    public static void setFTPService(FTPService service) {
        fTPService = service;
    }

    public static FTPService getFTPService() {
        return fTPService;
    }

    /**
     * The getSqsService getter returns what is stored here. The SNS and Service Bus slots that
     * follow use the same pattern with their own interfaces.
     */
    public static void setSqsService(SQSService service) {
        sqsService = service;
    }

    public static SQSService getSqsService() {
        return sqsService;
    }

    public static void setSnsService(SNSService service) {
        snsService = service;
    }

    public static SNSService getSnsService() {
        return snsService;
    }

    public static void setServiceBusService(ServiceBusService service) {
        serviceBusService = service;
    }

    public static ServiceBusService getServiceBusService() {
        return serviceBusService;
    }

    public static void setDynamoDBService(DynamoDBService service) {
        dynamoDBService = service;
    }

    public static DynamoDBService getDynamoDBService() {
        return dynamoDBService;
    }

    public static void setFirestoreService(FirestoreService service) {
        firestoreService = service;
    }

    public static FirestoreService getFirestoreService() {
        return firestoreService;
    }

    public static void setPubSubService(PubSubService service) {
        pubSubService = service;
    }

    public static PubSubService getPubSubService() {
        return pubSubService;
    }

    /**
     * This returns the Pub/Sub slot whether the flag is true or false.
     */
    public static PubSubService getPubSubService(boolean required) {
        return pubSubService;
    }

    public static void setStorageService(StorageService service) {
        storageService = service;
    }

    public static StorageService getStorageService() {
        return storageService;
    }

    /**
     * The boolean is not read, so the result matches getStorageService(), null while the slot is
     * empty.
     */
    public static StorageService getStorageService(boolean required) {
        return storageService;
    }

    public static void setReportService(ReportService service) {
        reportService = service;
    }

    public static ReportService getReportService() {
        return reportService;
    }

    public static void setGraphQLClientService(GraphQLClientService service) {
        graphQLClientService = service;
    }

    public static GraphQLClientService getGraphQLClientService() {
        return graphQLClientService;
    }

    public static void setCorbaService(CorbaService service) {
        corbaService = service;
    }

    public static CorbaService getCorbaService() {
        return corbaService;
    }

    /**
     * This reports the private flag, which starts false.
     */
    public static boolean isFiddleServiceEnabled() {
        return fiddleServiceEnabled;
    }

    /** Forgets every service (at stop). */
    public static void clear() {
        // Only references are dropped. No module's stop() is called here, so a module that is
        // still running keeps running with no slot pointing at it. Each assignment is independent,
        // so their order has no effect.
        loggingService = null;
        lambdaXRayService = null;
        licenseService = null;
        securityService = null;
        schedulerService = null;
        watchService = null;
        noSQLService = null;
        runtimeService = null;
        clientScopeService = null;
        archiveDeployService = null;
        cloudConfigService = null;
        graphQLConfigService = null;
        vendorCredentialService = null;
        jaxRsService = null;
        registryService = null;
        // The session storage slot is emptied like the others, so both of its getters return null
        // afterwards.
        sessionStorageService = null;
        debuggingService = null;
        imageService = null;
        cachingService = null;
        mailSpoolService = null;
        excelService = null;
        xmlRpcService = null;
        newGraphingService = null;
        languageService = null;
        printService = null;
        solrService = null;
        documentService = null;
        presentationService = null;
        eventProcessorService = null;
        dotNetService = null;
        monitoringService = null;
        // Once this slot is null, getMetricsService throws ServiceNotAvailableException again
        // instead of handing out the previous service.
        metricsService = null;
        pDFGService = null;
        lambdaService = null;
        comService = null;
        samlService = null;
        s3Service = null;
        storeService = null;
        azureBlobService = null;
        pDFService = null;
        websocketService = null;
        ormService = null;
        ormSearchService = null;
        apacheDerbyService = null;
        oracleDriverService = null;
        mySQLDriverService = null;
        db2DriverService = null;
        sybaseDriverService = null;
        postgreSQLDriverService = null;
        sqlServerDriverService = null;
        sequelinkService = null;
        informixDriverService = null;
        jadoZoomDriverService = null;
        dataSourceService = null;
        cronService = null;
        fTPService = null;
        sqsService = null;
        snsService = null;
        serviceBusService = null;
        dynamoDBService = null;
        firestoreService = null;
        pubSubService = null;
        storageService = null;
        reportService = null;
        graphQLClientService = null;
        // This is the last of the slot fields. Any new slot needs a line here as well as a field
        // and accessors; otherwise it survives a clear().
        corbaService = null;
        // The public Ajax flag is reset together with the slots, so code that runs after a stop
        // reads false until something sets it again.
        isAjaxEnabled = false;
    }
}
