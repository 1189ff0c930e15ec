package coldfusion.compiler;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Closure;
import coldfusion.runtime.ImplementationUtil;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.StaticScope;
import coldfusion.runtime.SwitchTable;
import coldfusion.runtime.TransientVariableHolder;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.UDFMethodIterator;
import coldfusion.runtime.VariableScope;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.io.OutputTag;
import coldfusion.tagext.lang.ClientSettingsTag;
import coldfusion.tagext.lang.ClientTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.lang.ModuleTag;
import coldfusion.tagext.lang.ThrowTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.util.FastHashtable;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Provides the bulk of the assemblers emit functions for handling statements.
 */
public class StmtAssembler extends ExprAssembler implements JSCodeGenConstants {
	/**
	 * Local holding the current JspWriter that text and output expressions write to; cftagbody
	 * replaces it with the writer returned by _pushBody and restores it from _popBody, and
	 * createFactoredMethod rebinds it to the factored method's "out" parameter.
	 */
	Object outVar;
	/**
	 * Local holding the tag handler that tagParentVar falls back to when no enclosing tag in the
	 * same function has its own tag variable; rebound to the parent parameter inside factored
	 * methods.
	 */
	Object parentVar;

	static final Class WriterClass = Writer.class;
	static final Class JspWriterClass = JspWriter.class;

	static final Class TagClass = Tag.class;
	static final Class ModuleTagClass = ModuleTag.class;
	static final Class CustomTagClass = CustomTag.class;
	static final Class ImportedTagClass = ImportedTag.class;
	static final Class TryCatchFinallyClass = TryCatchFinally.class;
	static final Class BodyTagClass = BodyTag.class;
	static final Class IterationTagClass = IterationTag.class;
	static final Class VariableScopeClass = VariableScope.class;
	static final Class StaticScopeClass = StaticScope.class;
	static final Class LocalScopeClass = LocalScope.class;
	static final Class UDFMethodClass = UDFMethod.class;
	static final Class ClosureClass = Closure.class;

	/**
	 * Used by cftry: abort exceptions get their own rethrowing handler, plain exceptions go
	 * through catch dispatch, and throwables reach the finally catch-all.
	 */
	static final Class NeoExceptionClass = NeoException.class;
	static final Class ExceptionClass = Exception.class;
	static final Class AbortExceptionClass = AbortException.class;
	// special compiler classes
	static final Class SetClass = Set.class;
	static final Class FastHashtableClass = FastHashtable.class;
	static final Class PageContextClass = PageContext.class;
	static final Class NeoPageContextClass = NeoPageContext.class;
	static final Class StringTokenizerClass = StringTokenizer.class;
	static final Class SwitchTableClass = SwitchTable.class;
	static final Class TransientVariableHolderClass = TransientVariableHolder.class;
	static final Class DateClass = Date.class;
	static final Class GenericTagClass = GenericTag.class;
	static final Class ListClass = List.class;
	static final Class IntegerClass = Integer.class;
	static final Class udfMethodIteratorClass = UDFMethodIterator.class;
	static final String ENCODEFOR = "encodefor";
	static final String CANONICALIZE = "canonicalize";

	/**
	 * Whitespace-only text goes through the page's _whitespace method rather than Writer.write,
	 * see emitText.
	 */
	private static final Method writeSpace = getInstanceMethod(CfJspPageClass, "_whitespace", new Class[] { WriterClass, StringClass });
	private static final Method writeJavaBodyContent = getInstanceMethod(CfJspPageClass, "writeJavaBodyContent",
			new Class[] { WriterClass, StringClass });
	/**
	 * Writer.write(String), used for ordinary text and for output expressions.
	 */
	private static final Method write = getInstanceMethod(WriterClass, "write", new Class[] { StringClass });

	// MAP methods
	private static final Method keySet = getInstanceMethod(MapClass, "keySet", new Class[0]);
	private static final Method entrySet = getInstanceMethod(MapClass, "entrySet", new Class[0]);
	private static final Method getKey = getInstanceMethod(MapEntryClass, "getKey", new Class[0]);
	// ITERATOR methods
	private static final Method iterator = getInstanceMethod(SetClass, "iterator", new Class[0]);
	/**
	 * List.iterator, used by cfforin for strings, numbers, arrays, lists and query rows.
	 */
	private static final Method listIterator = getInstanceMethod(ListClass,"iterator",  new Class [] {});
	private static final Method hasNext = getInstanceMethod(IteratorClass, "hasNext", new Class[0]);
	private static final Method getNext = getInstanceMethod(IteratorClass, "next", new Class[0]);
	// LIST methods
	private static final Method size = getInstanceMethod(ListClass, "size", new Class[0]);
	/**
	 * List.get(int), used by cfloopArray with its zero-based loop index.
	 */
	private static final Method getAt = getInstanceMethod(ListClass, "get", new Class[] { intClass });

	// CONDITION methods
	private static final Method prepareCondition = getStaticMethod(CFPageClass, "prepareCondition", new Class[] { StringClass });
	private static final Method evaluateCondition = getInstanceMethod(CFPageClass, "evaluateCondition", new Class[] { ObjectClass });

	// Query Methods
	private static final Method getRowVector = getInstanceMethod(QueryTableClass, "getRowVector", new Class[] {});				
	private static final Method getColumnList = getInstanceMethod(QueryTableClass, "getColumnList", new Class[] {});
	private static final Method getQueryMetaData = getInstanceMethod(QueryTableClass, "getMetaData", new Class[] {});
	/**
	 * relative and absolute move the query row cursor during a for-in over a query; both return a
	 * boolean that the emitted code pops.
	 */
	private static final Method incrementCurrentRowCountRelatively = getInstanceMethod(QueryTableClass,"relative",new Class[] { intClass });
	private static final Method resetRowCountForQuery = getInstanceMethod(QueryTableClass, "absolute", new Class[] { intClass });
	/**
	 * Converts one query row into a struct using the query's column list and metadata, so the
	 * for-in variable receives a struct rather than the raw row.
	 */
	private static final Method queryRowDataToStruct = getStaticMethod(CfJspPageClass, "_queryRowDataToStruct", 
			new Class[] { ObjectClass, StringArrayClass, ObjectClass });

	private static final Method checkRequestTimeout = getStaticMethod(CfJspPageClass, "checkRequestTimeout",
			new Class[] { StringClass });
	private static final Method unwrap = getStaticMethod(NeoExceptionClass, "unwrap", new Class[] { ThrowableClass });
	private static final Method findThrowableTarget = getStaticMethod(NeoExceptionClass, "findThrowableTarget", new Class[] {
			ThrowableClass, StringArrayClass });

	/**
	 * Maps the switch value through the static lookup table to the int that the emitted
	 * tableswitch dispatches on.
	 */
	private static final Method caseValue = getStaticMethod(CfJspPageClass, "__caseValue", new Class[] { FastHashtableClass, ObjectClass });

	/**
	 * Returns a tag handler for a class, slot and parent handler; cftag casts the result to the
	 * concrete handler class.
	 */
	private static final Method initTag = getInstanceMethod(CfJspPageClass, "_initTag", new Class[] { ClassClass, intClass, TagClass });
	private static final Method importedTagSetName = getInstanceMethod(ImportedTagClass, "setName", new Class[] { StringClass,
			StringClass, StringClass, booleanClass });
	private static final Method customTagSetName = getInstanceMethod(CustomTagClass, "setName", new Class[] { StringClass,
			StringClass });
	/**
	 * Invoked with true on a tag whose attributes are distributed into its body, so attribute
	 * processing waits until cftagbody sets them.
	 */
	private static final Method setDeferattributeprocessing = getInstanceMethod(QueryLoop.class, "setDeferattributeprocessing",
			new Class[] { booleanClass });
	// The mail tag is optional; a missing mail tag must not fail class initialization.
	private static Method processAttributes = null;

	static {
		// Static initializers run in textual order, so the optional lookup happens here; cftagbody
		// calls the same method again before it uses the result.
		initProcessAttributes();
	}
	/**
	 * Called by emitSwitchAttrValidation with the tag name, switch attribute value, allowed list
	 * and called name.
	 */
	private static final Method validateTagAttrConfiguration = getStaticMethod(CfJspPageClass, "_validateTagAttrConfiguration",
			new Class[] { StringClass, StringClass, StringClass, StringClass });
	private static final Method hasEndTag = getInstanceMethod(GenericTagClass, "hasEndTag", new Class[] { booleanClass });
	private static final Method setCalledName = getInstanceMethod(GenericTagClass, "setCalledName", new Class[] { StringClass });
	/**
	 * A zero result from _emptyTag or _emptyTcfTag lets the page continue; any other result makes
	 * the page method return null.
	 */
	private static final Method emptyTag = getStaticMethod(CfJspPageClass, "_emptyTag", new Class[] { TagClass });
	private static final Method emptyTcfTag = getStaticMethod(CfJspPageClass, "_emptyTcfTag", new Class[] { TagClass });
	/**
	 * _pushBody returns the writer for the tag body, which replaces outVar; _popBody returns the
	 * writer to restore.
	 */
	private static final Method pushBody = getInstanceMethod(CfJspPageClass, "_pushBody", new Class[] { BodyTagClass, intClass,
			JspWriterClass });
	private static final Method popBody = getInstanceMethod(CfJspPageClass, "_popBody", new Class[] { intClass, JspWriterClass });
	private static final Method setVariable = getInstanceMethod(CFPageClass, "SetVariable", new Class[] { StringClass, ObjectClass });
	/**
	 * Takes step, current index and end value; a nonzero result sends a FROM/TO loop back to its
	 * body.
	 */
	private static final Method checkCondition = getStaticMethod(CfJspPageClass, "_checkCondition", new Class[] { doubleClass, doubleClass,
			doubleClass });
	private static final Method hasMoreTokens = getInstanceMethod(StringTokenizerClass, "hasMoreTokens", new Class[] {});
	private static final Method nextToken = getInstanceMethod(StringTokenizerClass, "nextToken", new Class[] {});
	private static final Method addDoubleCase = getInstanceMethod(SwitchTableClass, "addDoubleCase", new Class[] { doubleClass, intClass });
	private static final Method addStringCase = getInstanceMethod(SwitchTableClass, "addStringCase", new Class[] { StringClass,
			intClass });
	private static final Method _compare = getStaticMethod(CfJspPageClass, "_compare", new Class[] { ObjectClass, ObjectClass });
	private static final Method addDateCase = getInstanceMethod(SwitchTableClass, "addDateCase", new Class[] { Date.class, intClass });
	private static final Method tvhBind = getInstanceMethod(TransientVariableHolderClass, "bind", new Class[] { StringClass, ObjectClass });
	private static final Method tvhUnbind = getInstanceMethod(TransientVariableHolderClass, "unbind", new Class[] {});
	private static final Method validatingMap = getStaticMethod(CfJspPageClass, "_validatingMap", new Class[] { ObjectClass });
	private static final Method escapeSingleQuotes = getStaticMethod(CfJspPageClass, "_escapeSingleQuotes", new Class[] { StringClass });
	private static final Method setArguments = getInstanceMethod(GenericTagClass, "_setArguments", new Class[] { StringClass, ObjectClass,
			booleanClass });
	private static final Method setExplicitAttrInAttrColl = getInstanceMethod(GenericTagClass, "_setExplicitAttrInAttrColl",
			new Class[] { StringClass, ObjectClass });

	/**
	 * Binds a simple name once, before the loop, to a variable object that each iteration then
	 * updates with setVar instead of a full assignment.
	 */
	private static final Method bindPageVariable = getDeclaredMethod(CfJspPageClass, "bindPageVariable",
			new Class[] { StringClass, LocalScopeClass });
	static final Method bindStaticVariable = getDeclaredMethod(CfJspPageClass, "bindStaticVariable",
			new Class[] { StringClass, StaticScopeClass, booleanClass, intClass });
	private static final Method markStatic = getInstanceMethod(GenericTagClass, "markStatic", new Class[] {});

	static final Method getOut = getInstanceMethod(PageContextClass, "getOut", new Class[] {});
	static final Method getMetaData = getInstanceMethod(UDFMethodClass, "getMetadata", new Class[] {});

	static final Method setPageEncoding = getInstanceMethod(NeoPageContextClass, "setPageEncoding", new Class[] { String.class });
	static final Constructor newTransientVariableHolder = getConstructor(TransientVariableHolderClass, new Class[] { NeoPageContextClass });
	static final Constructor newAttributeCollectionMap = getConstructor(AttributeCollectionClass, new Class[] { ObjectArrayClass,
			MapClass });
	static final Constructor newStringTokenizer = getConstructor(StringTokenizerClass, new Class[] { StringClass, StringClass });
	static final Constructor newSwitchTable = getConstructor(SwitchTableClass, new Class[] {});
	/**
	 * Read by cftry to build the TransientVariableHolder that binds catch variables.
	 */
	static final Field pageContext = getInstanceField(CfJspPageClass, "pageContext");
	static final Field pageParent = getInstanceField(CfJspPageClass, "parent");

	private static final Method bindImportPath = getDeclaredMethod(CfJspPageClass, "bindImportPath", new Class[] { StringClass });

	/**
	 * Runs the text of a Java code node with its argument names; pcdata returns its result
	 * straight from the generated method.
	 */
	private static final Method javarun = getDeclaredMethod(CfJspPageClass, "javarun", new Class[] { StringClass, ObjectClass });

	private static final Method listToArray = getStaticMethod(CFPageClass, "ListToArray", new Class[] { StringClass });

	private static final Method objectAsList = getStaticMethod(CastClass, "_List", new Class[] { ObjectClass });

	/**
	 * getClass and Class.isArray let cfforin detect Java arrays at runtime and route them through
	 * Cast._List.
	 */
	private static final Method getClass = getInstanceMethod(ObjectClass, "getClass", new Class[] {});
	private static final Method isArray = getInstanceMethod(ClassClass, "isArray", new Class[] {});

	// TOOLKIT methods
	static final Method encodeFor = getStaticMethod(CFPageClass, "EncodeFor", new Class[] { ObjectClass, StringClass });

	/**
	 * Returns an iterator for a component value, or null, in which case cfforin falls back to
	 * iterating a map's key set.
	 */
	static final Method iteratorForCFC = getStaticMethod(CfJspPageClass, "__iteratorForCFC", new Class[] { ObjectClass });
	static final Constructor udfMethodIteratorConstructor = getConstructor(udfMethodIteratorClass, new Class[] { UDFMethodClass });
	// validators
	private static final HashMap attrValidators = new HashMap(10);
	static {
		// One overload of _validateTagAttrValue per attribute type, keyed by the type of its third
		// parameter; attrValidator looks them up.
		attrValidators.put(booleanClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				booleanClass, StringClass }));
		attrValidators.put(doubleClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				doubleClass, StringClass }));
		attrValidators.put(floatClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				floatClass, StringClass }));
		attrValidators.put(longClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				longClass, StringClass }));
		attrValidators.put(intClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				intClass, StringClass }));
		attrValidators.put(shortClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				shortClass, StringClass }));
		attrValidators.put(byteClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				byteClass, StringClass }));
		attrValidators.put(charClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				charClass, StringClass }));
		attrValidators.put(DateClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				DateClass, StringClass }));
		attrValidators.put(StringClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				StringClass, StringClass }));
		attrValidators.put(ObjectClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass,
				ObjectClass, StringClass }));
	}

	/**
	 * Looks up the overload for the attribute's type and falls back to the Object overload for any
	 * type not in the map, so a Map-typed attribute is validated as an Object. Callers cast the
	 * value to parameter index 2 of the returned method.
	 */
	private static Method attrValidator(Class type) {
		Method m = (Method) attrValidators.get(type);
		if (m == null)
			return (Method) attrValidators.get(ObjectClass);
		return m;
	}

	/**
	 * Idempotent: once the method is found later calls return at once; when the mail tag class is
	 * missing the field stays null and the next call tries again.
	 */
	private static void initProcessAttributes() {
		if (null != processAttributes) {
			// return if method is already initialized.
			return;
		}
		try {
			Class<?> cls;
			if (ServerlessUtil.isLambdaEnv()) {
				// In a Lambda environment the class is loaded and initialized through the
				// bootstrap class loader instead of the default one.
				cls = Class.forName("coldfusion.tagext.mail.MailTag", true, BootstrapClassLoader.instance());
			} else {
				cls = Class.forName("coldfusion.tagext.mail.MailTag");
			}
			processAttributes = getInstanceMethod(cls, "processAttributes", new Class[] {});
		} catch (ClassNotFoundException cnfe) {
			// ignored; the mail tag is not available
		}
	}

	/**
	 * Translates client-side tags and included text into JavaScript instead of bytecode.
	 */
	protected JSAssembler jsAssembler = new JSAssembler();
	/**
	 * Chunk length used when passing generated JavaScript to setJSCode as string constants.
	 */
	private final int stringLimit = 65535;
	/**
	 * Set after a cfoutput body or a writeoutput statement; cleared as soon as the next statement
	 * that is not text starts, or by a body of another tag.
	 */
	private boolean processedCFOutPutTag = false;
	/**
	 * Set together with processedCFOutPutTag but cleared only after emitText has written
	 * whitespace once, so one run of whitespace after output survives.
	 */
	private boolean processedCFOutPutTagEarlier = false; 
	/**
	 * Depth counter of bodies of the listed tags and of writeoutput statements currently being
	 * assembled; while positive, whitespace-only text is always written.
	 */
	private int skipWhiteSpaceOptimization = 0;
	private static List<String> tagsToSkipWhiteSpaceOptimization = null;

	static {
		// Names are compared against lowercased tag names.
		tagsToSkipWhiteSpaceOptimization = new ArrayList<String>();
		tagsToSkipWhiteSpaceOptimization.add("cfoutput");
		tagsToSkipWhiteSpaceOptimization.add("cfquery");
		tagsToSkipWhiteSpaceOptimization.add("cfmail");
		tagsToSkipWhiteSpaceOptimization.add("cfmailpart");
	}

	/**
	 * Emits the nodes in order and returns the label of the first node's code; a null or empty
	 * array still yields a fresh label so callers always get a jump target.
	 */
	Object block(Node[] nodes) {
		if (nodes == null || nodes.length == 0)
			return label();

		Object label = assembleStatement(nodes[0]);

		for (int i = 1; i < nodes.length; i++) {
			assembleStatement(nodes[i]);
		}

		return label;
	}

	Object assembleStatement(Node node) {
		Object label = null;

		//
		// Under static processing specialize code gen based on static annotation
		//
		if (tc.staticSupport()
				&& !tc.allowAllProcessing()
				&& ((isStaticStatement(node) != tc.isProcessingStatic()))) {
			// When static support is on, each pass emits only statements whose static flag matches
			// the pass; others get an empty label, so label-returning callers keep working.
			return label();
		}
		// Any statement that is not text ends the window just after a cfoutput.
		if (processedCFOutPutTag && !(node instanceof ASTpcdata)) {
			processedCFOutPutTag = false;
		}
		// this condition would prevent the OPTIMIZE() white space flag working
		// while
		// WriteOutput()+cfoutput in both tag and script style
		if (node.id == 101) {
			// A tag body (id 101) of a listed tag bumps the counter before its children are
			// emitted; the matching decrement after the switch keeps the count positive for text
			// nested anywhere inside.
			TagNode cftag = (TagNode)node.jjtGetParent();
			if (cftag != null && tagsToSkipWhiteSpaceOptimization.contains(cftag.getTagName().toLowerCase()))
				skipWhiteSpaceOptimization++;

		} else if (node.id == 3 && node.getStartToken() != null && node.getStartToken().image != null && node.getStartToken().image.equalsIgnoreCase("writeoutput"))
			skipWhiteSpaceOptimization++;

		// Each case returns the label of the first instruction it emitted, or leaves it null when
		// it emitted nothing.
		switch (node.id) {
		case 0:
			// For client include or custom tag translation the text becomes JavaScript stored on
			// the translation context and no bytecode is emitted, so the label stays null.
			if (tc.getJSTranslationContext().isClientIncludeTag() || tc.getJSTranslationContext().isClientCustomTag()) {
				StringBuilder sb = new StringBuilder();
				sb.append("var localdivstruct = globalDivStruct;");
				sb.append(jsAssembler.debugInfoGenerator.addNewLine());
				sb.append("var __output_var = '';");
				sb.append(jsAssembler.debugInfoGenerator.addNewLine());
				sb.append((jsAssembler.processPCData((ASTpcdata)node, true)));
				sb.append(jsAssembler.debugInfoGenerator.addNewLine());
				sb.append("__$cf.__flushScript(localdivstruct);");
				sb.append(jsAssembler.debugInfoGenerator.addNewLine());
				tc.getJSTranslationContext().addIncludedFilePCData(sb.toString());
			} else {
				boolean emitWhiteSpace = true;
				// The flag is always true here; emitText makes the whitespace decision.
				label = pcdata((ASTpcdata)node, emitWhiteSpace); // pcdata skips whitespace if told to, so
				// it might return nothing
			}
			break;
		case 1:
			label = cftag((TagNode)node);
			break;
		case 3: {
			ASTcfscriptStatement cfscript = (ASTcfscriptStatement)node;
			// Statement kinds: 2 if, 3 assignment, 4 expression statement, 5 for, 6 while, 7
			// do-while, 9 continue, 10 for-in, 20 a list of children.
			switch (cfscript.getStatementType()) {
			case 2:
				label = cfif(cfscript);
				break;
			case 3: {
				if (cfscript.children != null) {
					// Child statements of an assignment are emitted first and their label is
					// preferred, so the line number lands on the earliest instruction.
					label = block(cfscript.children);
				}
				Object temp = assignStatement(cfscript.getExpression("LVAL"), cfscript.getNode("RVAL"));
				label = (label == null) ? temp : label;
				break;
			}
			case 4:
				// An expression statement is cast to void, which evaluates it and discards the
				// value.
				label = cast(cfscript.getExpression("EXPR"), voidClass);
				break;
			case 5:
				label = cffor(cfscript);
				break;
			case 6:
				label = cfwhile(cfscript);
				break;
			case 7:
				label = cfdowhile(cfscript);
				break;
			case 9:
				label = cfcontinue(cfscript);
				break;
			case 10:
				label = cfforin(cfscript);
				break;
			case 20:
				if (cfscript.children != null) {
					label = block(cfscript.children);
				}
				break;
			default:
				throw new CompilerInternalException(cfscript);
			}
			break;
		}
		case 4: {
			// An implicit array or struct variable is declared before the block so the block can
			// assign into it.
			if (node instanceof ASTcfscriptStatement && ((ASTcfscriptStatement)node).implicitArrayStructVarName != null) {
				label = declareImplicitVar(node, ((ASTcfscriptStatement)node).implicitArrayStructVarName);
			}
			if (label == null) {
				label = block(node.children);
			} else {
				block(node.children);
			}
			Object end = label();
			// Breaks and continues recorded on a plain block both resolve to the end of the block.
			patchBreaks((StatementNode)node, end);
			patchContinues((StatementNode)node, end);
			break;
		}
		case 5:
			label = cfreturn((StatementNode)node);
			break;
		case 8:
			label = cfoutputExpr(node);
			break;
		case 9: {
			StatementNode cfbreak = (StatementNode)node;
			// A break directly inside a script block that sits within a loop targets the statement
			// enclosing the script block, so it leaves the loop and not just the block.
			StatementNode enclosingStmt = cfbreak.getEnclosingStatement();
			if (enclosingStmt != null && enclosingStmt instanceof ASTcfscript) {
				if (hasParentLoop(enclosingStmt)) {
					enclosingStmt = enclosingStmt.getEnclosingStatement();
				}
			}
			label = cfbreak(enclosingStmt, cfbreak);
			break;
		}
		case 10:
			label = cfcontinue((StatementNode)node);
			break;
		case 11:
			label = cfloop((ASTcfloop)node);
			break;
		case 12:
			label = cftry((ASTcftry)node);
			break;
		case 15:
			label = cfrethrow((ASTcfrethrow)node);
			break;
		case 16:
			// Emits nothing and only marks a position.
			label = label();
			break;
		case 17:
			label = cfswitch((ASTcfswitch)node);
			break;
		case 19:
			label = cfcase((ASTcfcase)node);
			break;
		case 100:
			label = factoredNode((FactoredNodeAggregation)node);
			break;
		case 101:
			label = cftagbody((TagBodyNode)node);
			break;
		default:
			throw new CompilerInternalException("unsupported statement: " + node.getClass());
		}

		// Line numbers go on the first instruction of every statement except text and script
		// statements that open with "{", whose inner statements carry their own lines.
		if (!(node instanceof ASTpcdata)) {
			boolean addLineNumber = true;
			if (node instanceof ASTcfscriptStatement) {
				Token startToken = node.getStartToken();
				if (startToken != null && startToken.image.equals("{")) {
					addLineNumber = false;
				}
			}
			if (addLineNumber && label != null) {
				if (node.getLine() > 0)
					addLineNumber(label, node.getLine());
			}
		}
		// After a listed tag's body the counter is decremented; a cfoutput body also sets both
		// output flags so whitespace right after it is written. A body of any other tag clears
		// processedCFOutPutTag.
		if (node.id == 101) {
			TagNode cftag = (TagNode)node.jjtGetParent();
			if (cftag != null && tagsToSkipWhiteSpaceOptimization.contains(cftag.getTagName().toLowerCase())) {
				if (cftag.getTagName().equalsIgnoreCase("cfoutput")) {
					processedCFOutPutTag = true;
					processedCFOutPutTagEarlier = true;
				}
				skipWhiteSpaceOptimization--;
			} else {
				processedCFOutPutTag = false;
			}
		} else if (node.id == 3) {
			// A writeoutput statement sets the output flags and decrements the counter only when
			// its static flag matches the current pass.
			if ((isStaticStatement(node) == (tc.isProcessingStatic()))) {
				if (node.getStartToken() != null && node.getStartToken().image != null && node.getStartToken().image.equalsIgnoreCase("writeoutput")) {
					processedCFOutPutTag = true;
					processedCFOutPutTagEarlier = true;
					skipWhiteSpaceOptimization--;
				}
			}
		}
		return label;
	}

	private boolean isStaticStatement(Node node){
        return node.isStatic();
	}
	
	Object assignStatement(ExprNode lval,Node rval) {
		// A function literal on the right becomes a new instance of the generated class named page
		// class + "$func" + code-generation name, stored according to the kind of target; any
		// other target kind raises ParseException at the target's first token.
		if(rval instanceof ASTcffunction){
			ASTcffunction rvalNode = (ASTcffunction)rval;
			switch (lval.id) {
			case 202:
				return assignClosureToDynamicExpr((ASToperator)lval,rvalNode);
			case 10000:
				return assignClosureToArray((ASTarrayReference)lval,rvalNode);
			case 10002:
				return assignClosureToVar((ASTsimpleVariableReference)lval,rvalNode);
			case 10003:
				return assignClosureToStruct((ASTstructureReference)lval,rvalNode);
			default:
				throw new ParseException(lval.getStartToken());
			}
		}
		return super.assignStatement(lval,rval);
	}
	//load page scope directly for closure expansion
	private Object assignClosureToDynamicExpr(ExprNode lval,ASTcffunction rval){
		// A static simple variable goes through the static scope path; otherwise the target is
		// evaluated to a name string and page.set(name, closure) is called on the page object
		// loaded first.
		if(lval instanceof ASTsimpleVariableReference){
			ASTsimpleVariableReference varRef = (ASTsimpleVariableReference)lval;
			if (varRef.isStatic()) {
				return handleStaticClosures(rval, varRef.getCodegenVariableName());
			}
		}
		Object label = load(pageVar);
		cast(lval,StringClass);
		String funcClassName = tc.getClassName() + "$func" + (rval.getCodeGenName());
		newinstance(funcClassName);
		invokespecial(funcClassName,"<init>");
		invokeVoid(set);
		return label;
	}
	private Object assignClosureToVar(ExprNode lval,ASTcffunction rval){
		ASTsimpleVariableReference varRef = (ASTsimpleVariableReference)lval;
		// The variable name is uppercased at compile time, so "myFn" is set under "MYFN".
		if(varRef.isStatic()){
			return handleStaticClosures(rval, varRef.getCodegenVariableName());
		}
		String varName = ((ASTsimpleVariableReference)lval).getVariableName().toUpperCase();
		Object label = load(pageVar);
		aconst(varName);
		String funcClassName = tc.getClassName() + "$func" + (rval.getCodeGenName());
		newinstance(funcClassName);
		invokespecial(funcClassName,"<init>");
		invokeVoid(set);
		return label;
	}
	//bind static closures to variables defined in static scope.
	private Object handleStaticClosures(ASTcffunction rval, String varRef){
		// The closure is stored in its reusable local, then set on the variable held in the static
		// field named by varRef and linked to the static scope; the label returned is that of the
		// constructor call.
		String funcClassName = tc.getClassName() + "$func" + (rval.getCodeGenName());
		Object methodRef = getReferenceToClosure(funcClassName);
		Object label = assignNewClosureToRef(funcClassName,methodRef);
		getstatic(findField(varRef));
		load(methodRef);
		invoke(setVar);
		//now bind static vars in static scope of the closure.
		linkStaticScope(methodRef);
		return label;
	}

	/**
	 * Constructs the closure and stores it in methodRef, leaving the stack as it was before.
	 */
	private Object assignNewClosureToRef(String funcClassName,Object methodRef){
		newinstance(funcClassName);
		Object label = invokespecial(funcClassName,"<init>");
		//now store closure in the local created for it.
		store(methodRef);		
		return label;
	}
	
	/**
	 * One local per closure class, named class name + "Instance"; later assignments of the same
	 * function reuse it rather than allocating another slot.
	 */
	private Object getReferenceToClosure(String funcClassName){
		//first check if a local named xxFunNameInstance is defined; if so the new closure is assigned to it.
		String methodStr = funcClassName + "Instance";
		Object methodRef = findLocal(methodStr);
		if(methodRef == null){
			methodRef = createLocal(UDFMethodClass,methodStr);
			//so that it is initialized.
			aconst(null);
			store(methodRef);
		}
		return methodRef;
	}
	/**
	 * Only when the page has a static scope field, emits page.linkStaticScope(closure,
	 * staticScope).
	 */
	private void linkStaticScope(Object udfRef){
		Object o = findField(getStaticScopeVarName());
		if(o != null){
			load(pageVar);
			load(udfRef);
			getstatic(o);
			invokeVoid(linkStaticScope);
		}
	}
	//load page context directly.
	private Object assignClosureToArray(ASTarrayReference array,ASTcffunction rval){
		// For a simple-variable stem, simpleref picks the string-keyed or variable-keyed array
		// setter; a static stem takes the closure from its local instead of constructing it
		// inline.
		if(array.getStem() instanceof ASTsimpleVariableReference) {
			Object label = load(pageVar);
			Method m = simpleref((ASTsimpleVariableReference)array.getStem(), arraySetString, arraySetVar);
			newarray(ObjectClass, array.indices.toArray());
			String funcClassName = tc.getClassName() + "$func" + (rval.getCodeGenName());
			if (array.getStem().isStatic()){
				handleStaticClosureToStructOrArray(m, funcClassName);
			} else {
				newinstance(funcClassName);
				invokespecial(funcClassName, "<init>");
				invokeVoid(m);
			}
			return label;
		}
		// Any other stem is evaluated as an object and set through arraySetObject with the index
		// array.
		Object label = cast(array.getStem(),ObjectClass);
		newarray(ObjectClass,array.indices.toArray());
		String funcClassName = tc.getClassName() + "$func" + (rval.getCodeGenName());
		newinstance(funcClassName);
		invokespecial(funcClassName,"<init>");
		invokeVoid(arraySetObject);
		return label;
	}

    /**
     * Same pattern as assignClosureToArray but with struct keys; a simple stem goes through
     * simpleref and the struct setters, any other stem is cast to Map.
     */
    public Object assignClosureToStruct(ASTstructureReference struct,ASTfunctionDefinition rval){
        
        VariableReference stem = struct.getStem();
        
        if (stem instanceof ASTsimpleVariableReference) { 
            Object label = load(pageVar);
            Method m = simpleref((ASTsimpleVariableReference) stem, structSetString, structSetVar);
            newarray(StringClass, struct.getStructureKeys());
            
            String funcClassName= tc.getClassName() + "$func"+(rval.getCodeGenName());

            if (stem.isStatic()){
                handleStaticClosureToStructOrArray(m, funcClassName);
            } else {
                newinstance(funcClassName);

                invokespecial(funcClassName,"<init>");
                invokeVoid(m);
             }
            return label;
        }
        
        Object label = load(pageVar);
        cast(stem, MapClass);

        newarray(StringClass, struct.getStructureKeys());

        String funcClassName = tc.getClassName() + "$func" + (rval.getCodeGenName());

        newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        
       
       invokeVoid(structSetObject);

        return label;
    
	}

    /**
     * Expects the receiver, target and keys already on the stack; appends the closure loaded from
     * its local, invokes m, then links the static scope of the closure.
     */
    public void handleStaticClosureToStructOrArray(Method m, String funcClassName) {
    
        Object methodRef = getReferenceToClosure(funcClassName);
        assignNewClosureToRef(funcClassName,methodRef);
        load(methodRef);
    

        invoke(m);
        
        linkStaticScope(methodRef);
    }
	
	private Object cfoutputExpr(Node node) {
		// The writer is loaded first so the value is written to it at the end.
		Object label = load(outVar);
		ExprNode eval = (ExprNode)node.children[0];
		Boolean encode = null;
		// An explicit encodeFor* call is emitted as is; otherwise encode() may emit the encodefor
		// value of an enclosing cfoutput before the expression.
		if (isEncodeForRuntimeCall(eval) || ((encode = encode(node, eval)) != null)) {
			assembleExpr(eval);
		}
		// Only a true result from encode adds the EncodeFor call; after an explicit encodeFor*
		// call encode stays null, so the value is not encoded twice.
		if (encode == Boolean.TRUE) { // encode the value if this is true
			invoke(encodeFor);
		}
		invokeVoid(write);
		return label;
	}
	
	/**
	 * True when the expression's first child is a built-in call whose lowercased name starts with
	 * "encodefor", as in EncodeForHTML(x).
	 */
	protected Boolean isEncodeForRuntimeCall(ExprNode eval) {
		if(eval.children != null && eval.children.length > 0) {
			Node childNode = eval.children[0]; // find the first child node
			if(childNode instanceof ASTruntimeCall){
				ASTruntimeCall functionCall = (ASTruntimeCall)childNode;
				if(functionCall.isBuiltin()) {
					return functionCall.getFunctionName().toLowerCase().startsWith(ENCODEFOR);
				}
			}
		}
		return false;
	}
	
	//returns true or false based on encode or not
	private Boolean encode(Node node, ExprNode eval) {
		// Walks outward through every enclosing cfoutput; the first with an encodefor setting
		// emits its value as a side effect and returns true.
		ASTcftag outputTag = null;
		Node next =  node;
		while ( (outputTag = getOutputTag(next)) != null) { // travel up through all enclosing output tags
			if (encodeForAttribute(outputTag, ENCODEFOR)) { // if any of the tags has an encodefor attribute, encode eval
				return true;
			}
			next = outputTag;
		}
		return false;
	}

	/**
	 * Returns the nearest ancestor tag whose handler class is OutputTag, or null when there is
	 * none.
	 */
	private static ASTcftag getOutputTag(Node node) {
		Node parent = node;
		while ( (parent = parent.jjtGetParent()) != null) {
			if (parent instanceof ASTcftag) {
				ASTcftag tag = (ASTcftag)parent;
				if (tag.tagClass == OutputTag.class) {
					return tag;
				}
			}
		}
		return null;
	}


	private boolean encodeForAttribute(ASTcftag outputTag, String attributeName) {
		boolean rc = false;
		// A direct encodefor attribute with an expression value is emitted as is; otherwise the
		// attributecollection value, when present as an expression, is emitted with a map lookup.
		// True means a value was pushed; false means nothing was emitted.
		ASTtagAttribute attribute = outputTag.getAttributeKeyNode(attributeName);
		if (attribute != null) {
			Node valueNode = attribute.getValueNode();
			if (valueNode instanceof ExprNode) {
				assembleExpr((ExprNode)valueNode);
				return true;
			}
		} else {
			// look up encodefor in the attributecollection
			attribute = outputTag.getAttributeKeyNode("attributecollection");
			if (attribute != null) {
				Node valueNode = attribute.getValueNode();
				if (valueNode instanceof ExprNode) {
					encodeFromAttributeCollection((ExprNode)valueNode, attributeName);
					return true;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Emits collection.get(member) on the attributecollection value.
	 */
	private Object encodeFromAttributeCollection(ExprNode valueNode, String member) {
		assembleExpr(valueNode); // assemble the attributecollection variable on the stack
		aconst(member);
		return invoke(mapGet);
	}

	Object cast(ExprNode node, Class to) {

		Object label = null;
		// Initializer statements and IIFE bodies are emitted before the expression's value so the
		// value can refer to them; the label prefers the first instruction emitted.
		if (node.getExprInitializer() != null) {
			label = assembleStatement(node.getExprInitializer());
		}

		if (node.isIIFE())
			assembleStatement(node.jjtGetChild(0));

		// For cases such as _variable = _iife()._function();
		if (node instanceof ASTliteral && node.children != null && node.jjtGetChild(0) instanceof ASTruntimeCall) {
			ASTruntimeCall call = (ASTruntimeCall)node.jjtGetChild(0);
			if (call.isIIFE())
				label = assembleStatement(call.jjtGetChild(0));
		}

		// When a leading statement already produced a label, that label is kept and the
		// conversion's own label is ignored.
		if (label == null) {
			label = super.cast(node, to);
		} else {
			super.cast(node, to);
		}
		// A leaf variable reference flagged for quote escaping gets _escapeSingleQuotes after its
		// conversion to String.
		if ((to == StringClass) && (node instanceof VariableReference)) {
			VariableReference ref = (VariableReference)node;
			if (ref.isLeafReference && node.isEscapeSingleQuotes()) {
				invoke(escapeSingleQuotes);
			}
		}
		return label;
	}

	/**
	 * Applies the same escape rule to a value already on the stack and returns obj unchanged, so
	 * it can wrap the result of assembleExpr.
	 */
	Object castObject(Object obj, Class from, Class to) {
		super.cast(from, to);
		if (obj instanceof ExprNode) {
			ExprNode node = (ExprNode)obj;
			if ((to == StringClass) && (node instanceof VariableReference)) {
				VariableReference ref = (VariableReference)node;
				if (ref.isLeafReference && node.isEscapeSingleQuotes()) {
					invoke(escapeSingleQuotes);
				}
			}
		}
		return obj;
	}

	/**
	 * Emits the children as a separate method called with page, parent handler and writer. The
	 * method returns the page on normal completion and null when its code asked the page to stop,
	 * and only null makes the caller return null.
	 */
	protected Object factoredNode(FactoredNodeAggregation factor) {
		Object method = createFactoredMethod(factor);

		Object label = load(pageVar);
		load(tagParentVar(factor));
		load(outVar);
		invokespecial(method);

		// A non-null result jumps past the early return.
		Object factorIf = ifacmpne(null, null);

		aconst(null);
		doReturn(factor);

		setTarget(factorIf, label());

		return label;
	}

	protected Object createFactoredMethod(FactoredNodeAggregation factor) {
		String parentVarName = factor.getParentVar();
		Object method = startMethod(factor.callSite, new Class[] { TagClass, JspWriterClass }, new String[] { parentVarName, "out" },
				ObjectClass, 2);
		// Switches emission into the new method; the previous method name and the value, parent
		// and out locals are saved and restored afterwards so the caller's code resumes in the
		// right method.
		String oldMethod = setMethod(factor.callSite);

		Object oldValueVar = this.valueVar;
		Object oldParentVar = this.parentVar;
		Object oldOutVar = this.outVar;

		// Locals cannot be shared across methods, so each factored method gets its own value local
		// and looks up its own parent and out parameters.
		this.valueVar = createLocal(ObjectClass, "value");
		this.parentVar = findLocal(parentVarName);
		this.outVar = findLocal("out");

		block(factor.children);

		// Returning the page, which is not null, tells the caller to continue.
		load(pageVar);
		areturn();

		setMethod(oldMethod);

		this.valueVar = oldValueVar;
		this.parentVar = oldParentVar;
		this.outVar = oldOutVar;

		return method;
	}

	private Object cfreturn(StatementNode node) {
		// A returned function literal is constructed and returned directly.
		Node rvalNode = node.getNamedAttribute("RVAL");
		if(rvalNode instanceof ASTcffunction){
			ASTcffunction functionNode = (ASTcffunction)rvalNode;
			String	funcClassName = tc.getClassName() + "$func" + (functionNode.getCodeGenName());
			Object label = newinstance(funcClassName);
			invokespecial(funcClassName,"<init>");
			areturn();
			return label;
		}else if (rvalNode instanceof ASTcfscriptStatement) {
			// For a nested assignment whose right side is an operator, the assignment runs first
			// and the assigned target is then re-evaluated as the return value.
			if (((ASTcfscriptStatement)rvalNode).getNode("RVAL") instanceof ASToperator) {
				Object label = null;
				ASTcfscriptStatement childcfscript = (ASTcfscriptStatement)rvalNode;
				Object temp = assignStatement(childcfscript.getExpression("LVAL"), childcfscript.getNode("RVAL"));
				label = (label == null) ? temp : label;		
				ExprNode lvalExpr = childcfscript.getExpression("LVAL");
				assembleExpr(lvalExpr);		
				doReturn(node);
				return label;
			}	
		}

		// Any other value is evaluated and returned through doReturn so pending finally code runs.
		ExprNode rvalExpr = (ExprNode)node.getNamedAttribute("RVAL");
		Object label = assembleExpr(rvalExpr);
		doReturn(node);
		return label;
	}

	protected void doReturn(StatementNode origin) {
		boolean hasFinally = false;
		boolean parentFinally = false;
		StatementNode target = origin;
		// Walks from the origin up to the nearest function definition, page start or factored
		// method, noting whether any node on the way has finally code. The node directly above a
		// cffinally is not counted, so a return from inside a finally block does not re-enter that
		// same finally.
		do {
			if (target.hasFinally && !parentFinally) {
				hasFinally = true;
			}
			if (parentFinally) {
				parentFinally = false;
			}
			if (target instanceof ASTcffinally) {
				parentFinally = true;
			}

			if (((target instanceof ASTfunctionDefinition) || (target instanceof ASTstart) || (target instanceof FactoredNodeAggregation))
					&& !origin.equals(target)) {
				// Do not stop at the origin itself, else the areturn
				// would be emitted in unreachable code
				break;
			}
			target = (StatementNode)target.jjtGetParent();
		} while (target != null);

		// When a finally block is pending, keep the return value in a
		// temporary while the finally code runs.
		if (hasFinally) {
			// The value is parked in a temporary while the jsr calls to each pending finally run,
			// then reloaded and returned.
			Object tempVar = createLocal(ObjectClass);
			store(tempVar);
			doFinally(target, origin);
			load(tempVar);

			areturn();
		} else {
			areturn();
		}
	}

	protected Object tagParentVar(Node node) {
		Node enclosingFunction = node.getFunctionDef();
		// Searches up to the enclosing function for the nearest tag that has its own tag variable;
		// crossing into a factored method, or finding none, yields parentVar.
		Node n = node.jjtGetParent();
		while ((n != enclosingFunction) && (n != null)) {
			if (n instanceof TagNode && ((TagNode)n).getTagVar() != null) {
				return findLocal(((TagNode)n).getTagVar());
			} else if (n instanceof FactoredNodeAggregation) {
				return parentVar;
			}
			n = n.jjtGetParent();
		}
		return parentVar;
	}

	/**
	 * Emits the code that initializes a tag handler, sets its attributes and
	 * runs its doStartTag/doEndTag (and, for try/catch/finally tags, the
	 * doCatch/doFinally) sequence.
	 */
	private Object cftag(TagNode cftag) {
		// A boolean flag which says that we have a attribute collection tag and it is set as struct (Set it to true)
		boolean isAttrCollStructPresent = false;
		// The handler comes from page._initTag(class, slot, parent handler), is cast to the tag's
		// class and stored in the local named by the tag variable, which cftagbody later looks up
		// by the same name.
		Class tagClass = cftag.tagClass;
		Object tagVar = createLocal(tagClass, cftag.tagVar);

		Object initLabel = load(pageVar);
		aconst(tagClass);
		iconst(cftag.slot);
		load(tagParentVar(cftag));
		invoke(initTag);

		cast(initTag.getReturnType(), tagClass);
		store(tagVar);

		// Tags inside a static block are marked so before any attribute is set.
		if (cftag.isStatic) {
			load(tagVar);
			invoke(markStatic);
		}

		if (GenericTagClass.isAssignableFrom(tagClass))
			generateLineNo(cftag.getLine());

		if ((cftag instanceof ASTcftag) && (((ASTcftag) cftag).getCalledName() != null)) {
			load(tagVar);
			aconst(((ASTcftag) cftag).getCalledName());
			invokeVoid(setCalledName);
		}

		// Distributed attributes are set later, in the tag body; attribute
		// processing is deferred until then.
		Map distributedAttributes = cftag.distributeAttributes();
		// With distributed attributes, setters and switch validation are emitted in cftagbody
		// instead of here.
		if (distributedAttributes != null) {
			load(tagVar);
			zconst(true);
			invokeVoid(setDeferattributeprocessing);
		} else {
			emitSwitchAttrValidation(cftag);
		}
		
		/* 
		 * To check whether attribute collection is defined as struct or not. 
		 * Generic tag -> attributecollection struct attribute
		 * Imported tag -> foo.attributecollection struct attribute
		 */
		isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);

		// load the dependent CFC files used by the client settings tag
		if(tagClass.isAssignableFrom(ClientSettingsTag.class))
			JSAssembler.handleClientSettings(cftag, tc);

		// Returns the attributes that have no setter as name/value pairs for the attribute
		// collection, or null when every attribute had one.
		Vector coll = setAttributes(cftag, tagVar, isAttrCollStructPresent);

		ExprNode valNode = cftag.getAttrNode("attributecollection");
		// A struct attributecollection is also passed whole through _setArguments; validation is
		// requested only for tags that are not distributed, since those are validated again in the
		// body.
		if (valNode != null && isAttrCollStructPresent) {
			/* Pass the actual struct variable to _setArguments, which takes an Object */
			setArguments(cftag, valNode, "attributecollection", tagVar, !cftag.isDistributedTag());
		}

		// Merges the leftover attributes with any explicit attributecollection into one collection
		// on the handler.
		setAttributeCollection(cftag, coll, tagVar);

		if (GenericTagClass.isAssignableFrom(tagClass)) {
			// Generic tags learn whether they have an end tag. From script, tags whose body
			// content is not empty get true, except cfcache whose first child has no children or
			// that has no children at all, and cfmodule without an end tag.
			load(tagVar);
			// True if tag will have start and end, e.g. cfquery
			if (cftag.isCalledFromScript() && cftag.tagInfo.getBodyContent() != "empty") {
				// e.g. false cfcache, no body
				// e.g. false cfmodule, no end tag
				if (cftag.getTagName().equalsIgnoreCase("cfcache")) {
					// A script cfcache gets true only when its first child itself has children, so
					// an empty body counts as no body.
					if (cftag.children != null) {
						Node child = cftag.children[0];
						if (child.children == null) {
                            zconst(false);
                        } else {
                            zconst(true);
                        }
                    } else {
						zconst(false);
					}
				} else if (cftag.getTagName().equalsIgnoreCase("cfmodule") && !cftag.hasEndTag()) {
					zconst(false);
				} else {
					zconst(true);
				}
			} else {
				// In tag syntax the flag is true when the tag has an end tag or is empty.
				zconst(cftag.hasEndTag() || cftag.isEmpty());
			}
			invokeVoid(hasEndTag);
		}

		// Try/catch/finally handlers get doCatch and doFinally wiring; ThrowTag is excluded even
		// though it implements the interface.
		boolean isTryCatchFinally = TryCatchFinallyClass.isAssignableFrom(tagClass) && tagClass != ThrowTag.class;

		// Tags with a body run doStartTag, the body and doEndTag; other tags run one _emptyTag or
		// _emptyTcfTag call.
		if ((cftag.tagInfo.getBodyContent() != "empty" && cftag.isEmpty()) || cftag.hasEndTag()) {
			if (isTryCatchFinally) {
				cftag.hasFinally = true;
			}
			// The start result is kept in a local named "mode" + tag count, which cftagbody looks
			// up for _pushBody and _popBody.
			Object modeVar = createLocal(intClass, "mode" + cftag.tagCount);

			// The doStartTag result is duplicated so one copy is stored in the mode local and the
			// other tested against zero to skip the body.
			Object tryLabel = load(tagVar);
			invoke(getInstanceMethod(tagClass, "doStartTag", new Class[0]));
			dup();
			store(modeVar);

			// Skip the entire body if the tag doesn't execute e.g. SKIP_BODY
			Object startIf = ificmpeq(0, null);

			// function generator tag should not have any children left after
			// func is declared outside
			if (FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass) && cftag.children != null) {
				// The function is declared elsewhere, so only its name is passed to the handler
				// and the children are cleared so the body is not emitted again here.
				Node cftagChild = cftag.children[0];

				ASTfunctionDefinition func;
				if (cftagChild instanceof FactoredNodeAggregation) {
					func = getASTFunctionDefinitionNode((FactoredNodeAggregation)cftagChild);

				} else {
					func = (ASTfunctionDefinition)cftagChild;
				}

				// Get the function name from the name token
				String funcName = func.getNameToken().image;
				load(tagVar);
				aconst(funcName);
				invokeVoid(getInstanceMethod(tagClass, "setFunctionName", new Class[] { String.class }));
				cftag.children = new Node[0];
			}
			
			// Applies when the tag class is ClientTag or one of its supertypes: the body becomes
			// JavaScript, and the CFC and include files it depends on are registered on the
			// handler.
			if (tagClass.isAssignableFrom(ClientTag.class)) {
				String jsCode = jsAssembler.generateJS(cftag);
				ArrayList<String> dependentFiles = jsAssembler.getCFCFiles();
				for (int i = 0; i < dependentFiles.size(); i++) {
					load(tagVar);
					aconst(dependentFiles.get(i));
					invokeVoid(getInstanceMethod(tagClass, "addDependentFile", new Class[] { String.class }));
				}
				ArrayList<String> includeFiles = jsAssembler.getIncludeFiles();
				for (int i = 0; i < includeFiles.size(); i++) {
					load(tagVar);
					aconst(includeFiles.get(i));
					invokeVoid(getInstanceMethod(tagClass, "addIncludeFile", new Class[] { String.class }));
				}
				if (jsCode != null && jsCode.length() > 0) {
					// string constants are limited in size, so pass the code in chunks
					while (jsCode.length() > stringLimit) {
						// The code is passed in pieces of at most stringLimit characters; 150000
						// characters become calls with 65535, 65535 and 18930 characters, in
						// order.
						String jsCode1 = jsCode.substring(0, stringLimit);
						load(tagVar);
						aconst(jsCode1);
						invokeVoid(getInstanceMethod(tagClass, "setJSCode", new Class[] { String.class }));
						jsCode = jsCode.substring(stringLimit);
					}
					load(tagVar);
					aconst(jsCode);
					invokeVoid(getInstanceMethod(tagClass, "setJSCode", new Class[] { String.class }));
				}
			}
			else
				block(cftag.children);

			// A zero start result lands here and skips the body.
			setTarget(startIf, label());

			load(tagVar);
			invoke(getInstanceMethod(tagClass, "doEndTag", new Class[0]));

			// A doEndTag result of SKIP_PAGE makes the page return null through doReturn, so
			// enclosing finally code still runs; any other result continues.
			Object endIf = ificmpne(Tag.SKIP_PAGE, null);

			aconst(null); // return null at the end :)
			doReturn(cftag);

			setTarget(endIf, label());

			// Layout: the normal path calls the finally subroutine and jumps to the end; a
			// throwable from the tag code goes to doCatch, then finally, then the end; a throwable
			// from doCatch is stored, finally runs and it is rethrown; the subroutine stores its
			// return address, calls doFinally and returns.
			if (isTryCatchFinally) {

				// hasFinally was set above, so returns and breaks inside the tag also call this
				// subroutine through doReturn and doFinally.
				cftag.addFinally(jsr(null));
				Object endLabel2 = jmp(null);
				cftag.addBreak(endLabel2);
				// Handler entry for the catch range: the JVM pushes the throwable and it is stored
				// at once.
				Object catchExVar = createLocal(ThrowableClass);
				Object catchExLbl = store(catchExVar);

				load(tagVar);
				load(catchExVar);
				invokeVoid(getInstanceMethod(tagClass, "doCatch", new Class[] { ThrowableClass }));
				cftag.addFinally(jsr(null));
				Object catchEnd = jmp(null);
				cftag.addBreak(catchEnd);

				// Finally chunk starts here

				Object finallyExVar = createLocal(ThrowableClass);
				// Handler entry for the catch-all range.
				Object finallyExVarbl = store(finallyExVar);

				Object finallyEnd = jsr(null);
				cftag.addFinally(finallyEnd);
				load(finallyExVar);
				athrow();

				// The jsr return address is stored in an Object-typed local for ret.
				Object returnAddr = createLocal(ObjectClass);
				Object finallyLabel = store(returnAddr);

				load(tagVar);
				invokeVoid(getInstanceMethod(tagClass, "doFinally", new Class[] {}));

				ret(returnAddr);

				patchFinally(cftag, finallyLabel);

				Object jmpLabel = label();
				patchBreaks(cftag, jmpLabel);

				// Both entries catch Throwable; the first covers only the tag code up to the first
				// end jump and leads to doCatch, the second covers through the
				// rethrow-after-finally code. Being added first, the narrower entry is matched
				// first for exceptions in the tag code.
				this.addExceptionHandlers(tryLabel, endLabel2, ThrowableClass, catchExLbl, jmpLabel);
				this.addExceptionHandlers(tryLabel, finallyEnd, ThrowableClass, finallyExVarbl, jmpLabel);
			}

		} else {
			// A client tag without an end tag is rejected at compile time.
			if (!cftag.hasEndTag() && tagClass.isAssignableFrom(ClientTag.class))
					throw new UnmatchedStartTagException(cftag.getStartToken());

			load(tagVar);
			invoke(isTryCatchFinally ? emptyTcfTag : emptyTag);

			Object emptyIf = ifeq(null);

			aconst(null);
			doReturn(cftag);

			setTarget(emptyIf, label());

			// Breaks recorded on the tag resolve to the code after it.
			patchBreaks(cftag, label());
		}

		return initLabel;
	}

	private ASTfunctionDefinition getASTFunctionDefinitionNode(FactoredNodeAggregation cftagChild) {
		// Descends through the first child of nested factored methods until the function
		// definition is reached.
		Node child = cftagChild.children[0];
		while (child instanceof FactoredNodeAggregation) {
			child = child.children[0];
		}
		return (ASTfunctionDefinition)child;
	}

	private Object cftagbody(TagBodyNode tagbody) {
		// Runs as a child of the TagNode handled by cftag and relies on the tag and mode locals
		// that cftag created, found here by name.
		Object label = label();

		TagNode cftag = (TagNode)tagbody.jjtGetParent();

		boolean isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);
		Class tagClass = cftag.tagClass;
		boolean isBodyTag = BodyTagClass.isAssignableFrom(tagClass);
		// Body tags are also handled as iteration tags, so doAfterBody is called for them as well.
		boolean isIterationTag = isBodyTag | IterationTagClass.isAssignableFrom(tagClass);

		Object tagVar = findLocal(cftag.tagVar);
		Object modeVar = findLocal("mode" + cftag.tagCount);

		Map distributedAttributes = cftag.distributeAttributes();

		// The body writer from _pushBody(tag, mode, out) replaces outVar, and hasFinally makes
		// returns and breaks pop it first.
		if (isBodyTag) {
			tagbody.hasFinally = true;

			load(pageVar);
			load(tagVar);
			load(modeVar);
			load(outVar);
			invoke(pushBody);
			store(outVar);
		}

		// doAfterBody loops back here, so distributed attributes are set again and the body rerun
		// on every iteration.
		Object bodyLabel = label();

		if (distributedAttributes != null) {
			// Sets each distributed attribute, re-applies a struct attributecollection with
			// validation, then calls processAttributes and the switch attribute check, in that
			// order.
			this.emitDistributedAttributes(cftag, distributedAttributes, tagVar, isAttrCollStructPresent);

			/* Arguments override the attributecollection set earlier by setAttributes() this is for doInitBody/doAfterBody processing. */
			ExprNode valNode = cftag.getAttrNode("attributecollection");
			if (valNode != null && isAttrCollStructPresent) {
				/* Pass the actual struct variable to _setArguments, which takes an Object */
				setArguments(cftag, valNode, "attributecollection", tagVar, true);
			}

			// Invokes the processAttributes method looked up from the mail tag class.
			load(tagVar);
			initProcessAttributes();
			invokeVoid(processAttributes);
			
			emitSwitchAttrValidation(cftag);
		}
	
		// The body's children are emitted only when the tag has an end tag.
		if (cftag.hasEndTag()) {
			block(tagbody.children);
		}

		if (isIterationTag) {
			// Any doAfterBody result other than SKIP_BODY reruns the body; continues inside a
			// cfloop jump to this doAfterBody call.
			Object lbl = load(tagVar);
			invoke(getInstanceMethod(tagClass, "doAfterBody", new Class[0]));
			ificmpne(Tag.SKIP_BODY, bodyLabel);
			if (cftag instanceof ASTcfloop) {
				patchContinues(cftag, lbl);
			}
		}

		if (isBodyTag) {
			// Normal exit calls the subroutine, which pops the body writer; an exception is
			// stored, the subroutine runs and the exception is rethrown.
			tagbody.addFinally(jsr(null));
			Object endLabel2 = jmp(null);
			tagbody.addBreak(endLabel2);

			// Finally chunk
			Object finallyEx = createLocal(ThrowableClass);
			Object finallyExbl = store(finallyEx);

			Object finallyEnd = jsr(null);
			tagbody.addFinally(finallyEnd);
			load(finallyEx);
			athrow();

			Object retAddr = createLocal(ObjectClass);
			Object finallyStart = store(retAddr);

			load(pageVar);
			load(modeVar);
			load(outVar);
			invoke(popBody);
			store(outVar);

			ret(retAddr);

			patchFinally(tagbody, finallyStart);

			Object jmpLabel = label();
			patchBreaks(tagbody, jmpLabel);

			// The catch-all covers from the start of this tag body through the rethrow, so outVar
			// is restored whatever leaves the body.
			this.addExceptionHandlers(label, finallyEnd, ThrowableClass, finallyExbl, jmpLabel);
		} else {
			patchBreaks(tagbody, label());
		}

		return label;
	}

	private Vector setAttributes(TagNode cftag, Object tagVar, boolean isAttrCollStructPresent) {

		String tagName;

		// Custom and imported tags first receive their template name, library URI and, for
		// imported tags, the prefix and whether the name is a built-in tag.
		if (cftag.templateInfo != null) {

			TagLibraryInfo lib = cftag.templateInfo.getTagLibrary();
			if (cftag.tagClass == ImportedTagClass) {
				load(tagVar);
				aconst(cftag.templateInfo.getTagName());
				aconst(lib == null ? null : lib.getURI());
				aconst(cftag.getPrefix());
				aconst(CFMLTagLibrary.isCFTag(cftag.getTagName()) ? Boolean.TRUE : Boolean.FALSE);
				invokeVoid(importedTagSetName);
			} else {
				load(tagVar);
				aconst(cftag.templateInfo.getTagName());
				aconst(lib == null ? null : lib.getURI());
				invokeVoid(customTagSetName);
			}
		}

		Vector coll = null;

		// Each attribute other than attributecollection is set through its setter when possible;
		// otherwise it is collected into the returned vector as a name followed by its value,
		// provided the tag accepts an attributecollection.
		Enumeration e = cftag.getAttrNames();
		while (e.hasMoreElements()) {
			String attrName = (String)e.nextElement();
			Object localAttributeValue;
			if (attrName.equalsIgnoreCase("attributecollection") || attrName.equalsIgnoreCase("attributecollection")) {
				// the attributecollection itself is handled by setAttributeCollection

			} else {
				ExprNode valNode = cftag.getAttrNode(attrName, "true");
				// Check against attribution information if the attribute is
				// defined by the tag.
				boolean didSet = false;
				TagAttributeNotFoundException notFoundEx = null;

				// A setter is tried only for tags without template info; an unknown attribute
				// records the exception and falls back to the collection.
				if (cftag.templateInfo == null) {
					try {
						emitSetter(cftag, valNode, attrName, tagVar, isAttrCollStructPresent);
						didSet = true;
					} catch (TagAttributeNotFoundException ex) {
						notFoundEx = ex;
					}

				}

				if (!didSet) {

					tagName = "cf" + (cftag.templateInfo == null ? null : cftag.templateInfo.getTagName());

					// validate the attribute value at runtime when the compiler did not handle the set operation
					localAttributeValue = null;
					// For an imported built-in tag with a non-static value, the value is checked
					// by the Object validator and the checked value, stored in a local, is what
					// goes into the collection.
					if (CFMLTagLibrary.isCFTag(tagName)) {

						if (cftag.tagClass == ImportedTag.class && !(valNode instanceof StaticFieldReference)) {

							Method validator = attrValidator(Object.class);
							cast(valNode, validator.getParameterTypes()[2]);
							localAttributeValue = createLocal(validator.getParameterTypes()[2]);
							store(localAttributeValue);

							aconst(cftag.getTagName());
							aconst(attrName);
							load(localAttributeValue);
							if (cftag instanceof ASTcftag) {
								aconst(((ASTcftag)cftag).getCalledName());
							}
							else {
								aconst(null);
							}
							invoke(validator);
							// The validator's own return value is discarded; only the stored local
							// is used.
							pop(validator.getReturnType());
						}

					}
					try {
						// throws if the tag does not support an attributecollection
						cftag.getAttributeInfo(cftag.tagInfo, "attributecollection");
						// The vector is created only when the first leftover attribute appears, so
						// a null result means nothing needs collecting.
						if (coll == null) {
							coll = new Vector();
						}
						coll.add(attrName);
						// Custom tags receive the value wrapped in an _arrayAssign built-in call.
						if (cftag.tagClass == CustomTagClass) {
							coll.add(ASTtoolkit.builtin(cftag, "_arrayAssign", new Node[] { valNode }));
						} else {
							if (localAttributeValue != null) {
								coll.add(localAttributeValue);
							} else {
								coll.add(valNode);
							}
						}
					} catch (TagAttributeNotFoundException ex) {
						// When the tag has no attributecollection either, the original setter
						// failure is rethrown if there was one.
						throw (notFoundEx != null ? notFoundEx : ex);
					}
				}
			}
		}

		return coll;
	}

	// coerced attribute collection, merge in coll attribute
	private void setAttributeCollection(TagNode cftag, Vector coll, Object tagVar) {
		// Leftover pairs build an AttributeCollection, combined with an explicit
		// attributecollection map when present; with no leftovers only module tags get the
		// attributecollection through their setter, and an unknown attribute is ignored.
		Method setAttributecollection;
		ExprNode attributeCollection = cftag.getAttrNode("attributecollection");

		if (coll != null) {
			setAttributecollection = getInstanceMethod(cftag.tagClass, "setAttributecollection", new Class[] { MapClass });
			if (attributeCollection != null) {
				load(tagVar);
				newinstance(AttributeCollectionClass);
				newarray(ObjectClass, coll.toArray());
				cast(attributeCollection, MapClass);
				invokespecial(newAttributeCollectionMap);
				invokeVoid(setAttributecollection);
			} else {
				load(tagVar);
				newinstance(AttributeCollectionClass);
				newarray(ObjectClass, coll.toArray());
				invokespecial(newAttributeCollection);
				invokeVoid(setAttributecollection);
			}
		} else {
			try {
				if ((attributeCollection != null) && ((cftag.tagClass != null) && ModuleTag.class.isAssignableFrom(cftag.tagClass)))
					emitSetter(cftag, attributeCollection, "attributecollection", tagVar, false);
			} catch (TagAttributeNotFoundException e) {
			}
		}
	}
	
	private void emitSwitchAttrValidation(TagNode cftag) {
		// Only tags flagged for runtime validation check their switch attribute against the
		// allowed list at runtime.
		if (cftag.runtimeValidation) {
			aconst(cftag.getTagName());									
			cast(cftag.getAttrNode(cftag.switchAttrName),StringClass);
			aconst(cftag.switchAttrList);
			if (cftag instanceof ASTcftag) {
				aconst(((ASTcftag)cftag).getCalledName());
			} else {
				aconst(null);
			}
			invokeVoid(validateTagAttrConfiguration);
		}
	}

	private void patchFinally(StatementNode tryNode, Object finallyLabel) {
		// Points every jsr placeholder recorded with addFinally at the start of the finally
		// subroutine; a node with none is left alone.
		if (tryNode.finallyLabels != null) {
			Iterator it = tryNode.finallyLabels.iterator();
			while (it.hasNext()) {
				Object jsrInstruction = it.next();
				setTarget(jsrInstruction, finallyLabel);
			}
		}
	}

	private Object emitSetter(TagNode cftag, ExprNode valNode, String attrName, Object tagVar, boolean isAttrCollStructPresent) {
		// getAttributeInfo throws TagAttributeNotFoundException for an unknown attribute, which
		// setAttributes catches.
		TagAttributeInfo info = cftag.getAttributeInfo(cftag.tagInfo, attrName);
		Class attrType = cftag.getAttributeClass(cftag.tagInfo, attrName, cftag.tagClass);

		// The setter is "set" + the uppercased first letter of the attribute name + the rest of
		// the declared name; "datasource" declared as "dataSource" gives setDataSource.
		Method setMethod = getInstanceMethod(cftag.tagClass, "set" + (Character.toUpperCase(attrName.charAt(0)))
				+ info.getName().substring(1), new Class[] { attrType });
		// Built-in tags with non-static values are validated; other tags are cast and set
		// directly.
		if (CFMLTagLibrary.isCFTag(cftag.getTagName()) && !(valNode instanceof StaticFieldReference)) {
			// a constant attribute value is validated at compile time
			if ((valNode instanceof ASTliteral) && (valNode.children == null)) {
				// A literal with no interpolation is validated at compile time for primitive
				// attribute types and pushed as a constant, so an invalid value fails the compile
				// rather than the request.
				String tagName = cftag.getTagName();
				Object value = ((ASTliteral)valNode).tokens.elementAt(0);
				Method validator = attrValidator(attrType);
				Object label = load(tagVar);
				Class<?> toClass = validator.getParameterTypes()[2];
				if (toClass.isPrimitive()) {
					Object val = CfJspPage._validateTagAttrValue(tagName, attrName, Cast._cast(value, toClass), null);
					aconst(val);
				} else {
					cast(valNode, toClass);
				}
				invokeVoid(setMethod);
				setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
				return label;
			}
			// Any other value is passed through the runtime validator and its result cast to the
			// setter's type.
			Method validator = attrValidator(attrType);
			Object label = load(tagVar);
			aconst(cftag.getTagName());
			aconst(attrName);
			cast(valNode, validator.getParameterTypes()[2]);
			if (cftag instanceof ASTcftag) {
				aconst(((ASTcftag)cftag).getCalledName());
			} else {
				aconst(null);
			}					
			invoke(validator);
			cast(validator.getReturnType(), attrType);
			invokeVoid(setMethod);
			setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
			return label;
		}

		// Every path also records the value in the attribute collection when a struct
		// attributecollection is present.
		Object label = load(tagVar);
		cast(valNode, attrType);
		invokeVoid(setMethod);
		setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
		return label;
	}

	private void emitDistributedAttributes(TagNode cftag, Map distributedAttrs, Object tagVar, boolean isAttrCollStructPresent) throws ParseException {

		// Each distributed attribute goes through emitSetter; an iteration failure becomes a
		// CompilerInternalException.
		Iterator attrNames = distributedAttrs.keySet().iterator();

		while (attrNames.hasNext()) {
			try {
				String attrName = attrNames.next().toString();
				ExprNode attrNode = (ExprNode)distributedAttrs.get(attrName);
				emitSetter(cftag, attrNode, attrName, tagVar, isAttrCollStructPresent);
			} catch (NoSuchElementException ex) {
				throw new CompilerInternalException(ex);
			}
		}
	}

	private Object cfrethrow(ASTcfrethrow cfrethrow) {
		// Reloads the unwrapped throwable that the enclosing cftry stored in its named local and
		// throws it again, so cfrethrow must sit inside a catch block of that try.
		ASTcftry cftry = cfrethrow.getTryParent();
		Object exVar = findLocal(cftry.getThrowableName());
		Object l1 = load(exVar);
		athrow();
		return l1;
	}

	private Object cfbreak(StatementNode target, StatementNode origin) {
		// Calls every finally subroutine between origin and target, then jumps to a placeholder
		// patched later to the target's end.
		Object label = doFinally(target, origin);
		target.addBreak(jmp(null));
		return label;
	}

	private Object doFinally(StatementNode target, StatementNode origin) {
		// Walks upward from origin through target inclusive, adding a jsr for each node with
		// finally code, except the node directly above a cffinally; a target that is not an
		// ancestor raises IllegalStateException.
		Object label = label();
		boolean parentFinally = false;
		StatementNode node = origin;
		do {
			if (node == null) {
				throw new IllegalStateException("break target " + target + " is not a parent node of " + origin);
			} else {
				if (node.hasFinally && !parentFinally) {
					node.addFinally(jsr(null));
				}
				if (parentFinally) {
					parentFinally = false;
				}
				if (node instanceof ASTcffinally) {
					parentFinally = true;
				}
				if (node == target)
					break;
				node = (StatementNode)node.jjtGetParent();
			}

		} while (true);

		return label;
	}

	private Object doFinallyforContinue(StatementNode target, StatementNode origin) {
		// Like doFinally but stops before the loop itself, since a continue stays inside the loop
		// and must not run the loop's own finally code.
		Object label = label();
		boolean parentFinally = false;
		StatementNode node = origin;
		while (true) {
			if (node == null) {
				throw new IllegalStateException("break target " + target + " is not a parent node of " + origin);
			}
			if (node == target)
				break;
			if (node.hasFinally && !parentFinally) {
				node.addFinally(jsr(null));
			}
			if (parentFinally) {
				parentFinally = false;
			}
			if (node instanceof ASTcffinally) {
				parentFinally = true;
			}
			node = (StatementNode)node.jjtGetParent();
		}

		return label;
	}

	private Object cfswitch(ASTcfswitch cfswitch) {
		List<Class> allowedClasses = Arrays.asList(ASToperator.class, ASTruntimeCall.class, ASTsimpleVariableReference.class,
				ASTarrayReference.class, ASTstructureReference.class);

		// Script switches keep their cases under the first child; tag switches keep them directly.
		for (Node n : (cfswitch.isCFSWITCH ? cfswitch.children : cfswitch.children[0].children)) {
			if (n instanceof ASTcfcase && ((ASTcfcase)n).getDynamicCaseValue() != null) {
				ExprNode expr = ((ASTcfcase)n).getDynamicCaseValue();
				// A case value that is an operator, call or variable reference, or a tag case
				// literal containing an expression, makes the whole switch dynamic.
				if (allowedClasses.contains(expr.getClass())) {
					return dynamicSwitch(cfswitch);
				} else if (cfswitch.isCFSWITCH && ((ASTliteral)expr).tokens.elementAt(0) instanceof ExprNode) {
					// Cases for parsing cases such as CFCASE(value = "#obj1# & #obj2#"){}
					return dynamicSwitch(cfswitch);
				}
			}
		}

		// Static path: the lookup table is a static field named after the switch, mapping each
		// case constant to an int index.
		Object lookupTableField = createField(FastHashtableClass, cfswitch.lookupTableName, 26);
		Object label = getstatic(lookupTableField);

		// The switch value is evaluated once and mapped through __caseValue to the tableswitch
		// index.
		cast(cfswitch.getSwitchexpression(), ObjectClass);
		invoke(caseValue);

		Object sw = tableswitch();
		cfswitch.setLookupTableField(lookupTableField);

		// The case labels and constants are registered while the children are emitted.
		block(cfswitch.children);

		Object end = label();

		patchBreaks(cfswitch, end);
		patchCases(cfswitch, sw, end);

		// Must follow block, because the constants are registered with the translation context
		// while the cases are emitted.
		initSwitchTable(cfswitch, lookupTableField);

		return label;
	}

	private Object dynamicSwitch(ASTcfswitch cfswitch) { // cfswitch is detected to have at least one dynamic case value
		// Builds an if-chain that stores the index of the first matching case, then dispatches on
		// that index with a tableswitch; cfcase numbers the cases in the same order.
		Object label = label();
		cfswitch.setDynamic(true);
		Node[] children = (cfswitch.isCFSWITCH ? cfswitch.children : cfswitch.children[0].children);
		int counter = 0;
		// The default case is moved to the end so it only matches when no earlier case did.
		if (cfswitch.isCFScript()) { // Code to reorder and segregate the cases from the default case
			children = reorderDefaultSection(children); // reorder the cases such that default is always at the end.
		}else{ //Code to reorder and keep default case at the end
			children = reorderDefaultSectionforTags(children);// this function keeps default at the end.
		}

		// The reordered array is written back so block emits the cases in the same order as the
		// indices.
		if (cfswitch.isCFSWITCH) { // previously the data members were read from cfswitch, now we have modified the node arrays so we set the updated node arrays here
			cfswitch.children = children;
		} else {
			cfswitch.children[0].children = children;
		}
		// The switch value is evaluated once and kept for every comparison.
		Object evaluatedExpr = createLocal(ObjectClass);
		cast(cfswitch.getSwitchexpression(), ObjectClass);
		store(evaluatedExpr);
		Object caseVal = createLocal(intClass);
		// -1 means no case matched, which sends the tableswitch to its default target.
		aconst(-1);
		store(caseVal);

		// Generating an if else code for the dynamic cases
		Object ifLabel = null, startLabel = null, elseLabel = null;
		// With cases A, B and default, a value equal to B fails A, sets the index to 1 and jumps
		// to the dispatch; the default always matches, so an unmatched value gets 2.
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof ASTcfcase) {
				if (ifLabel != null) { // if the ifLabel is not null then there exists an if statement previously for
					// which we should mark the end as the current label
					setTarget(ifLabel, label());
				}
				ASTcfcase caze = ((ASTcfcase)children[i]);
				if (!isDefaultNode(caze))
				{ // default node does not have case value
					// A zero result from _compare(case value, switch value) is treated as a match.
					cast(caze.getDynamicCaseValue(), ObjectClass);
					load(evaluatedExpr);
					invoke(_compare);
				}
				else
				{
					// A second default in one switch is rejected.
					if (cfswitch.isDefaultCase()) { // double default in case statement case1,default,default
						throw new ASTcfswitch.DuplicateDefaultCaseException();
					}
					cfswitch.setDefaultCase(true);
					// The default pushes 0.0, so its comparison always matches.
					aconst(0.0d);
				}
				aconst(0.0d);
				dcmpl();
				ifLabel = ifne(null);
				if (startLabel == null) {
					startLabel = ifLabel;
				}
				aconst(counter++);
				store(caseVal);
				// The first match jumps forward to the dispatch; later matches jump to that first
				// jump, which is retargeted to the dispatch.
				if (elseLabel == null) { // the first case creates the jump to the switch statement
					elseLabel = jmp(null);
				} else
				{
					jmp(elseLabel); // jumping to switch statement
				}
			}
		}

		// The last case's no-match branch and the first match jump both land at the dispatch.
		Object end = label();
		setTarget(ifLabel, end);
		setTarget(elseLabel, end);

		// The dispatch uses the stored index, and patchCases receives the same indices through
		// cfcase.
		load(caseVal);
		Object sw = tableswitch();

		block(cfswitch.children);
		end = label();

		patchBreaks(cfswitch, end);
		patchCases(cfswitch, sw, end);

		return label;
	}

	private boolean isDefaultNode(ASTcfcase caze) {
		return (caze.isCfcase && caze.getTagName().equals("cfdefaultcase")) || (!caze.isCfcase && caze.getStartToken().image.equals("default"));
	}

	// Function to reorder and keep the code blocks of same case together, and default case at the end.
	private Node[] reorderDefaultSection(Node[] children) {
		// Works on the flat script layout of case markers, statements and breaks; runs ending in a
		// break are kept in order, and the run containing default up to its break moves to the
		// end. Example: case1, s1, break, default, s2, break, case2, s3 becomes case1, s1, break,
		// case2, s3, default, s2, break.
		ArrayList<Node> finalCaseList = new ArrayList<Node>();
		ArrayList<Node> defaultCaseBlock = new ArrayList<Node>();
		ArrayList<Node> currCaseBlock = new ArrayList<Node>();
		for (int i = 0; i < children.length; i++) {
			currCaseBlock.add((children[i]));
			if (children[i] instanceof ASTcfbreak) {
				// case statements block is ending
				finalCaseList.addAll(currCaseBlock);
				currCaseBlock.clear();
			} else if (children[i] instanceof ASTcfcase && isDefaultNode((ASTcfcase)children[i])) {// segregated default block
				// Cases that fall through into default without a break are part of the same run
				// and move with it, keeping the fall-through.
				i++;
				while (i < children.length) {
					currCaseBlock.add(children[i]);
					if (children[i] instanceof ASTcfbreak) {
						// default code block is ending, now we have to go back up to where we see a case block
						defaultCaseBlock.addAll(currCaseBlock);
						currCaseBlock.clear();
						break;
					}
					i++;
				}
			}
		}
		// The last run without a break is kept before the default block.
		if (!currCaseBlock.isEmpty()) { // This can happen if the last case do not have a break;
			finalCaseList.addAll(currCaseBlock);
		}
		finalCaseList.addAll(defaultCaseBlock);
		return finalCaseList.toArray(new Node[] {});
	}
	
	//Function to reorder and keep default at the end.
	private Node[] reorderDefaultSectionforTags(Node[] children) {
		// In tag syntax each child is a whole case; the default case is moved to the end and the
		// others keep their order.
		ArrayList<Node> finalCaseList = new ArrayList<Node>();
		Node defaultCase = null;
		for (Node child : children) {
			if (isDefaultNode((ASTcfcase)child)) {
				defaultCase = child;
			} else {
				finalCaseList.add(child);
			}
		}
		if (defaultCase != null) {
			finalCaseList.add(defaultCase);
		}
		return finalCaseList.toArray(new Node[] {});
	}

	private void initSwitchTable(ASTcfswitch cfswitch, Object lookupTableField) {

		// Emits code into the class initializer that builds a SwitchTable from the constants
		// registered for this switch and stores it in the lookup field.
		Map switchLookups = tc.getSwitchLookups();

		Hashtable table = (Hashtable)switchLookups.get(cfswitch.getLookupTableName());
		// The previous method is restored afterwards so the caller's code continues where it
		// stopped.
		String oldMethod = setMethod("<clinit>");
		newinstance(SwitchTableClass);
		invokespecial(newSwitchTable);

		// Each add call is emitted with invoke, so its result stays on the stack as the receiver
		// of the next call and is finally stored by putstatic.
		Enumeration eInits = table.keys();

		while (eInits.hasMoreElements()) {
			Object constValue = eInits.nextElement();
			Integer lookupValue = (Integer)table.get(constValue);

			if (constValue instanceof Double) {
				aconst(constValue);
				aconst(lookupValue);
				invoke(addDoubleCase);
			} else if (constValue instanceof java.util.Date) {
				// A date constant is rebuilt at class initialization from its millisecond value
				// through its class's long constructor.
				newinstance(constValue.getClass());
				java.lang.reflect.Constructor con = null;
				try {
					con = constValue.getClass().getConstructor(new Class[] { long.class });
				} catch (NoSuchMethodException e) {
					throw new CompilerInternalException(e);
				}
				aconst(new Long(((java.util.Date)constValue).getTime()));
				invokespecial(con);
				aconst(lookupValue);
				invoke(addDateCase);
			} else if (constValue instanceof ASTsimpleVariableReference) {
				// do nothing, since this is done at runtime
			} else {
				// Any other constant is added as a string case.
				aconst(constValue);
				aconst(lookupValue);
				invoke(addStringCase);
			}
		}

		putstatic(lookupTableField);
		setMethod(oldMethod);
	}

	private void patchCases(StatementNode cfswitch, Object sw, Object end) {
		// caseLabels alternates label and index; a null index marks the default, whose label
		// becomes the default target in place of end. Example: L0,0,L1,null,L2,1 gives values 0
		// and 1 to L0 and L2, with L1 as default.
		if (cfswitch.caseLabels == null)
			return;

		int nCases = cfswitch.caseLabels.size() / 2;
		int totalCases = nCases;

		// Counts the non-default entries so the arrays are sized exactly.
		for (int i = 0; i < nCases; i++) {
			if (cfswitch.caseLabels.get(i * 2 + 1) == null) {
				end = cfswitch.caseLabels.get(i * 2);
				nCases--;
			}
		}

		int values[] = new int[nCases];
		Object targets[] = new Object[nCases];

		for (int i = 0, j = 0; i < totalCases; i++) {
			Object target = cfswitch.caseLabels.get(2 * i);
			Object value = cfswitch.caseLabels.get(2 * i + 1);

			if (value != null) {
				values[j] = ((Integer)value).intValue();
				targets[j++] = target;
			}
		}
		setSwitchTargets(sw, values, targets, end);

	}

	private Object cfcase(ASTcfcase cfcase) {
		ASTcfswitch cfswitch = cfcase.getSwitch();

		// Every constant of this case shares this label.
		Object label = label();

		// Dynamic switches number cases in emission order, matching the indices stored by
		// dynamicSwitch.
		if (cfcase.getSwitch().isDynamic()) {// handling for dynamic cases
			int caseNumber = cfcase.getSwitch().getDynamicCaseNumber();
			cfswitch.addCaseLabel(label, caseNumber);
			cfcase.getSwitch().setDynamicCaseNumber(caseNumber + 1);
			if (cfcase.isCfcase) {
				block(cfcase.children);
				cfbreak(cfswitch, cfcase);
			}

			return label;
		}

		if (!cfcase.isDefaultcase()) {
			String casePrototype = cfcase.getCasespec();
			ExprNode delimNode = cfcase.getAttrNode("DELIMITERS");
			// The delimiter is evaluated at compile time and defaults to a comma.
			String delimiter = (delimNode != null) ? EvaluateEngine._String(delimNode) : ",";

			// A tag case lists several constants, so value="a,b" registers "a" and "b" at the same
			// label; script cases and empty specs are registered whole.
			if (cfcase.isCfcase && casePrototype.length() > 0) {

				StringTokenizer cases = new StringTokenizer(casePrototype, delimiter);

				while (cases.hasMoreElements()) {
					try {
						Object caseSpec = cfcase.normalizedConstant(cases.nextToken());
						// The translation context returns the int index for the constant within
						// this switch's table.
						Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(), caseSpec, cfcase);
						cfswitch.addCaseLabel(label, caseInt);
					} catch (NoSuchElementException ex) {
						throw new CompilerInternalException(cases);
					}
				}
			} else {
				Object caseSpec = cfcase.normalizedConstant(casePrototype);
				Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(), caseSpec, cfcase);
				cfswitch.addCaseLabel(label, caseInt);
			}

		} else {
			// A second default case in one switch is rejected.
			if (cfswitch.emittedDefault) {
				throw new ASTcfswitch.DuplicateDefaultCaseException();
			}

			cfswitch.addCaseLabel(label, null);
			cfswitch.emittedDefault = true;
		}

		// Tag cases emit their body and an implicit break; script cases emit only the label
		// because their statements follow as sibling nodes.
		if (cfcase.isCfcase) {
			block(cfcase.children);
			cfbreak(cfswitch, cfcase);
		}

		return label;
	}

	private Object cftry(ASTcftry cftry) {
		// Catch variables are bound on a holder built from the page context and unbound in the
		// finally subroutine.
		final Object cfcatchVar = createLocal(TransientVariableHolderClass);
		Object label = newinstance(TransientVariableHolderClass);
		load(pageVar);
		getfield(pageContext);
		invokespecial(newTransientVariableHolder);
		store(cfcatchVar);

		// Every return or break inside the try calls the finally subroutine.
		cftry.hasFinally = true;

		Object tryStart = null;
        Object sw = null;
        
        Object tryCatchEnd = null;
        Object tryEndJmp = null;
        Object abortVarLbl = null;
        Object exVarLbl = null;
        
        // A script try with an empty body emits no body, leaving tryStart null so no catch
        // handlers are generated.
        if(!cftry.isCFScript() || (cftry.isCFScript() && cftry.children[0].children != null)) {
        	tryStart = block(cftry.children);
        }
        
        // add finally of the try
        Object emptytryStart = jsr(null);
        // The normal path calls the finally subroutine and then jumps over the handlers.
        cftry.addFinally(emptytryStart);
        
        Object tryEnd = jmp(null); // jump over the catch blocks
        cftry.addBreak(tryEnd); // finally chunk gets attached
        // to the end of the try node

        if (tryStart != null && cftry.catchBlocks.size() != 0) {
        	// Catch abort exceptions and rethrow them.
        	Object abortVar = createLocal(AbortExceptionClass);
        	// Emitted only when the try produced code and has catch blocks: an AbortException is
        	// stored and rethrown unchanged.
        	abortVarLbl = store(abortVar);
        	load(abortVar);
        	athrow();

        	// The default handler for exception table entries.
        	Object exVar = createLocal(ExceptionClass);
        	// Any other Exception is unwrapped and stored in the named local that cfrethrow reads.
        	exVarLbl = store(exVar);

        	load(exVar);
        	invoke(unwrap);

        	Object unwrappedVar = createLocal(ThrowableClass, cftry.getThrowableName());
        	store(unwrappedVar);

        	// findThrowableTarget matches the unwrapped throwable against a static table of the
        	// catch types and returns the index of the catch block to run.
        	Object catchTypesField = createStringTable(cftry.getCatchTypes());

        	load(unwrappedVar);
        	getstatic(catchTypesField);
        	invoke(findThrowableTarget);
        	sw = tableswitch();

        	int count = cftry.catchBlocks.size();

        	// Each catch binds its variable name to the throwable, runs its body and jumps to a
        	// placeholder patched to the shared finally call.
        	for (int i = 0; i < count; i++) {
        		ASTcfcatch cfcatch = (ASTcfcatch)cftry.catchBlocks.elementAt(i);
        		cftry.addCaseLabel(label(), new Integer(i));

        		load(cfcatchVar);
        		aconst(cfcatch.getVarname());
        		load(unwrappedVar);
        		invokeVoid(tvhBind);

        		block(cfcatch.children);

        		// finally chunk is mirrored on the break target of the catch
        		// node
        		cfcatch.addBreak(jmp(null));
        	}

        	// exVar is on the stack
        	Object defaultCase = load(exVar);

        	// Throwables that match no catch type rethrow the original exception, not the
        	// unwrapped one.
        	cftry.addCaseLabel(defaultCase, null);
        	athrow();
        	
        	// After the shared finally call, tryEndJmp jumps past the finally subroutine.
        	tryCatchEnd = jsr(null);
        	cftry.addFinally(tryCatchEnd);
        	tryEndJmp = jmp(null);
        	
        	for (int i = 0; i < count; i++) { // catch finally blocks
        		ASTcfcatch cfcatch = (ASTcfcatch)cftry.catchBlocks.elementAt(i);
        		patchBreaks(cfcatch, tryCatchEnd);
        	}
        }
        
        // Without catch blocks the current position stands in; it is only used when a tableswitch
        // exists.
        tryCatchEnd = tryCatchEnd != null ? tryCatchEnd : label();
        
        // Catch-all entry: the throwable is stored, finally runs and it is rethrown.
        Object finallyEx = createLocal(ThrowableClass);
        Object finallyExLbl = store(finallyEx);

        Object finallyEnd = jsr(null);
        cftry.addFinally(finallyEnd);
        load(finallyEx);
        athrow();

        // The subroutine stores its return address, unbinds catch variables when there are catch
        // blocks, runs the finally body and returns.
        Object retAddrVar = createLocal(ObjectClass);

        Object finallyStart = store(retAddrVar);

        if (cftry.catchBlocks.size() != 0) {
        	load(cfcatchVar);
        	invokeVoid(tvhUnbind);
        }

        if (cftry.finallyStmt != null) {
        	block(cftry.finallyStmt.children);
        }

        ret(retAddrVar);

        patchFinally(cftry, finallyStart);

        Object lbl = label();

        if (tryEndJmp != null) {
            setTarget(tryEndJmp, lbl);
        }

        // The try's own end jump lands after the finally subroutine.
        patchBreaks(cftry, lbl);

        // For the same range the AbortException entry is added before the Exception entry, so an
        // abort is rethrown rather than dispatched to a catch; both precede the Throwable
        // catch-all.
        if (abortVarLbl != null) {
        	addExceptionHandlers(tryStart, tryEnd, AbortExceptionClass, abortVarLbl, lbl);
        }

        if (exVarLbl != null) {
        	addExceptionHandlers(tryStart, tryEnd, ExceptionClass, exVarLbl, lbl);
        }

        // The catch-all starts at the body, or at the first finally call when the body is empty.
        if (tryStart != null) {
            addExceptionHandlers(tryStart, finallyEnd, ThrowableClass, finallyExLbl, lbl);
        } else {
            addExceptionHandlers(emptytryStart, finallyEnd, ThrowableClass, finallyExLbl, lbl);
        }

        // The null-valued default case label becomes the tableswitch default.
        if (sw != null) {
        	patchCases(cftry, sw, tryCatchEnd);
        }

		return label;
	}

	private Object createStringTable(String[] strings) {
		// An unnamed static String[] field, filled in by code added to the class initializer,
		// returned as the field handle.
		Object field = createField(StringArrayClass, null, 26);
		String oldMethod = setMethod("<clinit>");
		newarray(StringClass, strings);
		putstatic(field);
		setMethod(oldMethod);
		return field;
	}

	private Object cfloop(ASTcfloop cfloop) {
		ExprNode condition = cfloop.getAttrNode("CONDITION");
		ExprNode from = cfloop.getAttrNode("FROM");
		ExprNode list = cfloop.getAttrNode("LIST");
		ExprNode to = cfloop.getAttrNode("TO");
		ExprNode collection = cfloop.getAttrNode("COLLECTION");
		ExprNode array = cfloop.getAttrNode("ARRAY");

		// Attributes are tested in order CONDITION, FROM with TO, LIST, COLLECTION, ARRAY, so a
		// loop given both LIST and ARRAY compiles as a list loop, and FROM without TO falls
		// through to the later tests.
		if (condition != null) {
			return cfloopCondition(condition, cfloop);
		} else if ((from != null) && (to != null)) {
			return cfloopRegular(cfloop, to, from);
		} else if (list != null) {
			return cfloopList(cfloop, list);
		} else if (collection != null) {
			return cfloopCollection(cfloop, collection);
		} else if (array != null) {
			return cfloopArray(array, cfloop);
		} else {
			throw new UnsupportedOperationException("unsupported statement: " + cfloop.getClass());
		}
	}

	// Code generation logic for cfloop of array type
	private Object cfloopArray(ExprNode array, ASTcfloop cfloop) {
		// The array is cast to a List and its size read once before the loop, with a zero-based
		// index stepping by 1.
		final Object arrayVar = createLocal(ListClass);
		Object label = cast(array, ListClass);
		store(arrayVar);
		final Object stepVar = createLocal(intClass);
		iconst(1);
		store(stepVar);
		final Object loopIndexVar = createLocal(intClass);
		iconst(0);
		store(loopIndexVar);
		final Object sizeVar = createLocal(intClass);
		load(arrayVar);
		invoke(size);
		store(sizeVar);
		// ITEM or INDEX is required. With ITEM, INDEX receives the 1-based position; with INDEX
		// only, INDEX receives the element value itself.
		ExprNode index = cfloop.getAttrNode("INDEX");
		ExprNode item = cfloop.getAttrNode("ITEM");
		boolean honorItem = false;
		if (item != null) {
			honorItem = true;
		} else if (index == null) {
			throw new RequiredAttributeException(cfloop.tagName, "ITEM");
		}
		boolean withinStaticBlock = isStaticStatement(cfloop);
		Object itemVariable = null;
		Object indexVariable = null;
		
		// A simple literal name gets a variable bound once before the loop; other names are
		// assigned through dumpSetExpr on each pass.
		if (index != null) {
			indexVariable = createCFloopIndexVariable(index, withinStaticBlock);
		}
		if (item != null) {
			itemVariable = createCFloopIndexVariable(item, withinStaticBlock);
		}
		// The first pass jumps to the bound check, so an empty array runs the body zero times.
		Object loopStart = jmp(null);
		Object loopBody = load(arrayVar);
		load(loopIndexVar);
		invoke(getAt);
		store(valueVar); // store  the  result in value var.i.e arrayname[ind]
		
		if (honorItem) {
			if (itemVariable != null) {
				load(itemVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else {
				dumpSetExpr(item); // sets the ITEM variable to the value in valueVar.
			}

			// The position is index + 1, so the first element reports position 1.
			if (index != null) {
				if (indexVariable != null) {
					load(indexVariable);
					load(loopIndexVar);
					iconst(1);
					add(intClass);
					cast(intClass, ObjectClass);
					invokeVoid(setVar);
				} else {
					// The position is placed in valueVar only for dumpSetExpr and the element
					// restored afterwards, because the null check below reads valueVar.
					Object temp = createLocal(ObjectClass); 
					load(valueVar);  // sets temp = valueVar
					store(temp);

					load(loopIndexVar);
					iconst(1);
					add(intClass);// loopIndexVar + 1, adjusting for 1 based indexing
					cast(intClass, ObjectClass);
	
					store(valueVar); // valueVar = loopindexVar + 1
					dumpSetExpr(index);
					
					load(temp); // valueVar = temp, retains the original valueVar for the rest of the iteration.
					store(valueVar);
				}
			}
		} else {
			if (indexVariable != null) {
				load(indexVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else {
				 dumpSetExpr(index);
			}
		}
		load(valueVar);
		// A null element skips the body but still advances the index.
		Object innerLoopCheck = ifacmpeq(null, null);// if valueVar ==null continue
		// user body of cfloop

		block(cfloop.children);
		setTarget(innerLoopCheck, label());
		// Continues jump here, to the index increment.
		final Object contRet = load(loopIndexVar);
		load(stepVar);
		add(intClass);// loop index + step
		store(loopIndexVar);
		Object loopCheck = load(loopIndexVar);
		load(sizeVar);
		Object ifLabel = ificmplt(loopBody); // if loopindex<array.length continue

		// The line number is attached to the loop's backward branch.
		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifLabel, lineNum);// debug line numbers

		setTarget(loopStart, loopCheck);
		patchContinues(cfloop, contRet);
		patchBreaks(cfloop, label());
		return label;
	}

	private Object cfloopCollection(ASTcfloop cfloop, ExprNode collection) {
		// ITEM is required; the value is checked as a map by _validatingMap, and ITEM receives
		// each entry's key.
		ExprNode item = cfloop.getRequiredAttrNode("ITEM");
		Object iteratorVar = createLocal(IteratorClass);

		Object label = cast(collection, ObjectClass); // for safety this better be a Struct

		invoke(validatingMap);
		invoke(entrySet);

		invoke(iterator);
		store(iteratorVar);

		// The test is at the bottom and entered first, so an empty collection runs zero times;
		// continues jump to that hasNext test.
		Object loopStart = jmp(null);
		Object loopBody = load(iteratorVar);

		invoke(getNext);
		cast(getNext.getReturnType(), MapEntryClass);
		invoke(getKey);
		store(valueVar);

		dumpSetExpr(item);

		block(cfloop.children);

		// Request timeout is checked on every pass.
		checkRequestTimeout("CFLOOP");

		Object loopIf = load(iteratorVar);
		invoke(hasNext);

		Object ifLabel = ifne(loopBody);

		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifLabel, lineNum);

		setTarget(loopStart, loopIf);
		patchContinues(cfloop, loopIf);
		patchBreaks(cfloop, label());

		return label;
	}

	private Object cfloopList(ASTcfloop cfloop, ExprNode list) {
		// Elements are split with java.util.StringTokenizer, so consecutive delimiters yield no
		// empty elements: "a,,b" with INDEX and ITEM gives a at 1 and b at 2.
		ExprNode delimiters = cfloop.getAttrNode("DELIMITERS", ",");
		ExprNode index = cfloop.getAttrNode("INDEX");
		ExprNode item = cfloop.getAttrNode("ITEM");

		Object listVar = createLocal(StringClass);
		Object label = cast(list, StringClass);
		store(listVar);

		Object delimsVar = createLocal(StringClass);
		cast(delimiters, StringClass);
		store(delimsVar);

		Object loopIndexVar = createLocal(intClass);
		iconst(1);
		store(loopIndexVar);

		// ITEM or INDEX is required; with ITEM only, INDEX reports the 1-based position, and with
		// INDEX only, INDEX receives the element.
		boolean honorItem = false;
		if (item != null)
			honorItem = true;
		else if (index == null) {
			throw new RequiredAttributeException(cfloop.tagName, "ITEM");
		}
		Object itemVariable = null;
		Object indexVariable = null;

		boolean withinStaticBlock = isStaticStatement(cfloop);
		
		if (index != null) {

			indexVariable = createCFloopIndexVariable(index, withinStaticBlock);

		}

		if (item != null) {
			itemVariable = createCFloopIndexVariable(item, withinStaticBlock);

		}
		Object tokenizerVar = createLocal(StringTokenizerClass);

		newinstance(StringTokenizerClass);
		load(listVar);
		load(delimsVar);
		invokespecial(newStringTokenizer);
		store(tokenizerVar);

		Object loopStart = jmp(null);
		// The first pass jumps to the hasMoreTokens test, so an empty list runs zero times.
		Object loopBody = load(tokenizerVar);

		invoke(nextToken);
		store(valueVar);

		if (honorItem) {
			/**
			 * When using the ITEM function to expose every element within a
			 * list, we need to bridge the variable to the correct scope to
			 * work
			 */
			if (itemVariable != null) {
				load(itemVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else {
				dumpSetExpr(item);
			}

			if (index != null) {
				/**
				 * When an INDEX attribute has been provided, it exposes the
				 * position of the current element, starting at 1
				 */
				if (indexVariable != null) {
					load(indexVariable);
					load(loopIndexVar);
					cast(intClass, ObjectClass);
					invokeVoid(setVar);
				} else {
					// The position is placed in valueVar only while dumpSetExpr runs, then the
					// element is restored.
					Object temp = createLocal(ObjectClass);
					load(valueVar);
					store(temp);

					load(loopIndexVar);
					cast(intClass, ObjectClass);
					store(valueVar);

					dumpSetExpr(index);

					load(temp);
					store(valueVar);
				}
			}
		} else {
			if (indexVariable != null) {
				load(indexVariable);
				load(valueVar);
				invokeVoid(setVar);
			} else {
				dumpSetExpr(index);
			}
		}

		// The position is incremented before the body, so continues, which jump to the token test,
		// keep counting correctly.
		load(loopIndexVar);
		iconst(1);
		add(intClass);
		store(loopIndexVar);

		block(cfloop.children);
		checkRequestTimeout("CFLOOP");

		Object loopIf = load(tokenizerVar);
		invoke(hasMoreTokens);

		Object ifLabel = ifne(loopBody);

		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifLabel, lineNum);

		setTarget(loopStart, loopIf);
		patchContinues(cfloop, loopIf);
		patchBreaks(cfloop, label());

		return label;
	}

	private Object cfloopRegular(ASTcfloop cfloop, ExprNode to, ExprNode from) {
		// STEP, TO and FROM are converted to doubles in that order, each through the runtime
		// validator unless it is a literal.
		ExprNode step = cfloop.getAttrNode("STEP");
		ExprNode index = cfloop.getRequiredAttrNode("INDEX");

		final Object stepVar = createLocal(doubleClass);
		Object label = this.validateCast(cfloop, "STEP", step, doubleClass);
		store(stepVar);

		final Object toVar = createLocal(doubleClass);
		this.validateCast(cfloop, "TO", to, doubleClass);
		store(toVar);

		final Object indexVar = createLocal(doubleClass);
		this.validateCast(cfloop, "FROM", from, doubleClass);
		store(indexVar);

		// The index variable is set to FROM before the first check.
		load(indexVar);
		cast(doubleClass, ObjectClass);
		store(valueVar);

		Object indexVariable = createCFloopIndexVariable(index, isStaticStatement(cfloop));

		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else {
			dumpSetExpr(index);
		}

		// The first pass jumps to the check, so the body may run zero times.
		Object loopStart = jmp(null);
		Object loopBody = block(cfloop.children);

		// Continues jump here; the sum is duplicated so one copy updates the index and the other
		// is boxed for the loop variable.
		final Object contRet = load(indexVar);
		load(stepVar);
		dadd();
		dup2();
		store(indexVar);

		cast(doubleClass, ObjectClass);
		store(valueVar);

		// The loop variable is updated even after the final failed check, so FROM 1 TO 3 STEP 1
		// sets it to 1, 2, 3 and finally 4, and it reads 4 after the loop.
		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else {
			dumpSetExpr(index);
		}

		checkRequestTimeout("CFLOOP");

		// The loop repeats while _checkCondition(step, index, to) returns nonzero.
		Object loopCheck = load(stepVar);
		load(indexVar);
		load(toVar);
		invoke(checkCondition);
		Object ifLabel = ifne(loopBody);

		setTarget(loopStart, loopCheck);
		patchContinues(cfloop, contRet);
		patchBreaks(cfloop, label());

		int lineNumber = cfloop.getLine();
		if (lineNumber > 0)
			addLineNumber(ifLabel, lineNumber);

		return label;
	}

	private Object cfloopCondition(ExprNode condition, ASTcfloop cfloop) {
		// The condition is a string prepared once at runtime, evaluated against the page before
		// each pass; the first pass jumps to the test and continues jump to it too.
		Object loopCondVar = super.createLocal(ObjectClass);

		Object label = cast(condition, StringClass);
		invoke(prepareCondition);
		store(loopCondVar);

		Object jmpLabel = jmp(null);

		Object bodyLabel = block(cfloop.children);

		checkRequestTimeout("CFLOOP");

		Object testLabel = load(pageVar);
		load(loopCondVar);
		invoke(evaluateCondition);
		Object ifLabel = ifne(bodyLabel);

		int lineNum = cfloop.getLine();
		if (lineNum > 0)
			addLineNumber(ifLabel, lineNum);

		setTarget(jmpLabel, testLabel);
		patchContinues(cfloop, testLabel);
		patchBreaks(cfloop, label());

		return label;
	}
	
	// Set up the variable in the correct scope that will be used for the ITEM or INDEX value in CFLOOP
	private Object createCFloopIndexVariable(ExprNode index, boolean isStatic) {
		// Only a literal name (id 27) without "." or "[" is bound up front, uppercased, so "i"
		// binds "I"; for "x.y" null is returned and callers assign through dumpSetExpr each pass.
		boolean isSimpleLiteral = false;
		String indexName = "";
		if (index.id == 27) {
			indexName = (String) ((ASTliteral) index).tokens.get(0);
			indexName = indexName.toUpperCase();
			isSimpleLiteral = (indexName.indexOf(".") == -1) && (indexName.indexOf('[') == -1);
		}

		Object indexVariable = null;

		if (isSimpleLiteral) {

			if (!isStatic) {
				indexVariable = createLocal(VariableClass);
				load(pageVar);
				aconst(indexName); // simple variable name, no complex
				// Inside a function the local scope is passed along; otherwise null is passed.
				Object localScopeParam = findLocal("__localScope");
				if (localScopeParam != null) {
					load(localScopeParam);
				} else {
					aconst(null); // if we have no localScope (could be a tag only case), just pass null
				}
				invoke(bindPageVariable);
				store(indexVariable);
			} else {
				// Inside a static block the name is bound in the page's static scope field.
				indexVariable = createLocal(VariableClass);
				load(pageVar);
				aconst(indexName);
				getstatic(findField(getStaticScopeVarName()));

				aconst(false);
				aconst(8);
				invoke(bindStaticVariable);
				store(indexVariable);
			}
		}

		return indexVariable;

	}

	private Object validateCast(TagNode cftag, String attrName, ExprNode expr, Class type) {
		// A literal (id 27) is converted directly; any other expression is checked by the runtime
		// validator for the type, and its result cast to the type.
		if (expr.id == 27) {
			return cast(expr, type);
		} else {
			Method validator = attrValidator(type);
			Object label = aconst(cftag.getTagName());
			aconst(attrName);
			cast(expr, validator.getParameterTypes()[2]);
			if (cftag instanceof ASTcftag) {
				aconst(((ASTcftag)cftag).getCalledName());
			}
			else {
				aconst(null);
			}	
			invoke(validator);
			cast(validator.getReturnType(), type);
			return label;
		}
	}

	private void checkRequestTimeout(String tag) {
		// Emits a request timeout check tagged with the given tag name.
		aconst(tag);
		invokeVoid(checkRequestTimeout);
	}

	private Object dumpSetExpr(ExprNode target) {
		// Assigns valueVar to the target: a variable reference goes through the inherited
		// assignStatement, and any other expression is evaluated to a name string and set with
		// SetVariable(name, value).
		if (target instanceof VariableReference) {
			return assignStatement(target);
		} else {
			Object label = load(pageVar);
			cast(target, StringClass);
			load(valueVar);
			invokeVoid(setVariable);
			return label;
		}
	}

	private Object cfforin(final ASTcfscriptStatement statement) {
		final Object label = label();
		final Object iteratorVar = createLocal(IteratorClass);
		// These locals are null-initialized so they are definitely assigned on every path, since
		// the query reset at the end reads queryVar even when no query was iterated.
		aconst(null);
		store(iteratorVar);

		final Object queryVar = createLocal(QueryTableClass);
		aconst(null);
		store(queryVar);

		final Object queryMetaVar = createLocal(QueryTableMetaDataClass);
		aconst(null);
		store(queryMetaVar);
		final ExprNode collection = statement.getExpression("COLLECTION");
		// An IIFE collection has its body emitted before the value is evaluated.
		if (collection != null && collection.isIIFE()) {
			assembleStatement(collection.jjtGetChild(0));
		}
		final Object assembledExpr = createLocal(ObjectClass);
		this.castObject(this.assembleExpr(statement.getExpression("COLLECTION")), ObjectClass, ObjectClass);
		store(assembledExpr);

		load(assembledExpr);

		// Type tests run in order: a String, then an Integer, both split with ListToArray.
		instanceOf(StringClass);
		final Object notStringLabel = ifeq(null);

		load(assembledExpr);

		super.cast(ObjectClass, StringClass);
		invoke(listToArray);

		invoke(listIterator);
		store(iteratorVar);
		final Object listCond = jmp(null);

		final Object objIntStart = load(assembledExpr);
		instanceOf(IntegerClass);
		final Object notIntLabel = ifeq(null);
		load(assembledExpr);
		super.cast(ObjectClass, StringClass);
		invoke(listToArray);
		invoke(listIterator);
		store(iteratorVar);
		jmp(listCond);

		// A non-null Java array is turned into a List through Cast._List.
		final Object objArrStart = load(assembledExpr);
		final Object objNotNull = ifnull(null);
		load(assembledExpr);
		invoke(getClass);
		invoke(isArray);
		final Object notArrayLabel = ifeq(null);
		load(assembledExpr);
		invoke(objectAsList);
		invoke(listIterator);
		store(iteratorVar);

		jmp(listCond);
		// A List is iterated directly.
		final Object arrStart = load(assembledExpr);
		instanceOf(ListClass);
		final Object notListLabel = ifeq(null);
		castObject(load(assembledExpr), ObjectClass, ListClass);
		invoke(listIterator);
		store(iteratorVar);
		jmp(listCond);
		
		// A query iterates its row vector, keeps its metadata for converting rows and resets its
		// row cursor to 0.
		final Object queryCheckStart = load(assembledExpr); // check if type is QueryTable else jump to next
		instanceOf(QueryTableClass);
		final Object notQueryLabel = ifeq(null);
		load(assembledExpr);
		super.cast(ObjectClass, QueryTableClass); 
		store(queryVar); // root variable for query table

		load(queryVar); // get the meta data for the query
		invoke(getQueryMetaData);

		store(queryMetaVar); // variable holding field names of the query
		
		//Code to access the rows in the queryTable. Data Structure: RowVector
		load(queryVar);
		invoke(getRowVector); // get the list of rows inside the queryVar 
		invoke(listIterator);
		store(iteratorVar); 
		
		//Reset the current row count for the query.
		load(queryVar);
		aconst(0);
		invoke(resetRowCountForQuery);
		pop(booleanClass);
		
		jmp(listCond);
		
		// A function value is iterated through UDFMethodIterator.
		final Object udfMethodStart = load(assembledExpr);
		instanceOf(UDFMethodClass);
		final Object udfMethodComp = ifeq(null);
		newinstance(udfMethodIteratorClass);
		castObject(load(assembledExpr), ObjectClass, UDFMethodClass);
		invokespecial(udfMethodIteratorConstructor);
		store(iteratorVar);

		jmp(listCond);

		// A component value gets its iterator from __iteratorForCFC; a null result falls through
		// to the map key set.
		final Object cfcLabel = load(assembledExpr);
		invoke(iteratorForCFC);
		store(iteratorVar);
		load(iteratorVar);
		final Object itrNull = ifnull(null);
		jmp(listCond);

		final Object mapLabel = castObject(load(assembledExpr), ObjectClass, MapClass);
		invoke(keySet);
		invoke(iterator);
		store(iteratorVar);
		// The failing branch of each test is wired to the next test only here, after every test
		// has been emitted.
		setTarget(listCond, label());
		setTarget(notStringLabel, objIntStart);
		setTarget(notIntLabel, objArrStart);
		setTarget(objNotNull, arrStart);
		setTarget(notArrayLabel, arrStart);
		setTarget(notListLabel, queryCheckStart); 
		setTarget(notQueryLabel, udfMethodStart);
		setTarget(udfMethodComp, cfcLabel);
		setTarget(itrNull, mapLabel);

		// The first pass jumps to the hasNext test, so an empty collection runs zero times.
		final Object skipFirst = jmp(null);

		final Object loopBodyStart = load(iteratorVar);
		invoke(getNext);
		store(valueVar);
		load(valueVar);
		// A null element skips the body.
		final Object innerLoopCheck = ifacmpeq(null, null);

		//Code to handle the load for individual rows in the cfIterator
		load(valueVar);
		instanceOf(RowClass);
		// Values that are not query rows skip conversion; a row becomes a struct and the query
		// cursor advances by one.
		Object notRowLabel = ifeq(null);
		load(valueVar);
		load(queryVar);
        invoke(getColumnList);
        load(queryMetaVar);
		invoke(queryRowDataToStruct);
		store(valueVar);
		load(queryVar);
		aconst(1);
		invoke(incrementCurrentRowCountRelatively);
		pop(booleanClass);

		Node itrNode = statement.getNode("ITERATOR");
		Object labelSet;
		// A variable declaration is unwrapped to its target; a destructuring target receives the
		// value through handle, and anything else through assignStatement.
		if (itrNode instanceof ASTvariableDefinition) {
			itrNode = itrNode.children[0];
		}
		if (itrNode instanceof ASTDestructring) {
			labelSet = load(valueVar);
			((ASTDestructring)itrNode).handle(null, this);
		} else {
			labelSet = assignStatement((ExprNode)itrNode);
		}
		block(statement.children);
		setTarget(innerLoopCheck, label());	
		final Object loopCheck = load(iteratorVar);
		invoke(hasNext);
		ifne(loopBodyStart);
		setTarget(notRowLabel, labelSet);
		
		setTarget(skipFirst, loopCheck);
		patchContinues(statement, loopCheck);
		patchBreaks(statement, label());
		// Normal exit and breaks reach this jump, which patchFinally points at the reset code just
		// after it.
		statement.addFinally(jmp(null));
		final Object finallyLabel = label();
		
		load(queryVar);
		// The row cursor is reset to 0 only when a query was iterated.
		final Object resetQueryLabel = ifacmpeq(null, null);
		load(queryVar);
		aconst(0);
		invoke(resetRowCountForQuery);
		pop(booleanClass);
		setTarget(resetQueryLabel, label());
		
		patchFinally(statement,finallyLabel);
		
		return label;
	}

	private Object cffor(final ASTcfscriptStatement statement) {

		StatementNode init = statement.getStatement("INIT");
		ExprNode test = statement.getExpression("TEST");
		StatementNode fin = statement.getStatement("FINAL");

		// Layout: init, a jump to the test, the body, the final step, then the test jumping back
		// to the body; continues go to the final step.
		Object label = init != null ? assembleStatement(init) : label();
		Object testJump = jmp(null);

		Object bodyStart = block(statement.children);

		Object finalStart = fin != null ? assembleStatement(fin) : label();

		Object testStart = loopTest(test, bodyStart);

		setTarget(testJump, testStart);

		patchContinues(statement, finalStart);
		patchBreaks(statement, label());

		return label;
	}

	private Object loopTest(ExprNode test, Object target) {
		Object label;
		if (test != null) {
			// Comparisons between two primitive operands are emitted inline on doubles and jump to
			// the target when true: 218 less than, 219 at most, 220 greater than, 221 at least,
			// 222 and 239 equal, 223 and 240 not equal.
			switch (test.id) {
			case 218:
			case 219:
			case 220:
			case 221:
			case 222:
			case 223:
			case 239:
			case 240: {
				ExprNode lhs = test.subexpr(0);
				ExprNode rhs = test.subexpr(1);

				// both operands primitive: compare them as doubles directly
				if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
					label = cast(lhs, doubleClass);
					cast(rhs, doubleClass);
					switch (test.id) {
					case 218:
						dcmpl();
						iflt(target);
						break;
					case 219:
						dcmpl();
						ifle(target);
						break;
					case 220:
						dcmpg();
						ifgt(target);
						break;
					case 221:
						dcmpg();
						ifge(target);
						break;
					case 222:
					case 239:
						dcmpl();
						ifeq(target);
						break;
					case 223:
					case 240:
						dcmpl();
						ifne(target);
						break;
					}
					return label;
				}
				// Non-primitive operands leave the switch and use the general boolean path below.
				break;
			}
			}
			label = cast(test, booleanClass);
			ifne(target);
		} else {
			// With no test the jump back is unconditional.
			label = jmp(target);
		}

		return label;
	}

	private Object cfwhile(final ASTcfscriptStatement statement) {
		// The loop is entered through a jump to the bottom test, and that jump's label is
		// returned, so line numbers attach to it; continues go to the test.
		Object label = jmp(null);

		Object bodyStart = block(statement.children);

		Object testStart = loopTest(statement.getExpression("TEST"), bodyStart);

		setTarget(label, testStart);
		patchContinues(statement, testStart);
		patchBreaks(statement, label());

		return label;
	}

	private Object cfdowhile(final ASTcfscriptStatement statement) {
		// The body runs first and the test jumps back to it; continues go to the test.
		Object label = block(statement.children);
		Object testStart = loopTest(statement.getExpression("TEST"), label);

		patchContinues(statement, testStart);
		patchBreaks(statement, label());

		return label;
	}

	private Object cfif(final ASTcfscriptStatement statement) {

		Object skipThen = null;

		ExprNode predicate = statement.getExpression("PREDICATE");
		Object label;
		// Primitive comparisons branch on the inverse condition to skip the then-part: for 218
		// (less than) dcmpl then ifge skips when lhs >= rhs.
		switch (predicate.id) {
		case 218:
		case 219:
		case 220:
		case 221:
		case 222:
		case 223:
		case 239:
		case 240: {

			ExprNode lhs = predicate.subexpr(0);
			ExprNode rhs = predicate.subexpr(1);

			// non-primitive comparisons are always going to
			// need to end up using the libraries.
			if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
				label = cast(lhs, doubleClass);
				cast(rhs, doubleClass);
				switch (predicate.id) {
				case 218:
					dcmpl();
					skipThen = ifge(null);
					break;
				case 219:
					dcmpl();
					skipThen = ifgt(null);
					break;
				case 220:
					dcmpg();
					skipThen = ifle(null);
					break;
				case 221:
					dcmpg();
					skipThen = iflt(null);
					break;
				case 222:
				case 239:
					dcmpl();
					skipThen = ifne(null);
					break;
				case 223:
				case 240:
					dcmpl();
					skipThen = ifeq(null);
					break;
				}
				break;
			}
		}
		// A comparison with a non-primitive operand falls into this case, since its case has no
		// break after the primitive check.
		default:
			label = cast(predicate, booleanClass);
			skipThen = ifeq(null);
			break;
		}

		block(statement.children);

		// With an else part the then-part ends with a jump over it, and the skip branch goes to
		// the else code; otherwise the skip branch goes to the end.
		StatementNode s = statement.getStatement("ELSE");
		if (s != null) {
			Object thenEnd = jmp(null);

			Object elseStart = assembleStatement(s);

			setTarget(skipThen, elseStart);
			setTarget(thenEnd, label());
		} else {
			setTarget(skipThen, label());
		}

		return label;
	}

	private Object cfcontinue(StatementNode cfcontinue) {
		// Finds the loop to continue, moving out of a script block nested in a loop, runs the
		// finally code between, and records a jump patched later by the loop.
		StatementNode loop = cfcontinue.getEnclosingStatement();
		if (loop != null && loop instanceof ASTcfscript) {
			if (hasParentLoop(loop)) {
				loop = loop.getEnclosingStatement();
			}
		}
		Object label = doFinallyforContinue(loop, cfcontinue);
		loop.addContinueLabel(jmp(null));
		return label;
	}

	private boolean hasParentLoop(StatementNode origin) {
		// True when the node or an enclosing statement is a cfloop or a script for, while,
		// do-while or for-in (types 5, 6, 7 and 10); an exception during the walk counts as false.
		StatementNode node = origin;
		while (node != null) {
			if (node instanceof ASTcfloop)
				return true;
			if (node instanceof ASTcfscriptStatement) {
				switch (((ASTcfscriptStatement)node).getStatementType()) {
				case 5:
				case 6:
				case 7:
				case 10:
					return true;
				}
			}
			try {
				node = node.getEnclosingStatement();// can throw some odd exception
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	protected void patchBreaks(StatementNode statement, Object breakTarget) {
		// Every jump recorded with addBreak on the node is pointed at the target; a node without
		// breaks is left alone.
		int count = (statement.breakLabels == null ? 0 : statement.breakLabels.size());

		for (int i = 0; i < count; i++) {
			setTarget(statement.breakLabels.get(i), breakTarget);
		}
	}

	protected void patchContinues(StatementNode statement, Object continueTarget) {
		// Every jump recorded with addContinueLabel on the node is pointed at the target.
		int count = (statement.continueLabels == null ? 0 : statement.continueLabels.size());

		for (int i = 0; i < count; i++) {
			setTarget(statement.continueLabels.get(i), continueTarget);
		}
	}

	/**
	 * Produces a label at the beginning of the emitted code. In some cases this
	 * will mean emitting contributed data from multiple nodes.
	 */
	private Object pcdata(ASTpcdata pcdata, boolean emitWhitespace) {
		// A node without text yields only a label.
		if (pcdata.buffer == null)
			return label();

		Object label = null;

		// Overflow chunks are written first and in order, then the main buffer; the label is the
		// first one emitted.
		int count = (pcdata.overflowData == null ? 0 : pcdata.overflowData.size());

		for (int i = 0; i < count; i++) {
			Object l1 = emitText(pcdata.overflowData.elementAt(i).toString(), false);
			label = (label == null ? l1 : label);
		}

		boolean isJava = false;
		// Java code nodes run through javarun and the method returns its result at once, so no
		// code after them in the same method is reached.
		if (pcdata.isJavaCode) {
			// support nested loading of java
			label = load(pageVar);
			aconst(pcdata.buffer.toString());

			List<String> args = pcdata.javaArgs;
			newarray(ObjectClass, args.toArray(new String[args.size()]));
			invoke(javarun);
			areturn();
			return label;
		} else {
			// The parent is the tag body and the grandparent the tag, so text inside a cfjava body
			// uses writeJavaBodyContent.
			if (pcdata.jjtGetParent() != null && pcdata.jjtGetParent().jjtGetParent() != null) {
				Node parent = pcdata.jjtGetParent().jjtGetParent();
				if (parent instanceof ASTcftag && ((ASTcftag)parent).getTagName() != null) {
					isJava = ((ASTcftag)parent).getTagName().equalsIgnoreCase("cfjava");
				}
			}
			Object l1 = emitText(pcdata.buffer.toString(), isJava);
			label = (label == null ? l1 : label);
		}
		return label;
	}

	private Object emitText(String text, boolean isJava) {
		// Whitespace-only text is written only if the runtime whitespace setting is off, the text
		// has no line break, a listed tag body or writeoutput is being assembled, output just
		// happened, or a function is being assembled; otherwise it is dropped. The setting is read
		// at compile time.
		if (ASTpcdata.isWhitespace(text)) {
			RuntimeService runtimeService = null;
			try {
				// Without a runtime service the setting counts as on.
				runtimeService = ServiceFactory.getRuntimeService();
			} catch (ServiceFactory.ServiceNotAvailableException e) {}
			boolean emitWhitespace = false;
			if (runtimeService != null) {
				emitWhitespace = !runtimeService.getWhitespace();
			}
			
			// whitespace without any line break is always emitted
			if(!text.contains("\n") && !text.contains("\r") && text.trim().length() == 0){
				// Spaces or tabs without a line break, such as "   ", are always written, while
				// "\n  " can be dropped.
				emitWhitespace = true;
			}

			if (emitWhitespace || skipWhiteSpaceOptimization > 0 || processedCFOutPutTag || processedCFOutPutTagEarlier || this instanceof FunctionAssembler) { // FunctionAssembler instance is check for handling cfoutput optimization within function.
				Object label = load(pageVar);
				load(outVar);
				aconst(text);
				invokeVoid(writeSpace);
				// After one write the earlier-output flag is cleared.
				processedCFOutPutTagEarlier = false;// set it back to false so that whitespace is not allowed after a cfoutput again
				return label;
			}

			return label();
		}

		// Ordinary text is written directly to the current writer.
		if (!isJava) {
			Object label = load(outVar);
			aconst(text);
			invokeVoid(write);
			return label;
		}

		Object label = load(pageVar);
		load(outVar);
		aconst(text);
		invokeVoid(writeJavaBodyContent);
		return label;
	}

	// [attrName, attrXvalue, attrName, attrXvalue, ... ]
	ArrayList beginAttrMetadata(ASTexprlist attrList) {
		// Returns a flat list of name, value, name, value for attributes with constant values; a
		// non-constant attribute is skipped whole, and a missing or non-expression value gives "".
		ArrayList attrData = new ArrayList();
		if ((attrList != null) && (attrList.children != null)) {
			for (int i = 0; i < attrList.children.length; i++) {
				ASTtagAttribute n = (ASTtagAttribute)attrList.children[i];
				if (n != null) {
					try {
						String name = n.getName();
						String value = "";
						try {
							Node valueNode = n.getValueNode();
							if (valueNode instanceof ExprNode) {
								value = EvaluateEngine._String((ExprNode)valueNode);
							}
						} catch (NullPointerException npe) {
							value = "";
						}
						attrData.add(name);
						attrData.add(value);
					} catch (NonConstantExpressionException e) {
						continue;
					}
				}
			}
		}

		return attrData;
	}

	void attrGetter(Map attrMap, String name) {
		// Generates a public method get<Name> returning the attribute's compile-time string value.
		Object attrValueObj = attrMap.get(name);
		if (attrValueObj != null && attrValueObj instanceof ExprNode) {
			ExprNode node = (ExprNode)attrValueObj;
			String value = EvaluateEngine._String(node);
			// For Implements and Extends, entries other than CFCs go to getOtherImplementations or
			// getOtherExtends and the getter keeps only the CFC entries; with no CFC entries no
			// getter is generated.
			if (name.equals("Implements") || name.equals("Extends")) {
				/*
				 * If the cfc has any non cfc implementations defined then we add that method also.
				 */
				String oMethodName = (name.equals("Implements") ? "getOtherImplementations" : "getOtherExtends");
				String newvalue = callOtherImplementationMethod(oMethodName, value);
				if (newvalue == null)
					return;
				else
					value = newvalue;

			}
			// Start getAttributeName method
			String methodName = "get" + name;

			startMethod(methodName, new Class[0], new String[0], StringClass, 17);
			setMethod(methodName);

			aconst(value);
			areturn();
		}
	}

	private String callOtherImplementationMethod(String oMethodName, String value) {
		// ImplementationUtil groups the entries by key; every group except "cfc" is joined with
		// commas into the generated method's return value.
		Map<String, List<String>> implementations = ImplementationUtil.extractOtherImplementations(value, true);
		String otherImplementation = String.join(",", implementations.entrySet().stream()
														.filter(e -> !e.getKey().equals("cfc"))
														.map(Map.Entry::getValue)
														.flatMap(Collection::stream)
														.collect(Collectors.toList()));
		if(!otherImplementation.isEmpty()) {
			startMethod(oMethodName, new Class[0], new String[0], StringClass, 17);
			setMethod(oMethodName);
			aconst(otherImplementation);
			areturn();
		}
		
		// Returns the CFC entries joined with commas, or null when there are none.
		if (implementations.get("cfc") != null && !implementations.get("cfc").isEmpty())
			return String.join(",", implementations.get("cfc"));

		return null;
	}

    private Object setArguments(TagNode cftag, ExprNode valNode, String attrName, Object tagVar, boolean validate) {
        // Emits tag._setArguments(name, value as Object, validate).
        Object label = load(tagVar);
        aconst(attrName);
        cast(valNode, ObjectClass);
        aconst(validate ? Boolean.TRUE : Boolean.FALSE);
        invokeVoid(setArguments);

        return label;
    }

    private Object setExplicitAttrInAttrColl(ExprNode valNode, String attrName, Object tagVar, boolean isAttrCollStructPresent) {
    
	// Returns null without emitting anything when no struct attributecollection is present.
	if (isAttrCollStructPresent) { // record the explicitly set attribute so it is reflected in the attribute collection
                    Object label = load(tagVar);
                    aconst(attrName);
                    cast(valNode, ObjectClass);
                    invokeVoid(setExplicitAttrInAttrColl);
        
                    return label;
            }
	    return null;
    }

    private boolean isAttributeCollectionGeneric(TagNode cftag) {
	
    
            // True when an attributecollection is given, the tag has a name, its class is not a
            // ModuleTag, and the name is a built-in tag or the name after its first two characters
            // is found in the tag library.
            ExprNode valNode = cftag.getAttrNode("attributecollection");
        
            if (valNode != null) {
                String tagName = cftag.getTagName();
                if (tagName != null) {
        		if ( (cftag.tagClass == null || !ModuleTag.class.isAssignableFrom(cftag.tagClass) ) && 
        			(CFMLTagLibrary.isCFTag(tagName) || 
        			    (tagName.length() > 2 && NeoTranslator.getCftaglibInfo().getTag(tagName.substring(2)) != null))) {
    			
    			return true;
                    }
                }
            }

            return false;
    }

	public void declareImports() {
		String path = tc.getImportPath();

		// An empty or null import path emits nothing; otherwise the page binds it through
		// bindImportPath.
		if (path != null && path.length() > 0) {
			load(pageVar);
			aconst(path);
			invoke(bindImportPath);
		}
	}
}
