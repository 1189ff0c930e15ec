package coldfusion.vfs;

import java.security.BasicPermission;

/**
 * Permission to act on an in-memory (ram://) file, named by its path.
 */
public class VFilePermission extends BasicPermission {

    private final String actions;

    public VFilePermission(String path, String actions) {
        super(path, actions);
        this.actions = actions;
    }

    public String getActions() {
        return actions;
    }
}
