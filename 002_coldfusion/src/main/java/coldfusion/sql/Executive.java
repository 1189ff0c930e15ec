/*
 * Keeps the data-source configuration, runs SQL against JDBC connections, and caches query
 * results. load() reads two serialized files: the drivers file holds driver definitions, default
 * query rules and a driver-version map, and the data-source file holds the data sources and the
 * cache limit. It registers each data source with DataSourceFactory and then makes this object the
 * listener of those ConfigMaps, so an edit calls mapModified, which re-registers the entry and has
 * store() write both files back. executeQuery and executeCall resolve a DataSourceDef, check that
 * the SQL is allowed, apply client info, and run the statement, turning its results into Table
 * objects through getRowSet or getRowSets. Cached results go to the internal LRU caches or to the
 * generic cache, depending on the application's settings. Seed changes from PasswordUtils arrive
 * through update() and re-encrypt the stored passwords.
 */
package coldfusion.sql;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.Configuration;
import coldfusion.osgi.services.JadoZoomDriverService;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFNumber;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Struct;
import coldfusion.security.UserUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.MetricsService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.util.LruCache;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

public class Executive extends ServiceBase implements DataSourceService, Observer {
   protected TwoFishCryptor cryptor = new TwoFishCryptor();

   /**
    * Fallback seed passed as the third argument to reEncryptForSM, and used by
    * reEncryptPasswordForMigration in place of a missing old seed when PasswordUtils.isAESS is
    * false for the given version.
    */
   private static final String OLDSEEDVAL = "OLD_SEED_PLACEHOLDER";
   /**
    * Key of the cache limit inside max_cache. load reads the same literal directly, and
    * getResourceBundle declares it under "maxcachecount.keys", so all three spellings must stay in
    * step.
    */
   static final String MAX_CACHE_COUNT = "maxcachecount";
   /**
    * Read once when the class loads and false unless the system property says "true". When it is
    * set and the statement is a SQL Server one, getRowSet moves past update counts to look for a
    * later result set.
    */
   static final boolean MSSQL_OSS_MULTIPLERESULTSSET = Boolean.parseBoolean(
           System.getProperty("coldfusion.jdbc.mssql.multi_resultset.supported", "false")
   );

   /**
    * Platform line separator, used by findSqlKeyword as one of the token delimiters. On Windows it
    * is "\r\n", so a lone "\n" is not matched there.
    */
   private static final String br = System.getProperty("line.separator");

   // Absolute path to CF root dir; the db directory lives beneath it.
   private String _rootDir;

   /**
    * Serialized vector of [drivers, defaults, driver-version map]. store writes it in this order,
    * and load reads it back by index.
    */
   private File driversfile;
   /**
    * Serialized vector of [data sources, max_cache], in the order that load reads and store
    * writes.
    */
   private File datasourcefile;
   private ConfigMap drivers;
   /**
    * Live map from data-source name to its ConfigMap, with the password still encrypted. From the
    * end of load() on, this object is its listener.
    */
   private ConfigMap datasources;
   // defaults - available supported queries
   private ConfigMap defaults;
   /**
    * Holds the cache limit under MAX_CACHE_COUNT. It is also the second element written to the
    * data-source file.
    */
   private ConfigMap max_cache;
   private ConfigMap adobe_driver_version;
   /**
    * Current encryption seed, replaced by update() when PasswordUtils announces a new one. getSeed
    * falls back to PasswordUtils while it is unset.
    */
   private String seed;
   /**
    * Used only when the coldfusion.migrate.dsnloadonce property is set. It survives across store()
    * calls, and a name is copied into it only the first time store sees that name.
    */
   private ConfigMap copy;
   /**
    * Written by each executeCall from the bean's class name and read by getRowSets during the same
    * call to detect PostgreSQL ref cursors.
    */
   private String vendorClassName;
   /**
    * Maps the int hash passed to setCachedQuery to the application, id and region of an entry held
    * in the generic cache. It is created on first use and read by removal, listing and purging.
    */
   private Map<Integer, CacheDetails> cachedQueryMap;

   public class DataSourceAccessDeniedException extends coldfusion.runtime.ApplicationException {
	private static final long serialVersionUID = 1L;
	public String dsn;

	public DataSourceAccessDeniedException(String dsn) {
	    this.dsn = dsn;
	}
   }
    
    /**
     * Wraps any failure from setupClientInfo other than UnsupportedOperationException, so callers
     * can tell a driver error apart from missing JDBC 4 support.
     */
    public class ClientInfoException extends coldfusion.runtime.DatabaseException {
        private static final long serialVersionUID = 1L;
        public ClientInfoException(Throwable ex){
            super(ex);
        }
    }

   /**
    * executeQuery splits restricted SQL on this character before checking each statement's
    * keyword. A semicolon inside a string literal also splits.
    */
   private static final String SEMICOLON = ";";

   /**
    * Last Executive constructed, returned by getInstance. It is set in the constructor, so a
    * second construction replaces it.
    */
   private static Executive instance = null;

   /**
    * Only records the paths and registers both files for watching. Nothing is read until load()
    * runs.
    */
   public Executive(File driversfile, File datasourcefile, String rootDir) {
      this.driversfile = driversfile;
      this.datasourcefile = datasourcefile;
      _rootDir = rootDir;
   	  setEnableWatch(true);
   	  setWatchFile(driversfile);
      setWatchFile(datasourcefile);     
      instance = this;
   }

   /**
    * The observer and delayed-store registrations happen only on first load, so a reload through
    * start() does not subscribe to seed notifications a second time.
    */
   public void start() throws ServiceException {
      super.start();
      if(isFirstLoad()) {
    	  PasswordUtils.getInstance().addObserver(this);
		  CentralConfigClientUtil.delayStore(this);
      }
   }
   /**
    * Returns the datasource map that includes encrypted passwords.
    * Requires an RDS-authenticated request or an administrator login.
    * returns a map of data sources keyed on data source name.
    * The data source is stored as a separate ConfigMap.
    */
   public Map getDatasources() {
      // A request that is not RDS-authenticated must pass authenticateAdmin, which is expected to
      // throw on failure. The live field is returned, so edits made through it reach the listener
      // callbacks below.
      if (!coldfusion.rds.RdsServlet.getAuthenticated())
         ServiceFactory.getSecurityService().authenticateAdmin();
      return datasources;
   }
   
   /**
    * Returns the datasource map that includes re-encrypted passwords with new seed
    */
   public Map getSMDatasources() {
	      // Same authentication rule as getDatasources.
	      if (!coldfusion.rds.RdsServlet.getAuthenticated()){
	         ServiceFactory.getSecurityService().authenticateAdmin();
	      }
		ConfigMap copy;
		try {
			// Works on a duplicate of the map. If duplicating throws IllegalAccessException, it
			// falls back to the field itself.
			copy = (ConfigMap)ConfigMap.toConfigMap(datasources.duplicate(null));
		} catch (IllegalAccessException e1) {
			copy = this.datasources;
		}
		// Each entry's password is re-encrypted with reEncryptForSM from the current seed. A
		// failure for one entry is logged, and that entry keeps its previous password while the
		// loop moves on.
		synchronized (copy) {
			Iterator<String> i = copy.keySet().iterator();
			while (i.hasNext()) {
				String dsn = null;
				try {
					dsn = i.next();
					ConfigMap ds = (ConfigMap)copy.get(dsn);
	    		  	try {
	    		  		String oldPass = (String)ds.get("password");
	    		  		
	    				ds.put("password", PasswordUtils.reEncryptForSM(oldPass, this.seed, this.OLDSEEDVAL ));
	    			} catch (Exception e) {
	    				CFLogs.SERVER_LOG.error(e);
	    			}
	    		} catch (Exception se) {
	    			CFLogs.SERVER_LOG.warn("Datasource Exception in Encryption with new Seed: "+ dsn, se);
	    		}
			}
		}
		return copy;
	}
   /**
    * Returns the jdbc driver map.
    */
   public Map getDrivers() {
      return drivers;
   }
   /**
    * Returns the default queries map.
    */
   public Map getDefaults() {
      return defaults;
   }
   /**
    * Sets the default queries map.
    */
   public void setDefaults(Map defs) {
      // A map that is not a ConfigMap fails the cast with ClassCastException. The write that
      // follows saves both files, and any failure is rethrown unchecked.
      defaults = (ConfigMap)defs;
      try {
         store();
      }
      catch (Exception ex)
         { throw new ServiceRuntimeException(ex); }
   }
   /**
    * Returns a list of data source names.
    */
   public List getNames() {
      // Names come from the DataSourceFactory registry, not from the datasources map. A source
      // whose registration failed during load is missing here even though it is still in
      // datasources.
      return DataSourceFactory.getInstance().getDataSourceNames();
   }
   /**
    * Returns the maximum number of cached queries.
    */
   public Number getMaxQueryCount(){
      // Returns the stored value as it is. setMaxQueryCount stores it as an Integer, and load
      // reads it through Number as well.
      return (Number)max_cache.get(MAX_CACHE_COUNT);
   }
   public String getAdobeDriverVersion() {
   	  // Read from the third element of the drivers file.
   	  return (String) adobe_driver_version.get("adobedriverversion");
   }
   /**
    * Sets the maximum number of cached queries.
    */
   public synchronized void setMaxQueryCount(Number count) {
      // intValue truncates, so 12.7 is stored as 12. AppHelper is then told the new limit with
      // forceSet true before both files are written.
      max_cache.put(MAX_CACHE_COUNT, new Integer(count.intValue()));
      setMaxCacheQueryCount(((Number)max_cache.get(MAX_CACHE_COUNT)).intValue(), true);
      try {
         store();
      }
      catch (Exception ex) { throw new ServiceRuntimeException(ex); }
   }
   /**
    * Method to check whether jadozoom is loaded or not.
    * Asks the JadoZoom driver service, if one is available.
    * 
    * @return boolean - true, if loaded. Otherwise, false.
    */
   
   public boolean isJadoZoomLoaded() {
      // With no JadoZoom driver service available, the answer is false rather than an error.
      JadoZoomDriverService jadoZoomDriverService = ServiceFactory.getJadoZoomDriverService();
      if (jadoZoomDriverService == null) {
          return false;
      }
      return jadoZoomDriverService.isJadoZoomLoaded();
   }
 
   /**
    * Implementation of coldfusion.server.Service.load for data
    * sources. Loads the drivers and data sources from their
    * configuration files and registers each data source.
    */
   public void load() throws ServiceException {
      try {
        // The registry is emptied first, so a data source that has been removed from the file does
        // not stay registered.
        DataSourceFactory.getInstance().clear();
        // The new map has no listener yet. The listener is attached only after the loop, so the
        // put calls during loading do not trigger mapModified or store.
        datasources = new ConfigMap(this, "datasources");
        // Each file is read once here. The fixed element positions below must match the order in
        // which store() builds its vectors.
        Vector vQuerySettings = (Vector)deserialize(driversfile);
        Vector vDataSource = loadDataSourceConfig();

        drivers = (ConfigMap)vQuerySettings.elementAt(0);
        defaults = (ConfigMap)vQuerySettings.elementAt(1);
        adobe_driver_version = (ConfigMap)vQuerySettings.elementAt(2);
        ConfigMap _datasources = (ConfigMap)vDataSource.elementAt(0);
        max_cache = (ConfigMap)vDataSource.elementAt(1);

        Iterator keys = _datasources.keySet().iterator();
        while(keys.hasNext()) {
        String name = (String)keys.next();
        ConfigMap c_M = (ConfigMap)_datasources.get(name);
        // init binds the entry to this service under the type name "datasource", which
        // getResourceBundle describes with its datasource.keys, types and formats.
        c_M.init(this, "datasource");
        //Decrypted password here is stored in bean
        DataSourceDef def = new DataSourceDef(c_M);
        //VERIFICATION FAILURE SHOULD NOT STOP US FROM CREATING OTHER DATASOURCES
        try{   
             // A failed registration is logged, and loading carries on. The entry is still put
             // into datasources below, so it is kept on the next store.
             DataSourceFactory.getInstance().setDataSource(name, def);
        } catch  (Exception se) {
			CFLogs.SERVER_LOG.warn("Datasource not found: "+name, se);
        }
        //Encrypted password here is stored in datasources hashmap
        datasources.put(name, c_M);
        // Older entries get urlmap defaults only where a key is absent: spyLogFile "" and
        // useSpyLog false for every entry, and supportLinks true when DRIVER is "Oracle" in any
        // case. Values already present are left alone.
        ConfigMap urlmap = (ConfigMap)c_M.get("urlmap");
        // for adding property spyLogFile and useSpyLog for old entries
        if(urlmap != null){
            if(urlmap.get("spyLogFile") == null){
                    urlmap.put("spyLogFile", "");
            }
            if(urlmap.get("useSpyLog") == null){
                    urlmap.put("useSpyLog", false);
            }
            if("Oracle".equalsIgnoreCase((String)c_M.get("DRIVER")) && urlmap.get("supportLinks") == null) {
                urlmap.put("supportLinks",Boolean.TRUE);
            }
            // Making this object the urlmap's listener means edits to nested URL settings are also
            // persisted.
            urlmap.init(this, "urlmap");
            urlmap.setConfigMapListener(this);
        }
        // The clientinfo sub-map gets the same init and listener treatment as urlmap when it
        // exists.
        ConfigMap clientinfo = (ConfigMap) c_M.get("clientinfo");
        if (clientinfo != null) {
        clientinfo.init(this, "clientinfo");
        clientinfo.setConfigMapListener(this);
        }
        }
        // Attached only now, after every entry has been put, for the reason given where the map is
        // created.
        datasources.setConfigMapListener(this);
        max_cache.setConfigMapListener(this);
        // Sizes the internal LRU cache from the stored limit. A missing or non-numeric value
        // throws here, and the catch below prints it and reports it as a ServiceException.
        query_cache.setSize(((Number)max_cache.get("maxcachecount")).intValue());
      }
      catch (Exception ex) { ex.printStackTrace(System.err); throw new ServiceException(ex); }
  }

   /**
    * Reads the data-source file from disk. It is also called on every store through
    * updateDataSourcesForMonitoring.
    */
   Vector loadDataSourceConfig() {
       return (Vector)deserialize(datasourcefile);
   }

   /**
    * This is to set the max_cache query count for the internal query cache.
    * @param count
    */
   private void setMaxCacheQueryCount(int count, boolean forceSet) {
		// Forwards both arguments to AppHelper, which owns the application-level query limit.
		AppHelper.setMaxQueryCount(count, forceSet);
   }
   
   /**
    * This will return the DataSource DEF for the passed dsn.
    * @param dsn
    * @return
    */
   private DataSourceDef getDSDef(String dsn) {
       // Looks the key up exactly as given, so callers lowercase the name first.
       return DataSourceFactory.getInstance().getDataSourceDef(dsn);
   }
   /**
    * ConfigMap listener callback.
    */
   public void mapModified() {
      // Listener callback with no details: saves everything with broadcast on, and rethrows
      // failures unchecked.
      try { store(); }
      catch (ServiceException ex)
         { throw new ServiceRuntimeException(ex); }
   }
   /**
    * ConfigMap listener callback for a removed key.
    */
   public void mapModified(ConfigMap map, Object key) {
       // A key removed from datasources is unregistered from the factory before saving. A removal
       // from any other map, such as a urlmap, only triggers the save, which is told value "" and
       // oldValue "DELETION".
       if (map == this.datasources) {
           try {
               removeDatasource(key.toString());
           } catch (SQLException sqle) {
               throw new ServiceRuntimeException(sqle);
           }
       }
      try {
    	 this.store(key, "", "DELETION");
      }
      catch (ServiceException ex)
         { throw new ServiceRuntimeException(ex); }
   }
   /**
    * ConfigMap listener callback for a changed value.
    */
   public void mapModified(ConfigMap map, Object key, Object value, Object oldValue) {
	   this.mapModified(map, key, value, oldValue, true);
   }
   /**
    * ConfigMap listener callback for a changed value.
    */
   public void mapModified(ConfigMap map, Object key, Object value, Object oldValue, boolean broadCast)
   {
	  // A new or changed data source is marked ISJ2EE false and registered under the map's own
	  // "name" entry, not under the key. If registration fails, DataSourceCreateException is
	  // thrown and nothing is saved.
	  if(map == this.datasources)
	  {
		  ConfigMap m = (ConfigMap)value;
		  m.put("ISJ2EE", Boolean.FALSE);
		  String dsn = (String)m.get("name");
		  DataSourceDef def = new DataSourceDef(m);
		  try {
			  DataSourceFactory.getInstance().setDataSource(dsn, def);
		  }
		  catch (SQLException sqle)
		  { throw new DataSourceCreateException(sqle, dsn); }	  	  
	  } 

	  try {
		  // CCSEnabledButNotAvailableException is logged and rethrown as it is. Every other
		  // failure is printed and wrapped in ServiceRuntimeException.
		  store(key, value, oldValue, broadCast);
	  } catch (CCSEnabledButNotAvailableException ex) {
			CFLogs.SERVER_LOG.error(ex);
			throw ex;
	  } catch (Exception ex) { 
		  ex.printStackTrace();
		  throw new ServiceRuntimeException(ex); 
      }
   }
   /**
    * ConfigMap listener callback for a changed value.
    */
   public void mapModified(ConfigMap map, Object key, Object value)
   { mapModified(map, key, value, null); }

   /**
    * Requires an administrator and encrypts with the seed field that update() maintains.
    */
   public String encryptPassword(String p){
	   SecurityService security = ServiceFactory.getSecurityService();
	   security.authenticateAdmin();
	   return PasswordUtils.encryptPassword(p, seed);
   }
   
   /**
    * Saves both files with no change details and broadcast on.
    */
   public void store() throws ServiceException {
	   this.store(null, null, null, true);
   }
   /**
    * Stores the values to the file store.
    * @param broadcast
    * @throws ServiceException
    */
   public void store(boolean broadcast) throws ServiceException {
	   this.store(null, null, null, broadcast);
   }
   public void store(Object key, Object value, Object oldValue) throws ServiceException {
       this.store(key, value, oldValue, true);
   }
   /**
    * Stores the values to the file store.
    */
   public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
       // A failure to refresh the monitoring map is logged and does not stop the save.
       try {
           updateDataSourcesForMonitoring();
       } catch (Throwable th) {
           CFLogs.SERVER_LOG.error(th);
       }
      // Element order must match the indexes that load() uses with elementAt.
      Vector vDrivers = new Vector();
      Vector vDatasources = new Vector();

      vDrivers.addElement(drivers);
      vDrivers.addElement(defaults);
      vDrivers.addElement(this.adobe_driver_version);
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case. In
      // that mode the copy field is reused, and names already in it are not copied again.
      if (Boolean.getBoolean("coldfusion.migrate.dsnloadonce")) {
	      synchronized(datasources) {
		      if (this.copy == null)
		    	  this.copy = new ConfigMap(this, "datasources");
		      Iterator i = datasources.keySet().iterator();
		      while (i.hasNext()) {
		    	  Object dsn = i.next();
		    	  if (!copy.containsKey(dsn)) {
		    		  ConfigMap ds = (ConfigMap)datasources.get(dsn);
		    		  ConfigMap clon = new ConfigMap(this, "datasource");
		    		  clon.putAll(ds);
		    		  copy.put(dsn, clon);
		    	  }
		      }
		      vDatasources.addElement(copy);
	      }
      } else {
      // By default each save builds a fresh snapshot while holding the datasources monitor. putAll
      // copies one level, so nested maps such as urlmap are the same objects as in the live entry.
      synchronized (datasources) {
         ConfigMap copy = new ConfigMap(this, "datasources");
         Iterator i = datasources.keySet().iterator();
         while (i.hasNext()) {
            Object dsn = i.next();
            ConfigMap ds = (ConfigMap)datasources.get(dsn);
            ConfigMap clon = new ConfigMap(this, "datasource");
            clon.putAll(ds);
            copy.put(dsn, clon);
               }
         vDatasources.addElement(copy);
         }
      }
      // max_cache is always written second, which is the index load reads it from.
      vDatasources.addElement(max_cache);
      
      // Both files receive the same change details, so whatever serialize does with a broadcast
      // sees one change twice.
      serialize(vDrivers, driversfile, broadcast, key, value, oldValue);
      serialize(vDatasources, datasourcefile, broadcast, key, value, oldValue);
   }

   /**
    * @return the db directory under the root directory
    */
   public String getDbdir() {
   	   // Appends "/db" whatever the platform. For example, a root of "/opt/app" gives
   	   // "/opt/app/db".
   	   return _rootDir + "/db";
   }

   /**
    * Reads the data sources as last saved on disk, not the in-memory map, and publishes host,
    * port, vendor and database name for each one into the monitoring configuration. Any failure
    * for a name, including a name the factory cannot resolve, is logged and skipped.
    */
   private void updateDataSourcesForMonitoring() {
       Vector vDataSource = loadDataSourceConfig();
       ConfigMap _datasources = (ConfigMap)vDataSource.elementAt(0);

       Iterator keys = _datasources.keySet().iterator();
       while(keys.hasNext()) {
           try {
               String name = (String)keys.next();
               CFDataSource source = DataSourceFactory.getInstance().getDataSource(name);
               Struct strt = new Struct();
               strt.put("host", source.getDataSourceDef().getHost());
               strt.put("port", source.getDataSourceDef().getPort());
               strt.put("vendor", source.getDataSourceDef().getVendor());
               strt.put("db_server_name", source.getDataSourceDef().getDatabase());
               Configuration.INSTANCE.getDataSourcesMap().put(name, strt);
           } catch (Throwable th) {
                CFLogs.SERVER_LOG.error(th);
           }
       }
   }


    public void removeDatasource(String dsn) throws SQLException {
        // Only unregisters the source. The datasources map entry is not touched here.
        DataSourceFactory.getInstance().removeDataSource(dsn);
    }

    public String checkAllowedFileExtensions(String file) {
        return DataSourceDef.checkAllowedFileExtensions(file);
    }

    /**
     * Uses the internal lookup, which does no admin check. The test connection is closed in
     * finally, and a failed close is only warned about.
     */
    public boolean verifyDatasource(String dsn) {
        Connection conn1 = null;// this connection shd get a new connection
        try {
            DataSource ds = getDatasource1(dsn);
            if (ds == null) {
                // A missing data source becomes the same exception type as a failed connection, so
                // callers handle a single type.
                throw new ConnectionVerificationFailedException(
                        new Exception("Datasource not found"
                        + " - Datasource may not be available to ColdFusion"));
            }
            conn1 = ds.getConnection();
            // If getting a connection fails, then connection verification fails
            return conn1 != null;
        } catch (ConnectionVerificationFailedException ex) {
            // Rethrown unchanged so the catches below do not wrap it a second time.
            throw ex;
        } catch (SQLException ex) {
            CFLogs.SERVER_LOG.error(ex);
            // return the original exception thrown by Derby, if there is one
            throw new ConnectionVerificationFailedException(getRealExceptionForDerby(ex));
        } catch (Throwable ex) {
            CFLogs.SERVER_LOG.error(ex);
            throw new ConnectionVerificationFailedException(ex);
        } finally {
            try {
                if (conn1 != null) {
                    conn1.close();
                }
            } catch (SQLException ex) {
                warning(ex.getMessage());
            }
        }
    }

    // Returns Derby's embedded exception from the next exception or the cause, else the exception itself
    private Throwable getRealExceptionForDerby(SQLException ex) {
        // Checks the next exception before the cause and matches the exact class name, so a
        // subclass does not match. If next is a plain SQLException and the cause is the Derby
        // class, the cause is returned.
        Exception next = ex.getNextException();
        Throwable cause = ex.getCause();
        if (next != null
                && next.getClass().getName().equals(
                        "org.apache.derby.impl.jdbc.EmbedSQLException")) {
            return next;
        } else if (cause != null
                && cause.getClass().getName().equals(
                        "org.apache.derby.impl.jdbc.EmbedSQLException")) {
            return cause;
        } else {
            return ex;
        }
    }

    /**
     * Unchecked, so verifyDatasource can throw it without declaring it.
     */
    public static class ConnectionVerificationFailedException extends ServiceRuntimeException {
		private static final long serialVersionUID = 1L;

		ConnectionVerificationFailedException(Throwable ex) {
            super(ex);
        }
    }

    /**
    * This will return the DataSource instance for the passed dsn.
    * @param dsn
    * @return
    */
	public DataSource getDatasource(String dsn) throws SQLException {
      // If the request is not RDS-authenticated and admin authentication throws anything, the
      // caller gets a CFDataSourceProxy around the source instead of an error. Authenticated
      // callers get the source directly.
      if(!coldfusion.rds.RdsServlet.getAuthenticated())
         try{
            ServiceFactory.getSecurityService().authenticateAdmin();
         }
         catch(Throwable e){
               return new CFDataSourceProxy(DataSourceFactory.getInstance().getDataSource(dsn));
         }

    	return DataSourceFactory.getInstance().getDataSource(dsn);
	}
    /**
    * This will return the DataSource instance for the passed dsn.
    * internal use ONLY
    * @param dsn
    * @return
    */
	DataSource getDatasource1(String dsn) throws SQLException {
    	// Package-private lookup with no authentication step, for use inside this package.
    	return DataSourceFactory.getInstance().getDataSource(dsn);
	}

	/**
	 * Returns false when the lookup returns null or throws SQLException. Other runtime exceptions
	 * still propagate.
	 */
	public boolean datasourceExists(String dsn) {
		try {
			DataSource ds = getDatasource1(dsn);
			if (ds == null)
				return false;
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

    // Whether the statement wraps a Microsoft SQL Server driver statement
    private boolean isSQLServerDriver(Statement statement) {
        // Identifies the driver by the toString prefix of the native statement, for both wrapper
        // types. Any other statement type counts as not SQL Server.
        return ((statement instanceof coldfusion.server.j2ee.sql.JRunStatement) &&
                (((coldfusion.server.j2ee.sql.JRunStatement)statement).getNativeStatement().toString().startsWith("SQLServerStatement")))
               ||
               ((statement instanceof coldfusion.server.j2ee.sql.JRunCallableStatement)&&
                (((coldfusion.server.j2ee.sql.JRunCallableStatement)statement).getNativeCallableStatement().toString().startsWith("SQLServerCallableStatement")));
    }

   /**
    * Returns the first result set as a QueryTable as soon as it appears. Otherwise it returns a
    * CFNoResultSetTable built from an update count, or null. An empty rset_list asks for nothing,
    * so null is returned. For example, with multiple results supported and a statement that yields
    * count 3 and then a result set, a table for 3 is built, getMoreResults finds the set, and the
    * next pass returns the set instead.
    */
   private Table getRowSet(Statement stmt, boolean results, int[] rset_list, Integer rows,
					int maxBlobSize, int maxClobSize, boolean useBlob, boolean useClob, boolean supportsMultipleResults, boolean supportsGeneratedKeys)
   throws SQLException
   {
	   if(rset_list!=null && rset_list.length==0) return null;
	   boolean isSqlServerOSSDriver = MSSQL_OSS_MULTIPLERESULTSSET && isSQLServerDriver(stmt);
	   CFNoResultSetTable table = null;
	   Table curr = null;
	   // The initial update count is read once before the loop. Afterwards it is refreshed only
	   // right after each getMoreResults call.
	   int updateCount = stmt.getUpdateCount();
	   while(results == true || updateCount != -1) {
            // The request timeout is checked on every pass, so a long chain of update counts
            // cannot outlive the request.
            if ( RequestMonitor.isRequestTimedOut() ) {
                throw new coldfusion.runtime.RequestTimedOutException("CFQUERY");
            }
	        if(results)
			  {
		          // rows, when given, caps how many rows populate reads.
		          curr = new QueryTable();
		          ((QueryTable)curr).setMaxBlobSize(maxBlobSize);
			        ((QueryTable)curr).setMaxClobSize(maxClobSize);
			        ((QueryTable)curr).setBlobEnabled(useBlob);
			        ((QueryTable)curr).setClobEnabled(useClob);
			        ResultSet rset = stmt.getResultSet();
				if(rows!=null)
				  ((QueryTable)curr).populate(rset, rows.intValue());
    			else
				  ((QueryTable)curr).populate(rset);
				// The result set is closed before returning, and any later results of the
				// statement are not read.
				close(rset);
				return curr;
                    }
           // SQL Server may deliver the result set after update counts
           if(isSqlServerOSSDriver) {
               // On the SQL Server path the statement is advanced before a count table is built.
               // If a result set follows, the loop returns it; otherwise the table below is built
               // from the count reached after this advance.
               results = stmt.getMoreResults();
               updateCount = stmt.getUpdateCount();
               if(results) {
                   continue;
               }
           }
           // Only the first qualifying update count builds a table. Later counts can only replace
           // it through the check at the bottom of the loop.
           if(table == null && updateCount > -1)
           {
                if (supportsGeneratedKeys) {
                    /* In case of a batch, pass the updateCount to CFNoResultSetTable
                     * so that the RecordCount equals updateCount
                     * */
                   try {
                       // Generated keys are kept only when the driver gives back a keys map. For a
                       // batch that changed 5 rows where the keys table reports 1, the count is
                       // set to 5 so RecordCount matches.
                       table = new CFNoResultSetTable(stmt.getGeneratedKeys());
                       if ( table.getGeneratedKeysMap() == null ) {
                           table = null;
                       } else if(updateCount > 1 && table.getUpdateCount() == 1){
                           table.setUpdateCount(updateCount);
                       }
                   } catch (SQLException | ArrayIndexOutOfBoundsException obe) {
                       //Ignore exception as it only indicates that driver do not support this function properly.
                   }
                }
                if ( table == null ) {
                    // Fall back to a plain update count result
                    table = new CFNoResultSetTable(updateCount);
                }
             }
             // Drivers without multiple-result support stop after the first update count.
             if(!supportsMultipleResults ) {
               break;
             }
             results = stmt.getMoreResults();
             updateCount = stmt.getUpdateCount();
             // Drop a table without generated keys when a later update count is larger
             if ( table != null ) {
                // A table without generated keys gives way to a larger later count. For example,
                // count 1 and then 4 drops the table, and the next pass builds one for 4. A table
                // with keys is kept.
                if (table.getGeneratedKeysMap() == null && updateCount > table.getUpdateCount() )
                    table = null;
             }
	   }
	   // Null when the statement produced neither a result set nor an update count of 0 or more.
	   return table;
   }

    /** postgres
     * This method iterate throgh all the ref cursors and collect each row of data of those that rset_list names (all when null) to generate head of QueryTable Linked List.
     * @param resultSet result set holding the ref cursors
     * @param rset_list the cursors asked for, counted from 0
     * @param rset_rows all row of each ref cursor
     * @param index starting index
     * @return
     * @throws SQLException
     */
    private Table getRowSetsForRefCursorsInPostgres(ResultSet resultSet, int[] rset_list, int[] rset_rows, int index,
            int maxBlobSize, int maxClobSize, boolean useBlob, boolean useClob) throws SQLException {

        // Walks every column of every row of the outer result set with a running cursor number.
        // When rset_list is given, only cursors whose number equals rset_list[index] are kept, in
        // order. For example, with {0,2} and one row of three cursors, cursors 0 and 2 are kept
        // and cursor 1 is skipped; the for-update still advances col and cursor on a skip. The
        // walk stops once index reaches the length of rset_list or rset_rows.
        QueryTable head = null;
        QueryTable prev = null;
        QueryTable curr = null;
        int col = 0;
        int cursor = 0;

        while (resultSet.next()) {
            for (col = 0; col < resultSet.getMetaData().getColumnCount() && (rset_rows == null || index < rset_rows.length)
                    && (rset_list == null || index < rset_list.length); col++, cursor++) {
                if (rset_list != null && rset_list[index] != cursor) continue;
                curr = initializeQueryTable(maxBlobSize, maxClobSize, useBlob, useClob);
                // rset_rows is indexed by the position among kept cursors, not by the cursor
                // number.
                if (rset_rows != null)
                    curr.populate((ResultSet)resultSet.getObject(col + 1), rset_rows[index]);
                else
                    curr.populate((ResultSet)resultSet.getObject(col + 1));
                // The kept tables form a doubly linked chain whose head is returned.
                if (head == null) {
                    head = curr;
                } else {
                    curr.setPreviousTable(prev);
                    prev.setNextTable(curr);
                }
                prev = curr;
                index++;
            }
        }

        // The outer result set is closed after all its cursors have been read.
        close(resultSet);
        
        return head;
    }

    /**
     * Applies the same LOB limits and switches to every table created by the result-set readers.
     */
    private QueryTable initializeQueryTable(int maxBlobSize, int maxClobSize, boolean useBlob,
            boolean useClob) {
	        QueryTable queryTable = new QueryTable();
	        queryTable.setMaxBlobSize(maxBlobSize);
	        queryTable.setMaxClobSize(maxClobSize);
	        queryTable.setBlobEnabled(useBlob);
	        queryTable.setClobEnabled(useClob);
	        
	        return queryTable;
	    }
    
    /**
     * Whether the given ResultSet is a ref cursor. It returns true, if given ResultSet is ref cursor.
     * @param vendorClassName
     * @param rsmd
     * @return
     * @throws SQLException
     */
    private boolean isPostGresRefCursor(String vendorClassName, ResultSetMetaData rsmd) throws SQLException {
        // True only for the PostgreSQL driver class, matched ignoring case, when the first column
        // is a REF_CURSOR. A null class name gives false.
        return ("org.postgresql.Driver".equalsIgnoreCase(vendorClassName) && rsmd.getColumnCount() > 0
                && rsmd.getColumnType(1) == java.sql.Types.REF_CURSOR);
    }
    
    /**
     * Links the requested result sets into a doubly linked chain. iteration counts result sets
     * from 0, and index counts the ones kept. For example, with rset_list {1}, set 0 is read and
     * discarded, set 1 is kept with index then 1, and set 2 is discarded because index has reached
     * the list's length. Update counts pass through without building tables.
     */
    private Table getRowSets(Statement stmt, boolean results, int[] rset_list, int[] rset_rows,
					int maxBlobSize, int maxClobSize, boolean useBlob, boolean useClob)
    throws SQLException
    {
	if(rset_list!=null && rset_list.length==0) return null;
	QueryTable head = null;
	QueryTable prev = null;
	int iteration = 0;

        // index of the next requested result set
	int index = 0;
	// The update count is queried on every pass, so the loop ends only when there is neither a
	// result set nor a count.
	while( results == true ||  stmt.getUpdateCount() != -1)
	{
            if ( RequestMonitor.isRequestTimedOut() ) {
                throw new coldfusion.runtime.RequestTimedOutException("CFSTOREDPROC");
            }
	    ResultSet rset = stmt.getResultSet();

        // A ref-cursor result set hands the rest of the work to the cursor reader, and the chain
        // it builds is returned directly.
        if (rset != null && isPostGresRefCursor(vendorClassName, rset.getMetaData() )) {
            return getRowSetsForRefCursorsInPostgres(rset, rset_list, rset_rows, index, maxBlobSize, maxClobSize, useBlob, useClob);
        }
       	// Discard branch: taken when a list is given and this set is not the next one requested,
       	// or when the current result is an update count.
       	if((rset_list!=null && (index>=rset_list.length || rset_list[index]!=iteration)) || !results)
			{
				if(results)
				   {
				     // A skipped result set is still populated and closed so that iteration
				     // advances. When rset_rows is given, it is populated with a limit of 0.
				     QueryTable curr = initializeQueryTable(maxBlobSize, maxClobSize, useBlob, useClob);
					 if(rset_rows!=null)
						 curr.populate(rset, 0);
					 else
						 curr.populate(rset);
					 iteration++;
					 close(rset);
				    }
			}
			else {
		         QueryTable curr = initializeQueryTable(maxBlobSize, maxClobSize, useBlob, useClob);
			     // A kept set takes its row limit from rset_rows at the position of the kept set.
			     if(rset_rows!=null)
                    curr.populate(rset, rset_rows[index]);
                 else
                    curr.populate(rset);
				 iteration++;
				if(head==null)
				{
				    head = curr;
				}
		        else
				{
                    curr.setPreviousTable(prev);
                    prev.setNextTable(curr);
				}
				prev = curr;
                index++;
			}
            // By JDBC rules, getMoreResults() closes the current result set before moving on.
            results = stmt.getMoreResults();
	}

	return head;
    }

    /**
     * Null is ignored. A failure to close is logged at debug and printed, never thrown.
     */
    private void close(ResultSet rs)
    {
	try
	{
	    if(rs != null) rs.close();
	}
	catch(SQLException sqle)
	{
	    debug(sqle.getMessage());
	    sqle.printStackTrace();
	}
    }

    public boolean disableConnection(String dsn) {
        // True only when a definition exists and its connections are disabled. An unknown name
        // gives false, and a null name throws NullPointerException.
        DataSourceDef bean = getDSDef(dsn.toLowerCase());
        return (bean != null && !bean.isConnectionEnabled);
    }



  /**
   * Returns the text before the earliest space, tab or line separator, trimmed, or the whole
   * string when none is found. For example, "SELECT\t* FROM t" gives "SELECT". Case is kept, and
   * the token is used as given in the bean lookup.
   */
  private String findSqlKeyword(String sql)
    {
        String token;
	int index1 = 0, index2 = 0, index3 = 0;
	// find first space
	index1=sql.indexOf(' ');

	// find first tab
	index2=sql.indexOf('\t');

	// find first line break
	index3 = sql.indexOf( br );

	// The nested branches just pick the smallest index that is not -1, or leave -1 when no
	// delimiter is present.
	if ( index1 == -1 )
	{
	  if ( index2 == -1 )
            if ( index3 == -1 )
              index1 = -1;
            else
              index1 = index3;
	  else{
            if ( index3 == -1 )
              index1 = index2;
            else
              index1 = (index2 < index3) ? index2 : index3;
          }
	}
	else{
            if( index2 == -1 ) {
                    if ( index3 != -1 )
                        index1 = (index1 < index3) ? index1 : index3;
            }
            else if( index3 == -1)
                     index1 = (index1 < index2) ? index1 : index2;
            else{
               index1 = (index1 < index2) ? index1 : index2;
               index1 = (index1 < index3) ? index1 : index3;
            }
        }

        if(index1!=-1)
            token=sql.substring(0,index1).trim();
        else
            token=sql;

        return token;

    }


    public Table executeCall(Connection con, String sql, ParameterList params, int[] rset_rows, Integer timeout, Integer fetch, int[] rset_list, Object dsn,
                             Struct clientInfo)
    throws SQLException {
        // A name is resolved through the registry, and a CFDataSource supplies its own definition.
        // Any other type, including null, returns null without running anything.
        if (dsn instanceof String) {
            return executeCall(con, sql, params, rset_rows, timeout, fetch, rset_list, (String) dsn, clientInfo);
        } else if (dsn instanceof CFDataSource) {
            DataSourceDef def = ((CFDataSource) dsn).getDataSourceDef();
            return executeCall(con, sql, params, rset_rows, timeout, fetch, rset_list, def, clientInfo);
        } else {
            return null;
        }
    }

    public Table executeCall(Connection con, String sql, ParameterList params, int[] rset_rows, Integer timeout, Integer fetch, int[] rset_list, String dsn,
                             Struct clientInfo)
    throws SQLException {
        // Names are lowercased to match the registry, so a null name throws NullPointerException.
        DataSourceDef bean = getDSDef(dsn.toLowerCase());
        return executeCall(con, sql, params, rset_rows, timeout, fetch, rset_list, bean, clientInfo);
    }

    public Table executeCall(Connection con, String sql, ParameterList params, int[] rset_rows, Integer timeout, Integer fetch, int[] rset_list, DataSourceDef bean,
                             Struct clientInfo )
                             throws SQLException
    {
        // Recorded before anything else because getRowSets reads it later in this call.
        vendorClassName = (bean == null) ? null : bean.getClassName();
	// Without a definition, the call runs with 64000-byte LOB limits, both LOB types enabled, and
	// the client info unchanged.
	if(bean == null) return executeCall(con, sql, params, rset_rows, timeout, fetch, rset_list, 64000, 64000, true, true, clientInfo);
        Object obj = bean.get("storedproc");

	boolean isAllowedSql = false;

	// The storedproc flag decides the call: missing means allowed, a Boolean gives its own value,
	// and any other type leaves the call refused.
	if(obj == null) isAllowedSql = true;
	else if(obj instanceof Boolean) isAllowedSql = ((Boolean)obj).booleanValue();

        //Client Info changes
        clientInfo = prepareClientInfo(bean, clientInfo);

	if(isAllowedSql)
        return executeCall(con, sql, params, rset_rows, timeout, fetch, rset_list, bean.maxBlobSize, bean.maxClobSize, bean.isBlobEnabled, bean.isClobEnabled, clientInfo);

	throw new SQLException(RB.getString(this, "Executive.1"));
    }    
    
    /**
     * returns prepared client info.
     * @param bean
     * @param clientInfo
     * @return 
     */
    private Struct prepareClientInfo(DataSourceDef bean, Struct clientInfo){
        // A missing struct is replaced by an empty one. Each of the three properties is added only
        // when the data source enables it and the caller has not already supplied it.
        // ApplicationName also needs a non-empty prefix; for example, prefix "cf_" with
        // application "orders" gives "cf_orders".
        if(clientInfo == null){
            clientInfo = new Struct();
        } 
        Struct clientInfoProperties = bean.getClientInfoProperties();
        if(Cast._boolean(clientInfoProperties.get("ClientHostName")) && !clientInfo.containsKey("ClientHostName")){
            String host = FusionContext.getCurrent().getRequest().getServerName();
            clientInfo.put("ClientHostName", host);
        }
        if(Cast._boolean(clientInfoProperties.get("ClientUser")) && !clientInfo.containsKey("ClientUser")){
            clientInfo.put("ClientUser", UserUtils.getAuthUser());
        }
        if(Cast._boolean(clientInfoProperties.get("ApplicationName")) && !clientInfo.containsKey("ApplicationName")){
            String appPrefix = Cast._String(clientInfoProperties.get("ApplicationNamePrefix"));
            if(appPrefix != null && appPrefix.length()>0){
                String appname = FusionContext.getCurrent().getApplicationName();
                clientInfo.put("ApplicationName", appPrefix + appname);
            }
        }
        
        return clientInfo;

    }

    /**
     * Client info is applied before the statement is prepared. Each tuning call has its own try,
     * so a driver that rejects one setting still runs the call. Timing is recorded and the
     * statement is closed in finally, even when execution fails.
     */
    public Table executeCall(Connection con, String sql, ParameterList params, int[] rset_rows, Integer timeout, Integer fetch, int[] rset_list,
                             int maxBlobSize, int maxClobSize, boolean useBlob, boolean useClob, Struct clientInfo)
                             throws SQLException, ClientInfoException, UnsupportedOperationException {
        setupClientInfo(con, clientInfo);

    	CallableStatement stmt = null;

    	long start = System.currentTimeMillis();
    	try {
    	   sql = (sql == null) ? "" : sql.trim();

    	   stmt = con.prepareCall(sql);

	       if(fetch!=null) try{ stmt.setFetchSize(fetch.intValue()); }catch(java.lang.Throwable e){};
	       if(timeout!=null) try{ stmt.setQueryTimeout(timeout.intValue()); }catch(java.lang.Throwable e){};
	       
	       // -1 means no limit is requested, so setMaxRows is skipped.
	       int maxResultSize = getMaxResultSetSize(rset_rows);
           if (maxResultSize >= 0) {			
			try {
				stmt.setMaxRows(maxResultSize);
			} catch (java.lang.Throwable e) {
			}
		   }

	       // The field size is capped only when both LOB retrievals are disabled. It uses the
	       // larger limit with a floor of 256: clob 100 and blob 200 give 200, and 64 and 64 give
	       // 256.
	       if(!useBlob && !useClob) try{
	         int fieldsize = (maxClobSize>maxBlobSize?maxClobSize:maxBlobSize);
	         if (fieldsize < 256) fieldsize = 256;
	         stmt.setMaxFieldSize(fieldsize);
	       }catch(java.lang.Throwable e){};

        	   if(params!=null){
        	      // Parameters are bound before execute. Out parameters are read only after
        	      // getRowSets has walked every result.
        	      params.setStatement(stmt);
        	   }

               boolean results = stmt.execute();

               Table curr = getRowSets(stmt, results, rset_list, rset_rows, maxBlobSize, maxClobSize, useBlob, useClob);

               if(params!=null)
                   params.setOutParameters(stmt);

               return curr;
    	   }
    	   finally {
            try {
                MetricsService ms = ServiceFactory.getMetricsService();
                long end = System.currentTimeMillis();
                // Elapsed milliseconds are recorded as an int under "DBHits". If the metrics
                // service is not available, the step is skipped.
                ms.updateMetric("DBHits", (int)(end - start));
            } catch(ServiceFactory.ServiceNotAvailableException e){
            }

    	      if(stmt!=null){
    		 try{
    		    stmt.close();
                }catch(SQLException e){}
            }
    	   }
    }

	/**
	 * Returns -1 for a null array, 0 as soon as any entry is 0 or -1, and otherwise the largest
	 * entry. {10,50,20} gives 50, and {10,-1} gives 0, which setMaxRows treats as no limit.
	 */
	private int getMaxResultSetSize(int[] resultSetSize) {
		int maxSize = -1;
		if (resultSetSize != null){
			for(int x = 0; x < resultSetSize.length; x++){
				if (resultSetSize[x] == 0 || resultSetSize[x] == -1){
					maxSize = 0;
					break;
				}
				if(maxSize < resultSetSize[x])
						maxSize = resultSetSize[x];
				}
		}
			return maxSize;
	}
 
    public Table executeQuery(Connection con, String sql, ParameterList params, Integer rset_rows, Integer timeout, Integer fetch, int[] rset_list, Object dsn, Struct clientInfo)
    throws SQLException {
        // Same dispatch as executeCall: any other type, including null, returns null without
        // running anything.
        if (dsn instanceof String) {
            return executeQuery(con, sql, params, rset_rows, timeout, fetch, rset_list, (String) dsn, clientInfo);
        } else if (dsn instanceof CFDataSource) {
            DataSourceDef def = ((CFDataSource) dsn).getDataSourceDef();
            return executeQuery(con, sql, params, rset_rows, timeout, fetch, rset_list, def, clientInfo);
        } else {
            return null;
        }
    }

    public Table executeQuery(Connection con, String sql, ParameterList params, Integer rset_rows, Integer timeout, Integer fetch, int[] rset_list, String dsn,
                              Struct clientInfo)
    throws SQLException {
       // The name is lowercased to match the registry before the lookup.
       DataSourceDef bean = getDSDef(dsn.toLowerCase());
       return executeQuery(con, sql, params, rset_rows, timeout, fetch, rset_list, bean, clientInfo);
    }

    public Table executeQuery(Connection con, String sql, ParameterList params, Integer rows, Integer timeout, Integer fetch, int[] rset_list, DataSourceDef bean,
                              Struct clientInfo)
                     throws SQLException {
	    // A null SQL string becomes empty, and whitespace is trimmed before any keyword check.
	    sql = (sql == null) ? "" : sql.trim();

            boolean isAllowedSql = true;

            // Without a definition, the query runs with 64000-byte LOB limits, LOBs enabled,
            // generated keys allowed, and the client info unchanged.
            if(bean == null)
            return executeQuery(con, sql, params, rows, timeout, fetch, rset_list, 64000, 64000, true, true, false, clientInfo);

            // Each statement's first keyword is looked up in the bean: missing means allowed, a
            // Boolean gives its own value, and any other type refuses. The loop stops at the first
            // refusal. For example, "select * from t; drop table t" with drop set to false is
            // refused at the second statement.
            if(bean.isSQLRestricted())
            {
                String[] sqlStmts = sql.split(SEMICOLON);
                for(int i=0,len=sqlStmts.length; i<len && isAllowedSql; i++) {
                    String token=findSqlKeyword(sqlStmts[i].trim());
                    Object obj = bean.get(token);
                    if(obj == null) isAllowedSql = true;
                    else if(obj instanceof Boolean) isAllowedSql = ((Boolean)obj).booleanValue();
                    else isAllowedSql = false;
                }
            }

            //Client Info changes
            clientInfo = prepareClientInfo(bean, clientInfo);

            if(isAllowedSql)
	        return executeQuery(con, sql, params, rows, timeout, fetch, rset_list, bean.maxBlobSize, bean.maxClobSize, bean.isBlobEnabled, bean.isClobEnabled, bean.disableAutogenKeys, clientInfo);

 	    throw new SQLException(RB.getString(this, "Executive.2"));
    }

    public Table executeQuery(Connection con, String sql, ParameterList params, Integer rows, Integer timeout, Integer fetch, int[] rset_list,
                              int maxBlobSize, int maxClobSize, boolean useBlob, boolean useClob, boolean disableAutogenKeys, Struct clientInfo)
                              throws SQLException
    {
        // Client info goes onto the connection before the statement is created.
        setupClientInfo(con, clientInfo);

    	Statement stmt = null;

        long start = System.currentTimeMillis();
        DatabaseMetaData dbmeta = con.getMetaData();

	    boolean supportsMultipleResults = true;
	    boolean supportsGeneratedKeys = false;
	    boolean jadozoom = false;
        boolean isOracleThin = false;

		// Driver-specific behaviour is chosen from the class of the physical connection, so it
		// applies only to wrapped handles.
		if(con instanceof coldfusion.server.j2ee.sql.JRunConnectionHandle){
           Connection c = ((coldfusion.server.j2ee.sql.JRunConnectionHandle)con).getPhysicalConnection();

           String className = c.getClass().getName();
           debug(className);
           JadoZoomDriverService jadoZoomDriverService =  ServiceFactory.getJadoZoomDriverService();
           // JadoZoom connections get no multiple-result handling and skip the generated-keys
           // detection below.
           if (jadoZoomDriverService != null && jadoZoomDriverService.isInstanceOfJadoZoom(c))
            {
                jadozoom = true;
                debug("IS JADOZOOM");
            	supportsMultipleResults = false;
            }
           else if (className.equals("oracle.jdbc.driver.T4CConnection") || className.equals("oracle.jdbc.driver.T2CConnection"))
            {
               // These two class names mark statements that are prepared and executed without
               // RETURN_GENERATED_KEYS.
               isOracleThin = true;
            }
            else if (className.equals("redbrick.jdbc.RBWConnection"))
            {
	       	     try{
        		   // If the metadata call fails, the default of true is kept.
        		   supportsMultipleResults = dbmeta.supportsMultipleResultSets();
                 }catch(java.lang.Throwable e){}
            }
           else if (className.equals("macromedia.jdbc.sequelink.SequeLinkConnection"))
            {
               // The returned service is not kept here.
               ServiceFactory.getSequelinkService(true);
            }

        }
        try{
                // Generated keys are on for the listed Derby metadata classes and off for the jrun
                // handle class and PostgreSQL. Otherwise the driver's own answer decides, and any
                // failure leaves them off.
                if(!jadozoom && dbmeta != null){
                    String dbMetaClassName = dbmeta.getClass().getName();
                    if(dbMetaClassName.equals("org.apache.derby.impl.jdbc.EmbedDatabaseMetaData") || dbMetaClassName.equals("org.apache.derby.impl.jdbc.EmbedDatabaseMetaData40")
                            || dbMetaClassName.equals("org.apache.derby.client.net.NetDatabaseMetaData") || dbMetaClassName.equals("org.apache.derby.client.net.NetDatabaseMetaData40"))
                        supportsGeneratedKeys = true;
                    else if(con.getClass().getName().equals("jrun.sql.JRunConnectionHandle"))
                        supportsGeneratedKeys = false;
                    // We support only updatecount for postgres
                    else if (dbMetaClassName.toLowerCase().startsWith("org.postgre"))
                        supportsGeneratedKeys = false;
                    else
                        supportsGeneratedKeys = dbmeta.supportsGetGeneratedKeys();
                }
        }catch(Throwable e) {}
        // The data source's disable_autogenkeys setting overrides whatever detection found.
        if(disableAutogenKeys)
        {
        	supportsGeneratedKeys = false;
        }

    	try {
                int len = (params==null? 0 : params.length());

	       	    // With no parameters, a plain Statement is used and the SQL is passed at execute.
	       	    // Otherwise a PreparedStatement is used.
	       	    if (len == 0)
			{	stmt = con.createStatement(); }
		    else if(supportsGeneratedKeys)
		    	try { stmt = isOracleThin ? con.prepareStatement(sql) : con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
		    	}catch (AbstractMethodError abme) { stmt = con.prepareStatement(sql); }
		    else
		    	stmt = con.prepareStatement(sql);

            if(fetch!=null) try{ stmt.setFetchSize(fetch.intValue()); }catch(java.lang.Throwable e){};

	    if(timeout!=null) try{ stmt.setQueryTimeout(timeout.intValue()); }catch(java.lang.Throwable e){};

	    // rows becomes the statement's max rows and is also passed to getRowSet as the populate
	    // limit.
	    if(rows!=null) try{ stmt.setMaxRows(rows.intValue()); }catch(java.lang.Throwable e){};

	    // Limit the field size when blob and clob retrieval are both disabled
            if(!useBlob && !useClob) try{
	         // Same field-size rule as executeCall: larger limit, floor of 256.
	         int fieldsize = (maxClobSize>maxBlobSize?maxClobSize:maxBlobSize);
	         if (fieldsize < 256) fieldsize = 256;
            stmt.setMaxFieldSize(fieldsize);
            }catch(java.lang.Throwable e){};

	    boolean results = false;

       	    if (len == 0)
	    {
               if(supportsGeneratedKeys){
                  try{
                     // Mirrors the prepare step: the key-returning form when keys are supported
                     // and the driver is not one of the Oracle classes, with a fallback on
                     // AbstractMethodError.
                     results = isOracleThin ? stmt.execute(sql) : stmt.execute(sql, Statement.RETURN_GENERATED_KEYS);
                  }
    		  catch (AbstractMethodError abme){
                     results = stmt.execute(sql);
                  }
               }
                else
                   results = stmt.execute(sql);
    	    }
        	else
	    	{
		        // Parameters are bound right before execute.
		        params.setStatement(stmt);
		        results = ((PreparedStatement)stmt).execute();
	    	}

	        Table curr = getRowSet(stmt, results, rset_list, rows, maxBlobSize, maxClobSize, useBlob, useClob, supportsMultipleResults, supportsGeneratedKeys);

    	    return curr;
    	}
    	finally {
    	  try {
              MetricsService ms = ServiceFactory.getMetricsService();
              long end = System.currentTimeMillis();
              ms.updateMetric("DBHits", (int)(end - start));
          }catch(ServiceFactory.ServiceNotAvailableException e){
          }

    	      if(stmt!=null){
    		  try{
    		      // Max rows is reset to 0 (no limit) before close. Failures here and in close are
    		      // ignored, so they cannot hide the real result or exception.
    		      stmt.setMaxRows(0);
    		  } catch(Throwable t){}

    		  try{
    		    stmt.close();
                    }catch(SQLException e){}
                }
    	}
    }

    /**
     * Internal LRU cache keyed by QueryDetails. fetch returns null, so a miss yields null instead
     * of loading anything. load() sizes it from maxcachecount.
     */
    private LruCache query_cache = new LruCache()
    {
	protected Object fetch(Object key)
	{
	    return null;
	}
    };
    
    
    /**
     * Index from getHashcode2 to the set of QueryDetails sharing that hash, so entries can be
     * found by SQL, name and parameters without the full key.
     */
    private LruCache query_cache2 = new LruCache()
    {
	protected Object fetch(Object key)
	{
	    return null;
	}
    };
    
    /**
     * The application comes from the current context. With no context there is no scope, and
     * AppHelper decides which cache to use. In the internal cache an entry counts only while now
     * is before its creation time plus cachedWithin: created at 1000 ms with 60000 gives a hit
     * until 61000 ms.
     */
    public Object getCachedQuery(QueryDetails key, String cacheRegion, Long cachedWithin)
    {
    String appName = null;
    if (FusionContext.getCurrent() != null)
        appName = FusionContext.getCurrent().getApplicationName();
    ApplicationScope appScope = null;
    if (appName != null) {
        appScope = ApplicationScopeTracker.getApplicationScope(appName);
    }
    
	// Use the generic cache unless the application uses the internal query cache
	if(!AppHelper.useInternalQueryCache(appScope)) 
	{
		// A named region other than "QUERY" is read directly from that region, without an age
		// check.
		if(cacheRegion!=null && !cacheRegion.equalsIgnoreCase("QUERY")){
			GenericCache ehcache_cached_query = GenericCacheFactory.getCache();

			coldfusion.tagext.io.cache.CacheTO xObj = new coldfusion.tagext.io.cache.CacheTO(appName, "QUERY", key.getCacheId(),null,-1L,-1L,cacheRegion,false,null);
			Object value = ehcache_cached_query.get(xObj, true);
			return value;
		}
		else {
		    // Both branches of the conditional yield the same object, so the id is passed
		    // unchanged.
		    Object argcacheid = key.getCacheId() instanceof String ? (String)key.getCacheId() : key.getCacheId();
		    // Called before the lookup, and its result is not used.
		    AppHelper.getDefaultCache(appScope);
		    GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
			coldfusion.tagext.io.cache.CacheTO xObj = new coldfusion.tagext.io.cache.CacheTO(appName, "QUERY",argcacheid,null,-1L,-1L,cacheRegion,false,null);
			// In the default region, cachedWithin is passed through as the maximum age, or null
			// for no limit.
			Object value = ehcache_cached_query.get(xObj, false, (cachedWithin == null) ? null : cachedWithin.longValue());
			if (value!=null)
			    return value;
		    }
			return null;
	}
	else {
	    CachedQuery query = (CachedQuery)query_cache.get(key);
	    if(query != null && (cachedWithin == null  ||  System.currentTimeMillis() < query.getCreationTime() + cachedWithin)){
	        return query;
	    }
	    else return null;
	    }
    }

    /**
     * hashCode is stored in cachedQueryMap, so removeCachedQuery(String, ...) and getCachedQueries
     * can find the entry later. A non-null cacheId takes precedence over the key's id.
     */
    public void setCachedQuery(QueryDetails key,int hashCode,CachedQuery value,Long cachedWithin,boolean eternal,String cacheId, String cacheRegion)
    {
    String appName = null;
    if (FusionContext.getCurrent() != null)
        appName = FusionContext.getCurrent().getApplicationName();
    ApplicationScope  appScope = null;
    if (appName != null) {
        appScope = ApplicationScopeTracker.getApplicationScope(appName);
    } 
	if (!AppHelper.useInternalQueryCache(appScope)) {
		Object id = (cacheId!=null) ? cacheId : key.getCacheId();
		CacheDetails details = new CacheDetails();
		details.setApplicationName(appName);
		details.setCacheId(id);
		details.setCacheRegion(cacheRegion);
		// Lazy creation and the put are done while holding this object's lock.
		synchronized (this) {
			if (cachedQueryMap == null) {
				cachedQueryMap = new HashMap<>();
			}
			cachedQueryMap.put(hashCode,  details);
		}
		if (cacheRegion!=null && !cacheRegion.equalsIgnoreCase("QUERY")){
			coldfusion.tagext.io.cache.CacheTO xObj = new coldfusion.tagext.io.cache.CacheTO(appName, "QUERY", id, value, -1L, -1L, cacheRegion, false, null);
			// Milliseconds become seconds by integer division: 90000 gives 90 and 500 gives 0. In
			// this branch cachedWithin takes precedence over eternal.
			if(cachedWithin!=null && cachedWithin>0)
				xObj.setTimetoLive(cachedWithin.longValue()/1000L);
			else if (eternal)
				xObj.eternal = true;
			GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
			ehcache_cached_query.put(xObj, false);
		}
		else {
		    AppHelper.getDefaultCache(appScope);
			if (id!=null){
				if (id instanceof String)
					id = (String)id;
			}
			coldfusion.tagext.io.cache.CacheTO xObj = new coldfusion.tagext.io.cache.CacheTO();
			xObj.id=id;
			xObj.value=value; 
			xObj.objecttype = "QUERY";
			xObj.appname = appName; 
			// In the default region eternal takes precedence over cachedWithin, the reverse of the
			// named-region branch.
			if (eternal)
				xObj.eternal = true;
			else if(cachedWithin!=null && cachedWithin>0)
				xObj.timetoLive = (int)(cachedWithin/1000L);
			GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
			ehcache_cached_query.put(xObj, false);
			}
	}
	else {
		// The internal path records the key in both LRU caches.
		saveQueryInInternalCache(key, value);
	}
    }

    /**
     * Adds the key to query_cache and to the set stored under its getHashcode2. A new set is
     * created when the hash is not yet among query_cache2's keys.
     */
    private synchronized void saveQueryInInternalCache(QueryDetails key, CachedQuery value) {
        query_cache.put(key,value);
        int hash2 = key.getHashcode2();
        Set<QueryDetails> qd = null;
        if(query_cache2.keys().contains(hash2)){
            qd = (Set<QueryDetails>)query_cache2.get(hash2);
        }
        else{
            qd = new HashSet();
        }
        qd.add(key);
        query_cache2.put(hash2, qd); 
    }

    /**
     * Needs a current FusionContext. In generic mode the entry is removed by id (cacheId wins)
     * from the given region or "QUERY", and removed again through the cache when the application
     * has a default cache. In internal mode only query_cache loses the key.
     */
    public synchronized void removeCachedQuery(QueryDetails key, String cacheId, String cacheRegion) {
    	 String appName = FusionContext.getCurrent().getApplicationName();
    	 ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
	if (!AppHelper.useInternalQueryCache(appScope)){
		GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
		coldfusion.tagext.io.cache.CacheTO queryCacheTO = new coldfusion.tagext.io.cache.CacheTO();
		if(cacheId!=null)
			queryCacheTO.setId(cacheId);
		else
			queryCacheTO.setId(key.getCacheId()); 
		if(cacheRegion==null)
			queryCacheTO.setKey("QUERY");
		else
			queryCacheTO.setKey(cacheRegion);
		ehcache_cached_query.remove(queryCacheTO);
		if (cachedQueryMap != null) {
			// Uses getHashcode2 as the cachedQueryMap key.
			cachedQueryMap.remove(key.getHashcode2());
		}
		Object queryCache = AppHelper.getDefaultCache(appScope);
		if (queryCache !=null){ 
			GenericCache cache = GenericCacheFactory.getCache();
			cache.remove(queryCacheTO);
		}
	}
	else {
		query_cache.remove(key);
	}
    }
     
    /**
     * 
     * @param region can be null. iF so use "QUERY".
     */
    public synchronized void removeCachedQuery(String sql, String dsname, Array values, String region) {

        // Rebuilds the hash from name, SQL and parameters: h = lowercase name hash (or 0), then
        // 29*h + lowercase SQL hash, then 29*h + parameter sum. With no name or SQL and values
        // [5], the sum is "5".hashCode() = 53, so the result is 53.
        int result = (dsname != null) ? dsname.toLowerCase().hashCode() : 0;

        result = (29 * result) + ((sql != null) ? sql.toLowerCase().hashCode() : 0);

        // The parameter hashes are summed, so the order does not matter: [1,2] and [2,1] give the
        // same value. Null values are skipped.
        int paramhash = 0;
        if (null != values) {
            for (Object o : values) {
                if (o != null) {
	            if (o instanceof CFNumber) {
	                // you need to unwrap CFNumber if the cached row has only one column
	                paramhash += ((CFNumber) o).unwrap().hashCode();
	            } else if (o instanceof Number) {
	                // Other numbers are hashed by their string form, so Integer 5 and Long 5 match
	                // each other, while 5.0 gives a different value.
	                paramhash += ((Number) o).toString().hashCode();
	            } else {
	                paramhash += o.hashCode();
	            }
                }
            }
        }

        result = (29 * result) + paramhash;
        String appName = FusionContext.getCurrent().getApplicationName();
	    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
        // The generic path looks the hash up in cachedQueryMap and the internal path in
        // query_cache2, so only entries stored under an equal hash are found.
        if (!AppHelper.useInternalQueryCache(appScope)) {
			if (null != this.cachedQueryMap) {
				CacheDetails details = this.cachedQueryMap.get(Integer.valueOf(result));
				if (null != details) {
					GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
					coldfusion.tagext.io.cache.CacheTO queryCacheTO = new coldfusion.tagext.io.cache.CacheTO();
					String regionName = (region != null) ? region : "QUERY";
					// Removes the exact id in the given region, or "QUERY", then drops the map
					// entry.
					queryCacheTO.exact = true;
					queryCacheTO.setId(details.getCacheId());
					queryCacheTO.region = regionName;
					ehcache_cached_query.remove(queryCacheTO);
					this.cachedQueryMap.remove(Integer.valueOf(result));
				} 
			}
		} else {
			// Every QueryDetails under the hash is removed from query_cache. The set in
			// query_cache2 itself stays.
			Set<QueryDetails> keys = (Set<QueryDetails>)query_cache2.get(result);
			if(null == keys) {
			    return;
			}
			for (QueryDetails qd : keys) {
			    query_cache.remove(qd);
			}
		}
    }
    
    //Since clientInfo works only with jdbc4, we should check during runtime for the passed
    //connection object and the clientInfo object.
    public void setupClientInfo(Connection c, Struct clientInfo) throws ClientInfoException, UnsupportedOperationException {
        // Null or empty client info does nothing, so connections without client info are never
        // probed.
        if (clientInfo == null) {
            return;
        }

        if (clientInfo.isEmpty()) {
            return;
        }
        try {
            boolean isjdbc4Supported=false;
            // Only wrapped handles can report JDBC 4 support. Any other connection is treated as
            // unsupported and gets UnsupportedOperationException.
            if(c instanceof coldfusion.server.j2ee.sql.JRunConnectionHandle){
                coldfusion.server.j2ee.sql.JRunConnectionHandle jrunCHandle = (coldfusion.server.j2ee.sql.JRunConnectionHandle)c;
                c = jrunCHandle.getPhysicalConnection();
                isjdbc4Supported = jrunCHandle.isJDBC4Supported();
            }
            if(!isjdbc4Supported){//if clientInfo is passed and jdbc4 is not supported.
                throw new UnsupportedOperationException();
            }
            java.util.Properties p = new java.util.Properties();
            Set<String> clientInfoKeys = clientInfo.keySet();
            if(clientInfoKeys != null && !clientInfoKeys.isEmpty()){
                for(String key: clientInfoKeys){
                    Object value = clientInfo.get(key);
                    // Null values are left out because Properties rejects them. Everything is sent
                    // to the driver in one setClientInfo call.
                    if(value != null){
                        p.put(key,value);
                    }
                }
                c.setClientInfo(p);
            }
            
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) { 
            throw new ClientInfoException(e);
        }
    }
    
    /**
     * Purges and broadcasts the purge.
     */
    public synchronized void purgeQueryCache() {
        this.purgeQueryCache(true);
    }
    
	/**
	 * clears all objects in the Query Result Cache including the ehcache maintained objects
	 */
    public synchronized void purgeQueryCache(boolean broadcast) {
		// Generic-cache entries are removed through CacheTagHelper before the tracking map is
		// cleared, because that map is what locates them.
		if (cachedQueryMap !=null) {
			CacheTagHelper.purgeAllQueryCache(cachedQueryMap);
			cachedQueryMap.clear();
		}
		if (query_cache != null)
			query_cache.clear();
		if (query_cache2 != null)
			query_cache2.clear();
		// The clear action is pushed to the central configuration service only when broadcasting.
		// A push failure is logged and does not undo the local purge.
		if (broadcast) {
			try {
				CentralConfigClientUtil.pushActionToCCS("clearquerycache", "");
			} catch (Exception e) {
				CFLogs.SERVER_LOG.error(e);
			}
		}
	}

    /**
     *
     * @return Lists all the cached queries
     */
    public synchronized List getCachedQueries() {
        // Generic-cache entries are resolved through their stored details. Entries that come back
        // null or whose cache is gone are removed after the loop, to avoid changing the map while
        // iterating. Any other exception skips the entry but keeps it.
        List queryList = new ArrayList();
        if(cachedQueryMap !=null) {
		List<Integer> queriesToBeCleared = null;
		for (Map.Entry entry : cachedQueryMap.entrySet()) {
			Integer id = (Integer) entry.getKey();
			try {
				CacheDetails details = cachedQueryMap.get(id);
				if (details != null) {
					Object query = getObjectWithCacheDetails(details);
					if(query != null) {
                        queryList.add(query);
					} else {
						if (queriesToBeCleared == null) {
							queriesToBeCleared = new ArrayList<Integer>();
						}
						queriesToBeCleared.add(id);
				    }
                }
			} catch (coldfusion.tagext.io.cache.CacheExceptions.CacheNotFoundException e) {
				if (queriesToBeCleared == null) {
					queriesToBeCleared = new ArrayList<Integer>();
				}
				queriesToBeCleared.add(id);
			} catch (Exception e) {
            }
        }
        if (queriesToBeCleared != null) {
			for (Integer key : queriesToBeCleared) {
				cachedQueryMap.remove(key);
			}
		}
	}
        // Internal entries are gathered through the hash index. A key evicted from query_cache
        // returns null and is left out.
        if(query_cache2 != null){
            List cacheKeys = query_cache2.keys();
            if(cacheKeys!=null){
                Iterator itr = cacheKeys.iterator();
                Set<QueryDetails> keys = null;
                while(itr.hasNext()){
                    keys = (Set<QueryDetails>)query_cache2.get(itr.next());
                    for(QueryDetails qd : keys){
                        Object query = query_cache.get(qd);
                        if(query != null)
                            queryList.add(query);
                    }
                }
        }
        }
		return queryList;
	}

	/**
	 * Uses the application's cache manager when the name is non-empty and registered, and
	 * otherwise the server-wide one; null when neither exists. Hit and miss counts are copied into
	 * the query's stats, and Math.toIntExact throws ArithmeticException if a count exceeds the int
	 * range.
	 */
	private Object getObjectWithCacheDetails(CacheDetails details) {
		GenericCache cacheMgr = null;
		Map<String, GenericCache> cacheMgrMap = (Map<String, GenericCache>) GenericCacheFactory.getCacheManagerMap();
		if (details.getApplicationName() != null && !details.getApplicationName().equals("") && cacheMgrMap != null)
			cacheMgr = cacheMgrMap.get(details.getApplicationName());
		if (cacheMgr == null) {
			cacheMgr = GenericCacheFactory.getServerWideCache();
		}
		if (cacheMgr != null) {
			coldfusion.tagext.io.cache.CacheTO xObj = new coldfusion.tagext.io.cache.CacheTO();
			xObj.setId(details.getCacheId());
			xObj.setKey(details.getCacheRegion());
			xObj.setObjecttype("QUERY");
			xObj.setAppname(details.getApplicationName());
			xObj.getQuiet = true;
			Object obj = cacheMgr.get(xObj, true);
			Map metaData = cacheMgr.getMetadata(xObj);
			if (obj != null) {
				((CachedQuery) obj).getStats().setCacheHit(Math.toIntExact((Long) metaData.get("cache_hitcount")));
				((CachedQuery) obj).getStats().setCacheMiss(Math.toIntExact((Long) metaData.get("cache_misscount")));
			}
			return obj;
		} else
			return null;
	}

	/** Keys, types and formats of the configuration maps of this service.
     */
	public Map getResourceBundle()
	{
	    // Built on first call and then reused. The keys, types and formats lists are
	    // comma-separated and matched by position, so a new key needs an entry at the same
	    // position in all three. For example, the 13th default key, timeout, pairs with
	    // java.lang.Number and NumberFormatter.
	    if (rb == null)
	    {
		rb = new HashMap();
		rb.put("defaults.keys", "create,storedproc,insert,delete,select,update,drop,alter,grant,revoke,pooling,disable,timeout,interval,"+
				"login_timeout,buffer,blob_buffer,disable_clob,disable_blob,usespylog,spylogfile,supportlinks, validationquery,disable_autogenkeys,validateConnection,clientinfo");
		rb.put("defaults.types", "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean" +
				",java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Number" +
				",java.lang.Number,java.lang.Number,java.lang.Number,java.lang.Number"+",java.lang.Boolean,java.lang.Boolean,java.lang.Boolean," +
				"java.lang.String,java.lang.Boolean,java.lang.String,java.lang.Boolean,java.lang.Boolean,coldfusion.server.ConfigMap");
		rb.put("defaults.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.MapFormatter");
		// Driver entries have seven string fields, each paired with StringFormatter.
		rb.put("driver.keys", "name,vendor,class,url,handler,port,host");
		rb.put("driver.types", "java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String");
		rb.put("driver.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");

		// Same positional rule. The 38 datasource keys line up with 38 types and 38 formats,
		// ending with clientinfo as a ConfigMap.
		rb.put("datasource.keys", "type,jndiDir,ISJ2EE,valid,urlmap,name,driver,description,class,url,username,password,create,storedproc,insert,delete,select,update,drop,alter,grant,revoke,disable," +
				"pooling,timeout,interval,login_timeout,buffer,blob_buffer,disable_clob,disable_blob,usespylog,spylogfile,supportlinks,validationquery,disable_autogenkeys,validateConnection,clientinfo");
		rb.put("datasource.types", "java.lang.String,java.lang.String,java.lang.Boolean,java.lang.Boolean,coldfusion.server.ConfigMap," +
				"java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.Boolean,java.lang.Boolean," +
				"java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean," +
				"java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Number,java.lang.Number,java.lang.Number,java.lang.Number," +
				"java.lang.Number,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.String,java.lang.Boolean,java.lang.String," +
				"java.lang.Boolean,java.lang.Boolean,coldfusion.server.ConfigMap");
		rb.put("datasource.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.MapFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter," +
				"coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter," +
				"coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.MapFormatter");


		// An empty key list leaves the map's keys free-form, so it can be keyed by driver or
		// data-source name.
		rb.put("drivers.keys", "");
		rb.put("drivers.types", "coldfusion.server.ConfigMap");
		rb.put("drivers.formats","coldfusion.server.MapFormatter");

		// Names the entry type used for each value, matching type names such as "datasource" that
		// load passes to init.
		rb.put("drivers.value", "driver");

		rb.put("datasources.keys", "");
		rb.put("datasources.types", "coldfusion.server.ConfigMap");
		rb.put("datasources.formats","coldfusion.server.MapFormatter");

		rb.put("datasources.value", "datasource");
		// Describes the max_cache map that load and setMaxQueryCount use.
		rb.put("maxcachecount.keys", "maxcachecount");
		rb.put("maxcachecount.types", "java.lang.Number");
		rb.put("maxcachecount.formats","coldfusion.server.NumberFormatter");
        }
	    return rb;
	}
     
    /**
     * Null until an Executive has been constructed.
     */
    static Executive getInstance() {
        return instance;
    }

	/**
	 * Reacts only to PasswordUtils sending a non-empty String. The first seed is just stored; any
	 * later seed re-encrypts every password from the old seed to the new one.
	 */
	public void update(Observable o, Object arg) {
		// We get the notifications of the new seedvalue from PasswordUtils whenever seedvalue changes.
		String oldSeed = this.seed;
		// instanceof check to prevent classcast exception
		if (o instanceof PasswordUtils && arg!=null && arg instanceof String) {
			String seedVal = (String)arg;
			if (seedVal!=null && seedVal.length() > 0) {
				this.seed = seedVal;
				if (oldSeed == null)
				    return;
				this.reEncryptPassword(oldSeed);
			}
		}

	}
	/**
	 * Requires an administrator. While holding the datasources monitor, each live password is
	 * rewritten, the entry is cloned into the snapshot, and the source is re-registered with the
	 * new seed. A failing entry is logged and left out of the snapshot.
	 */
	private void reEncryptPassword(String oldSeed) {
		  SecurityService security = ServiceFactory.getSecurityService();
		  security.authenticateAdmin();
		  Vector vDatasources = new Vector();
	      synchronized (datasources) {
	         ConfigMap copy = new ConfigMap(this, "datasources");
	         Iterator i = datasources.keySet().iterator();
	         while (i.hasNext()) {
				String dsn = null;
				try {
					dsn = (String)i.next();
					ConfigMap ds = (ConfigMap)datasources.get(dsn);
		    		  	try {
		    		  		String oldPass = (String)ds.get("password");
		    				ds.put("password", PasswordUtils.reEncryptWithNewSeed(oldPass, oldSeed, this.seed ));
		    			} catch (Exception e) {
		    				CFLogs.SERVER_LOG.error(e);
		    			}
		    		ConfigMap clon = new ConfigMap(this, "datasource");
		            clon.putAll(ds);
		            copy.put(dsn, clon);
		            DataSourceDef def = new DataSourceDef(clon);
		            def.setSeed(this.seed);
		           DataSourceFactory.getInstance().setDataSource(dsn, def);
		    		} catch (Exception se) {
		    			CFLogs.SERVER_LOG.warn("Datasource Exception in Encryption with new Seed: "+ dsn, se);
		    		}
	         }
	        vDatasources.addElement(copy);
	        }
	         // max_cache stays second so load can read the file back. Only the data-source file is
	         // rewritten here.
	         vDatasources.addElement(max_cache);
	         serialize(vDatasources, datasourcefile);
	}

    /**
     * Falls back to PasswordUtils' current seed until update() has supplied one.
     */
    String getSeed(){
        if (null != seed) {
            return this.seed;
        } else {
            return PasswordUtils.getInstance().getSeedValue();
    }
    }

    /**
	* Re-encrypts the password of the given data source with the current seed.
	* @param ds data source map
	* @param oldSeed seed the password was encrypted with
	*/
    public Map reEncryptPasswordForMigration(Map ds,String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion ) {
    	  // Requires an administrator. The password is replaced inside the given map, which is
    	  // also returned; a null map comes back as null, and a failure is logged while the
    	  // password is left as it was.
    	  SecurityService security = ServiceFactory.getSecurityService();
    	  security.authenticateAdmin();
    	  if(!PasswordUtils.isAESS(majorVersion,minorVersion)) {
    		  // Null or empty old seeds are replaced with OLDSEEDVAL, but only for versions where
    		  // isAESS is false.
    		  if(oldSeed == null || oldSeed!=null && oldSeed.length()==0) {
    			  oldSeed = this.OLDSEEDVAL;
    		  }
    	  }
    	  if (ds!=null) {
    		  try {
    		  	String oldPass = (String)ds.get("password");
    		  	ds.put("password", PasswordUtils.reEncryptWithNewSeed(oldPass, oldSeed, this.seed, oldAlgoValue, majorVersion, minorVersion));
    		  } catch (Exception se) {
    			  CFLogs.SERVER_LOG.error("Datasource Exception in Encryption with new Seed: "+ ds.get("name"), se);
    		  }
    	  }
    	  return ds;
    }
}
