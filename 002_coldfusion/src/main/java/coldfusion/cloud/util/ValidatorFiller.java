package coldfusion.cloud.util;

/**
 * Fills and checks the fields of cloud configurations.
 */
public enum ValidatorFiller {
    INSTANCE
}
