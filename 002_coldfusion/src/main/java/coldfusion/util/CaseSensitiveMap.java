package coldfusion.util;

import java.util.HashMap;

/**
 * A map whose keys keep and compare their exact case.
 */
public class CaseSensitiveMap extends HashMap {
}
