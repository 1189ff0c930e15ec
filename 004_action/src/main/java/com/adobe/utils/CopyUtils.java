package com.adobe.utils;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * File work of the hotfix installer action. At install time a file that is overwritten or deleted is
 * first copied to the backup folder ($USER_MAGIC_FOLDER_5$, rebased on its instance) under the same
 * relative path, where the uninstall finds and restores it; files this install created are not backed up.
 */
public class CopyUtils {

	private static final Set<Path> added = new HashSet<Path>();

	private final List<File[]> copied = new ArrayList<File[]>();

	/** Copies the contents of src into dest. */
	public void copyDirectory(File src, File dest, InstallerProxy proxy) throws InstallException {
		if (!src.isDirectory()) {
			throw new InstallException(new FileNotFoundException(src.getPath()).toString());
		}
		List<Path[]> roots = backupRoots(proxy);
		try {
			for (File file : getFileListing(src)) {
				if (file.isFile()) {
					File target = new File(dest, src.toPath().relativize(file.toPath()).toString());
					copy(file, target, roots);
					copied.add(new File[] {file, target});
				}
			}
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	/** Gives the files this instance copied the permissions of their source files. */
	public void setFilePerm(InstallerProxy proxy) throws InstallException {
		try {
			for (File[] pair : copied) {
				Files.setPosixFilePermissions(pair[1].toPath(), Files.getPosixFilePermissions(pair[0].toPath()));
			}
		} catch (UnsupportedOperationException e) {
			// no POSIX permissions on this file system
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	public static void copyFolder(String src, String dest, InstallerProxy proxy) throws InstallException {
		new CopyUtils().copyDirectory(new File(src), new File(dest), proxy);
	}

	/** Restores: copies the contents of src, if there, into dest. */
	public static void copyFolder(String src, String dest, UninstallerProxy proxy) throws InstallException {
		File srcDir = new File(src);
		if (!srcDir.isDirectory()) {
			return;
		}
		try {
			for (File file : getFileListing(srcDir)) {
				if (file.isFile()) {
					copyFile(file.getPath(), new File(dest, srcDir.toPath().relativize(file.toPath()).toString()).getPath(), proxy);
				}
			}
		} catch (FileNotFoundException e) {
			throw new InstallException(e.toString());
		}
	}

	public static void copyFileToFolder(String file, String dir, InstallerProxy proxy) throws InstallException {
		File src = new File(file);
		if (!src.isFile()) {
			throw new InstallException(new FileNotFoundException(file).toString());
		}
		try {
			copy(src, new File(dir, src.getName()), backupRoots(proxy));
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	public static void copyFile(String src, String dest, UninstallerProxy proxy) throws InstallException {
		File target = new File(dest);
		target.getAbsoluteFile().getParentFile().mkdirs();
		try {
			Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	/** Backs up the files of the folder, then deletes it. */
	public static void deleteDir(String path, InstallerProxy proxy) throws InstallException {
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}
		List<Path[]> roots = backupRoots(proxy);
		try {
			for (File file : getFileListing(dir)) {
				if (file.isFile()) {
					backup(file, roots);
				}
			}
			delete(dir);
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	public static void deleteDir(String path, UninstallerProxy proxy) throws InstallException {
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}
		try {
			delete(dir);
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	public static void deleteFile(String path, UninstallerProxy proxy) throws InstallException {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		try {
			Files.delete(file.toPath());
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	/** Deletes everything inside the folder, keeping the folder. */
	public static void cleanUpDir(String path, UninstallerProxy proxy) throws InstallException {
		cleanUp(path, false);
	}

	/** Deletes the files directly inside the folder, keeping its subfolders. */
	public static void cleanUpOnlyFilesInDir(String path, UninstallerProxy proxy) throws InstallException {
		cleanUp(path, true);
	}

	/** The folders and files under dir, each folder before its contents. */
	public static List<File> getFileListing(File dir) throws FileNotFoundException {
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(dir.getPath());
		}
		List<File> result = new ArrayList<File>();
		File[] children = dir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			result.add(child);
			if (child.isDirectory()) {
				result.addAll(getFileListing(child));
			}
		}
		return result;
	}

	private static void cleanUp(String path, boolean onlyFiles) throws InstallException {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			return;
		}
		try {
			for (File child : dir.listFiles()) {
				if (!onlyFiles || child.isFile()) {
					delete(child);
				}
			}
		} catch (IOException e) {
			throw new InstallException(e.toString());
		}
	}

	private static void delete(File file) throws IOException {
		if (file.isDirectory()) {
			List<File> files = getFileListing(file);
			Collections.reverse(files);
			for (File f : files) {
				Files.delete(f.toPath());
			}
		}
		Files.delete(file.toPath());
	}

	private static void copy(File src, File target, List<Path[]> roots) throws IOException {
		if (target.exists()) {
			backup(target, roots);
		} else {
			added.add(norm(target.getPath()));
		}
		target.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies the file to its place in the backup, unless this install created it or it is backed up already. */
	private static void backup(File file, List<Path[]> roots) throws IOException {
		Path path = norm(file.getPath());
		if (added.contains(path)) {
			return;
		}
		for (Path[] root : roots) {
			if (path.startsWith(root[1])) {
				return;
			}
		}
		for (Path[] root : roots) {
			if (path.startsWith(root[0])) {
				Path copy = root[1].resolve(root[0].relativize(path));
				if (!Files.exists(copy)) {
					Files.createDirectories(copy.getParent());
					Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES);
				}
				return;
			}
		}
	}

	/**
	 * Folders whose files are backed up, each with its backup folder, in the layout the uninstall
	 * restores from: an instance's files relative to its root, the doc root's under "wwwroot", a
	 * separately configured jetty's under the main instance's "jetty", and of the server's own files
	 * only config/cfsetup, the one server folder the uninstall restores, under "config/cfsetup".
	 */
	private static List<Path[]> backupRoots(InstallerProxy proxy) throws InstallException {
		List<Path[]> roots = new ArrayList<Path[]>();
		String cfInstRoot = proxy.substitute("$CF_INSTANCE_ROOT$");
		String backupDir = proxy.substitute("$USER_MAGIC_FOLDER_5$");
		if (cfInstRoot.length() == 0 || backupDir.length() == 0) {
			return roots;
		}
		Map<String, String> instMap;
		if (proxy.substitute("$J2EE_CONST$").equals(proxy.substitute("$INSTALLER_TYPE_1$"))) {
			instMap = new HashMap<String, String>();
			instMap.put(proxy.substitute("$CF_DEF_INST_NAME$"), cfInstRoot);
		} else {
			instMap = InstanceList.getInst(proxy.substitute("$SERVER_INST_XML$"));
		}
		for (String instRoot : instMap.values()) {
			addRoot(roots, instRoot, backupDir.replace(cfInstRoot, instRoot));
		}
		addRoot(roots, proxy.substitute("$DOC_ROOT$"), backupDir + "/wwwroot");
		if (instMap.containsKey("cfusion")) {
			addRoot(roots, proxy.substitute("$JETTY_PATH$"), backupDir.replace(cfInstRoot, instMap.get("cfusion")) + "/jetty");
		}
		addRoot(roots, proxy.substitute("$APIMANAGER_PATH$"), proxy.substitute("$APIMANAGER_BACKUP_PATH$"));
		addRoot(roots, cfInstRoot + "/../config/cfsetup", backupDir + "/config/cfsetup");
		return roots;
	}

	private static void addRoot(List<Path[]> roots, String root, String backup) {
		if (root.length() > 0 && backup.length() > 0) {
			roots.add(new Path[] {norm(root), norm(backup)});
		}
	}

	private static Path norm(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize();
	}
}
