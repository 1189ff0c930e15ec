/*
 * Generates one JVM class for a single CFML function and stores its bytecode in the caller's map
 * under the class name. The class extends the closure or UDF base class. assemble() runs
 * function(), which implements runFunction. That method binds ARGUMENTS and THIS in the local
 * scope, declares the function's local variables and then compiles the body. After that,
 * functionMetaData() adds the getParamList, getName and getMetaData methods and a static
 * initializer. function() sets the shared JVM local handles (localScopeParam, argumentsParam,
 * functionVar, pageVar, outVar). The statement and variable emitters below read those handles, so
 * they only work while function() is emitting the body.
 */
package coldfusion.compiler;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.UndefinedStaticVariableException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Compiles CFML functions into bytecode
*/
public class FunctionAssembler extends StmtAssembler {

	// coldfusion.runtime.LocalScope methods
	static final Class LocalScopeClass = LocalScope.class;

	/**
	 * Serves as the parameter type of the Key overload of bindInternal and as the owner of the
	 * THIS and ARGUMENTS constants.
	 */
	static final Class keyClass = Key.class;

	static final Method bindInternalValue = getInstanceMethod(LocalScopeClass, "bindInternal", new Class[] {StringClass, ObjectClass});
	/**
	 * Used in function() to bind ARGUMENTS and THIS. The emitted code stores the value this call
	 * returns into a Variable-typed JVM local.
	 */
	static final Method bindInternalKeyValue = getInstanceMethod(LocalScopeClass, "bindInternal", new Class[] {keyClass, ObjectClass});

	/**
	 * These name-only forms declare var-scoped locals in function(). The _Final variant is chosen
	 * when the name appears in the function's final-variable map.
	 */
	static final Method bindInternal = getInstanceMethod(LocalScopeClass, "bindInternal", new Class[] {StringClass});
	static final Method bindInternalFinal = getInstanceMethod(LocalScopeClass, "bindInternal_Final", new Class[] {StringClass});

	static final Method localBindValue = getInstanceMethod(LocalScopeClass, "bind", new Class[] {StringClass, ObjectClass});
	/**
	 * paramDef uses this to put each validated parameter Variable into the local scope.
	 */
	static final Method localPutVariable = getInstanceMethod(LocalScopeClass, "putVariable", new Class[] {VariableClass});

	// coldfusion.runtime.UDF methods
	private static final Method getStaticScope = getDeclaredMethod(UDFMethodClass, "getStaticScope", new Class[] {});
	/**
	 * function() implements this method. Its four parameters are given the JVM local names
	 * "__localScope", "instance", "parentPage" and "__arguments", in that order.
	 */
	static Method runFunction = getDeclaredMethod(UDFMethodClass, "runFunction", new Class[] {LocalScopeClass, ObjectClass, CFPageClass, ArgumentCollectionClass});
	static Method getParamList = getDeclaredMethod(UDFMethodClass, "getParamList", new Class[] {});
	static Method getName = getDeclaredMethod(UDFMethodClass, "getName", new Class[] {});
	/**
	 * function() emits a call to this, passing the function name, in place of the body when the
	 * function has a client-script parent.
	 */
	static Method throwUnsupportedException = getStaticMethod(UDFMethodClass, "throwUnSupportedException", new Class[] {StringClass});

	/**
	 * THIS and ARGUMENTS are loaded with getstatic as the keys for bindInternal in the generated
	 * code.
	 */
	static Field THIS = getStaticField(keyClass, "THIS");
	static Field ARGUMENTS = getStaticField(keyClass, "ARGUMENTS");

	/**
	 * The function AST node that is being compiled. Every emitter in this class reads it.
	 */
	private ASTfunctionDefinition function;

	/**
	 * Formed as the page class name plus "$func" plus the codegen name, so page class P and
	 * function foo give "P$funcfoo". argumentDefStmt rebuilds the same pattern to instantiate a
	 * closure class.
	 */
	private final String className;

	/**
	 * These are JVM local handles assigned in function(). They stay null until runFunction is
	 * being emitted.
	 */
	Object localScopeParam;
	Object argumentsParam;
	Object functionVar;

	/**
	 * Only records state here. No bytecode is produced until assemble() is called.
	 */
	public FunctionAssembler(NeoTranslationContext tc, ASTfunctionDefinition function) {
		this.tc = tc;
		this.function = function;
		this.className = tc.getClassName() + "$func" + function.getCodeGenName();
	}

	String getClassName() {
		return className;
	}

	/**
	 * Compiles as a regular, non-interface function.
	 */
	void assemble(Map classes) throws IOException {
		assemble(classes, false);
	}

	/** Returns true if the interface method has default attribute set to true, otherwise returns false.
	 */
	private boolean isInterfaceDefaultFunction() {
		// Returns true only when an ASTtagAttribute in the attribute list has a "default" value
		// that is a literal whose first token is "true", ignoring case. For example,
		// default="TRUE" gives true. A null list, null children, an empty token list or any other
		// value gives false.
		boolean isDefault = false;

		ASTexprlist exprList = this.function.attrList;

		if (exprList != null) {
			Node[] nodeAr = exprList.children;

			if (nodeAr != null) {
				for (Node node : nodeAr) {
					if (node instanceof ASTtagAttribute) {
						ASTtagAttribute astTagAttr = (ASTtagAttribute) node;

						Node valNode = astTagAttr.getNamedAttribute("default");

						if ((valNode != null) && (valNode instanceof ASTliteral)) {
							ASTliteral literal = (ASTliteral) valNode;

							if (literal != null && literal.tokens != null && literal.tokens.size() > 0 && "true".equalsIgnoreCase((String)literal.tokens.get(0))) {
								isDefault = true;
							}
						}
					}
				}
			}
		}

		return isDefault;
	}

	void assemble(Map classes, boolean isInterface) throws IOException {
		// The codegen name alone decides whether the generated class extends the closure base
		// class or the UDF method base class.
		Class superClass = isUDFClosure(function.getCodeGenName()) ? ClosureClass : UDFMethodClass;
		String pagePath = coldfusion.tools.Compiler.removeAndGetBuildPathIfAdminPage(tc.getPagePath());

		// The class must be started before any implementMethod or createField call adds members to
		// it.
		startClass(className, superClass, new Class[] {}, pagePath);

		// An interface function without default=true gets no runFunction of its own. Only its
		// metadata members are generated.
		if (isInterface) {
			if (isInterfaceDefaultFunction()) {
				function();		// Build code for default interface method
			}

		} else {
			function();		// Build code for a regular method
		}

		// Metadata is emitted on every path, including interface functions that have no body.
		functionMetaData();

		// The finished bytes are keyed by the generated class name. Because this is Map.put, a
		// second function with the same name replaces the first entry.
		classes.put(className, getBytes());
	}

	private Object function() {
		// From here on, emitted instructions go into the body of runFunction.
		implementMethod(runFunction, new String[]{"__localScope", "instance", "parentPage", "__arguments"});

		// "this" is the UDF object itself. It is the receiver for the _validateArg calls and is
		// passed when resolving static variables.
		functionVar =  findLocal("this");
		pageVar = findLocal("parentPage");

		// The inherited statement emitters expect out, value and parent locals to exist, so they
		// are created before any body code.
		outVar = createLocal(JspWriterClass, "out");
		valueVar = createLocal(ObjectClass, "value");
		parentVar = createLocal(TagClass, "parent");

		localScopeParam =  findLocal("__localScope");
		argumentsParam =  findLocal("__arguments");
		Object instanceParam =  findLocal("instance");

		if (tc.staticSupport()) {
			// Each invocation of runFunction fetches the static scope from the UDF and writes it
			// into a private static field. resolveStatic and simpleref later read that field by
			// name.
			Object staticScopeField = createField(StaticScopeClass, getStaticScopeVarName(), 10); // private static
			load(findLocal("this"));
			invoke(getStaticScope);
			putstatic(staticScopeField);
		}

		declareImports();

		// Binds ARGUMENTS in the local scope to the incoming argument collection. The label of
		// this first load becomes the function's start label, and the source line is attached to
		// it.
		Object argumentsVar = createLocal(VariableClass, "ARGUMENTS");
		Object label = load(localScopeParam);
		getstatic(ARGUMENTS);
		load(argumentsParam);
		invoke(bindInternalKeyValue);
		store(argumentsVar);

		// Binds THIS in the local scope to the instance argument, using the same bindInternal
		// overload.
		Object thisVar = createLocal(VariableClass, "THIS");
		load(localScopeParam);
		getstatic(THIS);
		load(instanceParam);
		invoke(bindInternalKeyValue);
		store(thisVar);

		addLineNumber(label, function.getStartToken().beginLine);
		// The map is looked up by the upper-cased function name and then by upper-cased variable
		// names. It is null when the function has no final variables.
		Map functionlocalFinalVars =  (Map)tc.getFunctionFinalVariables().get(function.functionName.image.toUpperCase());

		// Declare local variables within function
		for (Iterator it = function.localVars.keySet().iterator(); it.hasNext();) {
			String name = (String)it.next();
			ASTvariableDefinition vardef = (ASTvariableDefinition)function.localVars.get(name);

			// LOCAL names the local scope itself, so it gets no Variable. assignVar handles
			// assignments to LOCAL separately through mergeToLocal.
			if ("LOCAL".equalsIgnoreCase(vardef.name))
				continue;

			Object var = createLocal(VariableClass, vardef.name);
			// A temporary variable gets a fresh Variable built from its name. Other variables are
			// bound into the local scope through bindInternal, so scope lookups can find them.
			if (vardef.isTemporary()) {
				newinstance(VariableClass);
				aconst(vardef.name);
				invokespecial(newVariableClass);
		    } else {
			    load(localScopeParam);
			    aconst(vardef.name);
			    if (functionlocalFinalVars != null && functionlocalFinalVars.containsKey(name.toUpperCase()))
			    	invoke(bindInternalFinal);
			    else
			    	invoke(bindInternal);
		    }
			store(var);
		}

		// out is taken from the page context's writer, and parent is copied from the page's parent
		// field, for use by the body's tag code.
		load(pageVar);
		getfield(pageContext);
		invoke(getOut);
		store(outVar);

		load(pageVar);
		getfield(pageParent);
		store(parentVar);

		// allowAllProcessing is switched on only while the body is compiled, and switched off
		// again right after.
		if (function.getClientScriptParent() == null) {
			tc.setallowAllProcessing(true);
			block(function.children);
			tc.setallowAllProcessing(false);
		} else {
			aconst(function.functionName.image);
			invoke(throwUnsupportedException);
		}

		// Breaks and continues that target the function itself jump to this end label, which
		// returns null.
		Object end = label();

		patchBreaks(function, end);
		patchContinues(function, end);

		// runFunction returns null when the body falls through to the end without an explicit
		// return.
		aconst(null);
		mreturn(runFunction.getReturnType());

		return label;
	}

	@Override
	Object assembleStatement(Node node) {
		// Handles the node kinds that need function-level treatment. Every other statement goes to
		// the StmtAssembler implementation.
		Object label;
		switch (node.id) {
			case 6: // variable definition
				label = varDefStmt((ASTvariableDefinition)node);
				if (!disableLineFeed)
					addLineNumber(label, node.getLine());
				// After the assignment, cfscript statements nested under a variable definition are
				// compiled through the superclass path.
				int numOfChildren = node.jjtGetNumChildren();
				for (int i = 0; i < numOfChildren; i++) {
					Node child = node.jjtGetChild(i);
					if (child instanceof ASTcfscriptStatement)
						super.assembleStatement(child);
				}
				break;

			case 22: // parameter definition
				label = paramDef((ASTparameterDefinition)node);
				addLineNumber(label, node.getLine());
				break;

			case 23: // cfargument
				label = argumentDefStmt((ASTcfargument)node);
				if (!disableLineFeed)
					addLineNumber(label, node.getLine());
				break;

			// A nested function becomes an assignment of its closure to LOCAL.<name>. The
			// synthetic struct reference is given the node's parent, so it resolves in the same
			// context. For example, an inner function bar is assigned to LOCAL.bar.
			case 18: // nested function definitions
			case 43334:
				ASTfunctionDefinition tempNode = (ASTfunctionDefinition) node;
				Token localToken = Token.newToken(0);
				localToken.image = "LOCAL";
				VariableReference parent = new ASTsimpleVariableReference(localToken);
				ASTstructureReference struct = new ASTstructureReference(new String[] { tempNode.getNameToken().image });
				struct.jjtSetParent(node.jjtGetParent());
				struct.setStem(parent);
				label = assignClosureToStruct(struct, tempNode);
				break;

			default:
				label = super.assembleStatement(node);
				break;
		}
		return label;
	}

	/**
	 * The variable's declaration was already emitted in function(). Here only an initializer is
	 * compiled, as Variable.set with the initializer cast to Object. Without an initializer, an
	 * empty label is returned.
	 */
	private Object varDefStmt(ASTvariableDefinition var) {
		if (var.initializer != null) {
			Object variable = findLocal(var.name);
			Object label = load(variable);
			cast(var.initializer, ObjectClass);
			invokeVoid(variableSet);
			return label;
		} else
			return label();
	}

	/** coldfusion.runtime.Variable methods */
	static Method variableSet = getInstanceMethod(VariableClass, "set", new Class[] {ObjectClass});

	/** coldfusion.runtime.ArgumentCollection methods */
	static Method argumentGet = getInstanceMethod(ArgumentCollectionClass, "get", new Class[] {intClass});
	/**
	 * get returns the positional argument's value, which argumentDefStmt null-checks. getVariable
	 * returns a Variable wrapper, which the validation calls consume.
	 */
	static Method argumentGetVar = getInstanceMethod(ArgumentCollectionClass, "getVariable", new Class[] {intClass});
	static Method argumentPut = getInstanceMethod(ArgumentCollectionClass, "put", new Class[] {ObjectClass, ObjectClass});

	/**
	 * These are the _validateArg overloads. The Variable form is used by paramDef, and the
	 * validator forms are used by generateValidationCode.
	 */
	static Method validateArg = getDeclaredMethod(UDFMethodClass, "_validateArg", new Class[] {StringClass, booleanClass, StringClass, ObjectClass});
	static Method validateArgVar = getDeclaredMethod(UDFMethodClass, "_validateArg", new Class[] {StringClass, booleanClass, StringClass, VariableClass});

	static Method validateArgVarWithValidator = getDeclaredMethod(UDFMethodClass, "_validateArgWithValidator", new Class[] {StringClass, StringClass, VariableClass,CFTYpeValidatorClass, booleanClass });

	static Method validateRequiredArg = getDeclaredMethod(UDFMethodClass, "_validateRequiredArg", new Class[] {StringClass, StringClass, VariableClass,CFTYpeValidatorClass });

	/**
	 * Processes each declared parameter by index. If a child node exists at that index, it is
	 * compiled as a statement. Otherwise the code validates args.getVariable(i) with
	 * required=true, stores it in a local and puts it into the local scope. For example, params
	 * [a,b] with one child compile a from its node and b through the generic path with index 1.
	 * The first emitted label is returned.
	 */
	private Object paramDef(ASTparameterDefinition paramdef) {
		int count = paramdef.params.size();
		if (count > 0) {
			Object label = null;
			for (int i = 0; i < count; i++) {
				if ((paramdef.children != null) && (i < paramdef.children.length)) {
					Object l1 = assembleStatement(paramdef.children[i]);
					if (label == null)
						label = l1;

						if (label == null) {
							System.out.println("null from " + paramdef.children[i]);
							throw new NullPointerException();
						}
				} else {
					String pName = (String) paramdef.params.elementAt(i);
					Object pVar = createLocal(VariableClass, pName);
					load(functionVar);
					aconst(pName);
					zconst(true);
					aconst(null);
					load(argumentsParam);
					iconst(i);
					invoke(argumentGetVar);
					invoke(validateArgVar);
					store(pVar);
					Object l1 = load(localScopeParam);
					load(pVar);
					invoke(localPutVariable);
					if (label == null)
						label = l1;

						if (label == null)
							throw new NullPointerException();
				}
			}

				return label;
		} else
			return label();
	}

	/**
	 * Compiles one cfargument. Default handling comes first, then validation leaves a Variable on
	 * the stack, which is stored into a local named after the parameter.
	 */
	private Object argumentDefStmt(ASTcfargument cfargument) {
		ExprNode defaultNode = cfargument.getAttrNode("default");
		ExprNode typeNode = cfargument.getAttrNode("type");
		ExprNode requiredNode = cfargument.getAttrNode("required");

		// Closure support : needed for function definitions passed as a cfargument
		Object closure = null;
		// A default attribute that does not evaluate to an ExprNode is looked up as a named
		// attribute and treated as a function definition that supplies the default.
		if (defaultNode == null)
			closure = cfargument.getNamedAttribute("default");

		// required and type are evaluated while compiling, so they must be constant expressions.
		boolean required = (requiredNode != null) ? Cast._boolean(EvaluateEngine._String(requiredNode)) : false;
		String type = (typeNode != null) ? EvaluateEngine._String(typeNode) : null;

		Object label = null;
		if ((defaultNode != null) || (closure != null)) {
			label = load(argumentsParam);
			iconst(cfargument.paramIndex);
			invoke(argumentGet);
			// The branch handle returned here is patched by setTarget below to jump past the
			// default-assignment code.
			Object ifstart = ifacmpne(null, null);
			if (closure != null) {
				load(argumentsParam);
				aconst(cfargument.paramName);
				// Uses the same class-name scheme as the constructor, so it refers to the class
				// generated for the default's own function.
				String funcClassName = tc.getClassName() + "$func" + ((ASTcffunction) closure).getCodeGenName();
				newinstance(funcClassName);
				invokespecial(funcClassName, "<init>");
				invokeVoid(argumentPut);
			}
			if (defaultNode != null) {
				// A default expression with no inferred type is typed as Object before it is cast.
				if (defaultNode.getType() == null)
					defaultNode.setType(ObjectClass);
				load(argumentsParam);
				aconst(cfargument.paramName);
				cast(defaultNode, ObjectClass);
				invokeVoid(argumentPut);
			}
			setTarget(ifstart, label());
		}

		Object paramVar = createLocal(VariableClass, cfargument.paramName);

		// cfargument code generator
		generateValidationCode(required, type, cfargument);

		// Stores the Variable returned by whichever validation call generateValidationCode
		// emitted.
		Object l1 = store(paramVar);
		if (label == null)
			label = l1;

			// The returned label is the start of the default check when there is one, and the
			// store otherwise.
			return label;
	}


	/**
	 * Chooses among four call shapes. Each one leaves one value on the stack for the caller to
	 * store. When not required, type "any" needs no validation, so it behaves like no type. When
	 * required, "any" still goes through _validateRequiredArg, with a null validator.
	 */
	private void generateValidationCode(boolean required, String type, ASTcfargument cfargument) {
		boolean isJava = isJavaFunction( cfargument );
		String validator = null;

		// Handle data types
		if (null != type) {

			if (required) {	// Required with data type validation

				initArgumentCodeGen(type, cfargument);


				if (type.equalsIgnoreCase("any")) {
					nullconst();
					invoke(validateRequiredArg);
				} else {
					// The validator string names a static field on CFTypeValidatorFactory, which
					// is loaded with getstatic. An unknown type passes null instead.
					validator =  CFTypeValidatorFactory.getValidatorString(type);
					if ( null != validator )
						getstatic(getStaticField(CFTypeValidatorFactory.class, validator ));
					else
						nullconst();

					invoke(validateRequiredArg);
				}

			} else {
				if (type.equalsIgnoreCase("any")) { // Not required, type="any"
					load(argumentsParam);
					iconst(cfargument.paramIndex);
					invoke(argumentGetVar);

				} else {	// Not required, datatype validation

					initArgumentCodeGen(type, cfargument);

					validator =  CFTypeValidatorFactory.getValidatorString(type);

					if ( null != validator)
						getstatic(getStaticField(CFTypeValidatorFactory.class, validator ));
					else
						nullconst();

					// The Java flag is passed only on the path for optional arguments with a type
					// other than any.
					zconst(isJava);
					invoke(validateArgVarWithValidator);
				}
			}

		} else {
			if (required) {		// No data type, but required
				initArgumentCodeGen(type, cfargument);
				nullconst();
				invoke(validateRequiredArg);
			} else {	//Neither required nor any datatype
				load(argumentsParam);
				iconst(cfargument.paramIndex);
				invoke(argumentGetVar);
			}
		}
	}

	private boolean isJavaFunction( ASTcfargument cfargument)
	{
		// Looks at the cfargument's grandparent node. Only when that node is an ASTcffunction
		// whose literal "type" attribute is "java" (ignoring case) is the result true.
		boolean isJava = false;

		if ( null != cfargument && null != cfargument.jjtGetParent() )
		{
			Node functionNode = cfargument.jjtGetParent().jjtGetParent();

			if ( null != functionNode && functionNode instanceof ASTcffunction )
			{
				ASTexprlist node = ((ASTcffunction)functionNode).attrList;
				if ( null != node )
				{
					List<Node> childs = node.getAllChildren();

					if ( null != childs )
					{
						for (Node child : childs )
						{
							if ( child instanceof ASTtagAttribute )
							{
								ASTtagAttribute tagAtr = (ASTtagAttribute)child;
								String attrName = tagAtr.getName();

								if ( null != attrName && attrName.equalsIgnoreCase("type")  )
								{
									Node typeNode = tagAtr.getValueNode();

									if ( typeNode instanceof ASTliteral )
									{
										ASTliteral literalNode = (ASTliteral)typeNode;

										if ( null != literalNode.tokens )
										{
											String stype = (String)literalNode.tokens.get(0);
											if ( null != stype && stype.equalsIgnoreCase("java") )
											{
												isJava= true;
												return isJava;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return isJava;
	}

	// Steps to code-gen an argumentReference with some default nullconst() values
	public void initArgumentCodeGen(String type, ASTcfargument cfargument)
	{
		// Pushes the receiver, the parameter name, the type and the argument Variable. The caller
		// must then push the validator and, for the optional form, the Java flag before invoking.
		load(functionVar);
		aconst(cfargument.paramName);
		aconst(type);
		load(argumentsParam);
		iconst(cfargument.paramIndex);
		invoke(argumentGetVar);
	}

	/**
	 * Implements getParamList (an empty array when there is no parameter definition), getName and
	 * getMetaData. The value getMetaData returns is a static final field that is filled in by the
	 * static initializer built below.
	 */
	private void functionMetaData() {
		String name = function.functionName.image;
		implementMethod(getParamList, new String[] {});
		ASTparameterDefinition astParamDef = function.getParameterdefinition();
		Object[] paramArray = (astParamDef == null) ? new String[0] : astParamDef.params.toArray();

		newarray(StringClass, paramArray);
		areturn();

		implementMethod(getName, new String[] {});
		aconst(name);
		areturn();

		Object metaDataField = createField(ObjectClass, "metaData", 24); // static final
		implementMethod(getMetaData, new String[] {});
		getstatic(metaDataField);
		areturn();

		// Only ASTcffunction nodes get getAccess and the ReturnType, Roles and Output getters.
		if (function instanceof ASTcffunction) {
			ASTcffunction cffunction = (ASTcffunction) function;
			createAccessor(cffunction.attrMap);
			attrGetter(cffunction.attrMap, "ReturnType");
			attrGetter(cffunction.attrMap, "Roles");
			attrGetter(cffunction.attrMap, "Output");
		}

		// Emission switches into the static initializer to build the metadata object. The previous
		// method is restored at the end.
		String oldMethod = setMethod("<clinit>");

		newinstance(AttributeCollectionClass);
		ArrayList attrData = beginAttrMetadata(function.attrList);
		// A Name entry is added here only when there is no attribute list or the function is an
		// anonymous closure.
		if (function.attrList == null || function.isAnonymousClosure()) {
			attrData.add("Name");
			attrData.add(name);
		}

		ASTparameterDefinition paramDef = function.getParameterdefinition();
		// Parameters holds one AttributeCollection per argument. When the parameter definition has
		// no children, each name becomes Name/Required "true". For example, f(a,b) gives
		// {Name:a,Required:true} and {Name:b,Required:true}.
		attrData.add("Parameters");
		ArrayList paramData = new ArrayList();
		boolean first = true;
		if (paramDef != null) {
			if (paramDef.children != null) {
				for (int i = 0; i < paramDef.children.length; i++) {
					if (first)
						first = false;
					ASTcfargument cfargument = (ASTcfargument) paramDef.children[i];
					paramData.add(new AttributeCollection(cfargumentMetadata(cfargument).toArray()));
				}
			} else {
				// Non CFML functions do not have a children list, so we just create one
				// with the attributes taken from the param list
				int count = paramDef.params.size();
				for (int i = 0; i < count; i++) {
					String paramName = paramDef.params.get(i).toString();
					paramData.add(new AttributeCollection(new Object[] { "Name", paramName, "Required", "true" } ));
				}
			}
		}
		attrData.add(paramData.toArray());
		newarray(ObjectClass, attrData.toArray());
		invokespecial(newAttributeCollection);
		putstatic(metaDataField);
		setMethod(oldMethod);
	}

	/**
	 * Emits a public final getAccess() returning an int only when Access is an ExprNode. For
	 * example, "remote" returns 3, "package" returns 2, "private" returns 1, and any other value
	 * returns 0.
	 */
	private void createAccessor(FastHashtable attrMap) {
		Object attrValueObj = attrMap.get("Access");
		if (attrValueObj != null && attrValueObj instanceof ExprNode) {
			// It is an ExprNode in case of CFScript and String in case of CFML
			ExprNode node = (ExprNode) attrValueObj;
			String value = EvaluateEngine._String(node);
			int accessor = 0; // public
			if (value.equalsIgnoreCase("private")) {
				accessor = 1;
			} else if (value.equalsIgnoreCase("package")) {
				accessor = 2;
			} else if (value.equalsIgnoreCase("remote")) {
				accessor = 3;
			}
			String methodName = "getAccess";
			startMethod(methodName, new Class[] {}, new String[] {}, intClass, 17); // public final
			setMethod(methodName);
			iconst(accessor);
			ireturn();
		}
	}

	/**
	 * Builds a flat list of alternating attribute names and values. A null expression yields "",
	 * and an expression that cannot be evaluated while compiling yields "[runtime expression]".
	 */
	ArrayList cfargumentMetadata(ASTcfargument cfargument) {
		ArrayList argData = new ArrayList();
		Enumeration i = cfargument.getAttrNames();
		while (i.hasMoreElements()) {
			String name = (String) i.nextElement();
			argData.add(name);
			ExprNode expr = cfargument.getAttrNode(name);
			try {
				String value = "";
				if (expr != null)
					value = EvaluateEngine._String(expr);
				argData.add(value);
			} catch (NeoException | NonConstantExpressionException ex) {
				argData.add("[runtime expression]");
			}
		}
		return argData;
	}

	/**
	 * For truly static references, this emits the static lookup plus the scalarizing call and
	 * returns its label. It returns null otherwise, so the caller falls back to other resolution.
	 */
	private Object getStaticVars(ASTsimpleVariableReference var) {
		if (var.isTruelyStatic()) {
			Object label = load(pageVar);
			resolveStatic(var, null);
			if (var.isLeafReference) {
				callAutoscalarizeVar(var);
			} else {
				callAutoscalarizeVarNonLeafRef(var);
			}
			return label;
		}
		return null;
	}

	@Override
	Object get(ASTsimpleVariableReference var) {
		if (var.referenceNeedsSymTabSupport(this)) {
			Object staticVar = getStaticVars(var);
			if (staticVar != null) {
				return staticVar;
			}
			checkNonStaticAccess(var);
			return super.get(var);
		}

		String varReference = var.getCodegenVariableName();

		Object staticVar = getStaticVars(var);
		if (staticVar != null) {
			return staticVar;
		}

		Object varLocal = findLocal(varReference);

		if (var.isLeafReference) {

			Object label = load(pageVar);
			load(varLocal);

			// Elvis internal variables read the value out of the Variable directly, instead of
			// through the scalarizing call.
			if (var.isElvisInternalVar) {
				invoke(getValueOfVar);
				invoke(getScalarObject);
			} else {
				callAutoscalarizeVar(var);
			}

			return label;

		} else {
			Object label = load(pageVar);
			load(varLocal);
			callAutoscalarizeVarNonLeafRef(var);
			return label;
		}
	}

	/**
	 * Inside a static function, any name other than a parameter, LOCAL or static fails the compile
	 * with UndefinedStaticVariableException.
	 */
	private void checkNonStaticAccess(ASTsimpleVariableReference var) {
		if (isStaticMethodVar(var)) {
			if (!"LOCAL".equalsIgnoreCase(var.getCodegenVariableName()) &&
					!"static".equalsIgnoreCase(var.getCodegenVariableName())) {
				throw new UndefinedStaticVariableException(var.getCodegenVariableName(), "It must be a static or local/var scoped variable.");
			}
		}
	}

	// Static Variables Support
	private boolean resolveStatic(ASTsimpleVariableReference var, Object varField) {
		// Returns true when a static Variable lookup was emitted, and false when the reference is
		// not static, in which case nothing is emitted.
		if (var.isStaticAccessor()) {
			resolveStaticAccessorVariable(var);
		} else if (var.isStatic()) {
			load(pageVar);
			getstatic(findField(getStaticScopeVarName()));
			if (varField != null) {
				getstatic(varField);
			} else {
				aconst(var.getCodegenVariableName());
			}
			// An assigned reference inside a function declares the static variable with its access
			// modifier. Any other use only resolves the existing variable.
			if (var.getFunctionDef() != null && var.isLval()) {
				aconst(var.getAccessModifier());
				invoke(_declareStaticVariable);
			} else {
				if (this instanceof FunctionAssembler) {
					load(functionVar);
				} else {
					aconst(null);
				}
				invoke(_resolveStaticVariable); // Returns a Variable object
			}
		} else {
			return false;
		}
		return true;
	}

	private void callAutoscalarizeVarNonLeafRef(ASTsimpleVariableReference var) {
		// Safe-navigation references call getVarSafe with true, so a missing value does not raise
		// an error.
		if (var.isSafePreHook()) {
			// safe attribute/property or method call
			zconst(true);
			invoke(getVarSafe);
		} else {
			// works well if var is already resolved or there is no hook and  an exception is thrown automatically
			invoke(getVar);
		}
	}

	private void callAutoscalarizeVar(ASTsimpleVariableReference var) {
		// A result other than -1 marks an increment or decrement operand. The operator code is
		// then passed to getScalarVarIncrDecr.
		int incrDecrOp = isIncrDecrOperand(var);
		if (isIncrDecrOperand(var) != -1) {
			iconst(incrDecrOp);
			invoke(getScalarVarIncrDecr);
		} else {
			invoke(getScalarVar);
		}
	}

	/**
	 * Returns true when the reference sits at or before its local declaration within the function.
	 * It also returns true when, inside a cfscript or cfcase block, the reference falls outside
	 * the block's source range. Columns decide ties on the same line, using the declaration's
	 * start for assignments and its end for reads.
	 */
	private boolean checkLineNumber(ASTsimpleVariableReference var, boolean forAssignment) {
		boolean useSuper = false;

		ASTvariableDefinition origin = (ASTvariableDefinition) function.localVars.get(var.getCodegenVariableName());
		StatementNode target = origin != null ? (StatementNode) origin.jjtGetParent() : null;

		while (target != null) {
			if ((target instanceof ASTstart) || (target instanceof FactoredNodeAggregation)) {
				break;
			} else if (target instanceof ASTfunctionDefinition) {
				// variable is referenced at or ahead of its declaration
				if (var.getLine() <= origin.getLine() &&
						( forAssignment ? (var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getStartToken().beginColumn)
								: var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getEndToken().endColumn
								)) {
					useSuper = true;
				}
				break;
			} else if (target instanceof ASTcfscriptStatement || target instanceof ASTcfcase) {
				// We found a coldfusion/script block that declared this variable
				// See if the variable being requested was reference within the
				// bounds of the scope block
				StatementNode endPoint = target.children != null ? (StatementNode)target.children[target.jjtGetNumChildren()-1] : target;
				if ( (var.getLine() <= origin.getLine() || var.getLine() >= endPoint.getEndToken().endLine) &&
						( forAssignment ? (var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getStartToken().beginColumn)
								: var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getEndToken().endColumn
								) &&
								(var.getLine() != endPoint.getEndToken().endLine || var.getStartToken().beginColumn >= endPoint.getEndToken().endColumn)
					) {
					useSuper = true;
				}
				break;
			}
			target = (StatementNode) target.jjtGetParent();
		}

		return useSuper;
	}

	@Override
	Method simpleref(ASTsimpleVariableReference ref, Method stringMethod, Method varMethod) {
		if (ref.referenceNeedsSymTabSupport(this)) {
			if (ref.isStaticAccessor()) {
				resolveStaticAccessorVariable(ref);
				return varMethod;
			} else if (ref.isTruelyStatic() && !ASTsimpleVariableReference.isBuiltinScopeName(ref.getCodegenVariableName())) {
				load(pageVar);
				getstatic(findField(getStaticScopeVarName()));
				aconst(ref.getCodegenVariableName());
				if (ref.getFunctionDef() != null && ref.isLval()) {
					aconst(ref.getAccessModifier());
					invoke(_declareStaticVariable);
				} else {
					if (this instanceof FunctionAssembler) {
						load(functionVar);
					} else {
						aconst(null);
					}
					invoke(_resolveStaticVariable); // Returns a Variable object
				}
				return varMethod;
			}
			checkNonStaticAccess(ref);
			return super.simpleref(ref, stringMethod, varMethod);
		}

		Object local = findLocal(ref.getCodegenVariableName());

		load(local);
		return varMethod;
	}

	private boolean isStaticMethodVar(ASTsimpleVariableReference ref) {
		ASTfunctionDefinition def;
		// True only when the reference is inside a static function and does not name one of that
		// function's parameters.
		if (((def = ref.getFunctionDef()) != null) && def.isStatic() && (!def.isParameter(ref.getCodegenVariableName()))) {
			return true;
		}
		return false;
	}

	private void resolveStaticAccessorVariable(ASTsimpleVariableReference ref) {
		// Pushes the page, the accessor reference, the variable name and the UDF object, which
		// together form the arguments of the static accessor lookup.
		load(pageVar);
		aconst(ref.getAccessorReference());
		aconst(ref.getCodegenVariableName());
		if (this instanceof FunctionAssembler) {
			load(functionVar);
		} else {
			aconst(null);
		}
		invoke(_resolveStaticAccessorVariable); // Returns Variable object
	}

	@Override
	Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {

		// Assigning to LOCAL inside a function merges the right-hand value into the existing LOCAL
		// scope object instead of replacing it.
		if ("LOCAL".equalsIgnoreCase(var.getCodegenVariableName()) && var.getFunctionDef() != null) {
			// invoke mergeToLocal() method
			Object label = load(pageVar);
			load(pageVar);
			aconst(var.getCodegenVariableName().toUpperCase());
			invoke(get);
			assembleExpr(rval);
			invokeVoid(mergeToLocal);
			return label;
		}

		// Non-static symbol-table references go through the superclass assignment, after the
		// static-function access check.
		if (var.referenceNeedsSymTabSupport(this, true) && !var.isStatic()) {
			checkNonStaticAccess(var);
			return super.assignVar(var, rval);
		}

		Object varLocal = findLocal(var.getCodegenVariableName());
		if (varLocal != null) {
			Object label = load(varLocal);
			Method methodToInvoke = generateSetVarCode(rval);
			invokeVoid(methodToInvoke);
			return label;
		} else {
			// When there is neither a JVM local nor a static binding, no assignment code is
			// emitted and only a label is returned.
			if (resolveStatic(var, null)) {
				invokeVoid(generateSetVarCode(rval));
			}
			return label();
		}
	}

	@Override
	protected Object factoredNode(FactoredNodeAggregation factor) {
		Object method = createFactoredMethod(factor);
		Object label = load(functionVar);
		load(tagParentVar(factor));
		load(outVar);
		load(pageVar);

		invokespecial(method);
		Object factorIf = ifacmpne(null, null);
		aconst(null);
		doReturn(factor);
		setTarget(factorIf, label());

		return label;
	}

	@Override
	protected Object createFactoredMethod(FactoredNodeAggregation factor) {
		String parentVarName = factor.getParentVar();
		Object method = startMethod(
				factor.callSite,
				new Class[] {TagClass, JspWriterClass, CFPageClass},
				new String[] {parentVarName, "out", "parentPage"},
				ObjectClass,
				2); // private

		String oldMethod = setMethod(factor.callSite);

		Object oldValueVar = valueVar;
		Object oldParentVar = parentVar;
		Object oldOutVar = outVar;
		Object oldPageVar = pageVar;

		valueVar = createLocal(ObjectClass, "value");
		parentVar = findLocal(parentVarName);
		outVar = findLocal("out");
		pageVar = findLocal("parentPage");
		block(factor.children);
		// A factored block that completes normally returns the page object to its caller.
		load(pageVar);
		areturn();

		setMethod(oldMethod);
		valueVar = oldValueVar;
		parentVar = oldParentVar;
		outVar = oldOutVar;
		pageVar = oldPageVar;

		return method;
	}

	public ASTfunctionDefinition getFunction() {
		return function;
	}
}
