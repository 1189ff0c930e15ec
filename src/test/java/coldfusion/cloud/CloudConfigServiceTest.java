/*
 * Starts a server per test, registers the vendor modules with ServiceFactory, and drives the cloud
 * configuration service through adding, changing, deleting and reading configurations. A restart
 * stops and starts the web application context over the same root, so whatever survives it was
 * read back from lib/neo-cloud-config.xml. After each restart the modules are registered again and
 * the service is fetched anew. Errors are checked by exception type and exact message.
 */
package coldfusion.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.aws.AwsLambdaServiceImpl;
import coldfusion.cloud.aws.DynamoDBServiceImpl;
import coldfusion.cloud.aws.S3ModuleServiceImpl;
import coldfusion.cloud.aws.SNSServiceImpl;
import coldfusion.cloud.aws.SQSServiceImpl;
import coldfusion.cloud.azure.AzureBlobModuleServiceImpl;
import coldfusion.cloud.azure.ServiceBusServiceImpl;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.config.CloudConfigService;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.FirestoreServiceImpl;
import coldfusion.cloud.gcp.PubSubServiceImpl;
import coldfusion.cloud.gcp.StorageServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.test.WebAppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The cloud configuration service of the started server keeps configurations by alias in
 * lib/neo-cloud-config.xml, turns them into the typed configurations of the vendor modules, and
 * answers lookups and bad configurations with its errors.
 */
class CloudConfigServiceTest {

    /** The vendor modules, registered as the server's start registers them once their bundles run. */
    private static CloudConfigService startedWithModules() {
        // One module is registered per vendor service, and the service is fetched only after all
        // ten are registered.
        ServiceFactory.setS3Service(new S3ModuleServiceImpl());
        ServiceFactory.setSnsService(new SNSServiceImpl());
        ServiceFactory.setSqsService(new SQSServiceImpl());
        ServiceFactory.setDynamoDBService(new DynamoDBServiceImpl());
        ServiceFactory.setLambdaService(new AwsLambdaServiceImpl());
        ServiceFactory.setServiceBusService(new ServiceBusServiceImpl());
        ServiceFactory.setAzureBlobService(new AzureBlobModuleServiceImpl());
        ServiceFactory.setPubSubService(new PubSubServiceImpl());
        ServiceFactory.setStorageService(new StorageServiceImpl());
        ServiceFactory.setFirestoreService(new FirestoreServiceImpl());
        return (CloudConfigService) ServiceFactory.getCloudConfigService();
    }

    /** Stops and starts the web application, and with it the server, over the same server root. */
    private static CloudConfigService restarted(WebAppServer web) throws Exception {
        // Stopping and starting the context drops the configurations held in memory, so later
        // reads come from the saved file.
        web.getContext().stop();
        web.getContext().start();
        // The new start needs the modules registered again, as the first start did.
        return startedWithModules();
    }

    /**
     * Arguments alternate name and value, so struct("a", 1, "b", 2) gives a→1 and b→2; an odd
     * count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static Struct struct(Object... nameValuePairs) {
        Struct s = new Struct();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            s.put(nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return s;
    }

    @Test
    void aConfigurationIsStoredChangedAndDeletedAcrossRestarts() throws Exception {
        try (WebAppServer web = new WebAppServer().start()) {
            File file = new File(web.getServerRoot(), "lib/neo-cloud-config.xml");
            CloudConfigService configs = startedWithModules();
            // endpoint is given as null to check that a null value survives storage.
            configs.addConfigData(struct("alias", "files", "serviceName", "s3", "numRetries", 3,
                    "credentials", struct("region", "eu-west-1", "accessKeyId", "key"), "endpoint", null));
            // The add itself writes the file, before any restart.
            assertTrue(Files.readString(file.toPath()).contains("eu-west-1"));

            configs = restarted(web);
            Struct files = configs.getConfigData("files");
            // The service name comes back upper-cased: s3 as S3.
            assertEquals("S3", files.get("serviceName"));
            assertEquals(3, files.get("numRetries"));
            assertEquals("eu-west-1", ((Map) files.get("credentials")).get("region"));
            assertTrue(files.containsKey("endpoint"));
            assertNull(files.get("endpoint"));

            // a stored configuration that holds a null value can be changed
            configs.modifyConfigData("files", struct("numRetries", 5, "credentials", struct("region", "us-east-1")));
            configs = restarted(web);
            files = configs.getConfigData("files");
            assertEquals(5, files.get("numRetries"));
            assertEquals("us-east-1", ((Map) files.get("credentials")).get("region"));
            assertEquals("key", ((Map) files.get("credentials")).get("accessKeyId"));
            // The typed configuration built from the stored data shows the change too.
            assertEquals(5, configs.getConfig("files").getMaxNumberOfRetries());

            configs.deleteConfigData("files");
            // The alias is gone from the file, not only from memory.
            assertFalse(Files.readString(file.toPath()).contains("files"));
            configs = restarted(web);
            assertEquals(0, configs.getAllConfigData().size());
        }
    }

    @Test
    void eachServiceGivesItsVendorsTypedConfiguration() throws Exception {
        // The expected configuration class for each service name.
        Map<CloudServiceName, Class<?>> typed = Map.of(
                CloudServiceName.S3, coldfusion.cloud.aws.S3ServiceConfig.class,
                CloudServiceName.SNS, coldfusion.cloud.aws.SNSServiceConfig.class,
                CloudServiceName.SQS, coldfusion.cloud.aws.SQSServiceConfig.class,
                CloudServiceName.DYNAMODB, coldfusion.cloud.aws.DynamoDBConfig.class,
                CloudServiceName.LAMBDA, coldfusion.cloud.aws.LambdaServiceConfig.class,
                CloudServiceName.SERVICE_BUS, coldfusion.cloud.azure.ServiceBusConfig.class,
                CloudServiceName.AZURE_BLOB, coldfusion.cloud.azure.AzureBlobServiceConfig.class,
                CloudServiceName.PUBSUB, coldfusion.cloud.gcp.PubSubConfig.class,
                CloudServiceName.STORAGE, coldfusion.cloud.gcp.StorageConfig.class,
                CloudServiceName.FIRESTORE, coldfusion.cloud.gcp.FirestoreConfig.class);
        try (WebAppServer web = new WebAppServer().start()) {
            CloudConfigService configs = startedWithModules();
            for (CloudServiceName name : CloudServiceName.values()) {
                // Each alias is "my" plus the service name; serviceName is the lower-case enum
                // name, and numRetries is a string that the typed configuration reads as 2.
                configs.addConfigData(struct("alias", "my" + name, "serviceName", name.name().toLowerCase(), "numRetries", "2"));
            }
            configs = restarted(web);
            // After the restart there is one stored configuration per service name.
            assertEquals(CloudServiceName.values().length, configs.getAllConfigData().size());
            for (CloudServiceName name : CloudServiceName.values()) {
                AbstractCloudConfig config = configs.getConfig("my" + name);
                // assertSame compares exact classes, so a subclass would not pass.
                assertSame(typed.get(name), config.getClass());
                assertEquals("my" + name, config.getConfigAlias());
                assertEquals(2, config.getMaxNumberOfRetries());
            }
        }
    }

    @Test
    void unknownAliasesAndServiceNamesAreRefused() throws Exception {
        try (WebAppServer web = new WebAppServer().start()) {
            CloudConfigService configs = startedWithModules();
            assertEquals(0, configs.getAllConfigData().size());
            // The exception carries the missing alias as a field.
            assertEquals("nosuch", assertThrows(CloudConfigService.ConfigDoesNotExistException.class,
                    () -> configs.getConfigData("nosuch")).configAlias);
            assertThrows(CloudConfigService.ConfigDoesNotExistException.class, () -> configs.deleteConfigData("nosuch"));
            assertThrows(CloudConfigService.ConfigDoesNotExistException.class,
                    () -> configs.modifyConfigData("nosuch", struct("numRetries", 1)));
            // getConfig answers an unknown or null alias with ValidationException, not
            // ConfigDoesNotExistException.
            assertThrows(ValidationException.class, () -> configs.getConfig("nosuch"));
            assertThrows(ValidationException.class, () -> configs.getConfig(null));

            Struct config = struct("alias", "files", "serviceName", "floppy");
            // The unknown name is reported upper-cased: floppy as FLOPPY.
            assertEquals("Unknown cloud service name: FLOPPY.",
                    assertThrows(ValidationException.class, () -> configs.transformToCloudConfig(config)).getMessage());
            Struct noName = struct("alias", "files");
            // A configuration without serviceName is refused, and only the RuntimeException type
            // is checked.
            assertThrows(RuntimeException.class, () -> configs.addConfigData(noName));
            assertEquals("The cloud service configuration is empty.",
                    assertThrows(ValidationException.class, () -> configs.transformToCloudConfig(new Struct())).getMessage());
            // The null old alias is reported even though the config itself is invalid, so that
            // check comes first.
            assertEquals("oldAlias is null.",
                    assertThrows(ValidationException.class, () -> configs.modifyConfigData(null, config)).getMessage());
        }
    }

    @Test
    void aMissingAliasIsNamedInTheMessage() throws Exception {
        try (WebAppServer web = new WebAppServer().start()) {
            CloudConfigService configs = startedWithModules();
            String message = "No cloud service configuration has the alias nosuch.";
            // All three calls report the same text for the same missing alias.
            assertEquals(message, assertThrows(CloudConfigService.ConfigDoesNotExistException.class,
                    () -> configs.getConfigData("nosuch")).getMessage());
            assertEquals(message, assertThrows(CloudConfigService.ConfigDoesNotExistException.class,
                    () -> configs.deleteConfigData("nosuch")).getMessage());
            assertEquals(message, assertThrows(CloudConfigService.ConfigDoesNotExistException.class,
                    () -> configs.modifyConfigData("nosuch", struct("numRetries", 1))).getMessage());
        }
    }

    @Test
    void badConfigurationsAndChangesAreRefusedAndLeaveTheStoredOneAsItWas() throws Exception {
        try (WebAppServer web = new WebAppServer().start()) {
            CloudConfigService configs = startedWithModules();
            assertEquals("alias is required.", assertThrows(ValidationException.class,
                    () -> configs.addConfigData(struct("serviceName", "sqs"))).getMessage());
            configs.addConfigData(struct("alias", "queue", "serviceName", "sqs", "credentials", struct("region", "eu-west-1")));
            // Aliases clash regardless of case, so QUEUE matches queue; the message names the
            // alias as given.
            assertEquals("QUEUE alias already exists.", assertThrows(ValidationException.class,
                    () -> configs.addConfigData(struct("alias", "QUEUE", "serviceName", "sns"))).getMessage());

            // the module's field name is told as the user's
            assertEquals("numRetries must be a whole number: many.", assertThrows(ValidationException.class,
                    () -> configs.modifyConfigData("queue", struct("numRetries", "many", "credentials", struct("region", "us-east-1")))).getMessage());
            assertEquals("eu-west-1", ((Map) configs.getConfigData("queue").get("credentials")).get("region"));
            assertEquals("config struct is null",
                    assertThrows(ValidationException.class, () -> configs.modifyConfigData("queue", null)).getMessage());
            // modifyConfigData does not rename a configuration.
            assertThrows(ValidationException.class, () -> configs.modifyConfigData("queue", struct("alias", "other")));
            // Still only queue, so none of the refused calls added anything.
            assertEquals(1, configs.getAllConfigData().size());
        }
    }

    @Test
    void aConfigurationThatCannotBeStoredIsNotKept() throws Exception {
        try (WebAppServer web = new WebAppServer().start()) {
            CloudConfigService configs = startedWithModules();
            File file = new File(web.getServerRoot(), "lib/neo-cloud-config.xml");
            // A directory where the file belongs makes every save fail.
            file.delete();
            file.mkdir();
            // A failed save leaves the configuration out of memory too.
            assertThrows(RuntimeException.class, () -> configs.addConfigData(struct("alias", "files", "serviceName", "s3")));
            assertEquals(0, configs.getAllConfigData().size());
            // With the directory removed, saving works again.
            file.delete();
            configs.addConfigData(struct("alias", "files", "serviceName", "s3", "numRetries", 1));
            assertEquals(1, configs.getAllConfigData().size());
            file.delete();
            file.mkdir();
            // A failed modify leaves the stored value at 1, and a failed delete keeps the
            // configuration.
            assertThrows(RuntimeException.class, () -> configs.modifyConfigData("files", struct("numRetries", 2)));
            assertEquals(1, configs.getConfigData("files").get("numRetries"));
            assertThrows(RuntimeException.class, () -> configs.deleteConfigData("files"));
            assertEquals(1, configs.getAllConfigData().size());
        }
    }
}
