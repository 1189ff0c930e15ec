package coldfusion.runtime;

/**
 * Rules for final variables: declared in a scope, one level deep.
 */
public final class FinalVariableValidator {

    private FinalVariableValidator() {
    }

    public static boolean finalValidator_hasScopePrefix(Object stem) {
        return stem instanceof Scope;
    }

    public static boolean finalValidator_hasOneLevelNesting(Object[] indices) {
        return indices != null && indices.length == 1;
    }
}
