package coldfusion.runtime;

/**
 * Base of compiled interfaces.
 */
public abstract class CFInterface extends CFPage {
}
