package coldfusion.runtime;

/**
 * A struct whose keys are compared with their case.
 */
public class CaseSensitiveStruct extends Struct {
}
