package coldfusion.server;

import java.util.Hashtable;

/**
 * A file store module (e.g. "s3"), registered under its scheme.
 */
public interface StoreService {

    Hashtable stores = new Hashtable();

    static void register(String scheme, StoreService service) {
        stores.put(scheme, service);
    }
}
