package coldfusion.tagext;

/**
 * Base of the tags whose body the compiler turns into a function of its own.
 */
public abstract class FunctionGeneratorTag extends GenericTag {

    protected String functionName;

    public void setFunctionName(String name) {
        functionName = name;
    }
}
