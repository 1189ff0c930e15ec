/*
 * Applies a hotfix to a set of server instances and later rolls it back, driven entirely by
 * installer variables read through substitute. install builds a map from instance name to root
 * directory, then for each name in $INSTANCE_LIST$ that has a root it deletes listed web-root
 * folders, copies update, doc-root and library data into that instance, places jetty files for the
 * cfusion instance and backs up the updates file. uninstall walks the same list, deletes what the
 * hotfix added and copies every file under the backup folder back to where it came from. Both
 * methods turn paths built for the default root into per-instance paths by replacing the
 * $CF_INSTANCE_ROOT$ text with the instance's root, so paths that lack that text are used
 * unchanged. API-manager data is copied on install and restored on uninstall only when both of its
 * flags equal "true".
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom installer action that the installer calls through install and uninstall.
 */
public class InstallData extends CustomCodeAction {

	/**
	 * Resolved once, when the object is constructed, and shared by install and uninstall as the
	 * source for the instance map.
	 */
	String servInstXML = installerProxy
			.substitute("$SERVER_INST_XML$");
	/**
	 * Returning null leaves the installer without custom status text for this action.
	 */
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy installerProxy)throws InstallException {
		Map instMap =null;
		String OS = System.getProperty("os.name").toLowerCase();
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");

		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");

		String updatesDirName = installerProxy.substitute("$UPDATES_DIR_NAME$");
		String apimanagerPathsrcTmp = installerProxy.substitute("$APIMANAGER_DATA_DIR$");
		String apimanagerPathDest = installerProxy.substitute("$APIMANAGER_PATH$");
		// When the installer type equals the $J2EE_CONST$ value there is only one instance, so the
		// map holds just the default name and root; otherwise instances are read from the XML
		// file.
		if(j2eeConst.equals(installerType))
		{
			
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else
		{
			// The map's values are read back as String roots, keyed by instance name.
			instMap = InstanceList.getInst(servInstXML);	
		}
		
		String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
		String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
		String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
		String srcUpdatesFile = installerProxy.substitute("$SRC_UPDATES_FILE$");
		// Bundles are looked for in a folder beside the cfusion data folder, not inside it.
		String srcBundlesDataDir = srcCfusionDataDir + "/../bundles/";
		
		// tools.jar is expected in the lib folder beside java.home's folder, e.g. java.home /x/jre
		// gives /x/jre/../lib/tools.jar.
		String toolsJarPath = System.getProperty("java.home") + "/../lib/tools.jar";
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		
		// Tokens are not trimmed, so each name must match a map key exactly, spaces included.
		StringTokenizer instTokens = new StringTokenizer(instList, ",");
		
		// Both flags must be exactly "true"; any other value, including "TRUE", skips the
		// API-manager copy.
		if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
			CopyUtils.copyFolder(apimanagerPathsrcTmp, apimanagerPathDest, installerProxy);
		}
		// Copy resource bundles
		if (new File(srcBundlesDataDir).exists()) {
			// Done once before the instance loop, into a bundles folder beside the default
			// instance root, so all instances share it.
			CopyUtils copyBundles = new CopyUtils();
			copyBundles.copyDirectory(new File(srcBundlesDataDir), new File(cfInstRoot + "/../bundles"), installerProxy);
			copyBundles.setFilePerm(installerProxy);
		}
		// Each listed instance is processed in full, from deletions through backup, before the
		// next one starts.
		while(instTokens.hasMoreTokens())
		{
			String instanceName = instTokens.nextToken();
			String currentInstRoot  =(String) instMap.get(instanceName);
			// Names with no entry in the map are skipped without an error.
			if (currentInstRoot == null) {
				continue;
			}
			String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
			// replace swaps every occurrence, e.g. with $CF_INSTANCE_ROOT$ /srv/cf/cfusion and an
			// instance root /srv/cf/inst2, /srv/cf/cfusion/lib/updates becomes
			// /srv/cf/inst2/lib/updates.
			destUpdatesHotFix =  destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
			String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
			String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
			String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
			String destUpdatesDir = installerProxy.substitute("$INSTALL_UPDATES_DIR$");
			
			// Only the default instance receives the cfsetup configuration files.
			if(instanceName.equals(defaultInstName))
			{
				String srcConfigDataDir = srcCfusionDataDir + "/../config/cfsetup/";
				if (new File(srcConfigDataDir).exists())
				{
					CopyUtils copyCfSetup = new CopyUtils();
					copyCfSetup.copyDirectory(new File(srcConfigDataDir), new File(currentInstRoot + "/../config/cfsetup"), installerProxy);
					copyCfSetup.setFilePerm(installerProxy);	
				}	
			}
			
			String installBackUpDir = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
			String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
			StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");
			String webRootfilesForDelList = installerProxy.substitute("$DELETE_DIRS_WROOT$");
			StringTokenizer  webRootfilesForDel = new StringTokenizer(webRootfilesForDelList, ",");
			// Each trimmed entry is appended directly to the rewritten doc root, so an entry needs
			// its own leading separator to form a child path.
			while (webRootfilesForDel.hasMoreElements()) 
			{
				String dir = webRootfilesForDel.nextToken().trim();
				CopyUtils.deleteDir((destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dir), installerProxy);
			}
			
			String dirForDelete;
			String installedUpdLevel = installerProxy.substitute("$INSTALLED_UPDATE_LEVEL$");
			// A value that is not an integer throws NumberFormatException and ends the install;
			// levels 0 to 2 delete cfclasses, while 3 and above keep it.
			if (Integer.parseInt(installedUpdLevel) < 3) {
				dirForDelete = "/WEB-INF/cfclasses";
				CopyUtils.deleteDir((destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dirForDelete), installerProxy);
			}
			
			// Deletions run before these copies, so the copied files are not removed again
			// afterwards.
			CopyUtils copyUtils = new CopyUtils();
			copyUtils.copyDirectory(new File(srcUpdatesDataDir),new File(destUpdatesHotFix), installerProxy);
			copyUtils.setFilePerm(installerProxy);
			
			CopyUtils copyUtils2 = new CopyUtils();
			copyUtils2.copyDirectory(new File(srcDocDataDir),new File(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)), installerProxy);
			copyUtils2.setFilePerm(installerProxy);
			
			// cfRoot is the rewritten library destination and is the base for jetty and neo-solr
			// paths below.
			String cfRoot = destLibHotFix.replace(cfInstRoot, currentInstRoot);
			// The backup folder is rewritten per instance so each instance keeps its own backup
			// copy.
			installBackUpDir=installBackUpDir.replace(cfInstRoot, currentInstRoot);
			// Jetty handling runs only when the hotfix ships a jetty folder.
			if (new File(srcCfusionDataDir + "/jetty").exists()) {
			    String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
			    String jettyFolderNameUnix = "coldfusionaddonservices";
			    String jeeOrStandaloneMacPath = installerProxy.substitute("$PROGRAMS_DIR$")+"/"+jettyFolderNameWinMac;
			    String jeeOrStandaloneWinPath = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$")+"/"+jettyFolderNameWinMac;
			    String defaultLnxPath = "/opt/"+jettyFolderNameUnix;
			    // Fallback target beside the backup folder, used when no installed jetty location
			    // is found.
			    String jettyNotInstalledPaths = installBackUpDir + "/../jetty-hotfix";
			    
			    //copying jetty only for the cfusion instance
			    if(instanceName.equalsIgnoreCase("cfusion")){
			        String neoSolrXmlPath = cfRoot+"/lib/neo-solr.xml";
			        String jettyPathServerConfigured = installerProxy.substitute("$JETTY_PATH$");
			        try{
			           // Candidates are tried in order and only the first match is used: the
			           // configured $JETTY_PATH$ (checked by its webapps folder), the lib jetty
			           // folder, then the two platform folders and the /opt folder (each checked
			           // by webapps/PDFgServlet).
			           if(jettyPathServerConfigured != null && jettyPathServerConfigured.length() > 0 && new File(jettyPathServerConfigured+"/webapps").exists()){
			               copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(jettyPathServerConfigured), installerProxy);
			           }else if(new File(cfRoot+"/jetty/webapps/PDFgServlet").exists()){
			                copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(cfRoot+"/jetty"), installerProxy);
			            }else if(new File(jeeOrStandaloneMacPath+"/webapps/PDFgServlet").exists()){
			                // The files are first copied into a sibling folder with the target's
			                // name under the data folder's parent, and that folder is then copied
			                // onto the installed location.
			                copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac), installerProxy);
                            copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac),new File(jeeOrStandaloneMacPath), installerProxy);
			            }else if(new File(jeeOrStandaloneWinPath+"/webapps/PDFgServlet").exists()){
			                copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac), installerProxy);
                            copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/../"+jettyFolderNameWinMac),new File(jeeOrStandaloneWinPath), installerProxy);
			            }else if(new File(defaultLnxPath+"/webapps/PDFgServlet").exists()){
			                copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(srcCfusionDataDir+"/../"+jettyFolderNameUnix), installerProxy);
                            copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/../"+jettyFolderNameUnix),new File(defaultLnxPath), installerProxy);
			            }else{  // as a fallback copy jetty into the jetty-hotfix folder next to the backup
	                        copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(jettyNotInstalledPaths), installerProxy);
	                    }
			        }catch (Exception e) {
                        // Any exception while probing or copying falls back to the jetty-hotfix
                        // folder; an exception in this fallback copy is not caught here.
                        copyUtils2.copyDirectory(new File(srcCfusionDataDir+"/jetty"),new File(jettyNotInstalledPaths), installerProxy);
                    }
			    }
			    			    
			}

            if (new File(srcCfusionDataDir).exists())
            {
                try {
                	// Copy CF jar, etc.
                	CopyUtils copyUtils3  = new CopyUtils();
                    // Any failure is rethrown as InstallException carrying only the message, which
                    // stops the install for this and any later instances.
                    copyUtils3.copyDirectory(new File(srcCfusionDataDir),new File(destLibHotFix.replace(cfInstRoot, currentInstRoot)), installerProxy);
                    copyUtils3.setFilePerm(installerProxy);
                    
                } catch (Exception e) {
                    throw new InstallException(e.getMessage());
                }
            }
			// Rewritten here because both the existence check and the backup copy below use the
			// per-instance path.
			destUpdatesFile = destUpdatesFile.replace(cfInstRoot, currentInstRoot);
			
			//copy tools.jar  only for mac
			if (System.getProperty("os.name").contains("Mac")) {
			    CopyUtils.copyFileToFolder(toolsJarPath, currentInstRoot + "/lib", installerProxy);
			}
			
			// The shipped updates file is copied in only when the instance has none, so an
			// existing file is kept.
			if ( !new File (destUpdatesFile).exists()) {     	    
				try {
					CopyUtils.copyFileToFolder(srcUpdatesFile,destUpdatesDir.replace(cfInstRoot, currentInstRoot), installerProxy);
				} catch (Exception e) {
					throw new InstallException(e.getMessage());
				}
			}
			
			File updatesFile = new File (destUpdatesFile);
			// Grants write permission to all users where the file system allows it; the boolean
			// result is ignored.
			updatesFile.setWritable(true, false);
			try {
				// The updates file is copied into the backup folder so it can be found there
				// later; failure aborts with InstallException.
				CopyUtils.copyFileToFolder(destUpdatesFile,installBackUpDir+ "/" + updatesDirName, installerProxy);
			} catch (Exception e) {
				throw new InstallException(e.getMessage());
			}
			// Instances other than cfusion have any jetty folder under their library path removed.
			if(!instanceName.equalsIgnoreCase("cfusion")){
                if (new File(cfRoot + "/jetty").exists()) {
                    CopyUtils.deleteDir((cfRoot + "/jetty"), installerProxy);
                }
            }
		}
		
	}
	/**
	 * Rolls back the hotfix for every listed instance that still exists, using the backup folder
	 * written at install time, then restores API-manager files when both flags are "true".
	 */
	public void uninstall(UninstallerProxy proxy)throws InstallException {
		Map instMap =null;

		// This relative segment is stripped from backup file paths to get each file's original
		// location.
		String bakupDirRelPathFromInstRoot = installerProxy.substitute("$BACKUP_REL_PATH$");
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String hotfixName = installerProxy.substitute("$HOTFIX_NAME$");

		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
		// The instance map is built the same way as in install, so both methods resolve the same
		// roots.
		if(j2eeConst.equals(installerType))
		{
			
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else
		{
			instMap = InstanceList.getInst(servInstXML);	
		}
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");
		while(instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken();
			String currentInstRoot  =(String) instMap.get(instanceName);
			
			// If the instance has been deleted, no need to uninstall hotfixes. Installer should continue. 
			if (currentInstRoot == null || !new File(currentInstRoot).exists()) {
				continue;
			}
			
			String destwebRootBackupDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
			String destBackupHotFix = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
			String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");
			String destUpdatesHotFix  = installerProxy.substitute("$UPDATES_HOTFIX$");
			String destCfSetupBackupDir = installerProxy.substitute("$CFSETUP_BACKUP_DIR$");
			String destCfSetupHotFix = installerProxy.substitute("$CFSETUP_HOTFIX$");

			// All four locations are rewritten per instance by swapping the default root for the
			// current root.
			destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot, currentInstRoot);
			destBackupHotFix = destBackupHotFix.replace(cfInstRoot, currentInstRoot);
			docrootHotFix = docrootHotFix.replace(cfInstRoot, currentInstRoot);
			destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);

			String doNotUninstallFiles = installerProxy.substitute("$DO_NOT_UNINSTALL_FILES$");
			StringTokenizer  doNotUninstallFilesSt = new StringTokenizer(doNotUninstallFiles, ",");
			// Protected paths are stored with forward slashes so the later comparison matches
			// regardless of separator style.
			List<String> doNotUninstallFilesList= new ArrayList<String>();
			String fileRelPath;
			while (doNotUninstallFilesSt.hasMoreElements()) 
			{
				fileRelPath = doNotUninstallFilesSt.nextToken().trim(); //handle file separator
				doNotUninstallFilesList.add(((destLibHotFix.replace(cfInstRoot, currentInstRoot) + fileRelPath).replace("\\", "/")));
			}
			
			String filesForDelList = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
			StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");
			
	        // Stays empty unless the cfusion instance's neo-solr.xml yields a jetty location
	        // below.
	        String jettyPathServerConfigured = "";
	        
	        //only the cfusion instance
            if (instanceName.equalsIgnoreCase("cfusion")) {
                String neoSolrXmlPath = currentInstRoot + "/lib/neo-solr.xml";
                try {
                    File fXmlFile = new File(neoSolrXmlPath);
                    // The parser is set not to load external entities or an external DTD, so only
                    // the file itself is read.
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    dbFactory.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(fXmlFile);
                    doc.getDocumentElement().normalize();
                    // The first string element whose text contains "multicore" gives the jetty
                    // path as its parent folder, e.g. /opt/j/multicore gives /opt/j; parse errors
                    // are printed and the path stays empty.
                    NodeList nList = doc.getElementsByTagName("string");
                    if (nList.getLength() >= 1) {
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        String nodeContent = nNode.getTextContent();
                        if (nodeContent != null && nodeContent.contains("multicore")) {
                            jettyPathServerConfigured = new File(nodeContent).getParent();
                            break;
                        }
                      }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			
			// An exception anywhere in this block ends work on this instance without reporting,
			// and the loop moves to the next instance.
			try {
				while (filesForDel.hasMoreElements()) {
					String file = filesForDel.nextToken().trim();
	                String destLibHotFixCurrentInst = destLibHotFix.replace(cfInstRoot, currentInstRoot);
	                String fileActualCurrentPath = destLibHotFixCurrentInst+file;
	                
	                //server is not in synch with installing location
	                if(instanceName.equalsIgnoreCase("cfusion") && (fileActualCurrentPath.contains("\\jetty\\") || fileActualCurrentPath.contains("/jetty/"))){
		                if(jettyPathServerConfigured != null && jettyPathServerConfigured.length() > 0 && new File(jettyPathServerConfigured).exists()){	                
		                    // The search text uses a forward slash, so a path written with
		                    // backslashes is left unchanged.
		                    fileActualCurrentPath=fileActualCurrentPath.replace(currentInstRoot+"/jetty",jettyPathServerConfigured); 
		                }
	                }
                    
					CopyUtils.deleteFile(fileActualCurrentPath, uninstallerProxy);
				}
				
				String DirForDelList = installerProxy.substitute("$UNINSTALL_ADDED_DIRS_WROOT$");
		        String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
		        StringTokenizer DirForDel = new StringTokenizer(DirForDelList , ",");
		        while (DirForDel.hasMoreElements()) 
		        {
		            String dir = DirForDel.nextToken().trim();
		            CopyUtils.deleteDir((destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dir), uninstallerProxy);
		        }
	
				// Hotfix update files are cleared before the web-root backup is copied back over
				// the doc root.
				CopyUtils.cleanUpDir(destUpdatesHotFix, uninstallerProxy);
				CopyUtils.copyFolder(destwebRootBackupDir, docrootHotFix, uninstallerProxy);
	
				File FdestBackupHotFix = new File(destBackupHotFix);
	
				// Every backed-up file is restored individually, so a failure on one file does not
				// stop the others.
				List<File> files = CopyUtils.getFileListing(FdestBackupHotFix);
				boolean restoreFailed = false;
				for (File file : files)
				{
					if (file.isFile()) {
	
						String filePath = file.toString();
						try {
							// The destination is chosen by path shape: web-root backups drop the
							// wwwroot backup segment, cfsetup backups drop the
							// instance/hf-updates/hotfix/backup segment, and all others drop the
							// backup relative path.
							if(filePath.contains("WEB-INF" + File.separator + "cfusion" + bakupDirRelPathFromInstRoot + File.separator + "wwwroot"))
							{
								CopyUtils.copyFile(filePath, filePath.replace("WEB-INF" + File.separator + "cfusion" + bakupDirRelPathFromInstRoot + File.separator + "wwwroot", ""), uninstallerProxy);
								CopyUtils.deleteFile(filePath, uninstallerProxy);
							}
							else if (filePath.contains("config" + File.separator + "cfsetup")){
								CopyUtils.copyFile(filePath, filePath.replace(instanceName + File.separator + "hf-updates" + File.separator + hotfixName + File.separator + "backup","") , uninstallerProxy);
								CopyUtils.deleteFile(filePath, uninstallerProxy);
							}
							else
							{
								// String.replace removes every occurrence of the relative segment,
								// not just the first.
								String destinationPath = 	filePath.replace(bakupDirRelPathFromInstRoot, "");
								
								//if server is not in synch with installed location ( dest location of file)
	                            if(instanceName.equalsIgnoreCase("cfusion") && ( filePath.contains(File.separator+"jetty"+File.separator))){
	                                // As with deletion, backed-up jetty files return to the
	                                // configured jetty folder when it exists, here matched with
	                                // the platform separator.
	                                if(jettyPathServerConfigured != null && jettyPathServerConfigured.length() > 0 && new File(jettyPathServerConfigured).exists()){                  
	                                    destinationPath=destinationPath.replace(currentInstRoot+File.separator+"jetty",jettyPathServerConfigured); 
	                                    }
	                                   
	                                }
	                                
								// Protected files are not copied back, but their backup copy is
								// still deleted below.
								if(!doNotUninstallFilesList.contains(destinationPath.replace("\\","/")))
								{
									CopyUtils.copyFile(filePath, destinationPath, uninstallerProxy);
								}
								CopyUtils.deleteFile(filePath, uninstallerProxy);
							}
						}
						catch (Exception e)
						{
							// The failure is printed and recorded, and the loop goes on to the
							// next file.
							e.printStackTrace();
							restoreFailed = true;
						}		
					}
				}
				
				// The backup folder is removed only if every file was restored without an
				// exception, so a failed restore can be retried from it.
				if (!restoreFailed) {
					CopyUtils.deleteDir(destBackupHotFix, uninstallerProxy);
				}
	
			} catch(FileNotFoundException e) {
			} catch (Exception e) {
	
			}
		}
		
		if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true") ) {
			try {
				
				String apiManagerBackUpPathHome = installerProxy.substitute("$APIMANAGER_BACKUP_PATH$");
				// Canonical forms give both paths the same separator style and no relative
				// segments before they are combined.
				apiManagerBackUpPathHome = new File(apiManagerBackUpPathHome).getCanonicalPath();
				String apiMangerHome = installerProxy.substitute("$APIMANAGER_PATH$");
				apiMangerHome = new File(apiMangerHome).getCanonicalPath();
				File startingDirectory = new File(apiManagerBackUpPathHome);
				List<File> files = null;
				String filesForDelListAPI = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB_APIM$");
				StringTokenizer filesForDelAPI = new StringTokenizer(filesForDelListAPI, ",");
				// Each listed file path is appended directly to the API-manager home and deleted.
				while (filesForDelAPI.hasMoreElements()) {
					String file = filesForDelAPI.nextToken().trim();
					CopyUtils.deleteFile(apiMangerHome.replace(apiMangerHome, apiMangerHome) + file, uninstallerProxy);
				}
				
				// Only files are cleared in these two folders; their subfolders are left alone.
				CopyUtils.cleanUpOnlyFilesInDir((apiMangerHome + "/lib/updates"), uninstallerProxy);	
				CopyUtils.cleanUpOnlyFilesInDir((apiMangerHome + "/lib/updates/hotfix"), uninstallerProxy);
				
                try {
                    // If the backup folder cannot be listed, files stays null and no restore is
                    // attempted.
                    files = CopyUtils.getFileListing(startingDirectory);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (files != null) {
    				for (File file : files) {
    					String filePath = file.toString();
    					if (file.isDirectory())
    					{
    						// The whole backup folder is copied over the API-manager home once for
    						// each directory found in the listing.
    						CopyUtils.copyFolder(apiManagerBackUpPathHome, apiMangerHome, uninstallerProxy);
    					}
    				}
                }
			} catch (IOException e) {
				// I/O errors here, including from resolving canonical paths, are printed and do
				// not fail the uninstall.
				e.printStackTrace();
			}
		}
	}
	
}
