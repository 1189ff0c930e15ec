/*
 * Turns component names, template paths and files into ready TemplateProxy objects. It first finds
 * the .cfc file through the runtime's template resolution, the caller's directory, mappings,
 * import lists and a fixed fallback package. It then loads the compiled page through
 * TemplateClassLoader and fills the page's metadata once under a lock. After that it builds the
 * proxy by recursively resolving the extends chain up to the shared base component or base
 * interface. Static fields cache the base component file, its length and metadata, the base
 * interface file, and a soft cache of resolved component paths keyed by name, calling page path
 * and application. A derivedClasses set, passed down the recursion, detects inheritance cycles.
 */
package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.compiler.RecursiveDefinitionException;
import coldfusion.filter.FusionContext;
import coldfusion.server.ORMService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.util.Cache;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;
import coldfusion.util.SoftCache;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFilePermission;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

/**
 * Every member is static, and callers use the class through these static entry points.
 */
public final class TemplateProxyFactory {

    public static final String BASE_COMPONENT = "/WEB-INF/cftags/component.cfc";
    public static final String BASE_COMPONENT_NAME = "WEB-INF.cftags.component";
    public static final String BASE_COMPONENT_SHORT_NAME = "component";
    public static final String BASE_INTERFACE_NAME = "WEB-INF.cftags.interface";
    public static final String BASE_INTERFACE = "/WEB-INF/cftags/interface.cfc";
    private static final String IMPLICIT_SERVICES_CFC_PATH = "com.adobe.coldfusion";
    /**
     * Set lazily from the servlet real path of BASE_COMPONENT in resolveComponentHelper, or by
     * getResolvedFile when the base name is resolved by name. _isBaseComponentEmpty reads its
     * length and needs it to be set first.
     */
    private static File baseComponentCanonicalFile = null;
    // -1 means the base component file has not been read yet
     private static long baseComponentLength = -1;
    /**
     * Time in milliseconds of the last base component length refresh. It starts at 0, so the first
     * non-trusted-cache check after class load always re-reads the length.
     */
    private static long baseCoponentLastVerifiedTime;
    /**
     * Metadata of the base component, captured the first time an empty base component is resolved.
     * Later empty-base resolutions reuse it as the EXTENDS metadata instead of resolving the base
     * file again.
     */
    private static Object baseMetaData = null;
    /**
     * Cached by getInterfaceBaseFile on first use and returned directly afterwards.
     */
    private static File baseInterfaceCanonicalFile = null;
	private static RuntimeService runtime = ServiceFactory.getRuntimeService();
    /**
     * Read once when the class loads. When the property is "true", the pseudo-constructor runs for
     * every component, even if page.hasPseudoConstructor is false.
     */
    private static final boolean sysProp_pseudoConstructor = System.getProperty("coldfusion.cfc.runpseudoconstructor", "false").equals("true");
    /**
     * Application settings key that registerImplicitMethodsIfEnabled checks to decide whether
     * implicit accessors go into the variables scope.
     */
    private static final Key REGISTER_IMPLICIT_METHODS = Key.getInstance("REGISTERIMPLICITUDF");

    /**
     * Takes a template path, resolves it through the runtime (inside a privileged block when a
     * security manager is installed), and derives the dotted name from the path itself. For
     * example "/a/b/Foo.cfc" gives "a.b.Foo". A null resolution becomes NoSuchTemplateException.
     */
    public static TemplateProxy resolvePath(String path,  NeoPageContext pageContext) throws Throwable {
        File resolvedFile = null;
        if (System.getSecurityManager() == null) {
            resolvedFile = runtime.resolveTemplatePath(path);
        } else {
            resolvedFile = (File) AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime,path));
        }
        if (resolvedFile == null) {
            throw new CfJspPage.NoSuchTemplateException(path);
        } else {
            return resolveName(null, pageContext, resolvedFile, componentizePath(path), true, null, null);
        }
    }

    /**
     * Passes a null name, so the main resolveName takes the name from the page metadata, or
     * computes it from the file location when that name has no dot.
     */
    public static TemplateProxy resolveFile(NeoPageContext pageContext, File resolvedFile) throws Throwable {
        return resolveName(null, pageContext, resolvedFile, null, true);
    }

    /**
     * The file is canonicalized first because its path is stored as metadata PATH and used as a
     * dependency-cache key. The initialThis entries are copied into the new proxy's this scope.
     */
    public static TemplateProxy resolveFile(NeoPageContext pageContext, File resolvedFile, Map initialThis)
                throws Throwable {
		return resolveName(null, pageContext, Utils.getCanonicalFile(resolvedFile.getPath()),null, true, initialThis, null);
    }

    public static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC)
            throws Throwable {
        return resolveName(proxyInstance, pageContext, resolvedFile, fullName, origCFC, (HashSet)null);
    }

    public static TemplateProxy resolveName(NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC, HashSet derivedClasses)
        throws Throwable {
        return resolveName(null, pageContext, resolvedFile, fullName, origCFC, null, derivedClasses);
    }

    /**
     * Convenience overload with no initial this values. It passes the caller's derivedClasses so
     * cycle detection continues across the recursion.
     */
    public static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File resolvedFile, String fullName, boolean origCFC,
            HashSet derivedClasses)
        throws Throwable {
        return resolveName(proxyInstance, pageContext, resolvedFile, fullName, origCFC, null, derivedClasses);
    }

    /**
     * Fills in initializeCFC as true, so the pseudo-constructor and implicit accessor binding run.
     */
    private static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File canonicalResolvedFile, String fullName, boolean origCFC,
            Map initalThisVars, HashSet derivedClasses)
        throws Throwable {
    	return resolveName(proxyInstance, pageContext, canonicalResolvedFile, fullName, origCFC, initalThisVars, derivedClasses, true);
    }

    /**
     * Rebuilds an existing proxy from its own page by calling resolveComponentHelper directly.
     * This skips page loading and metadata initialization, and the same proxy object is refilled
     * with origCFC and initializeCFC set to true.
     */
    public static TemplateProxy resolveNameForDuplicate(TemplateProxy proxyInstance, NeoPageContext pageContext) throws Throwable {
        CfJspPage page = proxyInstance.page;
        return resolveComponentHelper(page, pageContext, VFSFileFactory.getFileObject(page.getPagePath()), null, null, true, proxyInstance, true);
    }

    /**
     * Loads the page and returns its name and metadata without building a proxy or marking the
     * metadata initialized. The name is normalized first: "/com\x/Foo" becomes ".com.x.Foo" after
     * separator replacement, then "com.x.Foo" once the leading dots are stripped.
     */
    static public ComponentProxyFactory.MetaInfo getMetaInfo(NeoPageContext pageContext, File canonicalResolvedFile, String fullName) throws Throwable {
    	if(fullName != null) {
    		fullName = fullName.replace('/', '.');
    		fullName = fullName.replace('\\', '.');
    		// Each pass drops exactly one leading dot, because indexOf(".") is 0 whenever the
    		// string starts with a dot.
    		while(fullName.startsWith(".")){
    			fullName = fullName.substring(fullName.indexOf(".") + 1);
    		}
    	}
    	
        // When no name was passed in, the metadata NAME is used as the returned name.
        ServletContext servletContext = pageContext.getServletContext();                
        CfJspPage page = getCFCInstance(servletContext, canonicalResolvedFile, fullName);        

        AttributeCollection metadata = ((AttributeCollection) page.getMetadata());
        if(fullName == null) {
        	fullName = (String) metadata.get(Key.NAME);
        }
        
        return new ComponentProxyFactory.MetaInfo(fullName, metadata);
    }
    
    /**
     * Main resolution path. It normalizes the name, loads the page, and fills NAME, PATH, TYPE,
     * EXTENDS and FULLNAME the first time this page's metadata is seen. It then builds the proxy
     * through the interface or component helper, and finally stamps the fully qualified name on
     * the proxy and marks its initialization complete.
     */
    public static TemplateProxy resolveName(TemplateProxy proxyInstance, NeoPageContext pageContext, File canonicalResolvedFile, String fullName, boolean origCFC, Map initalThisVars, HashSet derivedClasses, boolean initializeCFC)
	    throws Throwable {

        ServletContext servletContext = pageContext.getServletContext();
        
        // Same normalization as getMetaInfo, so "a/b/Foo", "a\b\Foo" and ".a.b.Foo" all become
        // "a.b.Foo".
        if(fullName != null) {
    		fullName = fullName.replace('/', '.');
    		fullName = fullName.replace('\\', '.');
    		while(fullName.startsWith(".")){
    			fullName = fullName.substring(fullName.indexOf(".") + 1);
    		}
    	}        
        
        // Returns the page instance compiled from the file; under a security manager it also
        // checks read permission on the file.
        CfJspPage page = getCFCInstance(servletContext, canonicalResolvedFile, fullName);

        AttributeCollection metadata = ((AttributeCollection) page.getMetadata());
        if ((metadata.get(Key.PATH) == null) && ((String) metadata.get(Key.NAME) == "application")) {
            metadata.put(Key.NEWLY_COMPILED, "true");
        }

        if (fullName == null)  {
            fullName = (String) metadata.get(Key.NAME);
        }

        // An undotted name such as "Foo" taken from metadata is replaced by the dotted name
        // computed from the file's place under the web root or a mapping.
        if (fullName == null|| fullName.indexOf('.') == -1) {
            fullName = getFullName(canonicalResolvedFile, pageContext, false);
        }

        TemplateProxy thisScope = null;

        // This applies only when the caller gave no proxy. A component marked persistent or
        // embedded gets its proxy from the ORM service when that service exists; otherwise the
        // proxy stays null and the helper creates a plain TemplateProxy.
        if (proxyInstance == null) {
            String persistentStr = (String) metadata.get(Key.PERSISTENT);
            String embeddedStr = (String) metadata.get(Key.EMBEDDED);
            boolean persistent = persistentStr != null && Cast._boolean(persistentStr);
            boolean embedded = embeddedStr != null && Cast._boolean(embeddedStr);
            if (persistent || embedded) {
                ORMService ormService = ServiceFactory.getORMService();
                if (ormService != null) {
                    proxyInstance = (TemplateProxy) ormService.getPersistentTemplateProxy();
                }
            }
        }

        String pagePath = canonicalResolvedFile.getPath();
        // Double-checked initialization on the metadata object. The first thread to find the
        // metadata uninitialized writes it and builds the proxy inside the lock, so the helpers'
        // own metadata writes, guarded by isMetaDataInitialized, happen once. Other threads take
        // the unlocked path below.
        if (!metadata.isMetaDataInitialized()) {
            synchronized (metadata) {
                if (!metadata.isMetaDataInitialized()) {
                    metadata.put(Key.NAME, fullName);
                    metadata.put(Key.PATH, pagePath);
                    if (page instanceof CFInterface) {
                        metadata.put(Key.TYPE, "interface");
                        thisScope = resolveInterfaceHelper(page, pageContext, canonicalResolvedFile, derivedClasses, proxyInstance);
                    }
                    else {
                        metadata.put(Key.TYPE, "component");
                        // Implicit accessors must exist on the page before the helper runs,
                        // because the helper later binds them into the variables scope and the
                        // super scope.
                        initImplicitGettersAndSetters(metadata, page, canonicalResolvedFile.getAbsolutePath());
                        thisScope = resolveComponentHelper(page, pageContext, canonicalResolvedFile, initalThisVars, derivedClasses, origCFC, proxyInstance, initializeCFC);
                    }
                    // FULLNAME is written after the helper, because the helper may overwrite NAME
                    // (for example with the base component name) while FULLNAME keeps the resolved
                    // name.
                    metadata.put(Key.FULLNAME, fullName);
                    metadata.metadataInitialized();
                }
            }
        }

        // thisScope is still null when the metadata was already initialized, either by an earlier
        // call or by another thread. The proxy is then built without holding the metadata lock.
        if (thisScope == null) {
            if (page instanceof CFInterface) {
                thisScope = resolveInterfaceHelper(page, pageContext, canonicalResolvedFile, derivedClasses, proxyInstance);
            }
            else {
                thisScope = resolveComponentHelper(page, pageContext, canonicalResolvedFile, initalThisVars, derivedClasses, origCFC, proxyInstance, initializeCFC);
            }
        }
        // Runs for every resolution, including the recursive ones for parent components, so each
        // level stamps its own name on the shared proxy before the child overwrites it.
        thisScope.setCfcFullyQualifiedName(fullName);
        thisScope.initCompleted();

        return thisScope;
    }
    
    /**
     * Loads the compiled page for the file. Under a security manager, loading runs in a privileged
     * block and the caller's read permission is then checked: VFilePermission for virtual files,
     * FilePermission otherwise. The check is skipped when fullName is null or is the base
     * component name.
     */
    private static CfJspPage getCFCInstance(ServletContext servletContext, File canonicalFile, String fullName) throws Exception{
    	
    	CfJspPage page;

    	if(System.getSecurityManager() != null) {
    		page =(CfJspPage) AccessController.doPrivileged(new TemplateClassLoaderPrivilege(servletContext, canonicalFile, null));			
    		//no need to check read permission when fullName is baseName in security environment
    		if(fullName != null && !fullName.equals(BASE_COMPONENT_NAME)) {
    			if(VFSFileFactory.checkIfVFile(canonicalFile.getPath())) {
    				AccessController.checkPermission(new VFilePermission(canonicalFile.getPath(), "read"));
    			} else {
    				AccessController.checkPermission(new FilePermission(canonicalFile.getPath(), "read"));
    			}
    		}		
    	}	else{ 
    		page = TemplateClassLoader.newInstance(servletContext, canonicalFile.getPath(), null);
    	}
    	
    	return page;
    }

    /**
     * Builds a component proxy in three cases. With an explicit extends, the parent is resolved
     * first into the same proxy. A plain component with no extends implicitly extends the base
     * component. The base component itself, or a page that is not a CFComponent, gets a fresh or
     * supplied proxy. In every case the helper then wires the super scope, registers UDFs, runs
     * the static block and optionally the pseudo-constructor, binds accessors, and records
     * change-tracking information.
     */
    private static TemplateProxy resolveComponentHelper(CfJspPage page, NeoPageContext pageContext, File resolvedFile, Map initalThisVars, HashSet derivedClasses, boolean origCFC,
            TemplateProxy proxyInstance, boolean initializeCFC) throws Throwable {
        AttributeCollection metadata = (AttributeCollection) page.getMetadata();

        String fullName = (String) metadata.get(Key.NAME);
        String superPage = page.getExtends();
        boolean checkIfPageModifiedSinceLastVerification = true;
        TemplateProxy thisScope;
        TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
        Map thisMeta = null;
        boolean superReloaded = false;
        // derivedClasses collects the file of each component on the way up the chain, so a chain
        // such as A extends B extends A is caught when a parent file is already present.
        if (superPage != null) {
            if (derivedClasses == null) {
                derivedClasses = new HashSet();
            }

            derivedClasses.add(resolvedFile);

            File path = null;

            // reuse the super component path already recorded in the metadata
            Object thisMetaObj = metadata.get(Key.EXTENDS);
            // A Map under EXTENDS means an earlier resolution stored the parent's metadata, so its
            // PATH and NAME are reused instead of searching again. superReloaded then makes the
            // parent's functions be recorded in excludeReload below.
            if (thisMetaObj instanceof Map) {
                thisMeta = (Map) thisMetaObj;
                String metaPath = (String) thisMeta.get(Key.PATH);
                String metaName = (String) thisMeta.get(Key.NAME);
                if (metaPath != null) {
                    path = VFSFileFactory.getFileObject(metaPath);
                    superPage = metaName;
                    superReloaded = true;
                }
            }

            // Otherwise the parent is searched next to the child and then through the mappings. A
            // malformed name is reported as an invalid super name for this component.
            if (path == null) {
            	Object[] superInfo = null;
            	try{
            		superInfo = resolveSuperPath(resolvedFile, superPage, fullName, pageContext);
            		}catch(InvalidComponentNameException e) {
            			InterfaceRuntimeExceptions.throwInvalidSuperNameException(superPage, fullName);
            		}
                path = (File) superInfo [0];
                // superInfo[1] is null when the parent was not found beside the child, or when the
                // child name has no package part; in that case the declared name is kept.
                superPage = (superInfo[1] == null) ? superPage : (String)superInfo[1] ;                            	
            }

            if (derivedClasses.contains(path))  {
                throw new RecursiveDefinitionException(superPage);
            }
            // Recursive call that resolves the parent into the same proxyInstance and the same
            // derivedClasses. When it returns, the parent chain's UDFs are already in the shared
            // varScope and the proxy's page is the parent page.
            thisScope = resolveName(proxyInstance, pageContext, Utils.getCanonicalFile(path.getPath()),superPage, true, initalThisVars, derivedClasses, initializeCFC);

            // a component may not extend an interface
            if (thisScope.page instanceof CFInterface)
                InterfaceRuntimeExceptions.throwComponentExtendsInterfaceException(fullName, superPage);

            // The parent link is what setupSuperImpilcit and the static scope chaining below walk
            // through.
            page.parentPage = thisScope.page;

            String pagePath = page.getPagePath();
            // The first time this child and parent pair is seen, the dependency is stored with a
            // verified time of 0 and the proxy is flagged as having a changed parent.
            if (!compDepCache.hasDepedencyInfo(pagePath, thisScope.page.getPagePath())) {
                thisScope.setParentComponentChanged(true);
                compDepCache.setDependencyInfo(pagePath, thisScope.page.getPagePath(), 0);
            }
            if (thisScope.implementedInterfacesChanged(pageContext))
                thisScope.setParentComponentChanged(true);

            thisScope.verifyInterfacesImpl(pageContext);

            Object currentMetadata = thisScope.page.getMetadata();

            // EXTENDS is refreshed when there was no cached parent metadata, or when the parent's
            // metadata object is no longer the same instance. Only then is the parent checked for
            // final="true"; a final parent makes extending it an error.
            if (thisMeta == null || thisMeta != currentMetadata) {
                Map currentMetaMap = (Map) currentMetadata;
                if (currentMetaMap != null) {

                    String metaObj = (String) currentMetaMap.get("FINAL");
                    if ("true".equalsIgnoreCase(metaObj)) {
                        ComponentRuntimeExceptions.throwFinalComponentExtendsException(fullName, superPage);
                    }

                }
                thisMeta = currentMetaMap;
                metadata.put(Key.EXTENDS, thisMeta);
            }
        } else if ((page instanceof CFComponent) && !BASE_COMPONENT_NAME.equals(fullName)) {

            // Lazy initialization that must come before isBaseComponentEmpty, which reads this
            // file's length.
            if (baseComponentCanonicalFile == null)
                baseComponentCanonicalFile = new File(pageContext.getServletContext()
                        .getRealPath(BASE_COMPONENT)).getCanonicalFile();
            // For an empty base file, the base is resolved only once to capture its metadata.
            // After that the child gets a fresh or supplied proxy, with the initial this values
            // copied in, and no base resolution at all.
            if (isBaseComponentEmpty()) {
                if (baseMetaData == null) {
                	thisScope = resolveName(proxyInstance, pageContext, baseComponentCanonicalFile, BASE_COMPONENT_NAME, 
                            false, initalThisVars, null, initializeCFC);
                    baseMetaData = thisScope.page.getMetadata();
                } else {
                    if (proxyInstance != null) {
                        thisScope = proxyInstance;
                    } else {
                        thisScope = new TemplateProxy();
                    }
                    if (initalThisVars != null) {
						thisScope.putAll(initalThisVars);
                    }
                }
                if (!metadata.isMetaDataInitialized()) {
                    metadata.put(Key.EXTENDS, baseMetaData);
                }
            } else {
                // A non-empty base is resolved on every call, so its UDFs and pseudo-constructor
                // apply to the shared proxy. It is passed origCFC false, so its own
                // setupThisAndSuper pass does not bind its functions into this.
                thisScope = resolveName(proxyInstance, pageContext, baseComponentCanonicalFile, BASE_COMPONENT_NAME, false, initalThisVars, null, initializeCFC);
                if (!metadata.isMetaDataInitialized()) {
                    metadata.put(Key.EXTENDS, thisScope.page.getMetadata());
                }
            }
        } else {

            // Reached for the base component itself or a non-CFComponent page. There is no parent
            // to resolve, so the proxy is new or supplied and seeded from initalThisVars.
            if (proxyInstance != null) {
                thisScope = proxyInstance;
            } else {
                thisScope = new TemplateProxy();
            }

            if (initalThisVars != null) {
                thisScope.putAll(initalThisVars);
            }

            // A top-level CFComponent reaching this branch is recorded under the base component
            // name.
            if (!metadata.isMetaDataInitialized() && page instanceof CFComponent) {
                metadata.put(Key.NAME, BASE_COMPONENT_NAME);
            }

		// This is the base component/interface, it has no parent to verify.
		checkIfPageModifiedSinceLastVerification = false;
	}

        // Points the shared proxy back at this page, since the recursive parent resolution left it
        // on the parent page.
        thisScope.setPage(page);

        // An empty base component needs no UDF registration, static block or pseudo-constructor,
        // so it returns right after the page is set.
        if (BASE_COMPONENT_NAME.equals(fullName) && isBaseComponentEmpty()) {
            return thisScope;
        }

		VariableScope superScope = new VariableScope();
		SuperScope struct = new SuperScope();
		superScope.bindInternal(Key.SUPER, struct);
		HashMap excludeReload = null;
		// Any UDFMethod already in the varScope at this point came from the parent chain. Each one
		// is copied into the SUPER struct so that super.method() reaches the parent version once
		// this page's UDFs replace the names.
		if (thisScope.varScope.getBacking().size() > 1) {
			Iterator iterator = thisScope.varScope.getBacking().values().iterator();
			while (iterator.hasNext()) {
				Variable variable = (Variable) iterator.next();
				Object value = variable.getValue();
				if (value instanceof UDFMethod) {
					struct.putInternal(variable.name, value);
					if (superReloaded) {
						if (excludeReload == null) {
							excludeReload = new HashMap();
						}
						// Parent functions are tracked by hash code so setupThisAndSuper leaves
						// their existing super scopes alone after a reload.
						excludeReload.put(value.hashCode(), value);
					}
				}
			}
		}

		// The page is initialized before registerUDFs. During registration the FusionContext's
		// current pageContext is swapped to this page's pageContext and then restored.
		thisScope.page.initialize(pageContext, null);
		// Adds the parent chain's implicit accessors to SUPER where no explicit parent method of
		// that name was copied in.
		setupSuperImpilcit(thisScope.page.parentPage, struct);
		FusionContext ctx = FusionContext.getCurrent();
		NeoPageContext oldPageContext = ctx.pageContext;
		ctx.pageContext = thisScope.page.pageContext;
		thisScope.page.registerUDFs();
		ctx.pageContext = oldPageContext;
		// First pass with forIncluded false, so every variable in the scope is processed.
		setupThisAndSuper(thisScope, excludeReload, superScope, origCFC, false);

        boolean runPseudoConstructor = sysProp_pseudoConstructor || page.hasPseudoConstructor;

        if (page instanceof CFComponent) {

            CFComponent cfc = ((CFComponent) page);

            // The static scope learns its page path and, when the parent is also a component,
            // links to the parent's static scope.
            StaticScope currentStaticScope = cfc.getStaticScope();

            if (currentStaticScope != null) {
                currentStaticScope.setPagePath(page.getPagePath());
            }

            if (page.parentPage != null && page.parentPage instanceof CFComponent) {
                StaticScope parentStaticScope = ((CFComponent) page.parentPage).getStaticScope();
                if (currentStaticScope != null && parentStaticScope != null) {
                    currentStaticScope.setParent(parentStaticScope);
                }
            }

            // Locking on the component's class serializes the static block across concurrent
            // instantiations of the same component. On failure, reAssemble runs before the
            // throwable is rethrown.
            synchronized (cfc.getClass()) {
                try {
                    cfc.runStaticBlock();
                }  catch(Throwable e) {
                	cfc.reAssemble();
                	throw e;
                }
            }

            // Binds the static UDFs into this so they can be called through the instance.
            bindStaticMethodToThisScope(currentStaticScope, thisScope);
        }

        // The pseudo-constructor runs through the proxy's filter chain with the super scope, a new
        // local scope and the runtime whitespace setting pushed. The finally block pops all three
        // even if the body throws.
        if (initializeCFC && runPseudoConstructor) {
            page.pageContext.pushSuperScope(superScope);
            int oldVarScopeSize = thisScope.varScope.getBacking().size();
            page.pageContext.pushNewFunctionLocalScope();
            thisScope.page.pageContext.pushWSManagementSetting(runtime.getWhitespace());
            try {
                thisScope.filterChain.invoke(ctx);
            } finally {
                page.pageContext.popFunctionLocalScope();
                if (superScope != null)
                    page.pageContext.popSuperScope();
                thisScope.page.pageContext.popWSManagementSetting();
            }

            // A changed variable count means the body added variables, for example through an
            // include. The second pass, with forIncluded true, only handles keys not already in
            // this.
            if (thisScope.varScope.getBacking().size() != oldVarScopeSize) {
                setupThisAndSuper(thisScope, excludeReload, superScope, origCFC, true);
            }
        }
        // Runs only when initializing, so createTemplateProxyForMetaData leaves accessors out of
        // the variables scope.
        if (initializeCFC) {
            registerImplicitAccessorsInVarScope(thisScope.page);
        }


        // When the trusted cache is off, the page is paired with itself in the dependency cache to
        // track its own changes. The proxy is flagged as changed if no entry exists, if the
        // last-modified time is unknown (<= 0), or if it is newer than the last verified time. For
        // example, verified 1000 and modified 2000 is flagged.
        if (!runtime.isTrustedCache()) {
            String pagePath = page.getPagePath();
        	if (!compDepCache.hasDepedencyInfo(pagePath, pagePath)) {
                thisScope.setParentComponentChanged(true);
                compDepCache.setDependencyInfo(pagePath, pagePath, 0);
            }
            else
            {
                long lastVerifiedTime = compDepCache.getSuperLastVerifiedTime(pagePath, pagePath);                
               long lastTemplateChangedTime = TemplateClassLoader.getLastModifiedTime(pagePath);
                if (lastTemplateChangedTime <= 0 || lastVerifiedTime < lastTemplateChangedTime) {
                    thisScope.setParentComponentChanged(true);
				}
			}

        }

        return thisScope;
    }

	/**
	 * Copies static-scope UDFs whose access code is not 1 into this. Entries are Variable objects,
	 * and a key may be a String or a Key, each using its matching bindInternal overload.
	 */
	private static void bindStaticMethodToThisScope(StaticScope curr, TemplateProxy thisScope) throws Throwable {
            if (curr == null || thisScope == null)
                return;

            Iterator iterator = curr.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Variable variable = (Variable) entry;
                Object value = variable.getValue();
                if (value instanceof UDFMethod && (((UDFMethod) value).getAccess() != 1)) {
                    Object key = entry.getKey();
                    key = (key instanceof String)?thisScope.bindInternal((String)key, value):thisScope.bindInternal((Key)key, value);
                }
            }
	}

    /**
     * Binds the page's implicit accessors into its variables scope, creating that scope if it is
     * missing. A name that already has a value is skipped, so explicitly written methods keep
     * priority.
     */
    private static void registerImplicitAccessorsInVarScope(CfJspPage page) {
        if (page != null) {
            Map implcitMethods = page._getImplicitMethods();
            VariableScope varScope = page.pageContext.getVariableScope();
            if (varScope == null) {
                page.pageContext.setVariableScope(new VariableScope());
                varScope = page.pageContext.getVariableScope();
            }
            if (implcitMethods != null) {
                Iterator keys = implcitMethods.keySet().iterator();
                Object key = null;
                while (keys.hasNext()) {
                    key = keys.next();
                    if (varScope.get(key) == null) {
                        varScope.bindInternal((Key) key, implcitMethods.get(key));
                    }
                }
            }
        }
    }

    /**
     * Walks up the parentPage chain, nearest parent first. Because existing keys are skipped, a
     * nearer ancestor's accessor wins over the same name further up.
     */
    private static void setupSuperImpilcit(CfJspPage parentPage, SuperScope struct) {
        if (parentPage != null) {
            Map implcitMethods = parentPage._getImplicitMethods();
            if (implcitMethods != null) {
                Iterator keys = implcitMethods.keySet().iterator();
                Object key = null;
                while (keys.hasNext()) {
                    key = keys.next();
                    if (struct.get(key) == null) {
                        struct.bindInternal((Key) key, implcitMethods.get(key));
                    }
                }
            }

            setupSuperImpilcit(parentPage.parentPage, struct);
        }

    }

	/**
	 * Reading the file length needs file permission, so under a security manager the check runs in
	 * a privileged block.
	 */
	private static boolean isBaseComponentEmpty() {
		if (System.getSecurityManager() == null) {
			return _isBaseComponentEmpty();
		}
		Boolean isEmpty = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return _isBaseComponentEmpty() ? Boolean.TRUE : Boolean.FALSE;
            }
        });

		return isEmpty.booleanValue();
	}

    /**
     * The first call reads the length. With the trusted cache on, that value is kept for good;
     * otherwise it is re-read at most once every 3000 ms. For example, a last check at t=10000
     * reuses the cached value at 12000 and re-reads at 13500. A length of 0 counts as empty.
     */
    private static boolean _isBaseComponentEmpty() {
        if(baseComponentLength == -1)
            baseComponentLength = baseComponentCanonicalFile.length();
        if (runtime.isTrustedCache()) {
            return baseComponentLength == 0;
        } else {
            if(System.currentTimeMillis()-baseCoponentLastVerifiedTime > 3000) {
                if(baseComponentLength != -1)
                    baseComponentLength = baseComponentCanonicalFile.length();
                baseCoponentLastVerifiedTime = System.currentTimeMillis();
            }
            return baseComponentLength == 0;
        }
    }

   /**
    * Privileged wrapper with the same pattern as isBaseComponentEmpty, for use by other classes in
    * this package.
    */
   static boolean isBaseComponentChanged() {
		if (System.getSecurityManager() == null) {
			return _isBaseComponentChanged();
		}

		Boolean isChanged = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                return _isBaseComponentChanged() ? Boolean.TRUE : Boolean.FALSE;
            }
        });

		return isChanged.booleanValue();
	}

	/**
	 * Returns true whenever the 3000 ms window since the last length refresh has passed, unless
	 * the trusted cache is on and the length is known. It does not inspect the file. For example,
	 * a refresh at 10000 and a call at 14000 return true.
	 */
	private static boolean _isBaseComponentChanged() {
        if (baseComponentLength > -1 && runtime.isTrustedCache())
            return false;
		if (System.currentTimeMillis() - baseCoponentLastVerifiedTime < 3000)
            return false;
		return true;
	}

    /**
     * Tries the parent path relative to the child's directory first. For example, child
     * /app/x/Child.cfc named "x.Child" with parent "sub.Base" checks /app/x/sub/Base.cfc and names
     * it "x.sub.Base". Otherwise getResolvedFile is used with mappings temporarily enabled and
     * restored in finally. The returned pair is {file, name or null}.
     */
    public static Object[] resolveSuperPath(File resovedChildFile, String superName, String childFullName, NeoPageContext pageContext) throws Throwable {
        File superFile = null;
        String superFullName = null;
        String oldSuperName =  superName;
        if (superName.indexOf('.') != -1){
        	superName = superName.replace('.', '/');
        }

        superFile = VFSFileFactory.getFileObject(resovedChildFile.getParentFile(), superName + ".cfc");

        if (superFile.exists()) {
            superFile = Utils.getCanonicalFile(superFile.getPath());

            // A missing or undotted child name leaves the parent name null, so callers fall back
            // to the declared parent name.
            int lastSeparPos = (childFullName != null) ? childFullName.lastIndexOf('.') : -1;

            if (lastSeparPos != -1) {
            	superFullName = childFullName.substring(0, lastSeparPos) + '.' + oldSuperName;
            }
        } else {
            FusionContext context = FusionContext.getCurrent();
            boolean oldUseMappings = context.setUseMappings(true);
            try {
                superFile = getResolvedFile(oldSuperName, pageContext);
            } finally {
                context.setUseMappings(oldUseMappings);
            }
        }

        return new Object[]{superFile, superFullName};
    }

    /**
     * Builds an interface proxy. It registers this interface's UDFs and treats any interface other
     * than the base interface as extending the base interface. It then resolves each
     * comma-separated parent, using the interface proxy cache when the cached parent is unchanged.
     * Inherited methods are checked against same-named ones already collected, and each one is
     * bound into this proxy.
     */
    private static TemplateProxy resolveInterfaceHelper(CfJspPage page, NeoPageContext pageContext, File resolvedFile, HashSet derivedClasses, TemplateProxy proxyInstance) throws Throwable {
        TemplateProxyDependencyCache compDepCache = TemplateProxyDependencyCache.getInstance();
        AttributeCollection metadata = (AttributeCollection) page.getMetadata();
        String fullName = (String) metadata.get(Key.NAME);
        String superPage = page.getExtends();


        // The short name is used to reject self-extension; for example "a.b.IFoo" gives "IFoo".
        String shortName = fullName;
        if (fullName != null) {
            int i = fullName.lastIndexOf('.');
            if (i != -1) {
                shortName = fullName.substring(i + 1);
            }
        }

        TemplateProxy thisPageProxy;
        if (proxyInstance != null) {
            thisPageProxy = proxyInstance;
        } else {
            thisPageProxy = new TemplateProxy();
        }

        thisPageProxy.setPage(page);
        thisPageProxy.page.registerUDFs();

        // The default parent is recorded in metadata only before initialization, so later
        // resolutions read whatever EXTENDS already holds.
        if ((superPage == null) && (!BASE_INTERFACE_NAME.equals(fullName)) ) {
            superPage = BASE_INTERFACE_NAME;
            if (!metadata.isMetaDataInitialized()) {
                metadata.put(Key.EXTENDS, superPage);
            }
        }

       if (superPage != null) {
            if (derivedClasses == null) {
                derivedClasses = new HashSet<File>();
            }

            derivedClasses.add(resolvedFile.getPath());

            // Maps each uppercase method name to {method, names of interfaces declaring it}. It is
            // used to compare signatures across parents and to list the declaring interfaces in
            // mismatch errors.
            HashMap methodsMap = new HashMap();

            ArrayList pageMethods = thisPageProxy.getMethods();
            Iterator it = pageMethods.iterator();
            while (it.hasNext()) {
                UDFMethod method = (UDFMethod)it.next();
                ArrayList interfacesDefiningMethod = new ArrayList();
                interfacesDefiningMethod.add(fullName);
                methodsMap.put(method.getName().toUpperCase(), new Object[]{method, interfacesDefiningMethod});
            }

            Object parentInfo = metadata.get(Key.EXTENDS);
            AttributeCollection superAttributes = null;
            // On first resolution EXTENDS is a comma string. Each name, trimmed, becomes a key
            // with a Boolean.FALSE placeholder; for example "IA, IB" gives keys "IA" and "IB".
            // Once a parent is resolved its entry holds the parent's metadata, so later passes
            // read PATH and NAME from there.
            if (!(parentInfo instanceof AttributeCollection)) {
                String extendsStr = (String) parentInfo;
                StringTokenizer tokenizer = new StringTokenizer(extendsStr, ",");
                // Zero tokens means the attribute is empty or contains only commas.
                if (tokenizer.countTokens() == 0) { //Invalid interface name in the extends attribute. Extends attribute of this interface has no valid name specified.
                 	InterfaceRuntimeExceptions.throwInvalidSuperNameException("", fullName);
                }

                parentInfo = new AttributeCollection();
                if (!metadata.isMetaDataInitialized()) {
                    metadata.put(Key.EXTENDS, parentInfo);
                }

                while (tokenizer.hasMoreTokens()) {
                    String superName = tokenizer.nextToken();
                    if (superName.equalsIgnoreCase(BASE_COMPONENT_NAME) || superName.equalsIgnoreCase(BASE_COMPONENT_SHORT_NAME))
                    	InterfaceRuntimeExceptions.throwInterfaceExtendsComponentException(fullName, superName);
                    ((AttributeCollection)parentInfo).put(superName.trim(), Boolean.FALSE);
                }
            }
            InterfaceTemplateProxyCache templateProxyCache = InterfaceTemplateProxyCache.getInstance();
            superAttributes = (AttributeCollection)parentInfo;

            Enumeration superNames = superAttributes.keys();

            while (superNames.hasMoreElements()) {
                String superName = (String) superNames.nextElement();

                if (shortName.equalsIgnoreCase(superName)) {
                    throw new RecursiveDefinitionException(fullName);
                }
                Object value = superAttributes.get(superName);
                // Each parent gets its own copy of the derived set, so two parents sharing an
                // ancestor are not mistaken for a cycle.
                HashSet parentDerivedClasses = new HashSet();
                parentDerivedClasses.addAll(derivedClasses);

                File superFile;
                String superFullName;
	            String superFullPath;                	        
                
                // A Boolean value is the unresolved placeholder, so the parent file is located by
                // name; both a malformed name and a missing template are reported as an invalid
                // super name.
                if (value instanceof Boolean) {
                	Object[] superInfo = null;
               		try{
                		superInfo = resolveSuperPath(resolvedFile, superName, fullName, pageContext);
                	}catch(InvalidComponentNameException e) {
                		InterfaceRuntimeExceptions.throwInvalidSuperNameException(superName, fullName);
                	}	catch(CfJspPage.NoSuchTemplateException e) {
                		InterfaceRuntimeExceptions.throwInvalidSuperNameException(superName, fullName);
                	} 

                    superFile = (File) superInfo[0];
                    superFullName = (superInfo[1] == null) ? superName : (String)superInfo[1];
                    superFullPath =  superFile.getPath();
                } else {
                    AttributeCollection metaInfo = (AttributeCollection)value;
                    superFullPath = (String)metaInfo.get(Key.PATH);
                    superFullName = (String)metaInfo.get(Key.NAME);
                    superFile = VFSFileFactory.getFileObject(superFullPath);
                }

                if (parentDerivedClasses.contains(superFile.getPath())) {
                    throw new RecursiveDefinitionException(superFullPath);
                }

                // A cached parent proxy is reused unless its template or one of its own parents
                // has changed; otherwise it is resolved again and cached with the current time.
                TemplateProxy superProxy = (TemplateProxy)templateProxyCache.getTemplateProxy(superFullPath);
                if(superProxy != null && (templateProxyCache.isTemplateChanged(superFullPath)
                        || superProxy.isParentInterfaceChanged(pageContext,parentDerivedClasses)))
                    	superProxy = null;
                                 
                 if(superProxy == null){
                	 superProxy = resolveName(proxyInstance, pageContext, superFile, superFullName, false, null, parentDerivedClasses);
                	 templateProxyCache.setTemplateProxy(superFullPath, superProxy,Calendar.getInstance().getTime().getTime());
                 }

                //ACF Interface extending a CFC
                if (superProxy.page instanceof CFComponent)
                    InterfaceRuntimeExceptions.throwInterfaceExtendsComponentException(fullName, superFullName);

                if (!compDepCache.hasDepedencyInfo(page.getPagePath(), superProxy.page.getPagePath())) {
                    compDepCache.setDependencyInfo(page.getPagePath(), superProxy.page.getPagePath(), 0);
                }

                // Each inherited method whose access code is not 1 is checked. If this interface
                // or an earlier parent already declares the same name, the two signatures must
                // match, and a mismatch error names every interface declaring it. Otherwise the
                // method is recorded under this parent's name. In both cases it is bound into this
                // proxy's varScope.
                Iterator i = superProxy.varScope.getNames();
                while(i.hasNext()) {
                    String name = (String)i.next();
                    Object varValue = superProxy.varScope.get(name);
                    if (varValue instanceof UDFMethod) {
                        UDFMethod function = (UDFMethod) varValue;
						if (function.getAccess() != 1) {
							String functionName = function.getName().toUpperCase();
                            if (methodsMap.containsKey(functionName)) {
                                Object methodInterfaceInfo[] = (Object[])methodsMap.get(functionName);
                                UDFMethod thisInterfaceMethod = (UDFMethod)methodInterfaceInfo[0];
                                try{
                                	thisInterfaceMethod.verifyInterfaceMethodImpl(function, superProxy.getName(), thisPageProxy.getName());
                                } catch( Throwable t){
                                	ArrayList interfaceNames = (ArrayList)methodInterfaceInfo[1];
                                	StringBuffer interfaces = new StringBuffer();
                                	for(int j=0;j < interfaceNames.size();j++ ){
                                		if(j!=0)
                                			interfaces.append(',');
                                		interfaces.append(interfaceNames.get(j).toString());
                                	}
                                	InterfaceRuntimeExceptions.throwInterfaceMethodsMismatch(functionName,interfaces.toString(), superName);
                                }
                            }
                            else {
                                ArrayList interfaceList = new ArrayList();
                                interfaceList.add(superName);
                                methodsMap.put(functionName.toUpperCase(), new Object[]{function, interfaceList});
                            }
                            Variable var = thisPageProxy.varScope.bind(name);
                            var.setValue(varValue);
                        }
					}
                }

                // Replaces the placeholder with the parent's metadata, which also lets the next
                // resolution skip the name lookup.
                superAttributes.put(superName, superProxy.getMetadata());
            }
        }

        // Initialization runs only after all parent methods have been merged in.
        thisPageProxy.page.initialize(pageContext, null);

    return thisPageProxy;
    }

    /**
     * An undotted super name is looked up beside the child, using the child's PATH metadata, and
     * prefixed with the child's package. Otherwise the mappings are used. A dotted name goes
     * through getTemplateFileHelper and keeps the name as given. Interfaces come from the
     * interface proxy cache, and components from a full resolveName.
     */
    public static TemplateProxy resolveSuperName(String superName, TemplateProxy childProxy, NeoPageContext pageContext, boolean origCFC, boolean isInterface) throws Throwable {
        String fullSuperName = superName;
        File superFile;
        if (fullSuperName.indexOf('.') == -1) {
            Map metaData = (Map) childProxy.page.getMetadata();
            String childName = (String) metaData.get("NAME");
            String childPath = (String) metaData.get("PATH");
            File childFile = VFSFileFactory.getFileObject(childPath);
            superFile = VFSFileFactory.getFileObject(childFile.getParentFile(), fullSuperName + ".cfc");
            if (superFile.exists()) {
                superFile = Utils.getCanonicalFile(superFile.getPath());

                int lastSeparPos = childName.lastIndexOf('.');

                if (lastSeparPos != -1) {
                    fullSuperName = childName.substring(0, lastSeparPos) + '.' + fullSuperName;
                }
            } else {
                superFile = getResolvedFile(fullSuperName, pageContext);
            }

        } else {

            Object[] objects = getTemplateFileHelper(fullSuperName, pageContext);

            superFile = (File) objects[0];

        }
        TemplateProxy theSuperProxy;

        if (isInterface)
            theSuperProxy = InterfaceTemplateProxyCache.getInstance().getTemplateProxyFromPath(superFile.getPath(), pageContext, null);
        else
            theSuperProxy = resolveName(null, pageContext, superFile, fullSuperName, origCFC, null, null);

        return theSuperProxy;
    }

	/**
	 * For each UDF in the varScope there are three cases. A UDF with no super scope receives this
	 * one. When excludeReload is null, the UDF's existing SUPER gets any missing entries from the
	 * new SUPER, except an entry that is the function itself. When excludeReload is set, a UDF not
	 * tracked there gets its super scope replaced. With origCFC, UDFs whose access code is not 1
	 * are also bound into this under the same key.
	 */
	private static void setupThisAndSuper(TemplateProxy thisScope,
			HashMap excludeReload, VariableScope superScope, boolean origCFC,
			boolean forIncluded) {
		Iterator iterator = thisScope.varScope.getBacking().entrySet()
				.iterator();

		Map thisScopeTable = thisScope.getBacking();

		CFComponent cfc = (thisScope.page instanceof CFComponent) ? (CFComponent) thisScope.page : null;
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
            Variable variable = (Variable) (entry.getValue());
            // On the second pass after the pseudo-constructor, keys already in this are left as
            // they were.
            if (forIncluded && thisScopeTable.containsKey(entry.getKey())) {
                continue;
            }
            Object value = variable.getValue();

            if (value instanceof UDFMethod) {
                UDFMethod function = (UDFMethod) value;
                
				if (function.getSuperScope() == null) {
					function.setSuperScope(superScope);
				} else if (excludeReload == null) {
					Scope superObj = (Scope) superScope.get(Key.SUPER);
					Iterator itr = superObj.keySet().iterator();
					Object key = null;
					Scope funcSuper = (Scope) function.getSuperScope().get(Key.SUPER);
					while (itr.hasNext()) {
						key = itr.next();
						Object val;
						if (funcSuper.get(key) == null
								&& (val = superObj.get(key)) != function) {
							funcSuper.put(key, val);
						}
					}
				} else if (excludeReload != null && !excludeReload.containsKey(((Object) function).hashCode())) {
					function.setSuperScope(superScope);
				}
				if (origCFC && function.getAccess() != 1) {
                    Key key = ((Key) entry.getKey());
                    thisScope.bindInternal(key, function);
				}
			}
		}
	}

    /**
     * Converts a path into a dotted name. It normalizes backslashes, drops one leading slash,
     * drops a trailing slash or else a ".cfc" suffix, and collapses double slashes. For example
     * "\a\b\Foo.cfc" gives "a.b.Foo", and "/" gives an empty string.
     */
    private static String componentizePath(String path) {
        if (VFSFileFactory.getSeperatorChar(path) == '\\') {
            path = path.replace('\\', '/');
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        } else if (path.endsWith(".cfc")) {
            path = path.substring(0, path.length() - 4);
        }

        while (path.indexOf("//") != -1) {
            path = Utils.substitute(path, "//", "/");
        }
        return path.replace('/', '.');
    }

	/**
	 * Computes a dotted name from the file's location. The path is taken relative to the web root
	 * (case-insensitively on Windows), or failing that to the directory holding WEB-INF. Unless
	 * ignoreMappings is set, application mappings are tried and then server mappings, and a
	 * mapping whose virtual path is at least as long as the current one takes over. For example,
	 * root /srv/www and file /srv/www/a/b/Foo.cfc give "a.b.Foo"; mapping "/lib" to /opt/lib and
	 * file /opt/lib/x/Bar.cfc give "lib.x.Bar".
	 */
	public static String getFullName(File cfcCanonicalFile, PageContext pageContext, boolean ignoreMappings) throws IOException {

        String canonicalPath = cfcCanonicalFile.getPath();
		// Mapping checks compare the lowercased, forward-slash path, while the relative part is
		// cut from the original path so its case is kept.
		String canonicalPathULC = canonicalPath.toLowerCase().replace('\\', '/');
        Map mappings = runtime.getMappings();
        Map perAppMappings = FusionContext.getCurrent().getApplicationCustomMappings();

        boolean found = false;
        String virtPath = "/";
        String relPath = "";
        ServletContext servletContext = pageContext.getServletContext();

        String root = servletContext.getRealPath(virtPath);
        String tempCanonicalPath = canonicalPath;
        String tempRoot = root;
        if (SystemInfo.isWindows()) {
            tempCanonicalPath = canonicalPath.toLowerCase();
            tempRoot = root.toLowerCase();
        }
        if (tempCanonicalPath.startsWith(tempRoot)) {
            found = true;
            relPath = canonicalPath.substring(root.length());
        }

        if (!found) {
            root = servletContext.getRealPath("/WEB-INF");
            // Keeps the part of the real path that comes before "WEB-INF".
            root = root.substring(0, root.indexOf("WEB-INF"));
            tempRoot = root;
            if (SystemInfo.isWindows()) {
                tempRoot = root.toLowerCase();
            }
            if (tempCanonicalPath.startsWith(tempRoot)) {
                found = true;
                relPath = canonicalPath.substring(root.length());
            }
        }

        boolean virtMappingFound = false;
        if (!ignoreMappings) {

            if (perAppMappings != null) {
                Iterator i = perAppMappings.keySet().iterator();
                while (i.hasNext()) {
                    String curVirtPath = (String) i.next();
                    String curPhysPath = (String) perAppMappings.get(curVirtPath);
                    curPhysPath = Utils.getCanonicalPath(curPhysPath);
                    curPhysPath = curPhysPath.toLowerCase().replace('\\', '/');
                    if (!curPhysPath.endsWith("/")) {
                        curPhysPath += "/";
                    }

                    if (canonicalPathULC.startsWith(curPhysPath)) {
                        // The starting virtual path "/" has length 1, so any matching mapping
                        // qualifies, and a later match of equal length replaces an earlier one.
                        if (curVirtPath.length() >= virtPath.length()) {
                            virtMappingFound = true;
                            virtPath = curVirtPath;
                            relPath = canonicalPath.substring(curPhysPath.length());
                         }
                    }
                }
            }

			// Server mappings are consulted only when no application mapping matched.
			if (!virtMappingFound) {
                Iterator i = mappings.keySet().iterator();
                while (i.hasNext()) {
                    String curVirtPath = (String) i.next();
                    String curPhysPath = (String) mappings.get(curVirtPath);
                    curPhysPath = Utils._getCanonicalPath(curPhysPath);
                    curPhysPath = curPhysPath.toLowerCase().replace('\\', '/');
                    if (!curPhysPath.endsWith("/")) {
                        curPhysPath += "/";
                    }

		            if (canonicalPathULC.startsWith(curPhysPath)) {
                        if (curVirtPath.length() >= virtPath.length()) {
			                found = true;
			                virtPath = curVirtPath;		        
			                relPath = canonicalPath.substring(curPhysPath.length());                            
                        }
                    }
                }
            }
        }
        
        String fullName;
        // If no root or mapping matched, the runtime's tag-name lookup is tried, and failing that
        // just the file name, such as "Foo.cfc" giving "Foo".
        if (!found&& !virtMappingFound) {
		fullName = runtime.getFullTagName
						(servletContext, canonicalPath);
			
            if(fullName == null){
	            fullName = componentizePath(cfcCanonicalFile.getName());
	        } 
        } else {
            virtPath = componentizePath(virtPath);
            relPath = componentizePath(relPath);

            fullName = virtPath + ((virtPath.length() == 0) ? "" : ".") + relPath;
        }

        return fullName;
	}

    /**
     * Resolved once from the servlet real path of BASE_INTERFACE and reused afterwards.
     */
    private static File getInterfaceBaseFile(NeoPageContext pageContext) throws IOException {
        if (baseInterfaceCanonicalFile != null)
            return baseInterfaceCanonicalFile;
        baseInterfaceCanonicalFile = new File(pageContext.getServletContext()
                .getRealPath(BASE_INTERFACE)).getCanonicalFile();
        return baseInterfaceCanonicalFile;
    }

    public static File getResolvedFile(String fullName, NeoPageContext pageContext)
            throws Throwable {
        return getResolvedFile(fullName, pageContext, null);
    }

    /**
     * Lookup order: cached base component and base interface shortcuts; the runtime's template
     * path (dots turned into slashes) and then its template-name lookup; manual mapping of the
     * first name segment; "component" as the base component; specific imports, then wildcard
     * imports; and finally the implicit services package. Anything else ends in
     * NoSuchTemplateException.
     */
    public static File getResolvedFile(String fullName, NeoPageContext pageContext, String importList)
            throws Throwable {
        if (BASE_COMPONENT_NAME.equals(fullName)
                && baseComponentCanonicalFile != null)
            return baseComponentCanonicalFile;

        if (BASE_INTERFACE_NAME.equals(fullName)) {
            return getInterfaceBaseFile(pageContext);
        }
        // Names such as ".Foo" or "Foo." are rejected before any lookup.
        if (fullName.indexOf('.') == 0 || fullName.lastIndexOf('.') == fullName.length() -1) {
            throw new InvalidComponentNameException(fullName);
        }
        File path;

        if (System.getSecurityManager() == null) {

            if (fullName.startsWith("/")) {
                path = runtime.resolveTemplatePath(fullName.replace('.', '/') + ".cfc");
            }
            else {
                path = runtime.resolveTemplatePath('/' + fullName.replace('.', '/') + ".cfc");
            }
            if (path == null) {
                path = runtime.resolveTemplateName(fullName, ".cfc");
            }
        } else {
            // Under a security manager both runtime lookups run in privileged blocks, and the path
            // always gets a leading slash.
            path = (File) AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, '/' + fullName.replace('.', '/') + ".cfc"));
            if (path == null) {
                path = (File) AccessController.doPrivileged(new ResolveTemplateNamePrivilege(runtime, pageContext, fullName, ".cfc"));
            }
        }
        if (path == null) {
            // When the first segment names a mapping, the rest of the name is appended to it. For
            // example "lib.x.Bar" with "/lib" mapped to "/opt/lib" gives "/opt/lib/x/Bar.cfc",
            // which is used only if it exists.
            String[] innerpaths = fullName.split("\\.");
            Map mappings = runtime.getMappings();
            if (innerpaths != null && innerpaths.length >= 2) {
                String mapPath = (String) mappings.get("/" + innerpaths[0]);
                if (mapPath != null) {
                    String mapResolvePath = mapPath + fullName.replace(innerpaths[0], "").replace('.', '/') + ".cfc";
                    File absPath = new File(mapResolvePath);
                    if (absPath != null && absPath.exists()) {

                        path = new File(mapResolvePath);
                    }
                }
            }
        }
        if (path == null) {
            if (fullName.equalsIgnoreCase(BASE_COMPONENT_SHORT_NAME)) {
            	path = getResolvedFile("WEB-INF.cftags.component", pageContext);
        } else {
        	Object[] obj = null;
            if (importList != null && importList.length() > 0) {
            	// check for specific names    
            	List importArray = CFPage.ListToArray(importList);
    			Map specificImports = new HashMap(5);
    			Iterator iter = importArray.iterator();
    			while(iter.hasNext())
    			{    				
    				String importElem = (String)iter.next();
    				if(importElem.endsWith("*"))
    					continue;
    				
    				String key;
    				int index = importElem.lastIndexOf(".");
    				if(index == -1) {
    					key = importElem;
    				} else{
    					key = importElem.substring(index + 1);
    				}
    					
    				specificImports.put(key, importElem);    				
    				iter.remove();
    			}    			
    			if(specificImports.get(fullName) != null){    
    				// check whether cfcName is in specifics import or not.
    				String importedCFC = (String)specificImports.get(fullName);
    				obj = getTemplateFileHelper(importedCFC, pageContext, "");
    			}
                

                if (obj != null) {
                    return (File) obj[0];
                }

                // check all the wildcard names    
                Iterator candidateIter = importArray.iterator();
				while(candidateIter.hasNext())
                {
                    String importElem = (String) candidateIter.next();

                    // A wildcard such as "a.b.*" is cut to "a.b.", and the name is appended to
                    // give "a.b.Foo"; a missing candidate is skipped.
                    if (importElem.lastIndexOf('*') == importElem.length() - 1) {
                        importElem = importElem.substring(0, importElem.length() - 1);
                    }

					// just to insure that '.' between imported name & fullName is there or not.
					String completeComponentName;
                    if (importElem.lastIndexOf('.') == importElem.length() - 1)
						completeComponentName = importElem + fullName;
                    else
						completeComponentName = importElem + "." + fullName;

                    try {
                    	obj = getTemplateFileHelper(completeComponentName, pageContext, "");
					} catch (CfJspPage.NoSuchTemplateException e) {
						// we need to try if the imported component is there or not.
					}

					if (obj != null)
						return (File) obj[0];
				}            	
            }
            if (obj == null) {
				// if Component is not found check in com.adobe.coldfusion.*
                try {
                	// The implicit services package is tried only when the name is not already
                	// inside it. A miss there, or a name already inside it, ends in
                	// NoSuchTemplateException for the original name.
                	if (!fullName.startsWith(IMPLICIT_SERVICES_CFC_PATH))
                		obj = getTemplateFileHelper(IMPLICIT_SERVICES_CFC_PATH + "." + fullName, pageContext, "");
				} catch (CfJspPage.NoSuchTemplateException templateEx) {
					// we need to check if component is not present under
					// com.adobe.coldfusion.*
                    throw new CfJspPage.NoSuchTemplateException(fullName);
				}
				if (obj != null)
					return (File) obj[0];
				else {
					throw new CfJspPage.NoSuchTemplateException(fullName);
				}
			}
				}
            	}
        // When the base component is found by name, its file is cached for the shortcut at the top
        // and for the base-component checks.
        if (BASE_COMPONENT_NAME.equals(fullName))
            baseComponentCanonicalFile = path;
        return path;
       	}

    /**
     * An undotted name is tried in the referring component's directory, lowercased first. On
     * non-Windows systems it falls back to the name's own case. Otherwise resolution uses
     * getResolvedFile with the referrer's import list. For example, referrer "app.model.Order" and
     * name "Item" on Linux, with only Item.cfc on disk, resolve to "app.model.Item".
     */
    public static TemplateProxy resolveName(String name, TemplateProxy ref, NeoPageContext pageContext)
            throws Throwable {
        if (name.indexOf('.') == -1) {
            Map refMetadata = (Map) ref.getMetadata();
            File refFile = VFSFileFactory.getFileObject((String) refMetadata.get("path"));
            boolean usingRealName = false;
            File path = VFSFileFactory.getFileObject(refFile.getParentFile(), name.toLowerCase() + ".cfc");
            boolean fileExists = path.exists();
            if (!fileExists && !SystemInfo.isWindows()) {
                usingRealName = true;
                path = VFSFileFactory.getFileObject(refFile.getParentFile(), name + ".cfc");
            }
            if (!usingRealName && fileExists || path.exists()) {
                String refFullName = (String) refMetadata.get("name");
                // On Windows and macOS the on-disk spelling is taken from the canonical file, so
                // the package-qualified name uses the file's real case.
                if (SystemInfo.isWindows() || SystemInfo.isMac()) {
                    name = Utils.getCanonicalFile(path.getPath()).getName();
                    name = name.substring(0, name.lastIndexOf('.'));
                    usingRealName = true;
                }

                int lastSeparPos = refFullName.lastIndexOf('.');

                if (lastSeparPos != -1) {
                    name = refFullName.substring(0, lastSeparPos) + '.'
                            + (usingRealName ? name : name.toLowerCase());
                }
                return resolveName(null, pageContext, path, name, true);
            }
        }

        File path = getResolvedFile(name, pageContext, ref.page.importList);
        return resolveName(null, pageContext, path, name, true);
        }

    /**
     * Resolves by name alone, with no supplied proxy and no import list.
     */
    public static TemplateProxy resolveName(String name, NeoPageContext pageContext) throws Throwable {
    	return resolveName(name, pageContext, null);
	}

    /**
     * This function can be used to get file path post retrieving FullName based on import statements from CFPage of NeoPageContext 
     * @param name : Name of Package / CFC who's template object is to be obtained 
     * @param pageContext : Page Context
     * @param importList : String representation of list of import statements to be used to load package / CFC's Template Object 
     * @return the template proxy, created without initializing the component
     * @throws Throwable 
     */
 
    public static TemplateProxy createTemplateProxyForMetaData(String name, NeoPageContext pageContext, String importList) throws Throwable {
		// Passing initializeCFC false skips the pseudo-constructor and the variables-scope
		// accessor binding, while the static block and UDF registration still run.
		Object[] retValue = getTemplateFileHelper(name, pageContext, importList);
        File path = (File) retValue[0];
        Object fullNameObj = retValue[1];
        String fullName = fullNameObj == null ? null : fullNameObj.toString();
        return resolveName(null, pageContext, path, fullName, true, null, null, false);
	}

    public static TemplateProxy resolveName(String name, NeoPageContext pageContext, TemplateProxy proxyInstance)
            throws Throwable {

		return resolveNameWithImport(name, pageContext, proxyInstance, null);
	}

	/**
	 * Locates the file and optional full name through getTemplateFileHelper. A null name lets
	 * resolveName derive it from the metadata or the file location.
	 */
	public static TemplateProxy resolveNameWithImport(String name, NeoPageContext pageContext, TemplateProxy proxyInstance, String importList) throws Throwable {

		Object[] retValue = getTemplateFileHelper(name, pageContext, importList);
        File path = (File) retValue[0];
        Object fullNameObj = retValue[1];
        TemplateProxy tp;
        if (fullNameObj != null) {
            tp = resolveName(proxyInstance, pageContext, path, fullNameObj.toString(), true, null, null);
        } else {
            tp = resolveName(proxyInstance, pageContext, path, null, true);
        }

        return tp;
	}

    private static Object[] getTemplateFileHelper(String name, NeoPageContext pageContext)
            throws Throwable {
    	return getTemplateFileHelper(name, pageContext, null);
	}

	/**
	 * Returns {file, full name or null}. It first checks the current page's memo, then the shared
	 * cache keyed by name, page path and application. Otherwise it resolves through the runtime,
	 * then beside the base template, then through getResolvedFile. A failure to read the
	 * application name is swallowed and the name becomes "".
	 */
	public static Object[] getTemplateFileHelper(String name, NeoPageContext pageContext, String importList) throws Throwable {
        CFPage currPage = null;
        String application = null;
        try {
            application = pageContext.getFusionContext().getApplicationName();
        } catch (Throwable e) {
        }

        if (application == null) {
            application = "";
        }
        if (pageContext.page instanceof CFPage) {
            currPage = (CFPage) pageContext.page;

            Object[] objArr = currPage.getResolvedComponentPath(name);
            if (objArr != null) {
                return objArr;
            }

            if (runtime.isComponentCache()) {
                objArr = (Object[]) componentCache.get(new ComponentCacheKey(name, currPage.getPagePath(), application));
            if (objArr != null) {
                currPage.setResolvedComponentPath(name, objArr);
                return objArr;
            }
        }
        }

        String fullName = null;

        String compName = name.replace('.', '/');
        // The leading and trailing dot check is the same one getResolvedFile applies.
        if (name.indexOf('.') == 0 || name.lastIndexOf('.') == name.length() - 1) {
            throw new InvalidComponentNameException(name);
            }
        File path;
        if (System.getSecurityManager() == null) {
            path = runtime.resolveTemplatePath(compName + ".cfc");
            } else {
            path = (File) AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, compName + ".cfc"));
        }
            if (path == null) {
            // The component is looked for in the directory of the base template, using the name
            // with dots turned into slashes.
            path = VFSFileFactory.getFileObject(Utils.getDirectoryFromPath(Utils.getBaseTemplatePath(pageContext)) + compName + ".cfc");
            if (!path.exists()) {
				path = getResolvedFile(name, pageContext, importList);
            }
            // the name is kept as full name only without imports or with the implicit services import
            if (importList == null || importList.equalsIgnoreCase(IMPLICIT_SERVICES_CFC_PATH + ".*"))
                fullName = name;
            }
        // A name is stored only for lookups that did not go through the runtime's template path
        // and had no import list, or only the implicit services wildcard. Otherwise the second
        // slot stays null and callers derive the name.
        Object[] objArr = new Object[]{path, fullName};
            if (currPage != null) {
            currPage.setResolvedComponentPath(name, objArr);
			// dont cache if "import" statement is present in page. As there
			// can be many cfc's on page with import statement.
			if (!"".equals(importList) && runtime.isComponentCache()) {
				componentCache.put(new ComponentCacheKey(name, ((CFPage) pageContext.page).getPagePath(), application), objArr);
		}
            }
        return objArr;
	}

    /**
     * Returns only the file part of the helper's result.
     */
    public static File getTemplateFile(String name, NeoPageContext pageContext) throws Throwable {
    	Object[] retValue = getTemplateFileHelper(name, pageContext);
        return (File) retValue[0];
    }
       
    @SuppressWarnings("unchecked")
	private static void initImplicitGettersAndSetters(AttributeCollection metadata, CfJspPage comp, String filepath) {
    	Object[] props = (Object[]) metadata.get(Key.PROPERTIES);
        if (props == null || props.length == 0) {
            return;
        }
        Object accessorstr = metadata.get(Key.ACCESSORS);
        boolean accessorsEnabled = (accessorstr != null && Cast._boolean(accessorstr));
        Object persistentStr = metadata.get(Key.PERSISTENT);
        boolean persistent = (persistentStr != null && Cast._boolean(persistentStr));
        Object mappedSuperClassStr = metadata.get("mappedSuperClass");
        boolean mappedSuperClass = (mappedSuperClassStr != null && Cast._boolean(mappedSuperClassStr));
        persistent = persistent || mappedSuperClass;
        Object embeddedStr = metadata.get(Key.EMBEDDED);
        boolean embedded = (embeddedStr != null && Cast._boolean(embeddedStr));
        if (!persistent && !embedded && !accessorsEnabled) {
            return;
        }
		Map<Key, ImplicitUDFMethod> implicitMethods = new HashMap<Key, ImplicitUDFMethod>();
        ImplicitUDFMethod implicitSetter;
        ImplicitGetter implicitGetter;
		AttributeCollection attr;
		String cfcName = (String) metadata.get(Key.NAME);
        for (int i = 0; i < props.length; i++) {
			attr = (AttributeCollection) props[i];
			String attribName = (String) attr.get(Key.NAME);
            if (attribName == null) {
                continue;
            }
            String setter = (String) attr.get(Key.SETTER);
            if (setter == null || Cast._boolean(setter)) {
				String type = (String) attr.get(Key.TYPE);
                if (type == null || type.length() == 0) {
                    type = "any";
                }
				implicitSetter = new ImplicitSetter(attribName, type, (String) attr.get("validate"), (String) attr.get("validateParams"), filepath,
					cfcName);
				implicitMethods.put(Key.getInstance(implicitSetter.getName()), implicitSetter);
            }
			String getter = (String) attr.get(Key.GETTER);
            if (getter == null || Cast._boolean(getter)) {
				implicitGetter = new ImplicitGetter(attribName, (String) attr.get("TYPE"), filepath);
                implicitMethods.put(Key.getInstance(implicitGetter.getName()), implicitGetter);
            }
            if (persistent) {
                String fieldType = (String) attr.get("fieldType");
                if (fieldType != null) {
                    // getORMService(true) is used here rather than the no-argument lookup.
                    ORMService ormService = ServiceFactory.getORMService(true);
                    ormService.setImplicitMethods(fieldType, attr, attribName, filepath, implicitMethods);
                }
            }
        }
        comp._setImplicitMethods(implicitMethods);
        Object[] funcMetaDatas = (Object[]) metadata.get(Key.FUNCTIONS);
		Map<String, Object> newMetadatas = new CaseInsensitiveMap();
		for (ImplicitUDFMethod method : implicitMethods.values()) {
			newMetadatas.put(method.getName(), method.getMetadata());
		}

		if (funcMetaDatas != null) {
            for (Object funcMD : funcMetaDatas) {
				String funcName = (String) ((AttributeCollection) funcMD).get(Key.NAME);
				newMetadatas.put(funcName, funcMD);
			}
        }
        // Implicit entries go in first and explicit function metadata second, so for a property
        // "name" an explicitly declared getName keeps its own metadata in FUNCTIONS.
        metadata.put(Key.FUNCTIONS, newMetadatas.values().toArray());
    }

	/**
	 * Reads the application setting stored under REGISTER_IMPLICIT_METHODS. A String value counts
	 * as true for "true" or "yes" and is written back as a Boolean, so later calls take the
	 * Boolean branch. When enabled, the accessors are bound and the proxy is marked as registered.
	 */
	@SuppressWarnings("unchecked")
	private static void registerImplicitMethodsIfEnabled(TemplateProxy thisScope,
			AttributeCollection metadata, FusionContext ctx) {
		if(thisScope.page._getImplicitMethods() == null)
			return;

		boolean registerImplicitUDFs = false;
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(ctx.getApplicationName());

		if (appScope != null) {
			Map appSettings = appScope.getApplicationSettingsMap();
			if (appSettings != null) {
				Object appRegisterImplicitUDFs = appSettings.get(REGISTER_IMPLICIT_METHODS);
				if (appRegisterImplicitUDFs instanceof String) {
					String appRegisterImplicitUDFStr = (String) appRegisterImplicitUDFs;
					registerImplicitUDFs = appRegisterImplicitUDFStr.equalsIgnoreCase("true") || appRegisterImplicitUDFStr.equalsIgnoreCase("yes");
					appSettings.put(REGISTER_IMPLICIT_METHODS, registerImplicitUDFs);
				} else if (appRegisterImplicitUDFs instanceof Boolean) {
					registerImplicitUDFs = ((Boolean) appRegisterImplicitUDFs).booleanValue();
				}
			}
		}

		if (registerImplicitUDFs) {
			registerImplicitUDFs(thisScope.page, metadata);
			thisScope.setImplicitUDFRegistered(true);
		}
	}

	/**
	 * When the parent metadata names a component other than the base, accessors whose names
	 * already exist in the variables scope are skipped; otherwise every accessor is bound.
	 * Exceptions during this step are discarded.
	 */
	private static void registerImplicitUDFs(CfJspPage page, AttributeCollection metadata) {
        try {
            Map<Key, ImplicitUDFMethod> implicitMethods = page._getImplicitMethods();
            if (implicitMethods == null)
				return;
			
            Object parentInfo = metadata.get(Key.EXTENDS);
            boolean checkInParent = (parentInfo instanceof AttributeCollection) && !((AttributeCollection)parentInfo).get(Key.NAME).equals(BASE_COMPONENT_NAME);
            boolean add;
            for(Key methKey: implicitMethods.keySet()) {
                add = checkInParent ? !page.pageContext.getVariableScope().getBacking().containsKey(methKey) : true;
                if (add)
                    page.pageContext.getVariableScope().bindInternal(methKey,
                        implicitMethods.get(methKey));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only components have interface implementations to verify; for anything else this does
     * nothing.
     */
    public static void verifyInterfaceImplementation(TemplateProxy proxy, NeoPageContext pageContext) throws Throwable {
        if (proxy.isComponent()) {
            proxy.verifyInterfacesImpl(pageContext);
        }
    }

    public static boolean isComponentOrInterface(TemplateProxy proxy) throws Throwable {
        return proxy.isComponent() || proxy.isInterface();
    }

	/**
	 * Runs the runtime's template path resolution inside AccessController.doPrivileged, with the
	 * runtime and path captured at construction.
	 */
	static class ResolveTemplatePathPrivilege implements PrivilegedExceptionAction {
		RuntimeService runtime;
		String path;

		ResolveTemplatePathPrivilege(RuntimeService runtime, String path) {
			this.runtime = runtime;
			this.path = path;
		}

		public Object run() throws Exception {
			return runtime.resolveTemplatePath(path);
		}
	}

	/**
	 * Runs the runtime's template name lookup for a name and extension inside a privileged block;
	 * run uses only the runtime, name and ext.
	 */
	static class ResolveTemplateNamePrivilege implements PrivilegedExceptionAction {
		RuntimeService runtime;
		PageContext pageContext;
		String name;
		String ext;

		ResolveTemplateNamePrivilege(RuntimeService runtime, PageContext pageContext, String name, String ext) {
			this.runtime = runtime;
			this.pageContext = pageContext;
			this.name = name;
			this.ext = ext;
		}

		public Object run() throws Exception {
			return runtime.resolveTemplateName(name, ext);
		}
	}

    /**
     * Thrown by getResolvedFile and getTemplateFileHelper for a name that starts or ends with a
     * dot. The super resolution code turns it into an invalid super name error.
     */
    public  static class InvalidComponentNameException  extends coldfusion.runtime.ApplicationException{
    	 public String componentName;

        InvalidComponentNameException(String componentName) {
            this.componentName = componentName;
           }
    }

    /**
     * Application exception carrying the path of the component it concerns.
     */
    public static class InvalidComponentException extends coldfusion.runtime.ApplicationException {

        public String path;
        public InvalidComponentException(String path) {
            this.path = path;
    	}
    }
	/**
	 * Loads a template page instance inside a privileged block, using the captured servlet
	 * context, file and variable scope.
	 */
	static class TemplateClassLoaderPrivilege implements java.security.PrivilegedExceptionAction {
		ServletContext app;
		File resolvedFile;
		VariableScope s;

		TemplateClassLoaderPrivilege(ServletContext app, File resolvedFile, VariableScope s) {
			this.app = app;
			this.resolvedFile = resolvedFile;
			this.s = s;
		}

		public Object run() throws Exception {
			return TemplateClassLoader.newInstance(app, resolvedFile.getPath(), s);
		}
	}

   /**
    * Empties the shared component path cache; per-page memos of resolved paths are left alone.
    */
   static void clearComponentCache() {
       componentCache.clear();
    }

    /**
     * fetch returns null, so a miss yields null instead of loading anything; entries come only
     * from the put in getTemplateFileHelper.
     */
    private final static Cache componentCache = new Cache(SoftCache.Stats.FALSE) {
        protected Object fetch(Object key) {
			return null;
		}

        public String toString() {
            return "Component cache";
        }
    };

    /**
     * Cache key for resolved component paths. The hash uses the page path and name, for example
     * pagePath.hashCode() + 31 * name.hashCode(), while equals also compares the application. The
     * same name on the same page in two applications therefore shares a hash but stays separate.
     * The application is never null when built by getTemplateFileHelper.
     */
    private final static class ComponentCacheKey {
        private String compPagePath;
        private String name;
        private String application;

        public ComponentCacheKey(String componentName, String compPagePath, String application) {
            name = componentName;
            this.compPagePath = compPagePath;
            this.application = application;
        }

        public String getApplication() {
            return application;
        }

        /**
         * Because the application is not part of hashCode, changing it keeps the key's hash but
         * changes which keys it equals.
         */
        public void setApplication (String application) {
            this.application = application;
        }

        public String getComponentName() {
            return name;
        }

        public String getCompPagePath() {
            return compPagePath;
        }

        public int hashCode() {
            return compPagePath.hashCode() + 31*name.hashCode();
        }


        public boolean equals(Object obj) {
            if (this == obj) {
				return true;
			}
            if (obj instanceof ComponentCacheKey) {
                ComponentCacheKey key = (ComponentCacheKey) obj;
				if (name.equals(key.getComponentName()) && compPagePath.equals(key.getCompPagePath()) &&
						application.equals(key.getApplication())) {
					return true;
				}
			}
            return false;
        }
    }

}
