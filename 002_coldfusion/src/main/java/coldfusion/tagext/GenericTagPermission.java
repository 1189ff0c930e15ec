package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * Permission to run one tag, named by the tag (for example "cfhttp").
 */
public class GenericTagPermission extends BasicPermission {

    public GenericTagPermission(String tagName) {
        super(tagName);
    }
}
