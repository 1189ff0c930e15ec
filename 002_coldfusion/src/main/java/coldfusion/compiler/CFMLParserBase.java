/*
 * Shared base for the CFML parser. It answers lookahead questions by reading the next tokens
 * through getToken, so the grammar can pick a production, and it builds AST nodes: tag attributes,
 * argument definitions, operators, and the rewrites for Elvis, IIFE and indexed pre/post
 * operators. A concrete subclass supplies getToken, peekNode, popNode and pushNode. The parser
 * keeps its own state: stacks of open nodes, body tags and IIFE numbers, the first token, the
 * translation context, and flags for cfclient and static support. Several predicates change that
 * state as a side effect (withinCFClient, lastKnownTagStart), so the order of lookahead matters.
 * Call setTranslationContext and setFirstToken before anything that reads those fields.
 */
package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.CommonUtil;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.util.BOMReader;

import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Implementing the two constants interfaces lets the body name token kinds (LPAREN, IDENTIFIER,
 * START_TAG and so on) and node ids (JJTCFARGUMENT and so on) without a prefix.
 */
public abstract class CFMLParserBase implements cfml40Constants, cfml40TreeConstants {

    /**
     * The values moduleAttribute may hold; setModuleAttribute turns any other value into NONE, and
     * isComponent and isInterface compare against the literals 1 and 2.
     */
    public static final int CF_COMPONENT = 1;

    public static final int CF_INTERFACE = 2;

    public static final int NONE = 0;

    /**
     * One generator is shared by every parser instance and seeded from the clock.
     * resolvePreIndices draws from it to name temporary index variables.
     */
    public static final Random random = new Random(System.nanoTime());

    public static final String CFCLIENT_TAG = "cfclient";

    /**
     * resolvePopulateElvis uses this name for the internal variable that holds the left operand
     * inside each generated Elvis function.
     */
    public static final String ELVIS_INTERNAL_VARIABLE = "_cf_Evar$internal";

    /**
     * Name of the runtime call that the generated Elvis function uses to test the internal
     * variable.
     */
    public static final String ISDEFINED_ELVIS = "_isDefinedElvis";

    /**
     * Prefix for generated IIFE function names; a number from nextIIFEFunctionCount is appended,
     * e.g. "_invokeIIFE2".
     */
    public static final String IIFE_UDF_FUNCTION = "_invokeIIFE";

    /**
     * Shared by all parsers and pre-incremented in createFuncNode, so starting from 1 the first
     * generated name is Elvis_function2.
     */
    public static volatile int ELVIS_FUNCTION_COUNT = 1;

    /**
     * Advanced only through the synchronized nextIIFEFunctionCount, so concurrent parsers never
     * draw the same number; the first number handed out is 2.
     */
    public static volatile int IIFE_FUNCTION_COUNT = 1;

    /**
     * Pairs each IIFE definition with its invocation. createIIFEDefinitionNode pushes a number,
     * and createIIFEInvocationNode or createIIFEExpressionNode pops it, so the definition must be
     * built first. Popping an empty stack throws EmptyStackException.
     */
    private Stack<Integer> iifeFunctionCounts = new Stack<Integer>();

    /**
     * Static and synchronized, so the increment and the read form one step across all parser
     * instances.
     */
    private static synchronized int nextIIFEFunctionCount() {
        return ++IIFE_FUNCTION_COUNT;
    }

    /**
     * Holds only NONE, CF_COMPONENT or CF_INTERFACE, because setModuleAttribute maps everything
     * else to NONE.
     */
    private int moduleAttribute = 0;

    protected boolean precisionEvaluate = false;

    /**
     * isStartTag sets this on a <cfclient start tag and isEndTag clears it on </cfclient, so
     * lookahead alone can flip it.
     */
    protected boolean withinCFClient = false;

    protected boolean withinStaticBlock = false;

    /**
     * Gates the static forms in isFunction and isStaticDestructuringOrBlock; false until
     * setSupportStatic is called.
     */
    protected boolean supportStatic = false;

    /**
     * Compared without regard to case, so "precisionevaluate" matches as well.
     */
    protected boolean isPrecisionEvaluate(String methodName) {
        if ("PrecisionEvaluate".equalsIgnoreCase(methodName)) {
            return true;
        }
        return false;
    }

    // Will match access modifiers - public, private, package, remote.
    boolean isAccessModifier() {
        // Looks only at the image of the next token, whatever its kind; upper-casing makes
        // "Public" and "PUBLIC" equal.
        String modStr = getToken(1).image.toUpperCase();
        return (modStr.equals("PUBLIC") || modStr.equals("PRIVATE") || modStr.equals("REMOTE") || modStr.equals("PACKAGE"));
    }

    // Tags that can be written as statements in script
    private static String[] tagsInScript = {"THROW", "ABORT", "INCLUDE", "LOCATION", "DUMP", "LOG", "TRACE", "EXIT"};

    /**
     * Linear scan of tagsInScript against the upper-cased image of the next token; for example
     * "dump" matches DUMP.
     */
    boolean isSupportedTag() {
        String modStr = getToken(1).image.toUpperCase();
        for (int i = 0; i < tagsInScript.length; i++) {
            if (modStr.equals(tagsInScript[i])) {
                return true;
            }
        }
        return false;
    }

    // True when null support is enabled and the next token is the null keyword
    boolean isInvalidNullVariable() {
        // Reads the global null-preservation setting; when it is off the result is false without
        // any lookahead.
        boolean isNullEnabled = FusionContext.isPreserveNullValues();
        if (isNullEnabled) {
            Token nameToken = getToken(1);
            if (nameToken != null && CommonUtil.checkNullKey(nameToken.image)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is a named attribute holding a TRUE literal, so whatever reads the variable node
     * later sees it as final.
     */
    void addFinalMarker(Node lvar) {
        lvar.setNamedAttribute("IS_FINAL_VARIABLE", new ASTliteral("TRUE"));
    }

    /**
     * This predicate and the similar ones below match the next token's image without regard to
     * case, and they reject the match when the token after it has kind 129.
     */
    boolean isThrowTag() {
        return "THROW".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    boolean isAbortTag() {
        return "ABORT".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    /**
     * No check on the second token, unlike the tag predicates around it.
     */
    boolean isCfclientSettingsTag() {
        return "CLIENTSETTINGS".equals(getToken(1).image.toUpperCase());
    }

    boolean isRethrowTag() {
        return "RETHROW".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    boolean isIncludeTag() {
        return "INCLUDE".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    boolean isSettingTag() {
        return "SETTING".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    boolean isExitTag() {
        return "EXIT".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    boolean isFlushTag() {
        return "FLUSH".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    boolean isLogoutTag() {
        return "LOGOUT".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    /**
     * Matches the image only, so COMPONENT of any token kind counts.
     */
    boolean isComponentToken() {
        return "COMPONENT".equals(getToken(1).image.toUpperCase());
    }

    /**
     * Needs a kind-139 token directly before a token whose image is COMPONENT.
     */
    boolean isFinalComponentToken() {
        return 139 == getToken(1).kind && "COMPONENT".equals(getToken(2).image.toUpperCase());
    }

    /**
     * Same as isFinalComponentToken, but the leading token must have kind 140.
     */
    boolean isAbstractComponentToken() {
        return 140 == getToken(1).kind && "COMPONENT".equals(getToken(2).image.toUpperCase());
    }

    boolean isParamTag() {
        return "PARAM".equals(getToken(1).image.toUpperCase()) && 129 != getToken(2).kind;
    }

    /**
     * The image alone decides, so an identifier spelled "static" in any case also matches.
     */
    boolean isStaticToken() {
        return getToken(1).image.equalsIgnoreCase("static");
    }

    boolean isProperty() {
        Token token;
        // PROPERTY counts only when the following token has neither kind 129 nor kind 158; the
        // assignment inside the expression lets both checks read token 2 once.
        return "PROPERTY".equals(getToken(1).image.toUpperCase()) && 129 != (token = getToken(2)).kind && 158 != token.kind;
    }

    /**
     * Looks for the shape "<name> = <tagName> {", e.g. x = tagName {. The first token is not
     * checked, and any exception during lookahead gives false.
     */
    boolean isTagContentDeclaration(String tagName) {
        try {
            return getToken(2).kind == ASSIGN && getToken(3).image.equalsIgnoreCase(tagName) && getToken(4).kind == LBRACE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "static" in any case, directly followed by an opening brace.
     */
    boolean isStaticBlockDeclaration() {
        return getToken(1).image.equalsIgnoreCase("static") && getToken(2).kind == LBRACE;
    }

    boolean isRequiredToken() {
        Token token;
        // REQUIRED followed by a comma or a closing parenthesis is not taken, so a parameter that
        // is itself named required still parses as a name.
        return "REQUIRED".equals(getToken(1).image.toUpperCase()) && (token = getToken(2)).kind != COMMA && token.kind != RPAREN;
    }

    /**
     * NEW must be followed by an identifier, the word null, or a single or double quote character;
     * an exception during lookahead gives false.
     */
    boolean isNewForCfc() {
        try {
            Token token;
            return "NEW".equals(getToken(1).image.toUpperCase())
                    && ((token = getToken(2)).kind == IDENTIFIER || token.image.equalsIgnoreCase("null") || token.image.equals("\"") || token.image
                            .equals("'"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test as isStaticVarReference, but an exception during lookahead gives false instead of
     * propagating.
     */
    boolean isStaticAccessor() {
        try {
            return getToken(1).kind == IDENTIFIER && getToken(2).kind == COLON && getToken(3).kind == COLON;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fixed-size list searched linearly by isNew; entries are upper case because isNew upper-cases
     * the token image first.
     */
    private static final List<String> supportedTypesList = Arrays.asList("COMPONENT", "JAVA", "WEBSERVICE", "DOTNET", "COM", "CORBA");

    /**
     * Matches forms such as "new component" or "new java": the word after NEW must be in
     * supportedTypesList, compared without regard to case.
     */
    boolean isNew() {
        return "NEW".equals(getToken(1).image.toUpperCase()) && supportedTypesList.contains(getToken(2).image.toUpperCase());
    }

    /**
     * Tests the given token, not the lookahead, against four function names without regard to
     * case.
     */
    boolean isSpecialFormArgsFunction(Token t) {
        return t.image.equalsIgnoreCase("parameterexists") || t.image.equalsIgnoreCase("preservesinglequotes")
                || t.image.equalsIgnoreCase("quotedvaluelist") || t.image.equalsIgnoreCase("valuelist");
    }

    /**
     * "function" that is not directly followed by an opening parenthesis.
     */
    boolean isNotFunctionDefinition() {
        return getToken(1).image.equalsIgnoreCase("function") && getToken(2).kind != LPAREN;
    }

    /**
     * Upper-case names that isNotNewKeyword treats specially.
     */
    private static final Set<String> TAGS_NAMES = new HashSet<>(Arrays.asList("PARAM", "EXIT", "INCLUDE", "ABORT", "THROW", "RETHROW", "FLUSH",
            "LOGOUT"));

    boolean isNotNewKeyword() {
        // For a name in TAGS_NAMES the result depends only on whether token 2 has kind 158. Any
        // other next token gives true, because result is false here and is then negated.
        boolean result = TAGS_NAMES.contains(getToken(1).image.toUpperCase());

        if (result) {
            return 158 == getToken(2).kind;
        }

        result = !result;
        return result;
    }

    boolean isInitializerAttrValue() {
        Token t1 = getToken(1);
        Token t3;
        // Matches a quote (single or double), then "#", then "{" or a token of kind 123, e.g. the
        // opening of "#{.
        return (("\"".equals(t1.image) || "'".equals(t1.image)) && "#".equals(getToken(2).image) && ("{".equals((t3 = getToken(3)).image) || 123 == t3.kind));
    }

    /**
     * Must be set through setTranslationContext before isKnownTagName, isTagInvocation, isaCFC or
     * addContextLines run; otherwise they dereference null.
     */
    NeoTranslationContext translationContext;

    /**
     * Set through setFirstToken. validateComponent and the final/abstract checks read its image,
     * and addContextLines walks the token chain from it.
     */
    private Token firstToken;

    protected Map processJavaDocComment(Token currentToken) {
        String javaDocComments = null;
        HashMap metadata = new HashMap();

        Token specialToken = currentToken.specialToken;
        if (specialToken != null) {

            // A special token made only of whitespace is skipped by recursing on it, so the search
            // moves on to the special token attached to that whitespace.
            if (checkIfSpaceChars(specialToken)) {
                return processJavaDocComment(specialToken);
            }

            javaDocComments = specialToken.image;
            int start = javaDocComments.indexOf("/**");
            int end = javaDocComments.indexOf("*/");
            if (start == -1 || (end - start) < 3) {
                return null;
            }

            javaDocComments = javaDocComments.substring(start + 3, end);

            StringBuilder functionHint = new StringBuilder();
            // Lines are split on the characters of the line.separator property, so on a platform
            // using "\r\n" either character separates lines.
            StringTokenizer comment = new StringTokenizer(javaDocComments, System.getProperty("line.separator"));
            StringBuilder currentValue = new StringBuilder();

            boolean appendToFunctionHint = true;

            List<Object> keyList = new ArrayList<>();

            while (comment.hasMoreTokens()) {
                String token = comment.nextToken();
                token = token.trim();

                // Strips one leading '*' per line, so " * @a x" becomes "@a x".
                if (token.startsWith("*")) {
                    token = token.substring(1);
                    token = token.trim();
                }

                if (token.startsWith("@")) {
                    currentValue = new StringBuilder();
                    appendToFunctionHint = false;

                    // The key ends at the first space or tab, whichever comes first; with neither,
                    // the whole line is a flag key.
                    int keyIndex = token.indexOf(" ");
                    int keyTabIndex = token.indexOf("\t");

                    if (keyIndex == -1) {
                        keyIndex = keyTabIndex;
                    } else if (keyTabIndex != -1) {
                        keyIndex = keyIndex < keyTabIndex ? keyIndex : keyTabIndex;
                    }

                    if (keyIndex == -1) {
                        // The value is a plain string, not a map, and the key keeps its '@'; it
                        // replaces any map stored earlier under the same key.
                        metadata.put(token, "yes");
                        continue;
                    }

                    String value = "yes";

                    String key = token.substring(0, keyIndex);
                    int dotIndex = key.indexOf(".");

                    String customKey = null;

                    // Worked example: for "@a.type numeric" keyIndex is 7, key "@a.type" has its
                    // dot at 2, so customKey is "type" and key becomes "@a".
                    if (dotIndex != -1) {
                        if (dotIndex + 1 > key.length()) {
                            customKey = "";
                        } else {
                            customKey = key.substring(dotIndex + 1).trim();
                        }
                        key = key.substring(0, dotIndex).trim();
                    }

                    HashMap valueMap = null;

                    // Reuses the map from an earlier line with the same base key, so "@a first"
                    // and "@a.type numeric" end up in one map.
                    if (metadata.get(key) != null) {
                        valueMap = (HashMap) metadata.get(key);
                    } else {
                        valueMap = new HashMap();
                    }

                    if ((keyIndex + 1) < token.length()) {
                        value = token.substring(keyIndex + 1);

                        value = value.trim();

                        // Removes at most one quote character from each end, and the two ends need
                        // not match; "'x\"" becomes x.
                        if (value.startsWith("\"") || value.startsWith("'")) {
                            value = value.substring(1);
                        }

                        if (value.endsWith("\"") || value.endsWith("'")) {
                            value = value.substring(0, value.length() - 1);
                        }
                    }

                    // The map holds the StringBuilder itself, not its text, so later continuation
                    // lines appended to currentValue still land in the same entry.
                    currentValue.append(value);

                    if (customKey == null) {
                        valueMap.put("hint", currentValue);
                    } else {
                        valueMap.put(customKey, currentValue);
                    }

                    metadata.put(key, valueMap);

                    if (!keyList.contains(key)) {
                        keyList.add(key);
                    }
                } else {
                    // Before any @ line, text joins the function hint with a leading space; that
                    // space is trimmed when the hint becomes a tag attribute.
                    if (appendToFunctionHint) {
                        functionHint.append(" ");
                        functionHint.append(token);
                    } else {
                        if (!token.isEmpty()) {
                            currentValue.append(" ");
                            currentValue.append(token);
                        }
                    }
                }
            }
            // The hint is stored only when it holds more than whitespace.
            if (!functionHint.toString().trim().equalsIgnoreCase("")) {
                metadata.put("hint", (functionHint.toString()));
            }

            // Replaces every StringBuilder in the per-key maps with its string.
            // createASTTagAttribute(exprList, metadata, ...) casts these values to String and
            // relies on this step.
            if (keyList.size() > 0) {
                HashMap valueMap = null;

                for (Object item : keyList) {
                    Object o = metadata.get(item);
                    if (o instanceof HashMap) {
                        valueMap = (HashMap) o;
                        Set keys = valueMap.keySet();

                        for (Object key : keys) {
                            Object value = valueMap.get(key);
                            valueMap.put(key, value.toString());
                        }
                    }
                }
            }
        }
        return metadata;
    }

    /**
     * True when every character is a space, tab, newline, carriage return, form feed or backspace.
     * An empty image also gives true, because the loop never runs.
     */
    private boolean checkIfSpaceChars(Token specialToken) {
        if (specialToken == null)
            return false;
        char[] spaceChars = {' ', '\t', '\n', '\r', '\f', '\b'};
        String spaceString = new String(spaceChars);
        char[] special = specialToken.image.toCharArray();

        for (int i = 0; i < special.length; i++) {
            if (spaceString.indexOf(special[i]) == -1)
                return false;
        }
        return true;
    }

    /**
     * Builds a cfargument node whose attribute list runs, in order: type (if given), name, DEFAULT
     * (if given), REQUIRED, FINAL (if given), then every child of addList. The node is added at
     * index i of ASTParamDef. For "required numeric x = 5" the attributes are type=numeric,
     * name=x, DEFAULT=5, REQUIRED=true.
     */
    void createParameterDefinition(ASTparameterDefinition ASTParamDef, ASTexprlist addList, Token type, Token paramName, Node defaultVal,
            Token required, Token isFinal, int i) {
        Token keyword = null;
        ASTtagAttribute tagAttribute = null;
        int j = 0;
        ASTcfargument arg = new ASTcfargument(JJTCFARGUMENT);

        ASTexprlist exprList = new ASTexprlist(JJTEXPRLIST);
        if (type != null) {
            tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
            keyword = Token.newToken(0);
            keyword.image = "type";
            tagAttribute.setName(keyword);
            tagAttribute.setConstantValue(type);
            exprList.jjtAddChild(tagAttribute, j++);
        }

        tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
        keyword = Token.newToken(0);
        keyword.image = "name";
        tagAttribute.setName(keyword);
        tagAttribute.setConstantValue(paramName);
        exprList.jjtAddChild(tagAttribute, j++);

        if (defaultVal != null) {
            // A bare yes or no default arrives as a simple variable reference. Turning it into a
            // literal keeps the text as a value instead of a variable lookup.
            if (defaultVal instanceof ASTsimpleVariableReference
                    && ("yes".equalsIgnoreCase(defaultVal.getStartToken().image) || "no".equalsIgnoreCase(defaultVal.getStartToken().image))) {
                defaultVal = new ASTliteral(defaultVal.getStartToken().image, defaultVal);
            }
            tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
            keyword = Token.newToken(0);
            keyword.image = "DEFAULT";
            tagAttribute.setName(keyword);
            tagAttribute.setRuntimeValue(defaultVal);
            exprList.jjtAddChild(tagAttribute, j++);
        }

        tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);

        keyword = Token.newToken(0);
        keyword.image = "REQUIRED";
        tagAttribute.setName(keyword);

        // REQUIRED is always written; only whether the required token is present matters, not its
        // text.
        String reqValue = "false";
        if (required != null) {
            reqValue = "true";
        }

        Token falseTok = new Token();
        falseTok.image = reqValue;

        tagAttribute.setConstantValue(falseTok);

        exprList.jjtAddChild(tagAttribute, j++);

        if (isFinal != null) {
            tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
            keyword = Token.newToken(0);
            keyword.image = "FINAL";
            tagAttribute.setName(keyword);
            String finalVal = "true";
            Token finalValTok = new Token();
            finalValTok.image = finalVal;
            tagAttribute.setConstantValue(finalValTok);
            exprList.jjtAddChild(tagAttribute, j++);
        }

        // Extra attributes from addList keep their order and are numbered after the built-in ones
        // through the shared counter j.
        if (addList != null) {
            for (int count = 0; count < addList.jjtGetNumChildren(); count++) {
                exprList.jjtAddChild(addList.jjtGetChild(count), j++);
            }
        }

        arg.setAttrList(exprList);

        ASTParamDef.jjtAddChild(arg, i);
        // Registration comes after the argument is attached to the parameter definition.
        arg.registerArgument(ASTParamDef);
    }

    /**
     * Trims the image of the passed token in place, so the caller's token is changed; a null image
     * is left as it is.
     */
    void createASTTagAttribute(ASTexprlist exprList, String attrName, Token attrValue, int i) {
        ASTtagAttribute tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
        Token keyword = Token.newToken(0);
        keyword.image = attrName;
        tagAttribute.setName(keyword);
        if (attrValue.image != null) {
            attrValue.image = attrValue.image.trim();
        }
        tagAttribute.setConstantValue(attrValue);
        exprList.jjtAddChild(tagAttribute, i);
    }

    /**
     * Unlike the constant overloads, the value stays an expression node evaluated at run time, and
     * the attribute gets this parser.
     */
    void createRuntimeASTTagAttribute(ASTexprlist exprList, String attrName, ExprNode attrValue, int i) {
        ASTtagAttribute tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
        tagAttribute.setParser(this);
        Token keyword = Token.newToken(0);
        keyword.image = attrName;
        tagAttribute.setName(keyword);
        tagAttribute.setRuntimeValue(attrValue);
        exprList.jjtAddChild(tagAttribute, i);
    }

    /**
     * Accepts only a literal value, or a non-literal whose first token is yes or no (in any case),
     * which is turned into a literal. Anything else throws UnsupportedVariablesException carrying
     * the attribute name and the start token image. The literal is evaluated to a string and
     * stored in a new token.
     */
    void createASTTagAttribute(ASTexprlist exprList, String attrName, ExprNode attrValue, int i) {
        ASTliteral attrValueltr = null;
        if (!(attrValue instanceof ASTliteral)) {
            if ("yes".equalsIgnoreCase(attrValue.getStartToken().image) || "no".equalsIgnoreCase(attrValue.getStartToken().image)) {
                attrValueltr = new ASTliteral(attrValue.getStartToken().image, attrValue);
            } else {
                throw new UnsupportedVariablesException(attrName, attrValue.getStartToken().image);
            }
        } else {
            attrValueltr = (ASTliteral) attrValue;
        }

        ASTtagAttribute tagAttribute = new ASTtagAttribute(JJTTAGATTRIBUTE);
        Token keyword = Token.newToken(0);
        keyword.image = attrName;
        tagAttribute.setName(keyword);
        String attrValueString = EvaluateEngine._String(attrValueltr);
        Token attrValueToken = Token.newToken(0);
        attrValueToken.image = attrValueString;
        tagAttribute.setConstantValue(attrValueToken);
        exprList.jjtAddChild(tagAttribute, i);
    }

    /**
     * Wraps the string in a token and delegates, so the stored value is trimmed; " Adds two
     * numbers" becomes "Adds two numbers".
     */
    void createASTTagAttribute(ASTexprlist exprList, String attrName, String attrValue, int i) {
        Token attrValueToken = Token.newToken(0);
        attrValueToken.image = attrValue;
        createASTTagAttribute(exprList, attrName, attrValueToken, i);
    }

    void createASTTagAttribute(ASTexprlist exprList, Map metadata, ASTparameterDefinition paramdef, int i) {
        Iterator iter = metadata.entrySet().iterator();
        while (iter.hasNext()) {
            boolean hintlAreadyPresent = false;
            boolean parameterHint = false;
            Map.Entry element = (Map.Entry) iter.next();
            String key = (String) element.getKey();

            boolean isHint = "hint".equalsIgnoreCase(key);

            // An explicit hint already in the attribute list wins over the doc-comment hint.
            if (isHint) {
                int num = exprList.jjtGetNumChildren();
                for (int j = 0; j < num; j++) {
                    ASTtagAttribute tagattribute = (ASTtagAttribute) exprList.jjtGetChild(j);
                    if ("hint".equalsIgnoreCase(tagattribute.getName())) {
                        hintlAreadyPresent = true;
                        break;
                    }
                }
            }

            if (hintlAreadyPresent)
                continue;

            // Drops the first character, the '@' that processJavaDocComment keeps; a one-character
            // key and the "hint" key are left as they are.
            if (key.length() >= 2 && !isHint) {
                key = key.substring(1); // strip @ ahead of key Name
            }

            Object value = element.getValue();

            if (paramdef != null) {
                Node[] args = paramdef.children;
                if (args != null) {
                    for (int j = 0; j < args.length; j++) {
                        ASTcfargument arg = (ASTcfargument) args[j];
                        // Argument names are compared without regard to case.
                        if (arg.paramName.equalsIgnoreCase(key)) {
                            iter.remove();
                            if (arg.attrList != null) {
                                if (value instanceof String) {
                                    // Each new attribute goes at the end of the argument's list:
                                    // index 0 when the list has no children, otherwise the current
                                    // child count.
                                    createASTTagAttribute(arg.attrList, "hint", (String) value,
                                            (arg.attrList.children == null) ? 0 : arg.attrList.children.length);
                                    arg.putAttrNode("hint", new ASTliteral(value));
                                } else {
                                    Iterator iter1 = ((Map) value).entrySet().iterator();
                                    while (iter1.hasNext()) {
                                        Map.Entry element1 = (Map.Entry) iter1.next();
                                        String key1 = (String) element1.getKey();
                                        String value1 = (String) element1.getValue();
                                        createASTTagAttribute(arg.attrList, key1, value1, (arg.attrList.children == null) ? 0
                                                : arg.attrList.children.length);
                                        arg.putAttrNode(key1, new ASTliteral(value1));
                                    }
                                }
                                parameterHint = true;
                                break;
                            }
                        }
                    }
                }
            }

            // Attributes not taken by an argument are numbered from i upward. They follow the
            // iteration order of the map, which HashMap does not define.
            if (!parameterHint) {
                if (value instanceof String) {
                    createASTTagAttribute(exprList, key, (String) value, i++);
                } else if (value != null) {
                    String attrValue = (String) ((Map) value).get("hint");

                    // The map's "hint" becomes the plain key, unless an attribute of that name
                    // already exists; its other entries become "key.sub" attributes.
                    if (attrValue != null && !attrExists(key, exprList.children)) {
                        createASTTagAttribute(exprList, key, attrValue, i++);
                    }

                    Set<Map.Entry<Object, Object>> set = ((Map) value).entrySet();
                    for (Object o : set) {
                        element = (Map.Entry) o;
                        Object elementKey = element.getKey();

                        if (elementKey == null || "hint".equalsIgnoreCase((String) elementKey))
                            continue;

                        String key1 = key + "." + elementKey;
                        String value1 = (String) element.getValue();
                        createASTTagAttribute(exprList, key1, value1, i++);
                    }
                }
            }
        }
    }

    /**
     * Compares names without regard to case; a null array gives false.
     */
    private boolean attrExists(String key, Node[] attrList) {
        if (attrList != null) {
            for (Node attr : attrList) {
                if (attr instanceof ASTtagAttribute) {
                    if (((ASTtagAttribute) attr).getName().equalsIgnoreCase(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the nearest ancestor, never the node itself, whose class is type or a subclass of
     * it. A null node, or reaching the root without a match, gives null. The recursion is as deep
     * as the node's depth in the tree.
     */
    public static Node getParentNodeOfType(Node node, Class type) {
        if (node == null)
            return null;
        Node parentNode = node.jjtGetParent();
        if (parentNode == null)
            return null;
        if (type.isAssignableFrom(((Object) parentNode).getClass()))
            return parentNode;
        parentNode = getParentNodeOfType(parentNode, type);
        if (parentNode != null)
            return parentNode;
        return null;
    }

    /**
     * Never throws, despite its signature; any value other than the two module constants becomes
     * NONE.
     */
    public void setModuleAttribute(int type) throws ParseException {
        if (type == CF_COMPONENT || type == CF_INTERFACE) {
            moduleAttribute = type;
        } else {
            moduleAttribute = NONE;
        }
    }

    public int getModuleAttribute() {
        return moduleAttribute;
    }

    public boolean isComponent() {
        return (moduleAttribute == 1);
    }

    public boolean isInterface() {
        return (moduleAttribute == 2);
    }

    /**
     * Only counts when dQuotes is true. A '}' anywhere in the image gives +1 before '{' is
     * checked, so "{ }" gives +1, "{" gives -1, and text with neither gives 0.
     */
    public int getJavaBracesExtraCountInStrings(String image, boolean dQuotes) {

        if (dQuotes == true) {
            if (image.contains("}"))
                return 1;
            if (image.contains("{"))
                return -1;
        }

        return 0;
    }

    /**
     * Looks at the first line and at any line containing "//". The first such line that ends in
     * '{' gives -1, and one that ends in '}' gives +1. Example: "// open {" gives -1.
     */
    public int getJavaBracesExtraCountInComment(String image, boolean inComment) {

        if (inComment == true) {
            int i = 0;
            for (String str : image.split("\n")) {
                str = str.trim();

                if (i++ == 0 || str.contains("//")) {
                    if (str.endsWith("{"))
                        return -1;
                    if (str.endsWith("}"))
                        return 1;
                }
            }

        }
        return 0;
    }

    public int getJavaBracesExtraCountInMultiLineComment(String image, boolean inComment) {
        if (inComment == true) {

            for (String str : image.split("\n")) {
                str = str.trim();

                if (str.contains("*/"))
                    return 0;
                if (str.endsWith("{"))
                    return -1;
                if (str.endsWith("}"))
                    return 1;
            }

        }

        return 0;
    }

    /**
     * True when the list holds a type attribute whose value is a literal with first token "java"
     * in any case. The first literal token is cast to String, so a literal holding any other kind
     * of object would throw ClassCastException.
     */
    public boolean isJavaFunction(Node n) {
        if (n instanceof ASTexprlist) {
            ASTexprlist node = (ASTexprlist) n;
            List<Node> childs = node.getAllChildren();
            for (Node child : childs) {
                if (child instanceof ASTtagAttribute) {
                    ASTtagAttribute tagAtr = (ASTtagAttribute) child;
                    String attrName = tagAtr.getName();
                    if (attrName.equalsIgnoreCase("type")) {
                        Node typeNode = tagAtr.getValueNode();
                        if (typeNode instanceof ASTliteral) {
                            ASTliteral literalNode = (ASTliteral) typeNode;
                            String type = (String) literalNode.tokens.get(0);
                            if (type.equalsIgnoreCase("java")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The predicates treat index 1 as the next unconsumed token, and jjtreeCloseNodeScope reads
     * index 0 as the last token of a node.
     */
    public abstract Token getToken(int index);

    /**
     * isTagPrefixDefined and matchEndToStartTag go down the node stack with growing indexes and
     * stop only when this throws.
     */
    abstract Node peekNode(int index);

    abstract Node popNode();

    abstract void pushNode(Node n);

    public void setTranslationContext(NeoTranslationContext tc) {
        this.translationContext = tc;
    }

    public void setFirstToken(Token t) {
        this.firstToken = t;
    }

    public boolean isKnownTagName(String image) {
        // Note: must check cfx_<prefix> first
        if (image.regionMatches(true, 0, "cfx_", 0, 4)) {
            return true;
        }
        // Every name starting with cfx_ counts as known without asking the translation context.
        return translationContext.isKnownTag(image);
    }

    /**
     * The check is by prefix on the trimmed, lower-cased first token, so a page starting with a
     * comment or import also passes.
     */
    public boolean validateComponent() {
        String tkImg = firstToken.image.trim().toLowerCase();
        return (tkImg.startsWith("component") || tkImg.startsWith("//") || tkImg.startsWith("import") || tkImg.startsWith("/*") || tkImg
                .startsWith("interface"));
    }

    protected boolean isFinalComponent() {
        String tkImg = firstToken.image.trim().toLowerCase();
        return (tkImg.startsWith("final"));
    }

    protected boolean isAbstractComponent() {
        String tkImg = firstToken.image.trim().toLowerCase();
        return (tkImg.startsWith("abstract"));
    }

    public boolean isaCFC() {
        // The page file extension decides, without regard to case: .cfc or .cfr.
        String fileName = translationContext.getPageFile().getName().toLowerCase();
        return (fileName.endsWith(".cfc") || fileName.endsWith(".cfr"));
    }

    /**
     * The tag-name token from the last successful isStartTag, isBuiltinTag or
     * isBuiltinTagWithPcData call; it is set during lookahead even if the grammar then takes
     * another branch.
     */
    protected Token lastKnownTagStart = null;

    protected boolean isStartTag() {
        // Needs a START_TAG, then a TAG_NAME that isKnownTagName accepts; opening cfclient also
        // sets withinCFClient.
        if (getToken(1).kind == START_TAG) {
            Token t2 = getToken(2);
            if (t2.kind == TAG_NAME && isKnownTagName(t2.image)) {
                if (t2.image.equalsIgnoreCase(CFCLIENT_TAG)) {
                    withinCFClient = true;
                }
                lastKnownTagStart = t2;
                return true;
            }
        }
        return false;
    }

    /**
     * Either a start or an end tag counts, as long as the token after it has the given built-in
     * kind.
     */
    protected boolean isBuiltinTag(int builtinKind) {
        int kind = getToken(1).kind;
        if (kind == START_TAG || kind == END_TAG) {
            Token t2 = getToken(2);
            if (t2.kind == builtinKind) {
                lastKnownTagStart = t2;
                return true;
            }
        }
        return false;
    }

    protected boolean isBuiltinTagWithPcData(int builtinKind) {
        try {
            int lookahead = 1;
            int kind = getToken(lookahead).kind;
            // One leading token of kind 7 is skipped before the tag opener is looked for; a failed
            // lookahead gives false.
            if (kind == 7) {
                lookahead++;
                kind = getToken(lookahead).kind;
            }
            if (kind != START_TAG && kind != END_TAG) {
                return false;
            }
            lookahead++;
            Token t2 = getToken(lookahead);
            if (t2.kind != builtinKind) {
                return false;
            }
            lastKnownTagStart = t2;
            return true;
        } catch (Exception e) {
            // a failed lookahead counts as no match
            return false;
        }
    }

    protected boolean isEndTag() {
        // Mirrors isStartTag for end tags and clears withinCFClient on </cfclient;
        // lastKnownTagStart is not touched.
        if (getToken(1).kind == END_TAG) {
            Token t2 = getToken(2);
            if (t2.kind == TAG_NAME && isKnownTagName(t2.image)) {
                if (t2.image.equalsIgnoreCase(CFCLIENT_TAG)) {
                    withinCFClient = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A tag opener whose next token is PCDATA, HASH, another tag opener, EOF, kind 7 or 9, or a
     * TAG_NAME that isKnownTagName rejects.
     */
    protected boolean isTrivialAngleBracket() {
        Token t1 = getToken(1);
        if (t1.kind != START_TAG && t1.kind != END_TAG) {
            return false;
        }
        Token t2 = getToken(2);
        int kind = t2.kind;
        return (kind == PCDATA || kind == 7 || kind == HASH || kind == 9 || kind == START_TAG || kind == END_TAG || kind == EOF || (kind == TAG_NAME && !isKnownTagName(t2.image)));
    }

    protected boolean isStaticDestructuringOrBlock() {
        int tokenKind;

        // Needs all of: static support on, the page is a CFC, the word "static", and then a token
        // of kind 129, 69, 123 or 158, or a kind-139 token followed by "[" or "{" at position 3.
        if (supportStatic() && isaCFC() && getToken(1).image.equalsIgnoreCase("static")
                && (((tokenKind = getToken(2).kind) == 129 || tokenKind == 69 || tokenKind == 123 || tokenKind == 158)
                        || (tokenKind == 139 && (isDestructuringStart(3))))) {

            return true;
        }
        return false;
    }

    protected boolean isFinalVarDeclaration() {
        // FINAL followed by a var declaration or a destructuring opener at position 2.
        return (getToken(1).kind == FINAL && (isVarDeclaration(2) || isDestructuringStart(2)));
    }

    protected boolean isStaticVarReference() {
        return (getToken(1).kind == IDENTIFIER && getToken(2).kind == COLON && getToken(3).kind == COLON);
    }

    /**
     * token is the one before the lookahead. Its image must be exactly "var" or "final var"
     * (case-sensitive), and the next token must be an identifier.
     */
    protected boolean isLocalLValDeclaration(Token token) {
        Token nextToken = getToken(1);

        return (nextToken.kind == IDENTIFIER && token != null && (token.image.equals("var") || token.image.equals("final var")));
    }

    protected boolean isSimpleFinalVarDeclaration() {
        return (getToken(1).kind == FINAL && isSimpleVarDeclaration(2));
    }

    /**
     * "var" in any case at the given position, followed by an identifier or the word null.
     */
    protected boolean isSimpleVarDeclaration(int token) {
        Token t2;
        return (getToken(token).image.equalsIgnoreCase("var") && ((t2 = getToken(token + 1)).kind == IDENTIFIER || t2.image
                .equalsIgnoreCase("null")));
    }

    /**
     * Adds "{" after var, and "[" only when a cffunction is open, since isWithinFunction scans
     * openNodes.
     */
    protected boolean isVarDeclaration(int token) {
        Token t2;
        return (getToken(token).image.equalsIgnoreCase("var") && ((t2 = getToken(token + 1)).kind == IDENTIFIER || t2.kind == LBRACE || t2.image
                .equalsIgnoreCase("null") || (t2.kind == LBRACKET && isWithinFunction())));
    }

    protected boolean isVariable(int token) {
        Token t = getToken(token);
        return (t.kind == IDENTIFIER || t.image.equalsIgnoreCase("null"));
    }

    protected boolean isDestructuringStart(int token) {
        Token t = getToken(token);
        return (t.kind == LBRACKET || t.kind == LBRACE);
    }

    /**
     * "$" directly followed by "{" or a token of kind 13.
     */
    protected boolean isCaseSensitiveStruct() {
        Token t2;
        return (getToken(1).image.equals("$") && ((t2 = getToken(2)).kind == LBRACE || t2.kind == 13));
    }

    protected boolean isCaseSensitiveOrderedStruct() {
        return (getToken(1).image.equals("$") && getToken(2).kind == LBRACKET);
    }

    /**
     * The same "$" test as the two predicates above at any position, accepting "{", "[" or kind 13
     * after it.
     */
    protected boolean isCaseSensitiveOrOrderedStruct(int pos) {
        Token token;
        return (getToken(pos).image.equals("$") && ((token = getToken(pos + 1)).kind == LBRACE || token.kind == LBRACKET || token.kind == 13));
    }

    protected boolean isInitializer(int pos) {
        Token token;
        return ((token = getToken(pos)).kind == LBRACE || token.kind == LBRACKET || token.kind == 13);
    }

    /**
     * A reserved-word token of one of the listed kinds, NULL when null preservation is on, or the
     * word else, must be directly followed by ASSIGN. For example "else = 5" matches on the image.
     */
    protected boolean isReservedKeywordAsVariable() {
        Token t1 = getToken(1);
        boolean isValidToken = false;

        boolean isNullEnabled = FusionContext.isPreserveNullValues();

        switch (t1.kind) {
        case 6:
        case 23:
        case 24:
        case 30:
        case 32:
        case 37:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 120:
        case 121:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
            isValidToken = true;
            break;

        default:
            isValidToken = false;
            break;
        }

        if (isNullEnabled && t1.kind == NULL) {
            isValidToken = true;
        }

        return (isValidToken || t1.image.equalsIgnoreCase("else")) && (getToken(2).kind == ASSIGN);
    }

    protected boolean isFunctionAsVarDeclaration() {
        // The function keyword followed by this token is taken
        // as a variable named function
        return (getToken(1).kind == FUNCTION && getToken(2).kind == ASSIGN);
    }

    // True unless the next tokens start <cffinally, </cftry or <cfcatch
    protected boolean notFinallyBlock() {
        Token t1 = getToken(1);
        return !(t1.image.equalsIgnoreCase("<") && getToken(2).image.equalsIgnoreCase("cffinally"))
                && !(t1.image.equalsIgnoreCase("</") && getToken(2).image.equalsIgnoreCase("cftry"))
                && !(t1.image.equalsIgnoreCase("<") && getToken(2).image.equalsIgnoreCase("cfcatch"));
    }

    /**
     * "is" in any case, followed by a token of the given kind.
     */
    protected boolean ISToken(int t2) {
        return (getToken(1).image.equalsIgnoreCase("is") && ((getToken(2)).kind == t2));
    }

    /**
     * Checks only token 2 against both kinds; token 1 is not looked at.
     */
    protected boolean nextTokenAny(int t1, int t2) {
        Token t = getToken(2);
        return (t.kind == t1 || t.kind == t2);
    }

    protected boolean next2Tokens(int t1, int t2) {
        return (getToken(1).kind == t1 && getToken(2).kind == t2);
    }

    protected boolean next3Tokens(int t1, int t2, int t3) {
        return (getToken(1).kind == t1 && getToken(2).kind == t2 && getToken(3).kind == t3);
    }

    protected boolean nextToken(int t1) {
        return (getToken(1).kind == t1);
    }

    protected boolean next2ndToken(int t1) {
        return (getToken(2).kind == t1);
    }

    protected boolean next3rdToken(int t1) {
        return (getToken(3).kind == t1);
    }

    protected boolean next4thToken(int t1) {
        return (getToken(4).kind == t1);
    }

    protected boolean next5thToken(int t1) {
        return (getToken(5).kind == t1);
    }

    /**
     * The token at pos must have one of the listed kinds and be directly followed by "(".
     */
    public boolean isTokenAsFunctionName(int pos) {
        Token t1 = getToken(pos);

        boolean flag = true;
        switch (t1.kind) {
        case 82:
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 116:
        case 148:
            flag = true;
            break;
        default:
            flag = false;
            break;
        }

        if (flag && getToken(pos + 1).kind == LPAREN) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans from token 1. It skips kinds 148 and 82, skips a kind-123 token followed by "]" as a
     * pair, and counts kind-145 tokens. It returns true on a kind 139/140 token with FUNCTION one
     * or two places later (three places for "static" when static is supported), on a 145 followed
     * by a keyword name and "(", or after two 145 tokens. Example: kinds 148,145,145 give true
     * once the count reaches 2. Any other token, or an exception, gives false.
     */
    protected boolean isFunction() {
        try {
            int pos = 1;
            int condSatisfied = 0;
            while (condSatisfied < 2) {
                Token token = getToken(pos);
                int tokenKind = token.kind;
                if (tokenKind == 148 || tokenKind == 82) {
                    pos++;
                } else if ((tokenKind == 139 || tokenKind == 140 || tokenKind == 82)
                        && (getToken(pos + 1).kind == FUNCTION || getToken(pos + 2).kind == FUNCTION || ((supportStatic)
                                && token.image.equalsIgnoreCase("static") && getToken(pos + 3).kind == FUNCTION))) {
                    return true;
                } else if (tokenKind == 145) {
                    condSatisfied++;
                    pos++;
                    // the function name may also be a keyword token
                    if (isTokenAsFunctionName(pos)) {
                        return true;
                    }
                } else if (tokenKind == 123) {
                    pos++;
                    if (getToken(pos).kind == RBRACKET) {
                        pos++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            if (condSatisfied == 2) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    protected boolean isIncludeStatementAttribute() {
        // include("myinclude.cfm", runOnce = true);
        return getToken(1).image.equalsIgnoreCase("runonce");
    }

    protected boolean isFunctionalExpression() {
        // Parenthesized expression that is not an IIFE
        return (getToken(1).kind == LPAREN && isIIFE().length() == 0);
    }

    // Returns the correct type of function literal declarations
    // (lambdas,closure,named closure)
    protected String isIIFE() {
        // Returns "" when the tokens are not an IIFE, "closure_iife" for "(function(",
        // "named_closure_iife" for "(function name" or "(function null", and
        // "lambdas_or_expression_iife" otherwise. Example "((a, b) => a+b)(1,2)": token 2 is "(",
        // token 3 an identifier and token 4 a comma, so the lambda value is returned. Lookahead
        // exceptions give "".
        try {
            String lambdasOrExpressionIIFE = "lambdas_or_expression_iife";
            int pos = 1;
            if (getToken(pos).kind != LPAREN) {
                return "";
            }
            switch (getToken(pos + 1).kind) {
            case FINAL:
                return lambdasOrExpressionIIFE;
            case FUNCTION: { // closure IIFE
                if (getToken(pos + 2).kind == LPAREN) {
                    return "closure_iife";
                }
                if (getToken(pos + 2).kind == IDENTIFIER || getToken(pos + 2).kind == NULL) {
                    return "named_closure_iife";
                }
                return "";
            }
            case IDENTIFIER:
                if (getToken(pos + 2).kind == ARROW) {
                    return lambdasOrExpressionIIFE;
                }
                if (getToken(pos + 2).kind == IDENTIFIER) {
                    if ("required".equalsIgnoreCase(getToken(pos + 1).image)) {
                        return lambdasOrExpressionIIFE;
                    }
                    if (getToken(pos + 3).kind == ASSIGN) {
                        // Leaving the switch here, for "(type name =", reaches the final return of
                        // the lambda value.
                        break;
                    }
                }
                return "";
            case LPAREN: {
                switch (getToken(pos + 2).kind) {
                case FINAL:
                    return lambdasOrExpressionIIFE;
                case IDENTIFIER: {
                    if (getToken(pos + 3).kind == IDENTIFIER) {
                        // a leading "required" modifier
                        if ("required".equalsIgnoreCase(getToken(pos + 2).image)) {
                            return lambdasOrExpressionIIFE;
                        }
                        if (getToken(pos + 4).kind == ASSIGN) {
                            return lambdasOrExpressionIIFE;
                        }
                        if (getToken(pos + 4).kind == COMMA) {
                            return lambdasOrExpressionIIFE;
                        }
                        if (getToken(pos + 4).kind == RPAREN && getToken(pos + 5).kind == ARROW) {
                            return lambdasOrExpressionIIFE;
                        }
                        return "";
                    }
                    if (getToken(pos + 3).kind == COMMA) {
                        return lambdasOrExpressionIIFE;
                    }
                    if (getToken(pos + 3).kind == RPAREN && getToken(pos + 4).kind == ARROW) {
                        return lambdasOrExpressionIIFE;
                    }
                    if (getToken(pos + 3).kind == ASSIGN) {
                        return lambdasOrExpressionIIFE;
                    }
                    return "";
                }
                case RPAREN:
                    if (getToken(pos + 3).kind == ARROW) {
                        return lambdasOrExpressionIIFE;
                    }
                    return "";
                default:
                    return "";
                }
            }
            default:
                return "";
            }
            // Reached only through the break for the identifier-identifier-ASSIGN case; every
            // other branch returns inside the switch.
            return lambdasOrExpressionIIFE;
        }

        catch (Exception e) {
            return "";
        }
    }

    protected boolean next4Tokens(int t1, int t2, int t3, int t4) {
        return (getToken(1).kind == t1 && getToken(2).kind == t2 && getToken(3).kind == t3 && getToken(4).kind == t4);
    }

    protected boolean next5Tokens(int t1, int t2, int t3, int t4, int t5) {
        return (getToken(1).kind == t1 && getToken(2).kind == t2 && getToken(3).kind == t3 && getToken(4).kind == t4 && getToken(5).kind == t5);
    }

    /**
     * The t1 argument is not consulted; the first token is matched by the image arraynew in any
     * case.
     */
    protected boolean isEmptyType(int t1, int t2, int t3, int t4) {
        return (getToken(1).image.equalsIgnoreCase("arraynew") && getToken(2).kind == t2 && getToken(3).kind == t3 && getToken(4).kind == t4);
    }

    /**
     * arraynew in any case, followed by a token of kind t2.
     */
    protected boolean isTypedArray(int t2) {
        return (getToken(1).image.equalsIgnoreCase("arraynew") && getToken(2).kind == t2);
    }

    public boolean isBodyTag() {
        return !bodyTagStack.empty();
    }

    /**
     * Holds the tokens of body tags that are still open; pushBodyTag and popBodyTag must pair, and
     * isBodyTag reports whether any are open.
     */
    protected Stack bodyTagStack = new Stack();

    protected void pushBodyTag(Token t) {
        bodyTagStack.push(t);
    }

    protected void popBodyTag() {
        // Popping an empty stack is an internal error, not a syntax error, and the exception
        // carries the stack.
        if (bodyTagStack.empty()) {
            throw new CompilerInternalException(bodyTagStack);
        }
        bodyTagStack.pop();
    }

    public static boolean isValidSimpleIdentifier(Token t) {
        return isValidSimpleIdentifier(t.image);
    }

    /**
     * Uses the Java identifier rules, so "my_var1" and "$x" pass while "1abc" and "a-b" fail. A
     * null image gives false; an empty string makes charAt(0) throw.
     */
    public static boolean isValidSimpleIdentifier(String image) {
        if (image == null)
            return false;
        boolean result = Character.isJavaIdentifierStart(image.charAt(0));
        for (int i = 1; result && i < image.length(); i++) {
            result &= Character.isJavaIdentifierPart(image.charAt(i));
        }
        return result;
    }

    /**
     * Never returns true: a nesting error throws InvalidTagNestingException and every other case
     * returns false. Only the innermost open node is checked. For example, <cfcatch> inside a
     * <cfif> inside <cftry> fails because the cfif is innermost. The jjtree argument is not used.
     */
    protected boolean isOrphanTag(JJTcfml40State jjtree) {
        Token t1 = getToken(1);
        Node openNode;
        try {
            openNode = (Node) openNodes.peek();
        } catch (EmptyStackException ex) {
            openNode = null;
        }
        if (t1.kind == START_TAG) {
            Token t2 = getToken(2);
            switch (t2.kind) {
            case CFARGUMENT:
                if (openNode == null || openNode.id != JJTCFFUNCTION) {
                    throw new InvalidTagNestingException(t2, "CFFUNCTION");
                }
                break;
            case CFCATCH:
                if (openNode == null || openNode.id != JJTCFTRY) {
                    throw new InvalidTagNestingException(t2, "CFTRY");
                }
                break;
            case CFFINALLY:
                if (openNode == null || openNode.id != JJTCFTRY) {
                    throw new InvalidTagNestingException(t2, "CFTRY");
                }
                break;
            case CFELSEIF:
            case CFELSE:
                if (openNode == null || (openNode.getStartToken().kind != CFIF && openNode.getStartToken().kind != CFELSEIF)) {
                    throw new InvalidTagNestingException(t2, "CFIF");
                }
                break;
            }
        }
        return false;
    }

    /**
     * The start token is the next unconsumed token. The node goes onto openNodes, where
     * isOrphanTag and isWithinFunction can see it until the matching close.
     */
    void jjtreeOpenNodeScope(Node astNode) {
        astNode.setParser(this);
        astNode.setStartToken(getToken(1));
        openNodes.push(astNode);
    }

    /**
     * Innermost open node on top. Pushes and pops must stay balanced, because jjtreeCloseNodeScope
     * pops without checking which node it removes.
     */
    private Stack openNodes = new Stack();

    /**
     * Sets the end token to the last consumed token and pops the innermost open node; a pop on an
     * empty stack throws EmptyStackException.
     */
    void jjtreeCloseNodeScope(Node astNode) {
        astNode.setEndToken(getToken(0));
        openNodes.pop();
    }

    /**
     * Pops the right operand first because it is on top, so for "a - b", with a then b pushed, b
     * becomes child 1 and a child 0. The finished operator replaces both on the stack.
     */
    void createOperator(JJTcfml40State jjtree, Token t, int id, Class type) {
        ASToperator op = new ASToperator(id);
        op.jjtAddChild(jjtree.popNode(), 1);
        op.jjtAddChild(jjtree.popNode(), 0);
        op.setOperator(t, id, type);
        jjtree.pushNode(op);
        op.setStartToken(t);
    }

    // Find index pre add operators
    void resolvePreIndices(JJTcfml40State jjtree, ASTarrayReference root) {
        // Works on a copy of the index list, so the set calls below can replace entries while the
        // loop runs.
        Object[] indices = root.indices.toArray();
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] instanceof ASToperator) {
                ASToperator temp = (ASToperator) indices[i];
                // Operators other than ids 231 to 234 are hoisted. The whole index expression is
                // assigned to a new temporary variable in a statement pushed onto jjtree, and the
                // index becomes a reference to that variable.
                if (temp.id != 231 && temp.id != 233 && temp.id != 232 && temp.id != 234) {
                    // Store the composite index expression in a temporary variable
                    long rnd = random.nextInt();
                    if (rnd < 0) {
                        rnd = (-1l) * rnd;
                    }
                    String varName = "_tempindex" + rnd;
                    Token varNameTok = Token.newToken(0);
                    varNameTok.image = varName;
                    ASTcfscriptStatement statement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
                    statement.parser = temp.parser;
                    statement.setStatementType(3);
                    statement.setStartToken(temp.getStartToken());
                    ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference(varNameTok);
                    statement.setNamedAttribute("LVAL", implictVar);
                    statement.setNamedAttribute("RVAL", temp);
                    // Inside a function, the assignment is wrapped in a temporary variable
                    // definition, so the name is declared local to the function.
                    if (this.isWithinFunction()) {
                        ASTvariableDefinition varDef = new ASTvariableDefinition(JJTVARIABLEDEFINITION);
                        varDef.setVariableName(varNameTok);
                        varDef.setStartToken(temp.getStartToken());
                        statement.jjtSetParent(varDef);
                        varDef.jjtAddChild(statement, 0);
                        varDef.markTemporary();
                        jjtree.pushNode(varDef);
                    } else {
                        jjtree.pushNode(statement);
                    }
                    root.indices.set(i, implictVar);
                    root.setNamedAttribute("INDEX" + i, implictVar);
                } else {
                    // Reference the incremented/decremented variable directly as the index
                    ASTsimpleVariableReference child = (ASTsimpleVariableReference) temp.children[0];
                    ASTsimpleVariableReference newChild = new ASTsimpleVariableReference(child.getStartToken());
                    newChild.parser = child.parser;
                    newChild.setType(child.getType());
                    jjtree.pushNode(temp);
                    root.indices.set(i, newChild);
                    root.setNamedAttribute("INDEX" + i, newChild);
                }
            }
        }
    }

    /**
     * Scans openNodes from the innermost outward; a cffunction open at any depth counts.
     */
    private boolean isWithinFunction() {
        for (int i = openNodes.size() - 1; i >= 0; i--) {
            if (openNodes.get(i) instanceof ASTcffunction)
                return true;
        }
        return false;
    }

    // Find index postadd operators
    void resolvePostIndices(JJTcfml40State jjtree) {
        Node top = jjtree.popNode();
        for (int i = 0; i < top.children.length; i++) {
            if (top.children[i] instanceof ASToperator) {
                ASToperator temp = (ASToperator) top.children[i];
                if (temp.id != 232 && temp.id != 234) {
                    ASTcfscriptStatement stmt = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
                    stmt.setStatementType(4);
                    stmt.setParser(temp.parser);
                    stmt.jjtSetParent(temp.jjtGetParent());
                    stmt.setNamedAttribute("EXPR", temp);
                    jjtree.pushNode(stmt);
                }
            } else if (top.children[i] instanceof ASTcfscriptStatement || top.children[i] instanceof ASTvariableDefinition) {
                jjtree.pushNode(top.children[i]);
            }
        }
        jjtree.pushNode(top);
        for (int i = 0; i < top.children.length; i++) {
            if (top.children[i] instanceof ASToperator) {
                ASToperator temp = (ASToperator) top.children[i];
                if (temp.id == 232 || temp.id == 234) {
                    ASTcfscriptStatement stmt = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
                    stmt.setStatementType(4);
                    stmt.setParser(temp.parser);
                    stmt.jjtSetParent(temp.jjtGetParent());
                    stmt.setNamedAttribute("EXPR", temp);
                    jjtree.pushNode(stmt);
                }
            }
        }
        // Clearing the children leaves the re-pushed statements as the only owners of these nodes;
        // any child of another kind is dropped here.
        top.children = null;
    }

    /**
     * Builds op1(condition, op2(n1, n2)). op2 is pushed and at once popped back as op1's child 1,
     * and op1's child 0 is whatever the stack held beneath, which the caller must have left there.
     * n1 and n2 are not popped, so the caller must have taken them off the stack already.
     */
    void createTernaryOperator(JJTcfml40State jjtree, Token t1, Token t2, ExprNode n1, ExprNode n2, int id1, int id2, Class type) {
        ASToperator op1 = new ASToperator(id1);
        ASToperator op2 = new ASToperator(id2);
        op2.jjtAddChild(n1, 0);
        op2.jjtAddChild(n2, 1);
        op2.setOperator(t2, id2, type);
        jjtree.pushNode(op2);
        op2.setStartToken(t2);
        op1.jjtAddChild(jjtree.popNode(), 1);
        op1.jjtAddChild(jjtree.popNode(), 0);
        op1.setOperator(t1, id1, type);
        jjtree.pushNode(op1);
        op1.setStartToken(t1);
        op1.parser = this;
        op2.parser = this;
    }

    /**
     * Follows the stem chain and marks every array, structure and simple variable reference on it,
     * deepest first. For a.b[1] the array reference, the structure reference and the simple
     * reference a are all flagged. Any other node type or null stops the walk.
     */
    void setElvisFlagRecursive(Node n) {
        if (n == null)
            return;

        if (n instanceof ASTarrayReference) {
            setElvisFlagRecursive(((ASTarrayReference) n).getStem());
            ((ASTarrayReference) n).setAddedInElvisOperator(true);
        } else if (n instanceof ASTstructureReference) {
            setElvisFlagRecursive(((ASTstructureReference) n).getStem());
            ((ASTstructureReference) n).setAddedInElvisOperator(true);
        } else if (n instanceof ASTsimpleVariableReference) {
            setElvisFlagRecursive(((ASTsimpleVariableReference) n).getStem());
            ((ASTsimpleVariableReference) n).setAddedInElvisOperator(true);
        }

    }

    // Creates a statement node for IIFE invocation. Ex :- Closure() or Lambda()
    protected ASTcfscriptStatement createIIFEInvocationNode(ASTfuncparams params) {
        // The number popped here belongs to the most recent createIIFEDefinitionNode call, so the
        // call targets the function defined under that same name.
        Token callStartToken = Token.newToken(0);
        String functionName = "" + IIFE_UDF_FUNCTION + (iifeFunctionCounts.pop());

        ASTruntimeCall astRuntimeCall = new ASTruntimeCall(functionName, callStartToken);
        astRuntimeCall.setArguments(params);
        astRuntimeCall.setSimpleReference(true);
        callStartToken.image = functionName;
        astRuntimeCall.setStartToken(callStartToken);
        astRuntimeCall.setParser(this);
        // The call is marked as a simple reference, and its stem is a variable reference with the
        // same generated name.
        astRuntimeCall.setType(java.util.Objects.class);

        Token varRef = new Token();
        varRef.image = functionName;
        VariableReference variableReference = new ASTsimpleVariableReference(varRef);
        variableReference.jjtSetParent(astRuntimeCall);
        variableReference.parser = this;
        astRuntimeCall.setStem(variableReference);

        ASTcfscriptStatement scriptStamentNode = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        scriptStamentNode.parser = this;
        // Wrapped as an expression statement (type 4 with EXPR), the same shape resolvePostIndices
        // uses.
        scriptStamentNode.setStatementType(4);
        scriptStamentNode.setNamedAttribute("EXPR", astRuntimeCall);
        return scriptStamentNode;
    }

    // Creates an Expression node for IIFE invocation. Ex :- Closure() or Lambda()
    protected ASTruntimeCall createIIFEExpressionNode(ASTfuncparams params) {
        // Same construction as createIIFEInvocationNode, but the call itself is returned, marked
        // as an IIFE, for use inside a larger expression.
        Token callStartToken = Token.newToken(0);
        String functionName = "" + IIFE_UDF_FUNCTION + (iifeFunctionCounts.pop());

        ASTruntimeCall astRuntimeCall = new ASTruntimeCall(functionName, callStartToken);
        astRuntimeCall.setArguments(params);
        astRuntimeCall.setSimpleReference(true);
        callStartToken.image = functionName;
        astRuntimeCall.setStartToken(callStartToken);
        astRuntimeCall.setParser(this);
        astRuntimeCall.setType(java.util.Objects.class);

        Token varRef = new Token();
        varRef.image = functionName;
        VariableReference variableReference = new ASTsimpleVariableReference(varRef);
        variableReference.jjtSetParent(astRuntimeCall);
        variableReference.parser = this;
        astRuntimeCall.setStem(variableReference);

        astRuntimeCall.setIIFE(true);

        return astRuntimeCall;
    }

    // Creates a statement node for IIFE UDF Definition.
    // Example:- _invokeIIFE2 = <function> or _invokeIIFE3 = <lambda>
    protected ASTcfscriptStatement createIIFEDefinitionNode(ASTcffunction function) {
        // Stack.push returns the pushed value, so when the counter is at 1 the stack gains 2 and
        // the name is "_invokeIIFE2". The number stays on the stack until an invocation node pops
        // it.
        String functionName = "" + IIFE_UDF_FUNCTION + (iifeFunctionCounts.push(nextIIFEFunctionCount()));
        Token t = new Token();
        t.image = "=";
        Token iifeToken = new Token();
        iifeToken.image = functionName;
        VariableReference lvar = VariableReference.createSimpleReference(iifeToken, null, this);

        // Create an astcfscript statement node
        ASTcfscriptStatement astStatement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        astStatement.setStmtSubType(t);
        astStatement.parser = this;
        // An assignment statement (type 3 with LVAL and RVAL) that binds the generated name to the
        // function or lambda node.
        astStatement.setStatementType(3);

        // set lvalue (f)
        astStatement.setNamedAttribute("LVAL", lvar);
        // f = <Function> | <lambda>
        astStatement.setNamedAttribute("RVAL", function);
        return astStatement;
    }

    void createElvisTernaryOperator(JJTcfml40State jjtree, Token t1, Token t2, ExprNode n1, int id1, int id2, Class type) {
        // The popped node is the Elvis left operand. It becomes the value stored in the generated
        // function. The call pushed at the end replaces it on the stack.
        Node n = jjtree.popNode();
        setElvisFlagRecursive(n);

        // Create a function node
        ASTcffunction funcNode = createFuncNode(n);
        funcNode.setParser(this);

        // create cfscript node
        Node elvisStmt = populateElvisStmtNode(jjtree, t1, t2, n1, id1, id2, type, n, funcNode);

        String elvisUdfName = "_invokeElvisUDF";
        Token callStartToken = Token.newToken(0);
        ASTruntimeCall assRuntimeCall = new ASTruntimeCall(elvisUdfName, callStartToken);
        ASTfuncparams newArgs = new ASTfuncparams(JJTFUNCPARAMS);
        ASTliteral astLiteralParam = new ASTliteral(JJTLITERAL);

        Token t3 = new Token();
        astLiteralParam.setStartToken(t3);
        // The argument is the generated function's code-gen name as a String literal; the same
        // literal node fills argument slots 0 and 1.
        astLiteralParam.tokens.add(funcNode.getCodeGenName());
        astLiteralParam.setType(java.lang.String.class);
        astLiteralParam.jjtSetParent(newArgs);
        newArgs.jjtAddChild(astLiteralParam, 0);
        newArgs.jjtAddChild(astLiteralParam, 1);
        assRuntimeCall.setArguments(newArgs);
        assRuntimeCall.setSimpleReference(true);
        assRuntimeCall.parser = elvisStmt.parser;
        callStartToken.image = elvisUdfName;
        assRuntimeCall.setStartToken(callStartToken);

        Token varRef = new Token();
        varRef.image = elvisUdfName;
        VariableReference variableReference = new ASTsimpleVariableReference(varRef);
        assRuntimeCall.setStem(variableReference);
        assRuntimeCall.setType(java.util.Objects.class);
        variableReference.jjtSetParent(assRuntimeCall);

        jjtree.pushNode(assRuntimeCall);
    }

    /**
     * Builds an empty closure named Elvis_function<n> with elvisClosure=true and closure=true
     * attributes and an empty parameter definition as child 0. populateElvisStmtNode fills
     * children 1 and 2. The parent is used only for its parser.
     */
    private ASTcffunction createFuncNode(Node parent) {
        ASTcffunction functionNode = new ASTcffunction(JJTCFFUNCTION);
        functionNode.setParser(this);
        Token tok = new Token();
        tok.image = "Elvis_function" + (++ELVIS_FUNCTION_COUNT);
        functionNode.setStartToken(tok);

        // exprlist
        ASTexprlist exprList = new ASTexprlist(JJTEXPRLIST);

        Map<String, String> metadata = new HashMap<>();
        // Mark the function as an Elvis closure.
        createASTTagAttribute(exprList, "elvisClosure", "true", 0);
        // Add the closure annotation.
        createASTTagAttribute(exprList, "closure", "true", 1);

        exprList.setParser(parent.parser);
        exprList.setStartToken(tok);
        exprList.jjtSetParent(functionNode);

        // parameter defn
        ASTparameterDefinition parameterDefinition = new ASTparameterDefinition(JJTPARAMETERDEFINITION);
        parameterDefinition.setParser(parent.parser);
        parameterDefinition.setStartToken(tok);
        parameterDefinition.jjtSetParent(functionNode);

        functionNode.setClosure(true);
        functionNode.registerName("function");
        functionNode.setAttrList("anonymousClosure", exprList);
        functionNode.setParameterdefinition(parameterDefinition);

        // Set the paramterdefination as a child
        functionNode.jjtAddChild(parameterDefinition, 0);

        return functionNode;
    }

    /**
     * Fills the Elvis function body. Child 1 is a temporary variable definition assigning n to the
     * internal variable. Child 2 returns op1(_isDefinedElvis(var), op2(var, n1)), with both
     * operator ids and tokens given by the caller. The internal variable reference is returned.
     */
    private Node populateElvisStmtNode(JJTcfml40State jjtree, Token t1, Token t2, ExprNode n1, int id1, int id2, Class type, Node n,
            ASTcffunction funcNode) {

        ASTcfscriptStatement astStatement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        astStatement.setStatementType(3);
        astStatement.parser = n1.parser;
        // RVAL
        astStatement.setNamedAttribute("RVAL", n);
        astStatement.setStatementType(3);

        Token tok = new Token();
        tok.image = ELVIS_INTERNAL_VARIABLE;
        ASTsimpleVariableReference astSimpleVar = new ASTsimpleVariableReference(tok);
        astSimpleVar.isElvisInternalVar = true;

        Node parentNode = funcNode;

        // If the tree has no root node yet, the exception is ignored and funcNode stays the
        // variable's first parent.
        try {
            parentNode = jjtree.rootNode();
        } catch (Exception e) {
        }

        astSimpleVar.jjtSetParent(parentNode);

        // LVAL
        astStatement.setNamedAttribute("LVAL", astSimpleVar);

        astSimpleVar.setStartToken(tok);
        // The parent is then replaced by the parent of the right operand n1.
        astSimpleVar.jjtSetParent(n1.jjtGetParent());
        astSimpleVar.parser = n1.parser;
        astStatement.setStartToken(tok);

        ASTvariableDefinition varDef = new ASTvariableDefinition(JJTVARIABLEDEFINITION);
        varDef.setVariableName(tok);
        varDef.jjtSetParent(astStatement.jjtGetParent());
        varDef.setStartToken(astStatement.getStartToken());
        astStatement.jjtSetParent(varDef);
        varDef.jjtAddChild(astStatement, 0);
        varDef.markTemporary();

        // Add variable definiton
        funcNode.jjtAddChild(varDef, 1);

        ASToperator op1 = new ASToperator(id1);
        ASToperator op2 = new ASToperator(id2);

        op2.jjtAddChild(astSimpleVar, 0);

        // expression
        op2.jjtAddChild(n1, 1);
        op2.setOperator(t2, id2, type);
        op2.setStartToken(t2);
        op1.parser = n.parser;
        op2.parser = n.parser;
        // Pushing op2 and popping it straight back leaves the jjtree stack as it was, with op2
        // attached as op1's child 1.
        jjtree.pushNode(op2);
        op1.jjtAddChild(jjtree.popNode(), 1);

        Node[] nodes = new Node[1];
        nodes[0] = astSimpleVar;
        String isdefined = ISDEFINED_ELVIS;
        ASTruntimeCall assRuntimeCall = new ASTruntimeCall(astSimpleVar.jjtGetParent(), isdefined, nodes);
        assRuntimeCall.parser = astSimpleVar.parser;

        Token callStartToken = Token.newToken(0);
        callStartToken.image = isdefined;
        assRuntimeCall.setStartToken(callStartToken);
        op1.jjtAddChild(assRuntimeCall, 0);

        op1.setOperator(t1, id1, type);
        op1.setStartToken(t1);

        ASTreturnStatement returnStmt = new ASTreturnStatement(JJTRETURNSTATEMENT);
        returnStmt.parser = n1.parser;
        returnStmt.setNamedAttribute("RVAL", op1);

        funcNode.jjtAddChild(returnStmt, 2);

        return astSimpleVar;
    }

    /**
     * The new statement becomes child 0 of the node on top of jjtree's stack; that node is not
     * popped.
     */
    ASTcfscriptStatement createcfScriptStmt(JJTcfml40State jjtree) {
        ASTcfscriptStatement stmt = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        jjtree.peekNode().jjtAddChild(stmt, 0);
        return stmt;
    }

    /**
     * Moves the top node above the given nodes: with stack [..., T] and child [A, B], the result
     * is [..., A, B, T].
     */
    void swapChildVarDef(JJTcfml40State jjtree, Node[] child) {
        Node top = jjtree.popNode();
        for (int i = 0; i < child.length; i++) {
            jjtree.pushNode(child[i]);
        }
        jjtree.pushNode(top);
    }

    /**
     * Pops a single operand and pushes the operator that now owns it as child 0.
     */
    void createUnaryOperator(JJTcfml40State jjtree, Token t, int id, Class type) {
        ASToperator op = new ASToperator(id);
        op.jjtAddChild(jjtree.popNode(), 0);
        op.setOperator(t, id, type);
        jjtree.pushNode(op);
        op.setStartToken(t);
    }

    public boolean isTagInvocation_old() {
        Token t = getToken(1);
        // Four tag names in any case, not followed by an "=" token, so "lock = 1" is an assignment
        // rather than a tag.
        return ("LOCK".equalsIgnoreCase(t.image) || "THREAD".equalsIgnoreCase(t.image) || "TRANSACTION".equalsIgnoreCase(t.image) || "SAVECONTENT"
                .equalsIgnoreCase(t.image))
                && !"=".equals(getToken(2).image);
    }

    public boolean isTagInvocation() {
        // Only names that begin with "cf" in any case, which also covers "cf_" names, can pass;
        // cfx_ names count as known, and other names are looked up without custom tags.
        String tName = getToken(1).image.toLowerCase();
        if (!tName.startsWith("cf") && !tName.startsWith("cf_")) {
            return false;
        }
        boolean isKnownTag = false;
        if (tName.regionMatches(true, 0, "cfx_", 0, 4)) {
            isKnownTag = true;
        } else {
            isKnownTag = translationContext.isKnownTagNoCustom(tName);
        }
        if (isKnownTag) {
            if (getToken(2).image != "(") {
                return false;
            }
        }
        return isKnownTag;
    }

    // Detects cfloop(...) in script
    public boolean isCFLoop() {
        return getToken(1).image.equalsIgnoreCase("cfloop") && getToken(2).image.equals("(");
    }

    /**
     * Looks for "prefix:name(" written with no spaces. The prefix and colon must sit on one line
     * with the colon one column after the prefix ends, and the name one column after the colon.
     * The prefix plus colon, e.g. "foo:", must be the namespace of a cfimport node on the node
     * stack. Lookahead exceptions give false.
     */
    public boolean isImportTagInvocation() {
        Token t1 = getToken(1);
        Token t2 = null;
        Token t3 = null;
        Token t4 = null;
        try {
            t2 = getToken(2);
            t3 = getToken(3);
            t4 = getToken(4);
        } catch (Exception e) {
            return false;
        }
        if (t2.image == ":" && t1.beginLine == t2.endLine && t2.beginColumn - t1.endColumn == 1 && t3.beginLine == t2.endLine
                && t3.beginColumn - t2.endColumn == 1 && t4.image == "(" && isTagPrefixDefined(t1.image + t2.image)) {
            return true;
        }
        return false;
    }

    // checks whether the tag prefix has been defined in the scope
    private boolean isTagPrefixDefined(String tagPrefix) {
        // Walks down the node stack from the top; namespaces are compared without regard to case,
        // and the loop ends only on a match or when peekNode throws a RuntimeException past the
        // bottom.
        int count = 0;
        while (true) {
            try {
                Node tagNode = this.peekNode(count);
                if (tagNode instanceof ASTcfimport) {
                    String nameSpace = ((ASTcfimport) tagNode).getNamespace();
                    if (nameSpace != null && nameSpace.equalsIgnoreCase(tagPrefix)) {
                        return true;
                    }
                }
            } catch (RuntimeException e) {
                return false;
            }
            count++;
        }
    }

    /**
     * Five names in any case, followed by "("; a failed lookahead for the second token gives
     * false.
     */
    public boolean isTagInvocationAsFunction() {
        Token t = getToken(1);
        boolean isKnownTag = "WRITEDUMP".equalsIgnoreCase(t.image) || "WRITELOG".equalsIgnoreCase(t.image) || "TRACE".equalsIgnoreCase(t.image)
                || "THROW".equalsIgnoreCase(t.image) || "LOCATION".equalsIgnoreCase(t.image);
        if (isKnownTag) {
            Token t1 = null;
            try {
                t1 = getToken(2);
            } catch (Exception e) {
            }
            return (t1 != null && t1.kind == LPAREN);
        }
        return false;
    }

    /**
     * Looks inside a unary operator with exactly one literal child holding one token. A CFInteger
     * token is replaced by its plain int value and the literal retyped to int, so "-5" returns
     * int.class. Literals that end up int or long return that type, and everything else returns
     * double.
     */
    protected Class getUnaryMinusLiteralType(Node unaryOpertor) {
        if ((unaryOpertor instanceof ASToperator) && (unaryOpertor.jjtGetNumChildren() == 1)) {
            Node node = unaryOpertor.jjtGetChild(0);
            if (node instanceof ASTliteral) {
                ASTliteral literal = (ASTliteral) node;
                List tokens = literal.tokens;
                if (tokens.size() == 1) {
                    Class type = literal.getType();
                    if (type == CFInteger.class) {
                        tokens.set(0, (((CFInteger) tokens.get(0)).intValue()));
                        literal.setType(Integer.TYPE);
                    } else if (type == CFLong.class) {
                        tokens.set(0, (((CFInteger) tokens.get(0)).longValue()));
                        literal.setType(Long.TYPE);
                    }
                    type = literal.getType();
                    if (type == Integer.TYPE || type == Long.TYPE) {
                        return type;
                    }
                }
            }
        }
        return Double.TYPE;
    }

    /**
     * Walks the node stack from the top for the nearest childless, non-empty tag node of exactly
     * tagClass whose name matches the end tag in any case. The nodes above it are popped and
     * attached as its children in their original order: with [..., T, A, B], B becomes child 1 and
     * A child 0. A match at the top has nothing between, so it is marked empty instead. Running
     * off the bottom throws UnmatchedEndTagException.
     */
    protected void matchEndToStartTag(Token tagName, Class tagClass) throws UnmatchedEndTagException {
        int i = 0;
        try {
            do {
                Node n = this.peekNode(i);
                if ((n.jjtGetNumChildren() == 0) && (((Object) n).getClass() == tagClass) && !((TagNode) n).isEmpty()
                        && ((TagNode) n).getTagName().equalsIgnoreCase(tagName.image)) {
                    if (i == 0) {
                        (((ASTcftag) n)).setEmpty();
                    }
                    // i counts down while popping, so the first node popped (the newest) gets the
                    // highest index; after the loop i is -1, which ends the outer do-while.
                    while (i-- > 0) {
                        try {
                            Node c = this.popNode();
                            c.jjtSetParent(n);
                            n.jjtAddChild(c, i);
                        } catch (Exception badPop) {
                            // Reports the matched start tag together with the innermost open node.
                            throw new InvalidEndTagNestingConfigurationException(n.getStartToken(), ((Node) openNodes.peek()).getStartToken());
                        }
                    }
                } else {
                    i++;
                }
            } while (i > 0);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new UnmatchedEndTagException(tagName);
        }
    }

    // Checks every attribute expected of a plain parse exception raised
    // at an end tag followed by a tag name.
    protected boolean looksLikeUnmatchedEndTag(ParseException pex) {
        // Subclasses of ParseException are excluded by the exact class comparison. An end-tag
        // error token followed by a TAG_NAME, or by any token whose image starts with CF in any
        // case, counts.
        boolean result = (((Object) pex).getClass() == ParseException.class);
        result &= (pex.errorToken != null) && (pex.errorToken.kind == END_TAG) && (pex.errorToken.next != null);
        if (result) {
            Token next = pex.errorToken.next;
            result &= (next.kind == TAG_NAME) || (next.image != null && next.image.toUpperCase().startsWith("CF"));
        }
        return result;
    }

    /**
     * The encoding the input was read with, set through setInputEncoding; verifyPageEncoding
     * treats null as a conflict.
     */
    private String inputEncoding;

    /**
     * Evaluates the requested encoding to a string. The conflict check runs first: a missing input
     * encoding, or one BOMReader reports as not matching, throws
     * ConflictingEncodingSpecificationException. Only after that does building a reader with the
     * name detect an encoding the JVM does not support.
     */
    protected void verifyPageEncoding(ExprNode encoding) {
        String desiredEncoding = EvaluateEngine._String(encoding);
        try {
            if (inputEncoding == null || !BOMReader.isEncodingMatch(desiredEncoding, inputEncoding)) {
                throw new ConflictingEncodingSpecificationException(desiredEncoding, inputEncoding);
            }
            // fails with UnsupportedEncodingException for an unknown encoding
            InputStreamReader reader = new InputStreamReader(new StringBufferInputStream(""), desiredEncoding);
            reader.getEncoding();
        } catch (UnsupportedEncodingException noEncoding) {
            throw new InvalidEncodingSpecificationException(desiredEncoding);
        }
    }

    public void setInputEncoding(String encoding) {
        inputEncoding = encoding;
    }

    // True when the error token directly follows the start token and is
    // followed by a token of one of the listed kinds.
    protected boolean possibleUnterminatedConstruct(Token startToken, Token errorToken) {
        // errorToken.next is dereferenced, so the error token must have a following token; the
        // kinds 52 to 55 are accepted alongside the tag markers.
        int kind = errorToken.next.kind;
        boolean result = startToken.next == errorToken;

        result &= ((kind == START_TAG) || (kind == END_TAG) || (kind == TAG_END) || (kind == TAG_EMPTY_END) || (kind == 53) || (kind == 52)
                || (kind == 54) || (kind == 55));

        return result;
    }

    // Add the source context lines to the exception so as to
    // make it easier to debug the compilation error.
    protected void addContextLines(ParseException pex) {
        pex._setPageFile(translationContext.getPageFile());
        int errorLine = pex.getLine();
        if ((errorLine >= 1) && (firstToken != null)) {
            StringBuffer result = new StringBuffer();
            // Walks the token chain from the first token and stops at the first token past the
            // error line. The snippet is built from tokens that begin on the error line, each
            // preceded by its attached special token only, not by earlier ones in that chain.
            for (Token t = firstToken; (t != null) && (t.beginLine <= errorLine); t = t.next) {
                if (t.beginLine == errorLine) {
                    if (t.specialToken != null) {
                        result.append(t.specialToken.image);
                    }
                    result.append(t.image);
                }
            }
            pex.setSnippet(result.toString());
        }
    }

    public boolean isWithinStaticBlock() {
        return withinStaticBlock;
    }

    public void setWithinStaticBlock(boolean flag) {
        withinStaticBlock = flag;
    }

    public boolean supportStatic() {
        return supportStatic;
    }

    public void setSupportStatic(boolean flag) {
        supportStatic = flag;
    }

    /**
     * isStartTag and isEndTag also change this flag, so reads after lookahead reflect the last
     * cfclient tag they saw.
     */
    public boolean isWithinCFClient() {
        return withinCFClient;
    }

    public void setWithinCFClient(boolean flag) {
        withinCFClient = flag;
    }

    // -----------------------------------------
    // invalid simple identifier
    // -----------------------------------------
    public static class InvalidSimpleIdentifierException extends ParseException {
        InvalidSimpleIdentifierException(Token startToken) {
            super(startToken);
        }
    }

    public static class StaticKeywordAssignmentException extends ParseException {
        StaticKeywordAssignmentException(Token t) {
            super(t);
        }
    }

    public static class KeywordIdentifierException extends ParseException {
        public KeywordIdentifierException(Token errorToken) {
            super(errorToken);
        }
    }

    // -----------------------------------------
    // unterminated string
    // -----------------------------------------
    public static class UnterminatedStringException extends ParseException {
        UnterminatedStringException(Token startToken) {
            super(startToken);
        }
    }

    // -----------------------------------------
    // unterminated cfml comment
    // -----------------------------------------
    public static class UnterminatedCommentException extends ParseException {
        /**
         * The line where the comment began; this exception is built without a token.
         */
        public int startCommentLine;

        UnterminatedCommentException(int startCommentLine) {
            this.startCommentLine = startCommentLine;
        }
    }

    // -----------------------------------------
    // missing closing '#'
    // -----------------------------------------
    public static class EndOctothorpeMissingException extends ParseException {
        EndOctothorpeMissingException(Token startToken) {
            super(startToken);
        }
    }

    public static class StartOctothorpeMissingException extends ParseException {
        StartOctothorpeMissingException(Token startToken) {
            super(startToken);
        }
    }

    // missing subscript or operator or expression like x =++3;
    public static class UnexpectedExpressionElementException extends ParseException {
        UnexpectedExpressionElementException(Token startToken) {
            super(startToken);
        }
    }

    // -----------------------------------------
    // invalid statement in a script
    // -----------------------------------------
    public static class InvalidScriptStatementException extends ParseException {
        InvalidScriptStatementException(Token scriptToken) {
            super(scriptToken);
        }
    }

    // -----------------------------------------
    // invalid attribute to a tag
    // -----------------------------------------
    public static class InvalidTagAttributeException extends ParseException {
        InvalidTagAttributeException(Token tagName) {
            super(tagName);
        }
    }

    // -----------------------------------------
    // missing name
    // -----------------------------------------
    public static class MissingNameException extends ParseException {
        MissingNameException(Token t) {
            super(t);
        }
    }

    public static class UnsupportedComplexException extends ParseException {
        UnsupportedComplexException(Token t) {
            super(t);
        }
    }

    public static class TagLevelParseException extends ParseException {
        TagLevelParseException(Token startToken) {
            super(startToken);
        }
    }

    public static class BodyTagParseException extends ParseException {
        BodyTagParseException(Token startToken) {
            super(startToken);
        }
    }

    // -----------------------------------------
    // mismatched body tag start and end
    // -----------------------------------------
    public class InvalidEndTagNestingConfigurationException extends ParseException {
        /**
         * A non-static inner class, so each instance belongs to a parser. The error token passed
         * to ParseException is the innermost open node's start token, and the matched start tag is
         * kept here.
         */
        public Token startTagToken;

        InvalidEndTagNestingConfigurationException(Token st, Token nt) {
            super(nt);
            startTagToken = st;
        }

        public String getStartTagName() {
            return startTagToken.image;
        }

        public int getStartTagLine() {
            return startTagToken.beginLine;
        }

        public int getStartTagColumn() {
            return startTagToken.beginColumn;
        }
    }

    public static class UnknownParseElementException extends ParseException {
        UnknownParseElementException(Token t) {
            super(t);
        }
    }

    public static class InvalidEncodingSpecificationException extends ParseException {
        /**
         * The encoding name that the JVM could not load, as verifyPageEncoding evaluated it.
         */
        public String desiredEncoding;

        InvalidEncodingSpecificationException(String desiredEncoding) {
            this.desiredEncoding = desiredEncoding;
        }
    }

    public static class UnsupportedVariablesException extends ParseException {

        /**
         * The attribute name and the start token image of the non-literal value rejected by
         * createASTTagAttribute.
         */
        public String attrparam;
        public String attrvalue;

        UnsupportedVariablesException(String param, String value) {
            this.attrparam = param;
            this.attrvalue = value;
        }
    }

    public static class PossiblyEmptyCPDException extends ParseException {
        PossiblyEmptyCPDException(Token t) {
            super(t);
        }
    }
}
