/*
 * Routes paths, URIs and File objects either to the Commons VFS-backed VFile type or to plain
 * java.io classes, depending on whether the path's URI scheme is one VFile supports. Methods that
 * take a path or URI decide through checkIfVFile, while most that take a File test instanceof
 * VFile. For the ram scheme, checkIfVFile also requires the in-memory file system to be enabled on
 * the server and, when the current request has a tracked application scope, for that application.
 * VFS failures are rethrown as FileNotFoundException or FileTag.SingleFileOperationException,
 * carrying the friendly name or the raw path.
 */
package coldfusion.vfs;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.FileTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ram.RamFileObject;
import org.apache.commons.vfs2.provider.ram.RamFileRandomAccessContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * factory class to get file object and streams.
 */

public class VFSFileFactory {

    private static final String RAM_PROTOCOL_PREFIX = "ram:/";
    /**
     * Joins VFS parent and child paths whatever the platform separator is, because VFS paths are
     * URI-style.
     */
    public static final String FORWARD_PATH_SEPERATOR = "/";
    public static final String BACKWARD_PATH_SEPERATOR = "\\";

    /**
     * Returns a VFile when the scheme is a supported VFS one, otherwise a java.io.File; a VFS
     * creation failure surfaces as a SingleFileOperationException tagged "create".
     */
    public static File getFileObject(String path) {
        if (path == null)
            throw new NullPointerException();
        if (checkIfVFile(path))
            try {
                return new VFile(path);
            } catch (FileSystemException exception) {
                throw new FileTag.SingleFileOperationException("create", exception, path);
            }
        return new File(path);
    }

    public static File getFileObject(String parent, String child) {
        if (parent == null || child == null)
            throw new NullPointerException();
        if (checkIfVFile(parent)) {
            String finalPath = parent;
            if (!endsWithSeperator(finalPath))
                finalPath = finalPath.concat(FORWARD_PATH_SEPERATOR);
            finalPath = finalPath.concat(child);
            try {
                return new VFile(finalPath);
            } catch (FileSystemException exception) {
                throw new FileTag.SingleFileOperationException("create", exception, finalPath);
            }

        }
        return new File(parent, child);
    }

    public static File getFileObject(File parent, String child) {
        if (parent == null || child == null)
            throw new NullPointerException();
        // Both the scheme test and the join use the parent's absolute path string.
        if (checkIfVFile(parent.getAbsolutePath())) {
            String finalPath = parent.getAbsolutePath();
            if (!endsWithSeperator(parent.getAbsolutePath()))
                finalPath = finalPath.concat(FORWARD_PATH_SEPERATOR);
            finalPath = finalPath.concat(child);
            try {
                return new VFile(finalPath);
            } catch (FileSystemException exception) {
                throw new FileTag.SingleFileOperationException("create", exception, finalPath);
            }
        }
        return new File(parent, child);
    }

    public static File getFileObject(URI uri) {
        if (uri == null)
            throw new NullPointerException();
        // The scheme test uses the URI's string form; the non-VFS branch relies on File(URI),
        // which rejects URIs that are not hierarchical "file" URIs.
        if (checkIfVFile(uri.toString()))
            try {
                return new VFile(uri.toString());
            } catch (FileSystemException exception) {
                throw new FileTag.SingleFileOperationException("create", exception, uri.toString());
            }
        return new File(uri);
    }

    public static InputStream getInputStream(String url) throws FileNotFoundException {
        if (url == null)
            throw new NullPointerException();
        if (checkIfVFile(url)) {
            VFile file = null;
            try {
                file = new VFile(url);
                return file.getInputStream();
            } catch (FileSystemException fileSystemException) {
                // file is still null when the VFile constructor itself failed, so the raw url is
                // reported instead of a friendly name.
                String path = file != null ? file.getFriendlyName() : url;
                throw new FileNotFoundException(path);
            }
        }
        return new FileInputStream(url);
    }

    public static InputStream getInputStream(File file) throws FileNotFoundException {
        if (file == null)
            throw new NullPointerException();
        if (file instanceof VFile) {
            VFile vfile = (VFile) file;
            try {
                return vfile.getInputStream();
            } catch (FileSystemException e) {
                throw new FileNotFoundException(vfile.getFriendlyName());
            }
        }
        return new FileInputStream(file);
    }

    /**
     * Returns -1 for any path that is not a VFS path, even an existing local file, so -1 means
     * "not VFS", not "missing".
     */
    public static long getVFileSize(String url) throws FileNotFoundException {
        if (url == null)
            throw new NullPointerException();
        if (checkIfVFile(url)) {
            VFile file = null;
            try {
                file = new VFile(url);
                return file.length();
            } catch (FileSystemException fileSystemException) {
                String path = file != null ? file.getFriendlyName() : url;
                throw new FileNotFoundException(path);
            }
        }        
        return -1;
    }

	public static boolean exists(File file) {
		if (file == null)
            throw new NullPointerException();
		if (file instanceof VFile) {
				VFile vfile = (VFile) file;
				try {
					// A directory counts as existing without opening anything; a regular VFile
					// exists only if a stream can be opened, and that stream is closed at once.
					InputStream is = vfile.isDirectory() ? null : vfile.getInputStream();
					if (is != null)
						is.close();
					return true;
				} catch (Exception e) {
					return false;
				}
		}
		return file.exists();
	}

    /**
     * The overloads without an append flag truncate, since they pass false.
     */
    public static OutputStream getOutputStream(String url) throws FileNotFoundException {
        if (url == null)
            throw new NullPointerException();

        return fetchOutputStream(url, false);
    }

    public static OutputStream getOutputStream(File file) throws FileNotFoundException {
        if (file == null)
            throw new NullPointerException();
        return fetchOutputStreamFromFile(file, false);
    }

    public static OutputStream getOutputStream(String url, boolean append) throws FileNotFoundException {
        if (url == null)
            throw new NullPointerException();
        return fetchOutputStream(url, append);
    }

    public static OutputStream getOutputStream(File file, boolean append) throws FileNotFoundException {
        if (file == null)
            throw new NullPointerException();
        return fetchOutputStreamFromFile(file, append);
    }

    /**
     * UriParser yields a null scheme for plain local paths, so those return false; supported
     * schemes other than ram return true without further checks.
     */
    public static boolean checkIfVFile(String url) {
        String scheme = UriParser.extractScheme(url);
        if (scheme != null && VFile.isSchemeSupported(scheme)) {
            // check if ram is enabled
            if (scheme.equalsIgnoreCase("ram")) {
                // A disabled in-memory file system throws VFSException and a disabled application
                // setting throws VFSApplicationException, so callers get an exception instead of
                // false.
                try {
                    // Check if the in-memory file system is enabled on the server
                    if (!ServiceFactory.getRuntimeService().isInMemoryFileSystemEnabled())
                        throw new VFSException();

                    // Check if app is enabled
                    ApplicationScope appScope = FusionContext.getCurrent() == null ? null : ApplicationScopeTracker
                            .getApplicationScope(FusionContext.getCurrent().getApplicationName());
                    // Without a current FusionContext or a tracked application scope, only the
                    // server-level check applies.
                    if (appScope != null) {
                        ApplicationSettings appSettings = appScope.getApplicationSettings();
                        if (!appSettings.isInMemoryEnabled())
                            throw new VFSApplicationException();
                    }
                } catch (ServiceFactory.ServiceNotAvailableException e) {

                }
            }
            return true;
        }
        return false;
    }

    /**
     * True for ram and for anything without a supported VFS scheme, including plain local paths;
     * false only for the other supported VFS schemes. Unlike checkIfVFile, it does no enablement
     * checks.
     */
    public static boolean needsPermissionCheck(String url) {
        String scheme = UriParser.extractScheme(url);
        if (scheme != null && VFile.isSchemeSupported(scheme)) {
            if (scheme.equalsIgnoreCase("ram")) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Gives '/' for VFS paths and the platform separator otherwise; for ram it can throw the same
     * enablement exceptions as checkIfVFile.
     */
    public static char getSeperatorChar(String url) {
        if (url == null)
            throw new NullPointerException();
        if (checkIfVFile(url))
            return FORWARD_PATH_SEPERATOR.charAt(0);
        return File.separatorChar;
    }

    private static OutputStream fetchOutputStream(String url, boolean append) throws FileNotFoundException {
        if (checkIfVFile(url)) {
            VFile vfile = null;
            try {
                vfile = new VFile(url);
                // Writing to a VFS path needs an existing parent; a path with no parent or a
                // missing parent becomes FileNotFoundException with the friendly name.
                if (vfile.getParentFile() != null && vfile.getParentFile().exists())
                    return new VFile(url).getOutputStream(append);
                throw new FileNotFoundException(vfile.getFriendlyName());
            } catch (FileSystemException t) {
                String path = vfile != null ? vfile.getFriendlyName() : url;
                throw new FileNotFoundException(path);
            }
        }
        // Local paths go to FileOutputStream, which creates or appends according to append.
        return new FileOutputStream(url, append);
    }

    private static OutputStream fetchOutputStreamFromFile(File file, boolean append) throws FileNotFoundException {
        if (file instanceof VFile) {
            VFile vfile = (VFile) file;
            try {
                // Same parent-exists rule as the path-based variant, applied to an already built
                // VFile.
                if (vfile.getParentFile() != null && vfile.getParentFile().exists())
                    return vfile.getOutputStream(append);
                throw new FileNotFoundException(vfile.getFriendlyName());
            } catch (FileSystemException e) {
                throw new FileNotFoundException(vfile.getFriendlyName());
            }
        }

        return new FileOutputStream(file, append);
    }
    
    /**
     * Only VFiles backed by a RamFileObject get the in-memory random access wrapper; every other
     * File goes through RandomAccessFile(file, mode).
     */
    public static RandomAccessFile getRandomAccessFile(File file, String mode) throws IOException {
        if (file instanceof VFile && ((VFile) file).getFileObject() instanceof RamFileObject) {
            RamFileRandomAccessContent randomAccessContent = new RamFileRandomAccessContent((RamFileObject)((VFile) file).getFileObject(), 
                    mode.contains("w") ? RandomAccessMode.READWRITE : RandomAccessMode.READ);
            return new RamRandomAccessFile(randomAccessContent);
        }
        return new RandomAccessFile(file, mode);
        
    }

    /**
     * Accepts both "/" and "\\" so a parent already ending in either gets no extra separator; null
     * yields false.
     */
    private static boolean endsWithSeperator(String path) {
        if (path == null)
            return false;

        if (path.endsWith(FORWARD_PATH_SEPERATOR) || path.endsWith(BACKWARD_PATH_SEPERATOR))
            return true;
        return false;
    }
}
