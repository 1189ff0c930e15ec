/*
 * Keeps a persisted map of cloud service configurations keyed by alias, loaded from a file and
 * written back through the ServiceBase serialization methods after each change. load must run
 * before any other method, because configSetting stays null until then. Add, modify and delete
 * first change the in-memory map, then call store with the key, new value and old value, and put
 * the previous entry back if storing throws. transformToCloudConfig turns a struct into a typed
 * config chosen by its serviceName, using the matching service from ServiceFactory, and it doubles
 * as the validation step for add and modify. fromApplicationScope reads a config from the current
 * application's settings instead of the stored map.
 */
package coldfusion.cloud.config;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.VendorCredentialService;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.RB;
import coldfusion.util.StructUtil;
import coldfusion.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;

public class CloudConfigService extends ServiceBase implements Observer, StructUtil {

    ValidatorFiller filler = ValidatorFiller.INSTANCE;

    /**
     * Set by the constructor and replaced by its canonical form in load before the first
     * deserialize.
     */
    private File cloudConfigFile;
    /**
     * Maps each alias to its config map; null until load has run.
     */
    private ConfigMap configSetting;
    private static final String CLOUD_SERVICE_CONFIG_LIST_KEY = "CLOUDSERVICECONFIG";
    private static final String ALIAS_KEY = "ALIAS";

    public CloudConfigService(File cloudConfigFile) {
        this.cloudConfigFile = cloudConfigFile;
    }

    /*
     * Add new configuration to the configSetting map
     */
    public void addConfigData(Object o) {
        // Any argument that is not a ConfigMap fails here with a ClassCastException; the entries
        // are copied into a Struct and the Struct overload does the work.
        ConfigMap c = (ConfigMap) o;
        Struct s = new Struct();
        s.putAll(c);
        this.addConfigData(s);
    }

    /**
     * The caller's struct is never stored or modified: the duplicate is validated, has its
     * serviceName upper-cased in place by transformToCloudConfig, and is then stored under the
     * alias that the config reports.
     */
    public void addConfigData(Struct struct) {
        if (!struct.containsKey("serviceName")) {
            throw new RuntimeException("serviceName field not present");
        }
        // copy through clonable for preserving case of keys
        Struct structCopy = null;
        try {
            structCopy = (Struct) struct.duplicate();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to make a copy of Struct!");
        }
        AbstractCloudConfig cloudConfig = transformToCloudConfig(structCopy);
        // A duplicate alias is rejected before the map or the file is touched.
        if (configSetting.containsKey(cloudConfig.getConfigAlias())) {
            throw new ValidationException(cloudConfig.getConfigAlias() + " alias already exists.");
        }
        configSetting.put(cloudConfig.getConfigAlias(), structCopy);
        // If persisting fails the new entry is removed again; a checked ServiceException is
        // wrapped in ServiceRuntimeException because this method declares none.
        try {
            this.store(cloudConfig.getConfigAlias(), structCopy, null);
        } catch (ServiceException | RuntimeException e) {
            configSetting.remove(cloudConfig.getConfigAlias());
            throw e instanceof RuntimeException ? (RuntimeException) e : new ServiceRuntimeException(e);
        }
    }

    /**
     * Each non-null stored map is copied into a new Struct, so callers get a list they can change
     * without replacing entries in configSetting.
     */
    public List<Struct> getAllConfigData() {
        Collection<Map> cloudConfigs = configSetting.values();
        return cloudConfigs.stream().filter(Objects::nonNull).map(map -> {
            Struct struct = new Struct();
            struct.putAll(map);
            return struct;
        }).collect(Collectors.toList());
    }

    /**
     * The entry is removed before store runs so the written file no longer holds it; the removed
     * value goes to store as oldValue and is put back if storing throws.
     */
    public void deleteConfigData(String alias) throws ServiceException {
        if (!configSetting.containsKey(alias)) {
            throw new ConfigDoesNotExistException(alias);
        }
        Object copy = configSetting.get(alias);
        configSetting.remove(alias);
        try {
            this.store(alias, null, copy);
        } catch (ServiceException | RuntimeException e) {
            configSetting.put(alias, copy);
            throw e;
        }
    }

    /**
     * An unknown alias and an alias mapped to null both raise ConfigDoesNotExistException.
     */
    public Struct getConfigData(String alias) {
        Map map = (Map) configSetting.get(alias);
        if (map == null) {
            throw new ConfigDoesNotExistException(alias);
        }
        Struct struct = new Struct();
        struct.putAll(map);
        return struct;
    }

    /**
     * Unlike getConfigData, a null or unknown alias gives a ValidationException with a localized
     * message.
     */
    public AbstractCloudConfig getConfig(String alias) {
        if (Objects.nonNull(alias) && configSetting.containsKey(alias))
            return transformToCloudConfig(getConfigData(alias));
        else throw new ValidationException(RB.getString(CloudConfigService.class, "invalidCloudConfigAlias"));
    }

    /**
     * Merges the given fields onto the stored config for oldAlias and keeps that alias. Nothing in
     * the map changes until the merged struct has passed transformToCloudConfig.
     */
    public void modifyConfigData(String oldAlias, Struct struct) throws ServiceException {

        if (Objects.isNull(oldAlias)) {
            throw new ValidationException("oldAlias is null.");
        }
        if (Objects.isNull(struct))
            throw new ValidationException("config struct is null");
        if (!configSetting.containsKey(oldAlias)) {
            throw new ConfigDoesNotExistException(oldAlias);
        }
        if (struct.containsKey("alias"))
            throw new ValidationException("Alias cannot be modified once created. Please create configuration with a new alias");
        Struct oldStruct = (Struct) this.getConfigData(oldAlias).deepClone(true);              // alias fetching must not return ConfigMap as case handled key set return changed value in cloudConfig
        Struct oldStructCopy = new Struct();
        // Second independent clone keeps the unmodified config, because oldStruct is about to be
        // changed by the merge.
        oldStructCopy.putAll((Struct) oldStruct.deepClone(true));

        // Example: stored {region:"x", creds:{key:"a"}} with new {creds:{key:"b"}} gives
        // {region:"x", creds:{key:"b"}}, with fields absent from the new struct kept.
        replaceOldValues(oldStruct, struct);
        AbstractCloudConfig cloudConfig = transformToCloudConfig(oldStruct);
        // Forces the key back to oldAlias whatever alias the service config derives from the
        // merged struct.
        cloudConfig.setConfigAlias(oldAlias);
        Object stored = configSetting.get(oldAlias);
        // Stored as a plain HashMap built key by key from caseHandledKeySet, so the keys keep the
        // case they were written with.
        configSetting.put(cloudConfig.getConfigAlias(), oldStruct.caseHandledKeySet().stream().collect(HashMap::new, (map, key) -> map.put(key, oldStruct.get(key)), HashMap::putAll));
        try {
            // store gets only the changed fields as its value and the full previous config as
            // oldValue.
            this.store(cloudConfig.getConfigAlias(), struct, oldStructCopy);
        } catch (ServiceException | RuntimeException e) {
            // Puts back the exact object that was stored before, not a rebuilt copy.
            configSetting.put(oldAlias, stored);
            throw e;
        }

    }

    /*
     * fetch the configSetting from the config file to start the service
     */
    public void load() throws ServiceException {
        // Any failure, including one while resolving the path or reading the file, is wrapped in a
        // ServiceException; a file that deserializes to null starts an empty map named
        // "cloudConfig".
        try {
            cloudConfigFile = Utils.getCanonicalFile(cloudConfigFile);
            configSetting = (ConfigMap) deserialize(cloudConfigFile);
            if (configSetting == null)
                configSetting = new ConfigMap(this, "cloudConfig");
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Builds the inherited rb map lazily on first call and returns the same instance afterwards.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("cloudConfig.formats", "coldfusion.server.MapFormatter");
            rb.put("cloudConfig.value", "");
        }
        return rb;
    }

    @Override
    public void update(Observable o, Object arg) {
    }

    /*
       ############# Persisting or serializing the configurations #############
     */

    @Override
    public void store(boolean broadcast) throws ServiceException {
        // Null key, value and old value describe a full store with no single changed entry.
        store(null, null, null, broadcast); // calls the below store method fn with nulls.
    }

    /**
     * Single-entry changes are always stored with broadcast enabled.
     */
    public void store(Object key, Object value, Object oldValue) throws ServiceException {
        store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        // Using the ServiceBase methods for serializing the configs to the config file
        serialize(configSetting, cloudConfigFile, broadcast, key, value, oldValue);
    }

    public void store() {
        serialize(configSetting, cloudConfigFile);
    }

    /**
     * A blank or whitespace-only alias is rejected; with no application scope, or no entry in the
     * CLOUDSERVICECONFIG list whose ALIAS matches, the result is null rather than an exception.
     */
    public AbstractCloudConfig fromApplicationScope(String alias) {
        if (alias.trim().isEmpty()) {
            throw new ValidationException(RB.getString(VendorCredentialService.class, "emptyServiceConfigAlias"));
        }
        Struct struct = null;
        ApplicationScope appScope = (ApplicationScope) FusionContext.getApplicationScope();
        if (appScope == null) {
            return null;
        }
        List cloudServiceConfig = (List) appScope.getApplicationSettingsMap().get(CLOUD_SERVICE_CONFIG_LIST_KEY);
        struct = getStructFromList(cloudServiceConfig, ALIAS_KEY, alias);
        if (struct != null) {
            return transformToCloudConfig(struct);
        }
        return null;
    }

    /**
     * Mutates the given struct by writing back the upper-cased serviceName. Example: serviceName
     * "s3" becomes "S3", resolves to CloudServiceName.S3 and is handed to the S3 service to build
     * its config.
     */
    public AbstractCloudConfig transformToCloudConfig(Struct struct) {
        if (struct.isEmpty())
            throw new ValidationException(RB.getString(CloudConfigService.class, "emptyCloudConfigStruct"));
        String serName = (String) struct.get("serviceName");
        if (serName == null)
            throw new ValidationException(RB.getString(CloudConfigService.class, "serviceNameAbsentInStruct"));
        serName = serName.toUpperCase();
        struct.put("serviceName",serName);
        CloudServiceName serviceName;
        try {
            serviceName = CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(serName).toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(RB.getString(CloudConfigService.class, "invalidServiceName",
                    (serName != null && serName.length() > 0) ? serName : "empty"));
        }

        try {
            switch (serviceName) {
                case S3:
                    return ServiceFactory.getS3Service().getServiceConfig(struct);
                case SNS:
                    return ServiceFactory.getSnsService().getSNSServiceConfig(struct);
                case SQS:
                    return ServiceFactory.getSqsService().getSQSServiceConfig(struct);
                case DYNAMODB:
                    return ServiceFactory.getDynamoDBService().getDynamoDBConfig(struct);
                case LAMBDA:
                    return ServiceFactory.getLambdaService(true).getLambdaServiceConfig(struct);
                case SERVICE_BUS:
                    return ServiceFactory.getServiceBusService().getServiceBusConfig(struct);
                case AZURE_BLOB:
                    return ServiceFactory.getAzureBlobService().getServiceConfig(struct);
                case PUBSUB:
                    return ServiceFactory.getPubSubService(true).getPubSubConfig(struct);
                case STORAGE:
                    return ServiceFactory.getStorageService(true).getStorageConfig(struct);
                case FIRESTORE:
                    return ServiceFactory.getFirestoreService().getFirestoreConfig(struct);
                // Reached for any CloudServiceName constant without its own case above.
                default:
                    throw new ValidationException(serviceName.name() + " : is not configured with CloudConfigService");
            }
        } catch (IllegalArgumentException ex) { // replaces the internal field name in the message with the user-facing one
            // Example: a message "maxNumberOfRetries must be positive" is rethrown as "numRetries
            // must be positive".
            String expMsg = ex.getMessage();
            if (expMsg.contains("maxNumberOfRetries")){
                expMsg = expMsg.replace("maxNumberOfRetries","numRetries");
            }
            throw new ValidationException(expMsg);
        }
    }

    /**
     * Recursively merges newMap into oldMap: a non-map old value is replaced even by a map, a map
     * old value needs a map new value and is merged into, keys only in newMap are added, and keys
     * only in oldMap stay.
     */
    public void replaceOldValues(Map oldMap, Map newMap){
        Iterator<Map.Entry<String,Object>> itr = newMap.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String,Object> entry = itr.next();
            String newKey = entry.getKey();
            if(oldMap.containsKey(newKey)){
                Object oldVal = oldMap.get(newKey);
                if(!(oldVal instanceof Map)){
                    oldMap.replace(newKey,entry.getValue());
                }else if(!(entry.getValue() instanceof Map)){
                    throw new ValidationException(newKey + " must be a struct.");
                }else {
                    replaceOldValues((Map) oldVal,(Map) entry.getValue());
                }
            }else{
                oldMap.put(newKey,entry.getValue());
            }
        }
    }
    /**
     * Non-static inner class, so an instance needs an enclosing CloudConfigService; configAlias
     * names the missing entry.
     */
    public class ConfigDoesNotExistException extends ApplicationException {

        public String configAlias;

        public ConfigDoesNotExistException(String configAlias) {
            this.configAlias = configAlias;
        }
    }

}
