/*
 * Refers to a variable by one name token. It keeps the name as written and gives an upper-cased
 * form for generated code. Through the assembler it decides whether the variable lives in a JVM
 * local or in the symbol table. declareVariable records the name as a local of the enclosing
 * function.
 */
package coldfusion.compiler;

import java.util.Arrays;
import java.util.List;

/**
 * A variable named by a simple name (id 10002).
 */
public class ASTsimpleVariableReference extends VariableReference {

    /**
     * Names are upper-case; isBuiltinScopeName upper-cases its input before the lookup, so "form"
     * and "Form" both match.
     */
    private static final List<String> SCOPES = Arrays.asList("VARIABLES", "LOCAL", "ARGUMENTS", "THIS", "REQUEST", "SESSION",
            "APPLICATION", "SERVER", "CGI", "FORM", "URL", "CLIENT", "COOKIE", "ATTRIBUTES", "CALLER", "THREAD", "SUPER", "STATIC");

    public boolean isElvisInternalVar;

    private final Token name;

    private boolean addedInElvisOperator;

    boolean lval;

    boolean safePreHook;

    /** The component of Name::variable. */
    String accessorReference;

    public ASTsimpleVariableReference(Token name) {
        super(10002);
        this.name = name;
        setStartToken(name);
    }

    public String getVariableName() {
        return name.image;
    }

    /** The name the generated code uses: function locals are kept under it. */
    public String getCodegenVariableName() {
        return name.image.toUpperCase();
    }

    public boolean isAddedInElvisOperator() {
        return addedInElvisOperator;
    }

    public void setAddedInElvisOperator(boolean flag) {
        addedInElvisOperator = flag;
    }

    public boolean isFinalVariable() {
        return getNamedAttribute("IS_FINAL_VARIABLE") != null;
    }

    public boolean isLval() {
        return lval;
    }

    public boolean isSafePreHook() {
        return safePreHook;
    }

    public boolean isStaticAccessor() {
        return accessorReference != null;
    }

    public boolean isTruelyStatic() {
        return isStatic();
    }

    public int getAccessModifier() {
        return 0;
    }

    public String getAccessorReference() {
        return accessorReference;
    }

    /** True unless the assembler holds the variable in a local of its own (a function's var or argument). */
    public boolean referenceNeedsSymTabSupport(ExprAssembler assembler) {
        return assembler.findLocal(getCodegenVariableName()) == null;
    }

    /**
     * forAssignment is ignored, so reads and writes decide the same way.
     */
    public boolean referenceNeedsSymTabSupport(ExprAssembler assembler, boolean forAssignment) {
        return referenceNeedsSymTabSupport(assembler);
    }

    /**
     * Adds an entry only when getFunctionDef finds a definition, and only the first time the key
     * is seen; a repeat keeps the first definition. The map key is the name argument, while the
     * definition's own name is this reference's token upper-cased, so the two can differ.
     */
    public void declareVariable(String name, boolean isFinal) {
        ASTfunctionDefinition def = getFunctionDef();
        if (def != null && !def.localVars.containsKey(name)) {
            ASTvariableDefinition var = new ASTvariableDefinition(6);
            var.setVariableName(this.name);
            def.localVars.put(name, var);
        }
    }

    public static boolean isBuiltinScopeName(String name) {
        return name != null && SCOPES.contains(name.toUpperCase());
    }
}
