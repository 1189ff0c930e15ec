package coldfusion.wddx;

/**
 * A record set that WDDX can serialise.
 */
public interface RecordSet {

    String getRecordsetType();
}
