package coldfusion.compiler;

import java.util.ArrayList;

/**
 * The cfclient compiler (CFML to JavaScript). It is not part of this server:
 * a page that uses cfclient gets an OperationNotSupportedException at its tag.
 */
public class JSAssembler {

    public final DebugInfoGenerator debugInfoGenerator = new DebugInfoGenerator();

    public static class DebugInfoGenerator {
        public String addNewLine() {
            return "\n";
        }
    }

    public String processPCData(ASTpcdata pcdata, boolean flush) {
        throw new OperationNotSupportedException(pcdata.getStartToken());
    }

    public String generateJS(TagNode tag) {
        throw new OperationNotSupportedException(tag.getStartToken());
    }

    public ArrayList<String> getCFCFiles() {
        return new ArrayList<String>();
    }

    public ArrayList<String> getIncludeFiles() {
        return new ArrayList<String>();
    }

    public static void handleClientSettings(TagNode tag, NeoTranslationContext tc) {
        throw new OperationNotSupportedException(tag.getStartToken());
    }
}
