package coldfusion.vfs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;

/**
 * A file of the in-memory file system (ram://), through commons-vfs. Its path keeps the ram:// form
 * (java.io.File alone would turn "ram:///a/b" into "ram:/a/b" or a path under the working directory),
 * so a path taken from it is still seen as a ram:// path.
 */
public class VFile extends File {

    private static final long serialVersionUID = 1L;

    private final transient FileObject fileObject;
    private final String uri;

    public VFile(String path) throws FileSystemException {
        this(VFS.getManager().resolveFile(path));
    }

    private VFile(FileObject fileObject) {
        super(fileObject.getName().getURI());
        this.fileObject = fileObject;
        this.uri = fileObject.getName().getURI();
    }

    /**
     * Schemes served as VFile: the in-memory one ("ram"). A one-letter scheme is a Windows drive.
     */
    public static boolean isSchemeSupported(String scheme) {
        return scheme != null && scheme.equalsIgnoreCase("ram");
    }

    public FileObject getFileObject() {
        return fileObject;
    }

    public String getFriendlyName() {
        return fileObject.getName().getFriendlyURI();
    }

    public InputStream getInputStream() throws FileSystemException {
        return fileObject.getContent().getInputStream();
    }

    public OutputStream getOutputStream(boolean append) throws FileSystemException {
        return fileObject.getContent().getOutputStream(append);
    }

    public String getPath() {
        return uri;
    }

    public String getAbsolutePath() {
        return uri;
    }

    public File getAbsoluteFile() {
        return this;
    }

    public String getCanonicalPath() {
        return uri;
    }

    public File getCanonicalFile() {
        return this;
    }

    public String getName() {
        return fileObject.getName().getBaseName();
    }

    public String getParent() {
        File parent = getParentFile();
        return parent == null ? null : parent.getPath();
    }

    public File getParentFile() {
        try {
            FileObject parent = fileObject.getParent();
            return parent == null ? null : new VFile(parent);
        } catch (FileSystemException e) {
            return null;
        }
    }

    public boolean exists() {
        try {
            return fileObject.exists();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean isFile() {
        try {
            return fileObject.getType() == FileType.FILE;
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean isDirectory() {
        try {
            return fileObject.getType() == FileType.FOLDER;
        } catch (FileSystemException e) {
            return false;
        }
    }

    /** The files and folders in this folder, as VFiles; null when this is no folder. */
    public File[] listFiles() {
        try {
            FileObject[] children = fileObject.getChildren();
            File[] files = new File[children.length];
            for (int i = 0; i < children.length; i++) {
                files[i] = new VFile(children[i]);
            }
            return files;
        } catch (FileSystemException e) {
            return null;
        }
    }

    public long length() {
        try {
            return isFile() ? fileObject.getContent().getSize() : 0L;
        } catch (FileSystemException e) {
            return 0L;
        }
    }

    public long lastModified() {
        try {
            return exists() ? fileObject.getContent().getLastModifiedTime() : 0L;
        } catch (FileSystemException e) {
            return 0L;
        }
    }

    public String toString() {
        return uri;
    }
}
