package coldfusion.compiler;

/**
 * Constants of the cfclient JavaScript code generator.
 */
public interface JSCodeGenConstants {
}
