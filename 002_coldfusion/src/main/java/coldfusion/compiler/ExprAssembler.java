/*
 * Generates JVM bytecode for the expressions and assignment targets of a compiled page, using the
 * base assembler's instruction emitters. _assembleExpr dispatches on each node's id and recurses
 * through assembleExpr and cast, which evaluates a subtree and converts its static type. Variable,
 * array, structure and call nodes become calls to runtime helpers on the page object, whose
 * reflected Method and Constructor handles are looked up once in static fields. Most emitters load
 * pageVar first so instance helpers get their receiver, and return the label of the first
 * instruction they emit so callers can aim jumps and line entries at it. Assignment emitters
 * mirror the reads, pushing page, target, keys and value before a void setter call.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFObjectIterable;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFStringIterable;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.FastArray;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.StaticScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.Variable;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.validation.CFTypeValidator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Code paths test `this instanceof FunctionAssembler` to decide whether a local slot or the
 * enclosing UDFMethod (functionVar) is available; in other cases they fall back to page fields or
 * a null constant.
 */
class ExprAssembler extends JavaAssembler {

    /**
     * Translation context that supplies the generated class name (used for closure class names and
     * the static-scope field name), the closure table and the maps of final variables.
     */
    NeoTranslationContext tc;

    /**
     * Handle of the local that holds the running page; loaded before every instance helper call
     * and before field reads on the page.
     */
    Object pageVar;

    Object valueVar;

    /**
     * Class handles used as parameter types in the reflective lookups below and as targets passed
     * to cast.
     */
    static final Class CfJspPageClass = CfJspPage.class;

    static final Class CfComponentClass = CFComponent.class;

    static final Class CFPageClass = CFPage.class;

    static final Class CastClass = Cast.class;

    static final Class StringBuilderClass = StringBuilder.class;

    static final Class AttributeCollectionClass = AttributeCollection.class;

    static final Class ArgumentCollectionClass = ArgumentCollection.class;

    static final Class ObjectClass = Object.class;
    
    static final Class StaticScopeClass = StaticScope.class;
    
    static final Class UDFMethodClass = UDFMethod.class;

    static final Class VariableClass = Variable.class;

    static final Class CFArrayClass = FastArray.class;

    static final Class MathClass = Math.class;

    static final Class MapClass = Map.class;

    static final Class IteratorClass = Iterator.class;

    static final Class MapEntryClass = Map.Entry.class;

    static final Class StringArrayClass = String[].class;

    static final Class ObjectArrayClass = Object[].class;

    static final Class QueryTableClass = QueryTable.class;

    static final Class QueryTableMetaDataClass = QueryTableMetaData.class;

    static final Class RowClass = Row.class;

    static final Class CFTYpeValidatorClass = CFTypeValidator.class;

    static final Class CFObjectIterableClass = CFObjectIterable.class;

    static final Class CFStringIterableClass = CFStringIterable.class;

    /**
     * Every Method handle below is resolved by reflection while the class initializes. The
     * parameter list picks one overload among helpers that share a name such as _get, _resolve,
     * _invoke or _arrayGetAt, so the values the emitters push must match the chosen signature
     * exactly, in count and order.
     */
    static final Method pow = getStaticMethod(MathClass, "pow", new Class[] {
            doubleClass, doubleClass
    });

    /**
     * Division of doubles; index uses the BigDecimal helper instead when the node type is
     * BigDecimal.
     */
    static final Method ddiv = getStaticMethod(CfJspPageClass, "_div",
            new Class[] {
                    doubleClass, doubleClass
            });

    /**
     * Integer helpers; _idiv and _mod take two ints whatever the node type, so their operands must
     * already be int-typed.
     */
    static final Method idiv = getStaticMethod(CfJspPageClass, "_idiv", new Class[] {
            intClass, intClass
    });

    static final Method imod = getStaticMethod(CfJspPageClass, "_mod", new Class[] {
            intClass, intClass
    });

    static final Method concat = getInstanceMethod(StringClass, "concat",
            new Class[] {
                StringClass
            });

    /**
     * Two-string concatenation used instead of String.concat when FusionContext reports that null
     * values are preserved.
     */
    static final Method nullSafeConcat = getStaticMethod(CfJspPageClass,
            "__nullSafeConcat", new Class[] {
                    StringClass, StringClass
            });

    static final Method append = getInstanceMethod(StringBuilderClass,
            "append", new Class[] {
                StringClass
            });

    static final Method toString = getInstanceMethod(ObjectClass, "toString",
            new Class[] {});

    static final Method contains = getStaticMethod(CfJspPageClass, "_contains",
            new Class[] {
                    StringClass, StringClass
            });

    static final Method compare = getStaticMethod(CfJspPageClass, "_compare",
            new Class[] {
                    ObjectClass, ObjectClass
            });
    
    static final Method strictCompare = getStaticMethod(CfJspPageClass, "_strictCompare",
            new Class[] {
                    ObjectClass, ObjectClass
            });

    /**
     * Lookup keyed by the uppercase variable name; the Variable overload below is the same lookup
     * keyed by a Variable object.
     */
    static final Method get = getInstanceMethod(CfJspPageClass, "_get",
            new Class[] {
                StringClass
            });

    static final Method getVar = getInstanceMethod(CfJspPageClass, "_get",
            new Class[] {
                VariableClass
            });

    /**
     * The trailing boolean marks a lookup with a pre-hook; get pushes true for it.
     */
    static final Method getSafe = getInstanceMethod(CfJspPageClass, "_get",
                                   new Class[] {
                    StringClass, booleanClass
                            });       
    
    static final Method getVarSafe = getInstanceMethod(CfJspPageClass, "_get",
                   new Class[] {
                   VariableClass, booleanClass
                           });      
   
    /**
     * Takes the uppercase name then the value; assignVar picks _set_Final when the variable is
     * final.
     */
    static final Method set = getInstanceMethod(CfJspPageClass, "_set",
            new Class[] {
                    StringClass, ObjectClass
            });

    static final Method set_Final = getInstanceMethod(CfJspPageClass, "_set_Final",
            new Class[] {
                    StringClass, ObjectClass
            });

    static final Method setNonLocalScope = getInstanceMethod(CfJspPageClass,
            "_setNonLocalScope", new Class[] {
                    StringClass, ObjectClass
            });

    /**
     * Variable.set overloads; generateSetVarCode picks a primitive one to store a literal without
     * boxing it first.
     */
    static final Method setVar = getInstanceMethod(VariableClass, "set",
            new Class[] {
                ObjectClass
            });

    static final Method setVarDouble = getInstanceMethod(VariableClass, "set",
            new Class[] {
                double.class
            });

    static final Method setVarInteger = getInstanceMethod(VariableClass, "set",
            new Class[] {
                int.class
            });

    static final Method setVarLong = getInstanceMethod(VariableClass, "set",
            new Class[] {
                long.class
            });

    static final Method setVarBoolean = getInstanceMethod(VariableClass, "set",
            new Class[] {
                boolean.class
            });

    static final Method setArrayVar = getInstanceMethod(VariableClass,
            "setArray", new Class[] {
                CFArrayClass
            });

    /**
     * _autoscalarize overloads: the ones with a trailing int receive the increment/decrement
     * operator id found by isIncrDecrOperand.
     */
    static final Method getScalar = getInstanceMethod(CfJspPageClass,
            "_autoscalarize", new Class[] {
                StringClass
            });
    /**
     * WebSocket variant, chosen whenever ExprClassLoader.inWebSocketScope holds a value at compile
     * time.
     */
    static final Method getScalarForWS = getInstanceMethod(CfJspPageClass,
            "_autoscalarizeWS", new Class[] {
                StringClass
            });
    
    static final Method getScalarIncrDecr = getInstanceMethod(CfJspPageClass,
            "_autoscalarize", new Class[] {
                    StringClass, intClass
            });

    /**
     * Same reads as _autoscalarize but skipping the local scope; used by getNonLocalScopeVar.
     */
    static final Method getNonLocalScopeVar = getInstanceMethod(CfJspPageClass,
            "_autoscalarizeWithoutLocalScope", new Class[] {
                StringClass
            });

    static final Method getNonLocalScopeVarIncrDecr = getInstanceMethod(
            CfJspPageClass, "_autoscalarizeWithoutLocalScope", new Class[] {
                    StringClass, intClass
            });

    static final Method getScalarVar = getInstanceMethod(CfJspPageClass,
            "_autoscalarize", new Class[] {
                VariableClass
            });

    static final Method getScalarObject = getInstanceMethod(CfJspPageClass,
            "_autoscalarize", new Class[] {
                ObjectClass
            });

    static final Method getScalarVarIncrDecr = getInstanceMethod(
            CfJspPageClass, "_autoscalarize", new Class[] {
                    VariableClass, intClass
            });

    /**
     * _LhsResolve overloads are used for non-leaf structure references marked isLHS.
     */
    static final Method lhsResolveMap = getInstanceMethod(CfJspPageClass,
            "_LhsResolve", new Class[] {
                    MapClass, StringArrayClass
            });

    static final Method lhsResolveString = getInstanceMethod(CfJspPageClass,
            "_LhsResolve", new Class[] {
                    StringClass, StringArrayClass
            });

    static final Method lhsResolveVar = getInstanceMethod(CfJspPageClass,
            "_LhsResolve", new Class[] {
                    VariableClass, StringArrayClass
            });

    /**
     * _resolve returns the value reached by walking the String[] of keys from the stem; the
     * AndAutoscalarize forms are used when the reference is a leaf.
     */
    static final Method resolveMap = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    MapClass, StringArrayClass
            });

    static final Method resolveMapScalar = getInstanceMethod(CfJspPageClass,
            "_resolveAndAutoscalarize", new Class[] {
                    MapClass, StringArrayClass
            });

    static final Method resolveMapScalarIncrDecr = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    MapClass, StringArrayClass, intClass
            });

    static final Method resolveString = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    StringClass, StringArrayClass
            });

    static final Method resolveVar = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    VariableClass, StringArrayClass
            });

    static final Method resolveStringScalar = getInstanceMethod(CfJspPageClass,
            "_resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass
            });

    static final Method resolveStringScalarWS = getInstanceMethod(CfJspPageClass,
            "_resolveAndAutoscalarizeWS", new Class[] {
                    StringClass, StringArrayClass
            });
    
    static final Method resolveStringScalarIncrDecr = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, intClass
            });

    static final Method resolveVarScalar = getInstanceMethod(CfJspPageClass,
            "_resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass
            });

    static final Method resolveVarScalarIncrDecr = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass, intClass
            });

    /**
     * Variants with two trailing booleans receive the pre- and post-hook flags; the StemSafe forms
     * add a third boolean, pushed as true when the stem itself also carries a pre-hook.
     */
    static final Method resolveMapSafe = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    MapClass, StringArrayClass, booleanClass, booleanClass
            });

    static final Method resolveMapScalarSafe = getInstanceMethod(CfJspPageClass,
            "_resolveAndAutoscalarize", new Class[] {
                    MapClass, StringArrayClass, booleanClass, booleanClass
            });

    static final Method resolveMapScalarIncrDecrSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    MapClass, StringArrayClass, intClass, booleanClass, booleanClass
            });

    static final Method resolveStringSafe = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    StringClass, StringArrayClass, booleanClass, booleanClass
            });

    static final Method resolveStringStemSafe = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    StringClass, StringArrayClass, booleanClass, booleanClass, booleanClass
            });
    
    static final Method resolveVarSafe = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    VariableClass, StringArrayClass, booleanClass, booleanClass
            });

    static final Method resolveVarStemSafe = getInstanceMethod(CfJspPageClass,
            "_resolve", new Class[] {
                    VariableClass, StringArrayClass, booleanClass, booleanClass, booleanClass
            });
    
    static final Method resolveStringScalarSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, booleanClass, booleanClass
            });

    static final Method resolveStringScalarStemSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, booleanClass, booleanClass, booleanClass
            });
    
    static final Method resolveStringScalarWSSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarizeWS", new Class[] {
                    StringClass, StringArrayClass, booleanClass, booleanClass
            });

    static final Method resolveStringScalarIncrDecrSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, intClass, booleanClass, booleanClass
            });

    static final Method resolveStringScalarIncrDecrStemSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, intClass, booleanClass, booleanClass, booleanClass
            });
    
    static final Method resolveVarScalarStemSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass, booleanClass, booleanClass, booleanClass
            });
    
    static final Method resolveVarScalarIncrDecrSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass, intClass, booleanClass, booleanClass
            });

    static final Method resolveVarScalarIncrDecrStemSafe = getInstanceMethod(
            CfJspPageClass, "_resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass, intClass, booleanClass, booleanClass, booleanClass
            });
    
    /**
     * _invoke takes the receiver, then the method name as a String or, for associative notation,
     * an evaluated key as an Object, then positional Object[] arguments or a named-argument Map.
     */
    static final Method invokeMethod = getInstanceMethod(CfJspPageClass,
            "_invoke", new Class[] {
                    ObjectClass, StringClass, ObjectArrayClass
            });

    static final Method invokeAssociativeMethod = getInstanceMethod(CfJspPageClass,
            "_invoke", new Class[] {
                    ObjectClass, ObjectClass, ObjectArrayClass
            });

    static final Method invokeMethodNamed = getInstanceMethod(CfJspPageClass,
            "_invoke", new Class[] {
                    ObjectClass, StringClass, MapClass
            });

    static final Method invokeMethodSafe = getInstanceMethod(CfJspPageClass,
            "_invoke", new Class[] {
                    ObjectClass, StringClass, ObjectArrayClass, booleanClass, booleanClass
            });

    static final Method invokeMethodNamedSafe = getInstanceMethod(CfJspPageClass,
            "_invoke", new Class[] {
                    ObjectClass, StringClass, MapClass, booleanClass, booleanClass
            });

    static final Method invokeAssociativeMethodNamed = getInstanceMethod(CfJspPageClass,
            "_invoke", new Class[] {
                    ObjectClass, ObjectClass, MapClass
            });

    /**
     * _createObject receives the component name string and either positional or named arguments;
     * invokeNew picks the overload.
     */
    static final Method createObjectMethod = getInstanceMethod(CFPageClass, 
            "_createObject", new Class[] {StringClass, ObjectArrayClass});

    static final Method createObjectNamedArgMethod = getInstanceMethod(CFPageClass, 
            "_createObject", new Class[] {StringClass, MapClass});

    /**
     * Receives the closure class name string and the page.
     */
    static final Method invokeElvisUdf = getStaticMethod(CfJspPageClass,
            "_invokeElvisUDF", new Class[] {
                    StringClass, CFPageClass
            });

    /**
     * Copy of the static scope returned when code reads the bare name static.
     */
    static final Method clone = getInstanceMethod(StaticScopeClass,"deepClone", new Class[] {});

    /**
     * Static _invokeUDF receives the receiver, the function name, the page and the arguments; the
     * variants with two booleans carry the hook flags.
     */
    static final Method invokeUdf = getStaticMethod(CfJspPageClass,
            "_invokeUDF", new Class[] {
                    ObjectClass, StringClass, CFPageClass, ObjectArrayClass
            });

    static final Method invokeUdfNamed = getStaticMethod(CfJspPageClass,
            "_invokeUDF", new Class[] {
                    ObjectClass, StringClass, CFPageClass, MapClass
            });

    static final Method invokeUdfSafe = getStaticMethod(CfJspPageClass,
            "_invokeUDF", new Class[] {
                    ObjectClass, StringClass, CFPageClass, ObjectArrayClass, booleanClass, booleanClass
            });

    static final Method invokeUdfNamedSafe = getStaticMethod(CfJspPageClass,
            "_invokeUDF", new Class[] {
                    ObjectClass, StringClass, CFPageClass, MapClass, booleanClass, booleanClass
            });

    /**
     * Single-index overloads taking an Object stem are static, so no page receiver is pushed; the
     * N overloads take an Object[] of indices and are instance methods, so the page must be loaded
     * first.
     */
    static final Method arrayGet1 = getStaticMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    ObjectClass, ObjectClass
            });

    /**
     * The trailing boolean is always pushed as true by index for references used on the left side.
     */
    static final Method LHSarrayGet1 = getStaticMethod(CfJspPageClass,
            "_LHSarrayGetAt", new Class[] {
                    ObjectClass, ObjectClass, booleanClass
            });

    static final Method arrayGet1IncrDecr = getStaticMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    ObjectClass, ObjectClass, intClass
            });

    static final Method arrayGetN = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    ObjectClass, ObjectArrayClass
            });

    static final Method LHSarrayGetN = getInstanceMethod(CfJspPageClass,
            "_LHSarrayGetAt", new Class[] {
                    ObjectClass, ObjectArrayClass, booleanClass
            });

    static final Method arrayGetNIncrDecr = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    ObjectClass, ObjectArrayClass, intClass
            });

    static final Method arrayGetString1 = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    StringClass, ObjectClass
            });

    static final Method arrayGetString1IncrDecr = getInstanceMethod(
            CfJspPageClass, "_arrayGetAt", new Class[] {
                    StringClass, ObjectClass, intClass
            });

    static final Method arrayGetStringN = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    StringClass, ObjectArrayClass
            });

    static final Method arrayGetStringNIncrDecr = getInstanceMethod(
            CfJspPageClass, "_arrayGetAt", new Class[] {
                    StringClass, ObjectArrayClass, intClass
            });

    static final Method arrayGetVar1 = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    VariableClass, ObjectClass
            });

    static final Method arrayGetVar1IncrDecr = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    VariableClass, ObjectClass, intClass
            });

    static final Method arrayGetVarN = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    VariableClass, ObjectArrayClass
            });

    static final Method arrayGetVarNIncrDecr = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    VariableClass, ObjectArrayClass, intClass
            });
    
    /**
     * _arrayGetSlice takes the stem then start, end and step; index guarantees all three are
     * present.
     */
    static final Method arraySlice = getInstanceMethod(CfJspPageClass,
            "_arrayGetSlice", new Class[] {
                    VariableClass, ObjectClass, ObjectClass, ObjectClass
            });
    
    static final Method arraySliceStr = getInstanceMethod(CfJspPageClass,
            "_arrayGetSlice", new Class[] {
                    StringClass, ObjectClass, ObjectClass, ObjectClass
            });

    /**
     * Argument order: stem, the pre-hook flag, the Object[] of indices, then the Object[] of safe
     * hooks.
     */
    static final Method arrayGetVarNSafe = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    VariableClass, booleanClass, ObjectArrayClass, ObjectArrayClass
            });

    static final Method arrayGetStringNSafe = getInstanceMethod(CfJspPageClass,
            "_arrayGetAt", new Class[] {
                    StringClass, booleanClass, ObjectArrayClass, ObjectArrayClass
            });
    // ELVIS OPERATOR
    static final Method arrayGet1_ELVIS = getStaticMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    ObjectClass, ObjectClass
            });

    /**
     * Double-underscore counterparts, chosen when a node reports isAddedInElvisOperator; each
     * mirrors the signature of its single-underscore twin.
     */
    static final Method arrayGet1IncrDecr_ELVIS = getStaticMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    ObjectClass, ObjectClass, intClass
            });

    static final Method arrayGetN_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    ObjectClass, ObjectArrayClass
            });

    static final Method arrayGetNIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    ObjectClass, ObjectArrayClass, intClass
            });

    static final Method arrayGetString1_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    StringClass, ObjectClass
            });

    static final Method arrayGetString1IncrDecr_ELVIS = getInstanceMethod(
            CfJspPageClass, "__arrayGetAt", new Class[] {
                    StringClass, ObjectClass, intClass
            });

    static final Method arrayGetStringN_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    StringClass, ObjectArrayClass
            });

    static final Method arrayGetStringNIncrDecr_ELVIS = getInstanceMethod(
            CfJspPageClass, "__arrayGetAt", new Class[] {
                    StringClass, ObjectArrayClass, intClass
            });

    static final Method arrayGetVar1_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    VariableClass, ObjectClass
            });

    static final Method arrayGetVar1IncrDecr_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    VariableClass, ObjectClass, intClass
            });

    static final Method arrayGetVarN_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    VariableClass, ObjectArrayClass
            });

    static final Method arrayGetVarNIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass,
            "__arrayGetAt", new Class[] {
                    VariableClass, ObjectArrayClass, intClass
            });
    
    static final Method resolveMapScalar_ELVIS = getInstanceMethod(CfJspPageClass,
            "__resolveAndAutoscalarize", new Class[] {
                    MapClass, StringArrayClass
            });
    static final Method resolveStringScalarStemSafe_ELVIS = getInstanceMethod(
            CfJspPageClass, "__resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, booleanClass, booleanClass, booleanClass
            });
    static final Method resolveMapScalarIncrDecr_ELVIS = getInstanceMethod(
            CfJspPageClass, "__resolveAndAutoscalarize", new Class[] {
                    MapClass, StringArrayClass, intClass
            });

    static final Method resolveStringScalar_ELVIS = getInstanceMethod(CfJspPageClass,
            "__resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass
            });

    static final Method resolveStringScalarIncrDecr_ELVIS = getInstanceMethod(
            CfJspPageClass, "__resolveAndAutoscalarize", new Class[] {
                    StringClass, StringArrayClass, intClass
            });

    static final Method resolveVarScalar_ELVIS = getInstanceMethod(CfJspPageClass,
            "__resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass
            });

    static final Method resolveVarScalarIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass,
            "__resolveAndAutoscalarize", new Class[] {
                    VariableClass, StringArrayClass, intClass
            });
    
    static final Method getScalar_ELVIS = getInstanceMethod(CfJspPageClass,
            "__autoscalarize", new Class[] {
                StringClass
            });

    static final Method getScalarIncrDecr_ELVIS = getInstanceMethod(CfJspPageClass,
            "__autoscalarize", new Class[] {
                    StringClass, intClass
            });
    // STATIC VARIABLES. 
    static final Method _resolveStaticAccessorVariable = getInstanceMethod(CfJspPageClass,
            "_resolveStaticAccessorVariable", new Class[] {
                    StringClass, ObjectClass, UDFMethodClass
            });
    
    /**
     * Static helpers take either the static scope or an accessor reference string, then a name or
     * field value, then the current UDFMethod or null outside functions; the Value forms serve as
     * call receivers in resolveStaticValue.
     */
    static final Method _resolveStaticAccessorVariableValue = getInstanceMethod(CfJspPageClass,
            "_resolveStaticAccessorVariableValue", new Class[] {
                    StringClass, ObjectClass, UDFMethodClass
            });
    
    static final Method _resolveStaticVariable = getInstanceMethod(CfJspPageClass,
            "_resolveStaticVariable", new Class[] {
                    StaticScopeClass, ObjectClass, UDFMethodClass
            });

    static final Method _resolveStaticVariableValue = getInstanceMethod(CfJspPageClass,
            "_resolveStaticVariableValue", new Class[] {
                    StaticScopeClass, ObjectClass, UDFMethodClass
            });

    static final Method linkStaticScope = getDeclaredMethod(CfJspPageClass,
            "linkStaticScope", new Class[] {
                    UDFMethodClass, StaticScopeClass
            });
    
    /**
     * Receives the static scope, the variable name or value, and the int access modifier of the
     * declaration.
     */
    static final Method _declareStaticVariable = getInstanceMethod(CfJspPageClass,
            "_declareStaticVariable", new Class[] {
                    StaticScopeClass, ObjectClass, intClass
            });
    
    
    /**
     * Generic conversion Cast._cast(Object, Class), the last resort in cast(Class, Class); its
     * return type is converted again to the target.
     */
    static final Method cast = getStaticMethod(CastClass, "_cast", new Class[] {
            ObjectClass, ClassClass
    });

    /**
     * Setters take the target, an Object[] of indices or keys, and the value; the Final variants
     * are used when checkIfKeyIsFinal finds one of the keys.
     */
    static final Method arraySetString = getInstanceMethod(CfJspPageClass,
            "_arraySetAt", new Class[] {
                    StringClass, ObjectArrayClass, ObjectClass
            });

    static final Method arraySetObject = getStaticMethod(CfJspPageClass,
            "_arraySetAt", new Class[] {
                    ObjectClass, ObjectArrayClass, ObjectClass
            });

    static final Method arraySetVar = getInstanceMethod(CfJspPageClass,
            "_arraySetAt", new Class[] {
                    VariableClass, ObjectArrayClass, ObjectClass
            });

    /**
     * The non-void result of the spread setters is stored into the counter local by assignArray,
     * so later elements can continue from it.
     */
    static final Method arraySetForSpread = getInstanceMethod(CfJspPageClass,
            "_arraySetForSpread", new Class[] {
                    VariableClass, ObjectArrayClass, ObjectClass
            });

    static final Method arraySetForSpreadObj = getStaticMethod(CfJspPageClass,
            "_arraySetForSpread", new Class[] {
                    ObjectClass, ObjectArrayClass, ObjectClass
            });
    
    static final Method arraySetStringFinal = getInstanceMethod(CfJspPageClass,
            "_arraySetAtFinal", new Class[] {
                    StringClass, ObjectArrayClass, ObjectClass
            });

    static final Method arraySetObjectFinal = getStaticMethod(CfJspPageClass,
            "_arraySetAtFinal", new Class[] {
                    ObjectClass, ObjectArrayClass, ObjectClass
            });

    static final Method arraySetVarFinal = getInstanceMethod(CfJspPageClass,
            "_arraySetAtFinal", new Class[] {
                    VariableClass, ObjectArrayClass, ObjectClass
            });

    static final Method structSetStringFinal = getInstanceMethod(CfJspPageClass,
            "_structSetAt_Final", new Class[] {
                    StringClass, ObjectArrayClass, ObjectClass
            });

    static final Method structSetVarFinal = getInstanceMethod(CfJspPageClass,
            "_structSetAt_Final", new Class[] {
                    VariableClass, ObjectArrayClass, ObjectClass
            });

    static final Method structSetObjectFinal = getInstanceMethod(CfJspPageClass,
            "_structSetAt_Final", new Class[] {
                    ObjectClass, ObjectArrayClass, ObjectClass
            });
    
    static final Method structSetString = getInstanceMethod(CfJspPageClass,
            "_structSetAt", new Class[] {
                    StringClass, ObjectArrayClass, ObjectClass
            });

    static final Method structSetStringCase = getInstanceMethod(CfJspPageClass,
            "_structSetAt", new Class[] {
                    StringClass, ObjectArrayClass, ObjectClass
            });
    
    static final Method structSetVar = getInstanceMethod(CfJspPageClass,
            "_structSetAt", new Class[] {
                    VariableClass, ObjectArrayClass, ObjectClass
            });

    static final Method structSetVarCase = getInstanceMethod(CfJspPageClass,
            "_structSetAt", new Class[] {
                    VariableClass, ObjectArrayClass, ObjectClass
            });
    
    static final Method structSetObject = getInstanceMethod(CfJspPageClass,
            "_structSetAt", new Class[] {
                    ObjectClass, ObjectArrayClass, ObjectClass
            });

    /**
     * Records the current source line on the page at run time; emitted by generateLineNo.
     */
    static final Method setCurrentLineNo = getInstanceMethod(CfJspPageClass,
            "_setCurrentLineNo", new Class[] {
                intClass
            });
    //BigDecimal support.
    static final Method addBigDecimal = getStaticMethod(CfJspPageClass, "_addBD", new Class[] {
            BigDecimalClass, BigDecimalClass
    });

    static final Method subtractBigDecimal = getStaticMethod(CfJspPageClass, "_subtractBD",
            new Class[] {
                    BigDecimalClass, BigDecimalClass
            });

    static final Method multiplyBigDecimal = getStaticMethod(CfJspPageClass, "_multiplyBD",
            new Class[] {
                    BigDecimalClass, BigDecimalClass
            });

    static final Method divideBigDecimal = getStaticMethod(CfJspPageClass, "_divideBD",
            new Class[] {
                    BigDecimalClass, BigDecimalClass
            });

    static final Method negateBigDecimal = getStaticMethod(CfJspPageClass, "_negateBD",
            new Class[] {
                BigDecimalClass
            });

    static final Method powBigDecimal = getStaticMethod(CfJspPageClass, "_powBD",
            new Class[] {
                    BigDecimalClass, BigDecimalClass
            });
    //Other methods.
    static final Method bindInternal = getInstanceMethod(LocalScope.class, "bindInternal",
            new Class[] {
                StringClass
                    });

    /**
     * The boolean says whether the first argument is an already evaluated value (true) or a name
     * or variable to look up (false).
     */
    static final Method isNull = getInstanceMethod(CfJspPageClass, "_isNull",
            new Class[] {
                    ObjectClass, boolean.class
            });

    static final Method mergeToLocal = getInstanceMethod(CfJspPageClass,
            "_mergeToLocal", new Class[] {
                    MapClass, ObjectClass
            });

    static final Method mapGet = getInstanceMethod(MapClass, "get", new Class[] {
        ObjectClass
    });

    static final Method getValueOfVar = getInstanceMethod(VariableClass, "getValue",
            new Class[] {});

    static final Constructor newVariableClass = getConstructor(VariableClass,
            new Class[] {
                StringClass
            });

    static final Constructor newStringBuilder = getConstructor(StringBuilderClass,
            new Class[] {
                StringClass
            });

    /**
     * Built from a names array and a values array of the same length.
     */
    static final Constructor newArgumentCollection = getConstructor(
            ArgumentCollectionClass, new Class[] {
                    ObjectArrayClass, ObjectArrayClass
            });

    /**
     * Built from one flat array alternating keys and values, as newarray produces for an
     * AttributeCollection.
     */
    static final Constructor newAttributeCollection = getConstructor(
            AttributeCollectionClass, new Class[] {
                ObjectArrayClass
            });

    /**
     * Wrappers for spread operands: literal operands get the String form, all others the Object
     * form.
     */
    static final Constructor newCFObjectIterable = getConstructor(
            CFObjectIterableClass, new Class[] {
                ObjectClass
            });
 
    static final Constructor newCFStringIterable = getConstructor(
            CFStringIterableClass, new Class[] {
                    StringClass
             });


    /**
     * Applied to an argument array when at least one element is a spread operand.
     */
    static final Method expandSpreadArgs = getStaticMethod(CfJspPageClass,
            "_expandSpreadArgs", new Class[] {
                ObjectArrayClass
            });
    
    /**
     * Takes the Integer spread counter and yields the index used for the element after a spread.
     */
    static final Method minusOne = getStaticMethod(CfJspPageClass,
            "__minusOne", new Class[] {
        Integer.class
    });
    
    /**
     * While true, neither assembleExpr nor _assembleExpr records source line entries; assignVar
     * sets it around the right-hand side.
     */
    protected boolean disableLineFeed;

    /**
     * Emits code that leaves the value of p on the stack in the static type p.getType(), and
     * returns the label of the first emitted instruction, or of the iterable allocation for spread
     * operands. The lineno argument is not read.
     */
    Object _assembleExpr(ExprNode p, boolean lineno) {

        Object spreadLabel = null;
        Object label = null;
        Class type = p.getType();
        // The iterable is allocated before the operand is evaluated so its uninitialized reference
        // sits below the operand; the invokespecial after the switch consumes both.
        if (p.isSpreadOperationType()) {
            spreadLabel = p instanceof ASTliteral ? newinstance(CFStringIterableClass) : newinstance(CFObjectIterableClass);
        }

        switch (p.id) {
        // Literal
        case 27: {
            // A literal's first token is either a constant pushed with aconst or a nested
            // expression node that is assembled in its place.
            Object value = ((ASTliteral) p).tokens.elementAt(0);
            if (value instanceof ExprNode) {
                label = assembleExpr((ExprNode) value);
            } else {
                label = aconst(value);
            }
            break;
        }

            // ALGEBRAIC OPERATORS
        case 200: {
            // Both operands are evaluated in the node type and combined with one typed add, or
            // with the static helper when that type is BigDecimal; cases 201, 204, 205 and 207
            // follow the same left, right, operate order.
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            if (type == BigDecimalClass) {
                invoke(addBigDecimal);
            } else {
                add(type);
            }
            break;
        }
        case 201: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            if (type == BigDecimalClass) {
                invoke(subtractBigDecimal);
            } else {
                sub(type);
            }
            break;
        }

        case 202:
            label = concat(p);
            break;

        case 203: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            // Both int operands are on the stack in order, so the helper receives left then right.
            invoke(imod);
            break;
        }

        case 204: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));

            if (type == BigDecimalClass) {
                invoke(multiplyBigDecimal);
            } else {
                mul(type);
            }
            break;
        }

        case 205: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));

            if (type == BigDecimalClass) {
                invoke(divideBigDecimal);
            } else {
                invoke(ddiv);
            }
            break;
        }

        case 206: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            invoke(idiv);
            break;
        }

        case 207: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));

            if (type == BigDecimalClass) {
                invoke(powBigDecimal);
            } else {
                invoke(pow);
            }
            break;
        }

        case 209: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            // With both operands 0 or 1, xor yields 1 when they differ and ixor1 flips it: 1,1
            // gives 0 then 1, while 1,0 gives 1 then 0, so the result is 1 exactly when the
            // operands are equal.
            xor(type);
            ixor1();
            break;
        }
        case 210: {
            label = assembleExpr(p.subexpr(0));
            // Flips the left operand before or-ing: left 1, right 0 gives 0 or 0 = 0, and every
            // other pair gives 1.
            ixor1();
            assembleExpr(p.subexpr(1));
            ior();
            break;
        }

        case 213: {
            // Leaves 1 when the two 0/1 operands differ.
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            xor(type);
            break;
        }

        case 214: {
            // Flips a 0/1 operand.
            label = assembleExpr(p.subexpr(0));
            ixor1();
            break;
        }

        case 215: {
            // Negates in the node type, or calls the BigDecimal helper.
            label = assembleExpr(p.subexpr(0));
            if (type == BigDecimalClass) {
                invoke(negateBigDecimal);
            } else {
                neg(type);
            }
            break;
        }
        // Short-circuit: 217 skips the right operand when the left is true, 216 when it is false
        case 216:
        // The left value is duplicated so one copy can be tested; when the branch is taken that
        // remaining copy is the result, otherwise pop discards it and the right operand's value
        // becomes the result. Both paths meet at the label after the right operand.
        case 217:
            label = assembleExpr(p.subexpr(0));
            dup(type);
            cast(type, booleanClass);
            Object label2 = p.id == 217 ? ifne(null) : ifeq(null);
            pop(type);
            assembleExpr(p.subexpr(1));
            setTarget(label2, label());
            break;
        // Comparison operators
        case 218:
        // compare2l leaves -1, 0 or 1; an unsigned shift by 31 turns -1 (all bits set) into 1 and
        // both 0 and 1 into 0, so the result is 1 only when left is less than right.
        case 227: {
            label = compare2l(p);
            iushr(31);
            break;
        }
        case 219:
        // Negating maps -1, 0, 1 to 1, 0, -1; the shift gives 0, 0, 1 and ixor1 gives 1, 1, 0, so
        // the result is 1 when left is less than or equal to right.
        case 228: {
            label = compare2l(p);
            ineg();
            iushr(31);
            ixor1();
            break;
        }
        case 220:
        // Negating then shifting maps 1 to -1 to 1 and the other results to 0, so the result is 1
        // only when left is greater than right.
        case 229: {
            label = compare2g(p);
            ineg();
            iushr(31);
            break;
        }

        case 221:
        // Shifting maps -1 to 1 and ixor1 flips it, giving 0 for -1 and 1 for 0 or 1, so the
        // result is 1 when left is greater than or equal to right.
        case 230: {
            label = compare2g(p);
            iushr(31);
            ixor1();
            break;
        }

        case 222:
        // Masking with 1 maps -1 and 1 to 1 and 0 to 0; ixor1 then gives 1 only when the
        // comparison was 0, that is, when the operands are equal.
        case 235: {
            label = compare2l(p);
            iand1();
            ixor1();
            break;
        }

        case 223:
        // Masking with 1 leaves 1 for -1 or 1 and 0 for equality, giving 1 when the operands
        // differ.
        case 236: {
            label = compare2l(p);
            iand1();
            break;
        }

        case 224: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            // Calls _contains with left then right; case 225 flips the 0/1 result with ixor1.
            invoke(contains);
            break;
        }

        case 225: {
            label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            invoke(contains);
            ixor1();
            break;
        }

        case 226:
            // A conversion node: its operand is evaluated and converted to the node's own type by
            // cast.
            label = cast(p.subexpr(0), type);
            break;

        // Increment/decrement operators: only the operand is assembled here
        case 231:
            // These nodes emit only their operand; the operand's own lookup finds this node as its
            // grandparent in isIncrDecrOperand and passes the operator id to the runtime helper.
            label = assembleExpr(p.subexpr(0));
            break;

        case 232:
            label = assembleExpr(p.subexpr(0));
            break;

        case 233:
            label = assembleExpr(p.subexpr(0));
            break;

        case 234:
            label = assembleExpr(p.subexpr(0));
            break;

        case 237: {
            // The condition is converted to boolean; when true, control jumps to the first value
            // subexpr(1).subexpr(0), preceded by its INITIALIZERSTMT0 assignments. Otherwise it
            // falls through to the INITIALIZERSTMT1 assignments and subexpr(1).subexpr(1), then
            // jumps past the other branch. Both values are converted to Object so the stack has
            // one type where the paths meet.
            label = cast(p.subexpr(0), booleanClass);

            Object label3 = ifne(null);
            processImplicitInitializerStatement(p, "INITIALIZERSTMT1");
            cast(p.subexpr(1).subexpr(1), ObjectClass);
            Object label4 = jmp(null);
            Object target = processImplicitInitializerStatement(p, "INITIALIZERSTMT0");
            Object temp = cast(p.subexpr(1).subexpr(0), ObjectClass);
            // The jump must land on the first initializer when one exists, so its label is
            // preferred over the value's own label.
            target = target == null ? temp : target;
            setTarget(label3, target);
            setTarget(label4, label());
            break;
        }

        // Strict comparison operators
        case 239: {
            // Same masking as the non-strict equality cases, applied to the -1/0/1 result of
            // _strictCompare.
            label = strictCompare2l(p);
            iand1();
            ixor1();
            break;
        }

        case 240: {
            label = strictCompare2l(p);
            iand1();
            break;
        }

        // EXPRESSIONS
        case 10002:
            // Variable, array, call and structure references each have their own emitter, and each
            // returns its first label.
            label = get((ASTsimpleVariableReference) p);
            break;
        case 10000:
            label = index((ASTarrayReference) p);
            break;
        case 10001:
            label = invoke((ASTruntimeCall) p);
            break;
        case 10003:
            label = resolve((ASTstructureReference) p);
            break;
        // CFSCRIPT EXPRESSIONS
        case 10004: {
            // A compiler-created local: its slot is looked up by name and loaded directly.
            String localVarName = ((LocalVariableReference) p).name;
            label = load(findLocal(localVarName));
            break;
        }
        case 10005: {
            StaticFieldReference var = (StaticFieldReference) p;
            label = getstatic(var.className, var.name, var.getType());
            break;
        }
        case 10006: {
            InstanceFieldReference var = (InstanceFieldReference) p;
            // Reads a field of the page object, so the page is loaded as the receiver first.
            label = load(pageVar);
            getfield(var.name, var.getType());
            break;
        }

        default:
            throw new CompilerInternalException("unknown node type " + p);
        }

        // Completes the iterable construction started before the switch; the returned label then
        // points at the allocation so jumps and line entries cover the whole sequence.
        if (p.isSpreadOperationType()) {
            if (p instanceof ASTliteral) {
                invokespecial(newCFStringIterable);
            } else {
                invokespecial(newCFObjectIterable);
            }
            label = spreadLabel;
        }

        // A line of -1 means no source position, so no entry is recorded.
        int line = p.getLine();
        if(!disableLineFeed && line != -1)
    		addLineNumber(label, line);
	   return label;
    }
    
    /**
     * Looks up the named initializer attribute on the second child and emits its assignments;
     * returns the first emitted label, or null when there is no such attribute or it emits
     * nothing.
     */
    private Object processImplicitInitializerStatement(ExprNode p, String attribute){
    	Node implicitInitializer  =null;
    	if((implicitInitializer = p.subexpr(1).getNamedAttribute(attribute)) != null)
            return processInitializers(implicitInitializer);
        return null;
    }
    
    /**
     * Walks the initializer tree depth first: children whose statement type is 3 are emitted as
     * assignments of their LVAL and RVAL attributes, while any other child is searched
     * recursively. The first non-null label found is kept so a jump can target the start of the
     * whole group.
     */
    private Object processInitializers(Node implicitInitializer){
    	
		if(implicitInitializer == null)
			return null;
		
		Object target = null;
		
		if(implicitInitializer.children != null){
			for(Node n : implicitInitializer.children){
				Object nodeTarget = null;
				if(n instanceof ASTcfscriptStatement && ((ASTcfscriptStatement)n).getStatementType() == 3){
					nodeTarget = assignStatement((ExprNode)n.getNamedAttribute("LVAL"), n.getNamedAttribute("RVAL"));
				}else{
					nodeTarget = processInitializers(n);
				}
				if(target == null)
					target = nodeTarget;
			}
		}
		return target;
	}

    /**
     * Public entry for nested expressions: the same as _assembleExpr, with a line entry recorded
     * again for the returned label.
     */
    Object assembleExpr(ExprNode p) {
        Object label = _assembleExpr(p, false);
        int line = p.getLine();
        if(!disableLineFeed &&  line != -1 )
      	   addLineNumber(label, line);
	      return label;
     } 

    /**
     * Pushes the uppercase codegen name of the stem and returns ms, so callers always end up
     * calling the String-keyed helper they passed first; simpleref1 pushes the same name but
     * returns the second method.
     */
    Method simpleref(ASTsimpleVariableReference p, Method ms, Method ms1) {
        aconst(p.getCodegenVariableName().toUpperCase());
        return ms;
    }

    Method simpleref1(ASTsimpleVariableReference p, Method ms, Method ms1) {
        aconst(p.getCodegenVariableName().toUpperCase());
        return ms1;
    }
    
    /**
     * The four operator ids here must match those checked in isIncrDecrOperand.
     */
    private static boolean isIncrDecrOperator(ExprNode OpNode){
        return OpNode.id == 233 || OpNode.id == 234 ||
               OpNode.id == 232 || OpNode.id == 231;
    }
    
    /**
     * Walks first children from the operator down to a node with no children, then makes that
     * node's parent the operator's first child and sets its parent link to the operator. Nodes of
     * any other kind are returned unchanged.
     */
    private static ExprNode rearrangeNode(ExprNode node){
    	
    	// For an increment/decrement operator, re-parent its operand to the
    	// parent of the deepest first-child node.
    	if(node instanceof ASToperator && isIncrDecrOperator(node)){
    		Node currentNode = node;
    		if(currentNode.children != null){
    			while(currentNode != null || ! (currentNode instanceof ASTsimpleVariableReference)){
    				if(currentNode.children != null && currentNode.children.length > 0){
    					currentNode = currentNode.children[0];
    				} else {
    					break;
    				}
    			}
    			Node parentNode = currentNode.jjtGetParent();
    			node.children[0] = parentNode;
    			parentNode.jjtSetParent(node);
    		}
    	}
    	return node;
    }

    /**
     * Emits a read of one or more array indices. The emitted arguments depend on whether the stem
     * is a simple variable (named by string) or any other expression (evaluated to an Object), on
     * slices, pre-hooks, spread counters, increment/decrement operators, left-side use and elvis
     * marking.
     */
    Object index(ASTarrayReference p) {
        ExprNode stem = p.getStem();
        int incrDecrOp = isIncrDecrOperand(p);
        Method varMethod = null;
        Method stringMethod = null;

        // One index on a simple variable: the page is the receiver, the uppercase name is the
        // stem, and the index follows as one Object.
        if (p.indices.size() == 1) {
            if (stem instanceof ASTsimpleVariableReference) {
                //1-D slice handling.
                varMethod = getArrayGetMethod(p, p.getIndex(0), incrDecrOp);
                if (incrDecrOp != -1) {
                    stringMethod = p.isAddedInElvisOperator() ? arrayGetString1IncrDecr_ELVIS : arrayGetString1IncrDecr;
                } else {
                    stringMethod = p.isAddedInElvisOperator() ? arrayGetString1_ELVIS : arrayGetString1;
                }
                Object label = load(pageVar);
                //We treat slice differently in case of stringMethods.
                if((Object) p.getIndex(0) instanceof SliceMetadataNode){
                    stringMethod = arraySliceStr;
                    Method method = simpleref((ASTsimpleVariableReference) stem,
                    stringMethod, varMethod);
                    SliceMetadataNode slicedNode = (SliceMetadataNode) p.getIndex(0);
                    // Missing parts are filled with literal nodes so the helper always receives
                    // start, end and step.
                    if(slicedNode.getStartIndex() == null){
                        slicedNode.setStartIndex(new ASTliteral(""));
                    } 
                    if(slicedNode.getEndIndex() == null){
                        slicedNode.setEndIndex(new ASTliteral(""));
                    }
                    if(slicedNode.getStep() == null){
                        slicedNode.setStep(new ASTliteral(""));
                    }
                    // Each part is rearranged for increment/decrement operators and reparented to
                    // the slice's own parent so later lookups, such as isIncrDecrOperand, see the
                    // expected parents.
                    slicedNode.setStartIndex(rearrangeNode(slicedNode.getStartIndex()));
                    slicedNode.setEndIndex(rearrangeNode(slicedNode.getEndIndex()));
                    slicedNode.setStep(rearrangeNode(slicedNode.getStep()));
                    slicedNode.getStartIndex().jjtSetParent(slicedNode.jjtGetParent());
                    slicedNode.getEndIndex().jjtSetParent(slicedNode.jjtGetParent());
                    slicedNode.getStep().jjtSetParent(slicedNode.jjtGetParent());
                    cast(slicedNode.getStartIndex(), ObjectClass);
                    cast(slicedNode.getEndIndex(), ObjectClass);
                    cast(slicedNode.getStep(), ObjectClass);
                    invoke(method);
                    return label;
                } else if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                    // With a pre-hook on the stem, the N-index form is used even for one index:
                    // name, the flag true, the indices array and the safe-hook array.
                    stringMethod = arrayGetStringNSafe;
                    varMethod = arrayGetVarNSafe;
                    Method method = simpleref((ASTsimpleVariableReference) stem,
                            stringMethod, varMethod);
                    if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                        aconst(((ASTsimpleVariableReference) stem).isSafePreHook());
                    }
                    
                    newarray(ObjectClass, p.indices.toArray());

                    if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                        newarray(ObjectClass, p.safeHooks.toArray());
                    }
                    invoke(method);
                } else {
                    Method method = simpleref((ASTsimpleVariableReference) stem,
                            stringMethod, varMethod);
                    // An element after a spread takes its index from the counter local named after
                    // the variable plus __COUNTER, passed through __minusOne, instead of from the
                    // written index; assignArray creates and updates that local.
                    if(p.isAfterSpread()){
                        String counterVarName = ((ASTsimpleVariableReference)stem).getCodegenVariableName()+"__COUNTER";
                        Object counterVar = findLocal(counterVarName);
                        load(counterVar);
                        invoke(minusOne);
                    } else {
                        cast(p.getIndex(0), ObjectClass);
                    }
                    // The operator id comes after the index so it matches the trailing int
                    // parameter of the IncrDecr helpers.
                    if (incrDecrOp != -1) {
                        iconst(incrDecrOp);
                    }
                    invoke(method);
                }
                return label;
            } else {
                // Other stems are evaluated to an Object and passed straight to a static helper,
                // so no page receiver is loaded here.
                Object label = cast(stem, ObjectClass);

                if ((p.getStem() instanceof ASTarrayReference) && p.isAfterSpread()) {
                    ASTarrayReference arrayRef = (ASTarrayReference) p.getStem();
                    // The counter name is derived from the stem chain with the same rule
                    // assignArray uses, so both sides find the same local.
                    String counterVarName = getArrayCounterVariableName(arrayRef.getStem());
                    Object counterVar = findLocal(counterVarName);
                    load(counterVar);
                    invoke(minusOne);
                } else {
                    cast(p.getIndex(0), ObjectClass);
                }

                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                    invoke(p.isAddedInElvisOperator() ? arrayGet1IncrDecr_ELVIS : arrayGet1IncrDecr);
                } else {
                    // References used on the left side push true and call _LHSarrayGetAt.
                    if (p.isUsedInLHS())
                        zconst(true);
                    invoke(p.isUsedInLHS() ? LHSarrayGet1 : p.isAddedInElvisOperator() ? arrayGet1_ELVIS : arrayGet1);
                }

                return label;
            }
        } else {
            if (stem instanceof ASTsimpleVariableReference) {
                // Several indices on a simple variable: the helper receives the name, an optional
                // pre-hook flag, an Object[] of every index, an optional safe-hook array and an
                // optional operator id.
                if (incrDecrOp != -1) {
                    stringMethod = p.isAddedInElvisOperator() ? arrayGetStringNIncrDecr_ELVIS : arrayGetStringNIncrDecr;
                    varMethod = p.isAddedInElvisOperator() ? arrayGetVarNIncrDecr_ELVIS : arrayGetVarNIncrDecr;
                } else if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                    stringMethod = arrayGetStringNSafe;
                    varMethod = arrayGetVarNSafe;
                } else {
                    stringMethod = p.isAddedInElvisOperator() ? arrayGetStringN_ELVIS : arrayGetStringN;
                    varMethod = p.isAddedInElvisOperator() ? arrayGetVarN_ELVIS : arrayGetVarN;
                }
                Object label = load(pageVar);
                Method method = simpleref((ASTsimpleVariableReference) stem,
                        stringMethod, varMethod);
                if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                    aconst(((ASTsimpleVariableReference) stem).isSafePreHook());
                }

                newarray(ObjectClass, p.indices.toArray());

                if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                    newarray(ObjectClass, p.safeHooks.toArray());
                }
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                }

                invoke(method);
                return label;
            }

            else {
                // Several indices on any other stem: the instance N helpers need the page loaded
                // before the evaluated stem.
                Object label = load(pageVar);
                cast(stem, ObjectClass);
                newarray(ObjectClass, p.indices.toArray());
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                    invoke(p.isAddedInElvisOperator() ? arrayGetNIncrDecr_ELVIS : arrayGetNIncrDecr);
                } else {
                    if (p.isUsedInLHS())
                        zconst(true);
                    invoke(p.isUsedInLHS() ? LHSarrayGetN : p.isAddedInElvisOperator() ? arrayGetN_ELVIS : arrayGetN);
                }

                return label;

            }

        }
    }

    /**
     * Allocates an array of cls with one slot per element and stores each slot with dup, index,
     * value, aastore, leaving the filled array on the stack; null args gives an empty array. Each
     * element is chosen by kind: function definitions, expression nodes, attribute collections,
     * nested arrays, and otherwise a constant.
     */
    Object newarray(Class cls, Object[] args) {
        // the new array is left on top of the stack
        int nargs = args != null ? args.length : 0;
        Object label = newarray(cls, nargs);
        for (int i = 0; i < nargs; ++i) {
            dup(cls);
            iconst(i);
            if (args[i] instanceof ASTfunctionDefinition) {
                // A function definition becomes a new instance of its generated closure class,
                // named from the class name, "$func" and the function's codegen name.
                ASTfunctionDefinition funcNode = (ASTfunctionDefinition) args[i];
                String closurename = tc.getClassName() + "$func" + funcNode.getCodeGenName();
                newinstance(closurename);
                invokespecial(closurename, "<init>");

            }

            else if (args[i] instanceof Node)
                cast((ExprNode) args[i], cls);
            else if (args[i] instanceof AttributeCollection) {
                // Keys and values are flattened into one list: a collection with keys A and B
                // becomes [A, valueA, B, valueB], which is compiled as a nested Object array for
                // the AttributeCollection constructor.
                ArrayList keywords = new ArrayList();
                AttributeCollection ac = (AttributeCollection) args[i];
                for (Iterator it = ac.keySet().iterator(); it.hasNext();) {
                    String s = it.next().toString();
                    Object o = ac.get(s);
                    keywords.add(s);
                    keywords.add(o);
                }

                newinstance(AttributeCollectionClass);
                newarray(cls, keywords.toArray());
                invokespecial(newAttributeCollection);
            } else if (args[i] instanceof Object[]) {
                newarray(cls, (Object[]) args[i]);
            } else {
                aconst(args[i]);
            }

            aastore();
        }

        return label;
    }

    /**
     * Emits a read of a simple variable. Leaf references autoscalarize the value, optionally with
     * an increment/decrement operator; non-leaf references use plain _get and reject
     * increment/decrement operators.
     */
    Object get(ASTsimpleVariableReference p) {
        if (p.isLeafReference) {
            // The bare name static, when the parser supports it, reads the generated static-scope
            // field and returns its deep clone instead of a page variable.
            if (p.getCodegenVariableName().equalsIgnoreCase("static") && p.parser.supportStatic()) {
                getstatic(findField(getStaticScopeVarName()));
                return invoke(clone);
            }
            Object label = load(pageVar);
            aconst(p.getVariableName().toUpperCase());

            int incrDecrOp = isIncrDecrOperand(p);
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                if (p.isAddedInElvisOperator())
                    invoke(getScalarIncrDecr_ELVIS);
                else
                    invoke(getScalarIncrDecr);
            } else {
            	// The WebSocket choice is made once, at compile time, from the thread-local state
            	// of the class loader.
            	if(ExprClassLoader.inWebSocketScope.get() != null){
            		invoke(getScalarForWS);
            	} else {
                    invoke(p.isAddedInElvisOperator() ? getScalar_ELVIS
                            : getScalar);
            	}
            }
            return label;
        } else {
            int incrDecrOp = isIncrDecrOperand(p);
            if(incrDecrOp != -1){
            	// Increment or decrement is only allowed on leaf references; otherwise compilation
            	// stops with an exception at the reference's first token.
            	throw new OperationNotSupportedException(p.getStartToken());
            }
            Object label = load(pageVar);
            aconst(p.getVariableName().toUpperCase());
            if(p.isSafePreHook()){
            	zconst(true);
            	invoke(getSafe);
            }else
            invoke(get);
            return label;
        }

    }

    /**
     * Same shape as get, but leaf reads skip the local scope; non-leaf reads use the plain _get
     * lookup.
     */
    Object getNonLocalScopeVar(ASTsimpleVariableReference p) {
        if (p.isLeafReference) {
            Object label = load(pageVar);
            aconst(p.getVariableName().toUpperCase());
            int incrDecrOp = isIncrDecrOperand(p);
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                invoke(getNonLocalScopeVarIncrDecr);
            } else {
                invoke(getNonLocalScopeVar);
            }
            return label;
        } else {
            int incrDecrOp = isIncrDecrOperand(p);
            if(incrDecrOp != -1){
            	throw new OperationNotSupportedException(p.getStartToken());
            }
            Object label = load(pageVar);
            aconst(p.getVariableName().toUpperCase());
            invoke(get);
            return label;
        }

    }

    /**
     * Emits a dotted structure read: page, then the stem (an uppercase name for a simple variable
     * or an evaluated Map for any other stem), then a String[] of the keys, an optional operator
     * id and optional hook flags.
     */
    Object resolve(ASTstructureReference p) {
        VariableReference stem = p.getStem();
        int incrDecrOp = isIncrDecrOperand(p);
        // Either hook on this reference moves the choice to the overloads that take flags.
        boolean isSafe = (p.isSafePreHook() || p.isSafePostHook() ) ? true : false;
        if (stem instanceof ASTsimpleVariableReference) {
            Method stringMethod = null;
            Method varMethod = null;
            if (incrDecrOp != -1) {
                // Increment or decrement needs a leaf reference, since only a final value can be
                // changed.
                if (!p.isLeafReference) {
                    throw new OperationNotSupportedException(p.getStartToken());
                }
                if (isSafe) {
                    if(p.isSafePostHook() && stem instanceof ASTsimpleVariableReference 
                          && ((ASTsimpleVariableReference)p.getStem()).isSafePreHook()){
                        stringMethod = resolveStringScalarIncrDecrStemSafe;
                        varMethod = resolveVarScalarIncrDecrStemSafe;
                    } else {
                    stringMethod = resolveStringScalarIncrDecrSafe;
                    varMethod = resolveVarScalarIncrDecrSafe;
                    }
                } else {
                    stringMethod = p.isAddedInElvisOperator() ? resolveStringScalarIncrDecr_ELVIS : resolveStringScalarIncrDecr;
                    varMethod = p.isAddedInElvisOperator() ? resolveVarScalarIncrDecr_ELVIS : resolveVarScalarIncrDecr;
                }
            } else {
                if (isSafe) {
                    if(p.isSafePostHook() && stem instanceof ASTsimpleVariableReference 
                      && ((ASTsimpleVariableReference)p.getStem()).isSafePreHook()){
                    // Leaf references pick an autoscalarizing resolver (the WebSocket form when
                    // that scope is active); non-leaf ones pick _LhsResolve when on the left side,
                    // else plain _resolve.
                    stringMethod = p.isLeafReference ? (ExprClassLoader.inWebSocketScope.get() != null ? resolveStringScalarWSSafe : p.isAddedInElvisOperator() ? resolveStringScalarStemSafe_ELVIS : resolveStringScalarStemSafe) : (p.isLHS ? lhsResolveString : resolveStringStemSafe); 
                    varMethod = p.isLeafReference ? resolveVarScalarStemSafe :  (p.isLHS ? lhsResolveVar : resolveVarStemSafe); 
                    } else {
                        stringMethod = p.isLeafReference ? (ExprClassLoader.inWebSocketScope.get() != null ? resolveStringScalarWSSafe
                                   : p.isAddedInElvisOperator() ? resolveStringScalar_ELVIS
                                    : resolveStringScalarSafe)
                                     : (p.isLHS ? lhsResolveString : resolveStringSafe);
                        varMethod = p.isLeafReference ? (p.isAddedInElvisOperator() ? resolveVarScalar_ELVIS
                        : resolveVarScalar)
                        : (p.isLHS ? lhsResolveVar : resolveVarSafe);
                    }
                } else {
                    stringMethod = p.isLeafReference ? (ExprClassLoader.inWebSocketScope.get() != null ? resolveStringScalarWS : p.isAddedInElvisOperator() ? resolveStringScalar_ELVIS : resolveStringScalar) : (p.isLHS ? lhsResolveString : resolveString);
                    varMethod = p.isLeafReference ? (p.isAddedInElvisOperator() ? resolveVarScalar_ELVIS : resolveVarScalar) : (p.isLHS ? lhsResolveVar : resolveVar);
                }

            }

            Object label = load(pageVar);
            Method method = simpleref((ASTsimpleVariableReference) stem,
                    stringMethod, varMethod);
            newarray(StringClass, p.getStructureKeys());
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
            }
            // The pre- and post-hook flags follow the keys; the extra true marks the stem pre-hook
            // case and matches the StemSafe overloads.
            if (isSafe) {
            	    zconst(p.isSafePreHook());
            	    zconst(p.isSafePostHook());
                if(p.isSafePostHook() && stem instanceof ASTsimpleVariableReference 
                          && ((ASTsimpleVariableReference)p.getStem()).isSafePreHook()){
                	zconst(true);
                }
            }
            invoke(method);
            return label;
        } 

        else {
        	// Any other stem is evaluated and converted to Map, and the Map overloads are used
        	// with the same argument order.
        	Method resolve = null;
            if (incrDecrOp != -1) {
                if (!p.isLeafReference) {
                    throw new OperationNotSupportedException(p.getStartToken());
                }
                if (isSafe) {
                    resolve = resolveMapScalarIncrDecrSafe;
                }else{
                resolve = p.isAddedInElvisOperator() ? resolveMapScalarIncrDecr_ELVIS : resolveMapScalarIncrDecr;
                }
            } else {
            	if (isSafe) {
                resolve = p.isLeafReference ? resolveMapScalarSafe : (p.isLHS ? lhsResolveMap : resolveMapSafe);
            	} else {
                resolve = p.isLeafReference ? (p.isAddedInElvisOperator() ? resolveMapScalar_ELVIS
                        : resolveMapScalar)
                        : (p.isLHS ? lhsResolveMap : resolveMap);
            	}
            }

        Object label = load(pageVar);
        cast(stem, MapClass);
        newarray(StringClass, p.getStructureKeys());
        if (incrDecrOp != -1) {
            iconst(incrDecrOp);
        }

        if (isSafe) {
        	    zconst(p.isSafePreHook());
        	    zconst(p.isSafePostHook());
         }

        invoke(resolve);
        return label;

        }
    }

    /**
     * Emits a call to a built-in function whose Java Method is already bound to the node. The
     * source line is set first, the page is loaded when the method is an instance method, and
     * arguments follow as typed values, a typed varargs array or a String array. Returns the first
     * emitted label.
     */
    Object invoke(ASTfuncparams p) {
        Method method = p.getMethod();
        // A missing method prints the call's position and name, then fails with
        // NullPointerException.
        if(method == null){
            System.out.println("func method null "+p+" line:col "+p.getStartToken().beginLine+":"+p.getStartToken().beginColumn+" name "+p.getFunctionName());
            throw new NullPointerException();
        }
        if (p.getLine() != -1) {
            generateLineNo(p.getLine());
        }
        Object label = null;
        if (!Modifier.isStatic(method.getModifiers()))
            label = load(pageVar);
        // Fixed-arity calls convert each argument to the parameter type the node reports; closure
        // arguments become new instances of their generated class, while function definitions that
        // are not closures push nothing.
        if (!p.isVaradic) {
            int nargs = p.jjtGetNumChildren();
            for (int i = 0; i < nargs; ++i) 
            {
                if (p.children[i] instanceof ASTfunctionDefinition) {
                    ASTfunctionDefinition funcNode = (ASTfunctionDefinition) p.children[i];
                    if(funcNode.isClosure()){
                        String closurename = tc
                                .getClassName()
                                + "$func"
                                + funcNode.getCodeGenName();
                        Object mLabel = newinstance(closurename);
                        invokespecial(closurename, "<init>");
                        if (label == null)
                            label = mLabel;
                    }
                } else {
                    Object ref = cast(p.subexpr(i), p.getParamType(i));
                    label = label != null ? label : ref;
                }
            }
        } else if (p.getFunctionName().equalsIgnoreCase("arraypush") || p.getFunctionName().equalsIgnoreCase("arrayunshift")) {
            // arraypush and arrayunshift pass all arguments in one array of the first parameter
            // type; if any argument is a spread operand, the array is expanded before the call.
            label = newarray(p.getParamType(0), p.children);
            if(p.children != null){
                for(int i=0; i < p.children.length; i++){
                    if(p.children[i] instanceof ExprNode && ((ExprNode)p.children[i]).isSpreadOperationType()){
                        label = invoke(expandSpreadArgs);
                        break;
                    }
                }
            }
        } else {
            // Other varargs functions receive their arguments as a String array.
            label = newarray(StringClass, p.children);
            
        }

        Object invokeLabel = invoke(method);
        label = label != null ? label : invokeLabel;

        return label;
    }
    
    /**
     * Emits object creation: page, the component name as a String, then arguments, calling
     * _createObject. The call counts as named only when the first argument is a tag attribute, and
     * then every argument is read as one.
     */
    Object invokeNew(ASTfuncparams p, ExprNode cfcName) {
    	boolean namedArgFuncCall = false;
        if (p.children != null) {
        	if(p.children[0] instanceof ASTtagAttribute) {
        		namedArgFuncCall = true;
        	}
        }
        Object label = load(pageVar);
        cast(cfcName, String.class);
        
        if(namedArgFuncCall) {
        	newinstance(ArgumentCollectionClass);
        	// Names and value nodes are split into two parallel arrays for the ArgumentCollection
        	// constructor.
        	String[] names = new String[p.children.length];
            Node[] exprs = new ExprNode[p.children.length];
        	for(int i = 0; i < p.children.length; i ++) {
        		names[i] = ((ASTtagAttribute)p.children[i]).getName();
            	exprs[i] = ((ASTtagAttribute)p.children[i]).getValueNode();
        	}
        	newarray(StringClass, names);
            newarray(ObjectClass, exprs);
            invokespecial(newArgumentCollection);
            invoke(createObjectNamedArgMethod);
        } else {
        	newarray(ObjectClass, p.children);
            if (p.children != null) {
                for (int i = 0; i < p.children.length; i++) {
                    if (p.children[i] instanceof ExprNode && ((ExprNode) p.children[i]).isSpreadOperationType()) {
                        invoke(expandSpreadArgs);
                        break;
                    }
                }
            }
        	invoke(createObjectMethod);
        }
        
        return label;
    }
    
    /**
     * Builds a dotted path string for isNull from a chain of structure references with pre-hooks.
     * Walking up through STEM, each node's uppercase first token is prepended; the walk stops at a
     * node without a pre-hook or at the root variable, whose codegen name is added. Example: root
     * A with key B gives ".A.B", and replaceFirst, whose pattern is a regex matching any single
     * character, drops the leading dot to give "A.B".
     */
    private String resolveStemIndices(ASTstructureReference structRef) {
    	String keyStr = ""; // leading "." is removed at the end
    	Node currNode = structRef;
    	while(currNode != null && !(currNode instanceof ASTsimpleVariableReference)) {
    		keyStr = "." + currNode.getStartToken().image.toUpperCase() + keyStr;
    		if (!(currNode instanceof ASTstructureReference) || !((ASTstructureReference) currNode).isSafePreHook()) {
    			break;
    		}
    		currNode = currNode.getNamedAttribute("STEM");
    	}
    	if (currNode instanceof ASTsimpleVariableReference) {
    	    keyStr = "." + ((ASTsimpleVariableReference) currNode).getCodegenVariableName() + keyStr;
    	}
    	return keyStr.replaceFirst(".", "");
    }

    /**
     * Emits isNull(x): page, then either an evaluated value with true, or a name, variable or
     * static value with false, then _isNull. Exactly one argument is required, else
     * IsNullArgumentException is thrown at compile time.
     */
    Object invokeIsNull(ASTfuncparams p) {
        Object label = load(pageVar);
        
        ExprNode argument = null;
        
        if(p.jjtGetNumChildren() != 1){
            throw new IsNullArgumentException();
        } else {
            
            argument = (ExprNode) p.children[0];
            // Arguments whose reference chain contains a call or an array index are evaluated
            // directly, since they cannot be named by a path.
            if (findAnyRuntimeOrArrayCall(argument)) {
            	cast(argument, Object.class);
            	zconst(true);
            } else {            
	            String argString = "";
	            
	            if (argument instanceof ASTstructureReference && ((ASTstructureReference) argument).isSafePreHook()) {
	                argString = resolveStemIndices((ASTstructureReference) argument);
	            } else {
	                argString = argument.getStartToken().image.toUpperCase();
	            }
	            
	            // Dotted paths are passed as one string for the runtime to look up.
	            if (argString.indexOf(".") != -1) {
	                aconst(argString);
	            } else if (this instanceof FunctionAssembler) {
	                Object varLocal = findLocal(argString);
	                boolean resolved = false;
	                if (argument instanceof ASTsimpleVariableReference) {
	                	resolved = resolveStatic((ASTsimpleVariableReference) argument, varLocal);
	                }
	                
	                if(!resolved) {
	                    if (varLocal != null) {
	                        load(varLocal);
	                    } else {
	                        aconst(argString);
	                    }
	                }
	            } else {
	                // On a page, a field with the name is read from the page object when one
	                // exists; otherwise the name string is passed.
	                Object varField = findField(argString);
	                boolean resolved = false;
	                if (argument instanceof ASTsimpleVariableReference) {
	                	resolved = resolveStatic((ASTsimpleVariableReference) argument, varField);
	                }
	                
	                if (!resolved) {
	                	if (varField != null) {
	                		load(pageVar);
	                		getfield(varField);
	                	} else {
	                		aconst(argString);
	                	}
	                }
	            }
	            zconst(false);
            }
            invoke(isNull);
        }
        
        return label;
    }
    
    /**
     * Emits a static-variable reference for a simple variable and returns true, or emits nothing
     * and returns false when it is neither static nor a static accessor. A static lvalue inside a
     * function definition is declared with its access modifier; other static references are
     * resolved against the static scope, with the current UDFMethod when inside a function.
     */
    private boolean resolveStatic(ASTsimpleVariableReference var, Object varField) {
    	if (var.isStaticAccessor()) {
    		resolveStaticAccessorVariable(var);
    	} else if (var.isStatic()) {
    		load(pageVar);
    		getstatic(findField(getStaticScopeVarName()));
            if(varField != null ) {
                getstatic(varField);
            } else {
    		aconst(var.getCodegenVariableName());
            }
    		if (var.getFunctionDef() != null && var.isLval()) {
        		aconst(var.getAccessModifier());
        		invoke(_declareStaticVariable);
        	} else {
        		if (this instanceof FunctionAssembler) {
                    load(((FunctionAssembler) this).functionVar);
                } else {
                    aconst(null);
                }
        		invoke(_resolveStaticVariable);
        	}
    	} else {
    		return false;
    	}
    	return true;
    } 
    
    /**
     * Leaves the value of a static variable for use as a call receiver, resolving either through
     * an accessor reference or through the static-scope field.
     */
    private Object resolveStaticValue(String name, boolean isAccessor, String ref) {
    	if (isAccessor) {
    		return resolveStaticAccessorVariableValue(name, ref);
    	} else {
    		Object label = load(pageVar);
    		getstatic(findField(getStaticScopeVarName()));
    		aconst(name);
    		if (this instanceof FunctionAssembler) {
    			load(((FunctionAssembler) this).functionVar);
    		} else {
    			aconst(null);
    		}
    		invoke(_resolveStaticVariableValue);
    		return label;
    	}
    }
    
    /**
     * Pushes page, the accessor reference, the variable name and the UDFMethod or null, then calls
     * _resolveStaticAccessorVariable.
     */
    private void resolveStaticAccessorVariable(ASTsimpleVariableReference ref) {
    	load(pageVar);
    	aconst(ref.getAccessorReference());
        aconst(ref.getCodegenVariableName());
    	if (this instanceof FunctionAssembler) {
    		load(((FunctionAssembler) this).functionVar);
    	} else {
    		aconst(null);
    	}
    	invoke(_resolveStaticAccessorVariable);
    }
    
    private Object resolveStaticAccessorVariableValue(String variable, String ref) {
    	Object label = load(pageVar);
    	aconst(ref);
    	aconst(variable);
    	if (this instanceof FunctionAssembler) {
    		load(((FunctionAssembler) this).functionVar);
    	} else {
    		aconst(null);
    	}
    	invoke(_resolveStaticAccessorVariableValue);
    	return label;
    }
    
    /**
     * Walks the stem chain from node and returns true as soon as a runtime call or array reference
     * appears; nodes that are not variable references return false.
     */
    private boolean findAnyRuntimeOrArrayCall(ExprNode node) {
    	if (node instanceof VariableReference) {
    		VariableReference varRef = (VariableReference) node;
    		while (varRef != null) {
    			if ((Object) varRef instanceof ASTruntimeCall || varRef instanceof ASTarrayReference) {
    				return true;
    			}
    			varRef = varRef.getStem();
    		}
    	}
    	return false;
    }

    /**
     * Emits a function or method call. Built-ins go to invokeNew, invokeIsNull, the elvis UDF
     * helper or the built-in Method path. Calls on simple references go to _invokeUDF with a
     * receiver, name and page. Member or associative calls go to _invoke on the page with the
     * evaluated stem and a name or key.
     */
    Object invoke(ASTruntimeCall p) {
        boolean isSafePreHook = p.isSafePreHook();
        boolean isSafePostHook = p.isSafePostHook();
        boolean isSafe = isSafePreHook || isSafePostHook;
        // A functional expression is marked by this reserved function name.
        boolean isFunctionalExpression = p.getNameToken() != null && p.getFunctionName().equals("_$$functionExpression$$_");
        if (p.isBuiltin()) {
        	if(p.isNew()){
        		return invokeNew(p.arguments, p.getNewArgumentCfc());
        	}else if(p.getFunctionName().equalsIgnoreCase("isNull")){
        		return invokeIsNull(p.arguments);
        	}else if(p.getFunctionName().equalsIgnoreCase("_invokeElvisUDF")){
                    // The first argument literal holds the UDF's codegen name, which becomes the
                    // closure class name passed to the helper.
                    ASTfuncparams params = p.arguments;
                    ASTliteral func_lit = (ASTliteral)params.children[0];
                    String udfName = (String)func_lit.tokens.get(0);
                    String closureName = tc.getClassName() + "$func" +udfName;
                    Object label = aconst(closureName);
                    load(pageVar);
                    invoke(invokeElvisUdf);
                    return label;
                }
            	return invoke(p.arguments);        
        	}else {
            generateLineNo(p.getLine());
            // A functional expression reached through an array index is handled as an associative
            // call so the index becomes the method key.
            if (isFunctionalExpression && p.getStem() instanceof ASTarrayReference) {
                p.setAssociativeArrayNotation(true);
                }

            if (!p.isAssociativeArrayNotation() && (p.hasSimpleReference() || isFunctionalExpression)) {
                ASTfuncparams params = p.arguments;
                Object label;
				// Static calls take their receiver from the static scope or accessor; other calls
				// evaluate the stem as the receiver.
				if (p.isStaticAccessor() || p.isStatic() || isStaticDef(p)) {
					label = resolveStaticValue(p.getFunctionName(), p.isStaticAccessor(), p.getAccessorReference());
				} else {
					label = cast(p.getStem(), ObjectClass);
				}
                aconst(p.getFunctionName());
                load(pageVar);
                if (isSafe) {
                    assembleFuncParams(params, invokeUdfSafe, invokeUdfNamedSafe, isSafePreHook, isSafePostHook);
                } else {
                    assembleFuncParams(params, invokeUdf, invokeUdfNamed);
                }
                return label;
            } else {
                ASTfuncparams params = p.arguments;
                Object label = load(pageVar);
                if (isFunctionalExpression) {
                   ASTarrayReference asTarrayReference = (ASTarrayReference) p.getStem();
                   // The last index is removed from the stem and used as the function key; this
                   // has to happen before the stem is evaluated so the receiver excludes that
                   // index.
                   ExprNode funcName = asTarrayReference.removeIndex();
                   p.setFuncName(funcName);
                }
                cast(p.getStem(), ObjectClass);
                Method method = invokeMethod;
                Method namedMethod = invokeMethodNamed;
                // Plain member calls pass the name as a String; associative calls pass an
                // evaluated key (or the name as a constant) to the Object-keyed overloads.
                if (!p.isAssociativeArrayNotation()) {
                    aconst(p.getFunctionName());
               } else {
                    method = invokeAssociativeMethod;
                    namedMethod = invokeAssociativeMethodNamed;
                    if (p.getFuncName() != null) {
                    	cast(p.getFuncName(), ObjectClass);
                    } else {
                        aconst(p.getFunctionName());
                    }
                }

                if (isSafe) {
                    assembleFuncParams(params, invokeMethodSafe,
                            invokeMethodNamedSafe, isSafePreHook,
                            isSafePostHook);
                } else {
                    assembleFuncParams(params, method, namedMethod);
                }
                return label;
            }
        }
    }
    
    /**
     * Returns true only when the call's function definition exists and is static; an
     * IllegalStateException while fetching the definition counts as not static.
     */
    private boolean isStaticDef(ASTruntimeCall call) {
		if (call == null) {
			return false;
		}
		ASTfunctionDefinition def = null;
		try {
			def = call.getFunctionDef();
		} catch ( IllegalStateException ise ) {
			// Ignore.
		}
		if (def != null && def.isStatic()) {
			return true;
		}
		return false;
	}

    /**
     * Emits page._setCurrentLineNo(line) so the runtime knows the source line of the call that
     * follows.
     */
    void generateLineNo(int line) {
        load(pageVar);
        iconst(line);
        invokeVoid(setCurrentLineNo);
    }

    /**
     * True when the translation context's closure table has an entry for the name.
     */
    public boolean isUDFClosure(String functionName) {
        Object obj = tc.getClosureTable().get(functionName);
        return obj != null ;
    }

    private void assembleFuncParams(ASTfuncparams p, Method ms, Method ms1) {
        assembleFuncParams(p, ms, ms1, false, false);
    }

    /**
     * Pushes call arguments and calls ms (positional) or ms1 (named); the receiver, name and page
     * must already be on the stack. The call is named as soon as any argument is a tag attribute,
     * and the scan stops there.
     */
    private void assembleFuncParams(ASTfuncparams p, Method ms, Method ms1,
            boolean isSafePreHook, boolean isSafePostHook) {
        boolean namedArgFuncCall = false, spreadArgument = false;
        if (p.children != null) {
            for (int i = 0; i < p.children.length; i++) {
                if (p.children[i] instanceof ASTtagAttribute) {
                    namedArgFuncCall = true;
                    break;
                }
                if (p.children[i] instanceof ExprNode) {
                    if (((ExprNode) p.children[i]).isSpreadOperationType()) {
                        spreadArgument = true;
                    }
                }
            }
        }

        if (namedArgFuncCall) {
            newinstance(ArgumentCollectionClass);
            String[] names = new String[p.children.length];
            Node[] exprs = new Node[p.children.length];
            for (int i = 0; i < p.children.length; i++) {
                if (p.children[i] instanceof ASTtagAttribute) {
                    names[i] = ((ASTtagAttribute) p.children[i]).getName();
                    exprs[i] = ((ASTtagAttribute) p.children[i]).getValueNode();
                } else {
                    // Positional arguments mixed into a named call are named by position: the
                    // first argument becomes "Param0".
                    names[i] = "Param" + i;
                    exprs[i] = p.children[i];
                }
            }

            newarray(StringClass, names);
            newarray(ObjectClass, exprs);
            // The hook flags are pushed only for the hook-carrying overloads, so the plain
            // overloads keep their shorter signature.
            if (isSafePreHook || isSafePostHook){
            zconst(isSafePreHook);
            zconst(isSafePostHook);
            }
            invokespecial(newArgumentCollection);

            invoke(ms1);
        }

        else {

            // Positional arguments go in one Object[]; when any is a spread operand the array is
            // expanded at run time before the call.
            newarray(ObjectClass, p.children);
            if (spreadArgument) {
                invoke(expandSpreadArgs);
            }
            if (isSafePreHook || isSafePostHook){
            zconst(isSafePreHook);
            zconst(isSafePostHook);
            }

            invoke(ms);
        }
    }

    /**
     * Leaves -1, 0 or 1 for left compared with right. Two primitive operands are widened to double
     * and compared with dcmpl; otherwise both are boxed to Object and compared by _compare.
     * compare2g differs only in using dcmpg, which on the JVM differs from dcmpl only when an
     * operand is NaN.
     */
    private Object compare2l(ExprNode p) {
        ExprNode left = p.subexpr(0);
        ExprNode right = p.subexpr(1);
        if (left.getType().isPrimitive() && right.getType().isPrimitive()) {
            Object label = cast(left, doubleClass);
            cast(right, doubleClass);
            dcmpl();
            return label;
        } else {
            Object label = cast(p.subexpr(0), ObjectClass);
            cast(p.subexpr(1), ObjectClass);
            invoke(compare);
            dcmpl0();
            return label;
        }
    }

    /**
     * Always compares as Objects through _strictCompare, with no primitive shortcut.
     */
    private Object strictCompare2l(ExprNode p) {
            Object label = cast(p.subexpr(0), ObjectClass);
            cast(p.subexpr(1), ObjectClass);
            invoke(strictCompare);
            dcmpl0();
            return label;
    }

    private Object compare2g(ExprNode p) {
        ExprNode left = p.subexpr(0);
        ExprNode right = p.subexpr(1);
        if (left.getType().isPrimitive() && right.getType().isPrimitive()) {
            Object label = cast(left, doubleClass);
            cast(right, doubleClass);
            dcmpg();
            return label;
        } else {
            Object label = cast(p.subexpr(0), ObjectClass);
            cast(p.subexpr(1), ObjectClass);
            invoke(compare);
            dcmpg0();
            return label;
        }
    }

    /**
     * Two operands use a single concat call; more use a StringBuilder, so a & b & c becomes new
     * StringBuilder(a).append(b).append(c).toString(). Every operand is assembled in its own type,
     * so the helpers receive Strings only when the tree has already typed them so.
     */
    Object concat(ExprNode p) {
        if (p.children.length == 2) {
            Object label = assembleExpr(p.subexpr(0));
            assembleExpr(p.subexpr(1));
            // The preserve-nulls setting is read while compiling, so the generated code keeps
            // whichever concat was chosen.
            if (FusionContext.isPreserveNullValues())
                invoke(nullSafeConcat);
            else
                invoke(concat);

            return label;
        } else {
            Object label = newinstance(StringBuilderClass);
            assembleExpr(p.subexpr(0));
            invokespecial(newStringBuilder);
            for (int i = 1; i < p.children.length; ++i) {
                assembleExpr(p.subexpr(i));
                invoke(append);
            }
            invoke(toString);
            return label;
        }

    }

    // STATEMENTS

    private void variable(ASTsimpleVariableReference var) {
        // Declares the variable under its codegen name, passing its final flag.
        String name = var.getCodegenVariableName();
        var.declareVariable(name, var.isFinalVariable());
    }

    /**
     * Emits an assignment of rval to lval and returns the first label. Destructuring targets emit
     * their own code through the node and return a label placed before it; other targets are
     * chosen by node id, and unsupported ones raise ParseException at the target's first token.
     */
    Object assignStatement(ExprNode lval, Node rval) {
        if ((Object) lval instanceof ASTDestructring) {
            Object label = label();
            ((ASTDestructring) lval).handle((ExprNode)rval, this);
            return label;
        } else {
            switch (lval.id) {
                // Literal or concatenated targets name the variable dynamically and are evaluated
                // to a String at run time.
                case 27:
                case 202:
                    return assignDynamic(lval, (ExprNode) rval);
                case 10002:
                    return assignVar((ASTsimpleVariableReference) lval,
                            (ExprNode) rval);

                case 10000:
                    return assignArray((ASTarrayReference) lval,
                            (ExprNode) rval);
                case 10003:
                    return assignStruct((ASTstructureReference) lval,
                            (ExprNode) rval);
    
                default:
                    throw new ParseException(lval.getStartToken());
            }
        }
    }

    /**
     * Assigns from a local named value, so the caller's method must already have a local with that
     * name in scope.
     */
    Object assignStatement(ExprNode lval) {
        ExprNode value = new LocalVariableReference(lval.jjtGetParent(), "value");
        value.setType(ObjectClass);
        return assignStatement(lval, value);
    }

    /**
     * Pushes page, the evaluated target name and the right-hand value, then calls _set.
     */
    private Object assignDynamic(ExprNode lval, ExprNode rval) {
        Object label = load(pageVar);
        cast(lval, StringClass);
        assembleExpr(rval);
        invoke(set);
        return label;
    }
    
    
    /**
     * Returns true when any key is a registered final variable: inside a function the map of
     * non-local prefixed finals for that uppercase function name is checked, otherwise the
     * page-level map. Example: keys ["A", "B"] with B registered gives true.
     */
    private boolean checkIfKeyIsFinal(String[] keys) {
        boolean isFinal = false;
        Map finalVarsAsDSKey = null;
        if (this instanceof FunctionAssembler) {
            String funcName = ((FunctionAssembler) this).getFunction().functionName.image.toUpperCase();
            if(tc.getFunctionNonLocalPrefixedFinalVariables() != null && tc.getFunctionNonLocalPrefixedFinalVariables().get(funcName) != null )
                finalVarsAsDSKey = (Map)tc.getFunctionNonLocalPrefixedFinalVariables().get(funcName);
        }
        else if(tc != null)
            finalVarsAsDSKey = tc.getFinalVariablesAsDSKey();

        // No map, an empty map or no keys means nothing can be final.
        if (finalVarsAsDSKey == null || finalVarsAsDSKey.isEmpty() || keys == null || keys.length < 1)
            return isFinal;
        for (String key : keys) {
            isFinal = finalVarsAsDSKey.containsKey(key);
            if (isFinal) {
                break;
            }
        }
        return isFinal;
    }

    /**
     * Emits a structure write: page, stem (name or Map), String[] of keys, value, then a void
     * _structSetAt call, or _structSetAt_Final when a key is final.
     */
    private Object assignStruct(ASTstructureReference lval, ExprNode rval) {
        VariableReference stem = lval.getStem();

        if (stem instanceof ASTsimpleVariableReference) {
            Object label = load(pageVar);
            Method m = null;
            boolean hasFinalKey = checkIfKeyIsFinal(lval.getStructureKeys());
            if(hasFinalKey){
                m = simpleref((ASTsimpleVariableReference) stem, structSetStringFinal, structSetVarFinal);
                newarray(StringClass, lval.getStructureKeys());
                assembleExpr(rval);
                invokeVoid(m);
                }else{
                m = simpleref((ASTsimpleVariableReference) stem, structSetStringCase, structSetVarCase);
                newarray(StringClass, lval.getStructureKeys());
                assembleExpr(rval);
                invokeVoid(m);
                }           
            return label;
        }
         else {
            Object label = load(pageVar);
            cast(stem, MapClass);
            newarray(StringClass, lval.getStructureKeys());
            assembleExpr(rval);
            boolean hasFinalKey = checkIfKeyIsFinal(lval.getStructureKeys());
            if(hasFinalKey)
                invokeVoid(structSetObjectFinal);
            else    
                invokeVoid(structSetObject);
            return label;
        }
    }

    /**
     * Turns array indices into strings for checkIfKeyIsFinal: simple variables give their codegen
     * name, literals their first token; other kinds leave null entries. A nested array-reference
     * index returns that reference's strings alone, dropping those collected so far.
     */
    private String[] getArrayIndices(ASTarrayReference p){
        String[] arIndices = null;
        Vector indices = p.indices;
        int size = indices.size();
            if(indices != null && size > 0){
                    arIndices = new String[size];
                    Object elem = null;
                    String key = null;
                    for(int index = 0; index < size; index++){
                            elem = indices.get(index);
                            key = null;
                            if(elem instanceof ASTsimpleVariableReference){
                                    key = ((ASTsimpleVariableReference)elem).getCodegenVariableName(); 
                                    arIndices[index] = key;
                            } else if(elem instanceof ASTliteral){
                                    ASTliteral literal = (ASTliteral)elem;
                                    if(literal != null && literal.tokens != null && literal.tokens.size() > 0 && literal.tokens.get(0) != null ){
                                            arIndices[index] = String.valueOf(literal.tokens.get(0));
                                    }
                            } else if(elem instanceof ASTarrayReference){
                                    ASTarrayReference arrayRef = (ASTarrayReference)elem;
                                    return getArrayIndices(arrayRef);
                            }
                    }
            }
            return arIndices;
    }
    
    /**
     * Emits an array element write. Simple-variable stems call the name-keyed setters; other stems
     * are evaluated and call the Object setters. When the value is a spread, or the element
     * follows one, a counter local tracks the next position.
     */
    private Object assignArray(ASTarrayReference lval, ExprNode rval) {
        if (lval.getStem() instanceof ASTsimpleVariableReference) {
            ASTsimpleVariableReference stem = (ASTsimpleVariableReference) lval.getStem();
            Object label = load(pageVar);
            boolean hasFinalKey = checkIfKeyIsFinal(getArrayIndices(lval));
            boolean isSpreadElement = false;
            // Priority: a final key wins, then an element after a spread, then a right-hand side
            // whose first child is a spread; isSpreadElement is set only in the last case.
            Method setMethod = hasFinalKey ? arraySetVarFinal : lval.isAfterSpread() ? arraySetForSpread : 
                    ((isSpreadElement =  rval != null && rval.children != null && isSpreadElement(rval.children[0])) ? arraySetForSpread : arraySetVar );
            Method stringMethod = hasFinalKey ? arraySetStringFinal : arraySetString;
            Method m = simpleref(stem, stringMethod, setMethod);
            // Setters in the spread cases return a result, which is stored in the counter local
            // instead of being discarded.
            if(isSpreadElement || lval.isAfterSpread()){
                String counterVarName = stem.getCodegenVariableName() + "__COUNTER";
                Object counterVar = null;
                if(lval.isAfterSpread()){
                    counterVar = findLocal(counterVarName);
                    newarray(ObjectClass, new Object[]{counterVar});
                } else {
                    // The first spread creates the Integer counter local named after the variable
                    // plus __COUNTER; later elements find it by the same name.
                    counterVar = createLocal(Integer.class, counterVarName);
                    newarray(ObjectClass, lval.indices.toArray());
                }
                assembleExpr(rval);
                invoke(m);
                return store(counterVar);
            } else {
                newarray(ObjectClass, lval.indices.toArray());
                assembleExpr(rval);
                invokeVoid(m);
                return label;
            }
        }
         else {
            // For other stems the stem value is the first argument of the static Object setters.
            Object label = cast(lval.getStem(), ObjectClass);
            boolean hasFinalKey = checkIfKeyIsFinal(getArrayIndices(lval));
            if(!hasFinalKey && lval.getStem() instanceof ASTarrayReference){
                ASTarrayReference arrayRef = (ASTarrayReference)lval.getStem();
                if(lval.isAfterSpread()|| (rval != null && rval.children != null && isSpreadElement(rval.children[0]))){
                    // Nested stems name their counter by the root variable and nesting depth, the
                    // same name index later looks up.
                    String counterVarName = getArrayCounterVariableName(arrayRef.getStem());
                    if(counterVarName != null){
                        Object counterVar = null;
                        if(lval.isAfterSpread()){
                            counterVar = findLocal(counterVarName);
                            newarray(ObjectClass, new Object[]{counterVar});
                        } else {
                            counterVar = createLocal(Integer.class, counterVarName);
                            newarray(ObjectClass, lval.indices.toArray());
                        }
                        assembleExpr(rval);
                        invoke(arraySetForSpreadObj);
                        return store(counterVar);
                    }
                }
            }
            newarray(ObjectClass, lval.indices.toArray());
            assembleExpr(rval);
            if(hasFinalKey)
                invokeVoid(arraySetObjectFinal);
            else    
                invokeVoid(arraySetObject);
            return label;
        }
    }

    /**
     * True only for expression nodes marked as spread operands.
     */
    private static boolean isSpreadElement(Node node){
        if(node instanceof ExprNode){
            return ((ExprNode)node).isSpreadOperationType();
        }
        return false;
    }

    /**
     * Builds the counter name from the root variable, __COUNTER and the number of stems walked to
     * reach it: for a stem a[1], the root a is one step away, giving a__COUNTER1. Returns null
     * when the chain has no simple variable.
     */
    private static String getArrayCounterVariableName(VariableReference ref){
        int counter = 0;
        while(ref != null && ! (ref instanceof ASTsimpleVariableReference) ){
            ref = ref.getStem();
            counter++;
        }
        if(ref instanceof ASTsimpleVariableReference){
            return  ((ASTsimpleVariableReference)ref).getCodegenVariableName() + "__COUNTER" + counter;
        }
        return null;
    }

    /**
     * Emits page._set(NAME, value), or _set_Final when the variable is declared final or is a
     * non-local final of the enclosing function.
     */
    Object assignVar(ASTsimpleVariableReference lval, ExprNode rval) {
        String varName = lval.getVariableName().toUpperCase();
        boolean isFinalVar = lval.isFinalVariable() || isNonLocalFinal(varName);
        Object label = load(pageVar);
        aconst(varName);
        // Line entries for the right-hand side are suppressed while it is emitted, then enabled
        // again.
        this.disableLineFeed = true;
        assembleExpr(rval);
        this.disableLineFeed = false;
        if (isFinalVar)
            invokeVoid(set_Final);
        else
            invokeVoid(set);
        return label;
    }

    /** Whether the function declared the variable final without var (final name = value). */
    boolean isNonLocalFinal(String varName) {
        if (this instanceof FunctionAssembler) {
            String functionName = ((FunctionAssembler) this).getFunction().functionName.image.toUpperCase();
            Map functionNonLocalFinalVars = tc.getFunctionNonLocalFinalVariables();
            if (functionName != null && functionNonLocalFinalVars != null && functionNonLocalFinalVars.get(functionName) != null
                    && ((Map) functionNonLocalFinalVars.get(functionName)).containsKey(varName))
                return true;
        }
        return false;
    }

    /**
     * Like assignVar, but always calls _setNonLocalScope and has no final handling.
     */
    Object assignVarNonLocalScope(ASTsimpleVariableReference lval,
            ExprNode rval) {
        String varName = lval.getVariableName().toUpperCase();
        Object label = load(pageVar);
        aconst(varName);
        assembleExpr(rval);
        invokeVoid(setNonLocalScope);
        return label;
    }

    /**
     * Inside a function definition, binds the uppercase name in the local scope passed as
     * __localScope and stores the returned Variable in a new local of that name; returns null
     * outside functions.
     */
    Object declareImplicitVar(Node p, String type) {
        String varName = type.toUpperCase();

        if (p.getFunctionDef() != null) {
            Object localScopeParam = findLocal("__localScope");

            Object implicitVar = createLocal(VariableClass, varName);
            Object label = load(localScopeParam);
            aconst(varName);
            invoke(bindInternal);
            store(implicitVar);

            return label;
        }
        return null;
    }

    /**
     * Evaluates p and converts its static type to cls, returning the label of the evaluation.
     */
    Object cast(ExprNode p, Class cls) {
        Object label = assembleExpr(p);
        cast(p.getType(), cls);
        return label;
    }

    /**
     * Converts the value on top of the stack from one class to another. A null source counts as
     * Object, an identical pair emits nothing, and a void target pops the value. Reference pairs
     * use no code when assignable, the base cast for a downcast such as Number to Integer, a
     * matching Cast method, or Cast._cast. Primitive pairs use the base cast when Cast.assignable
     * allows it, then a Cast method, then boxing with Cast._cast when boolean is involved.
     */
    @Override
    public void cast(Class from, Class to) {

        if (from == null)
            from = ObjectClass;
        if (from == to)
            return;

        if (to == voidClass) {
            pop(from);
            return;
        }

        // A void expression has no value to convert.
        if (from == voidClass)
            throw new IllegalArgumentException("cannot cast void to non-void");

        if (!from.isPrimitive() && !to.isPrimitive()) {
            if (to.isAssignableFrom(from)) {
                return;
            }

            if (from != ObjectClass && from.isAssignableFrom(to)) {
                super.cast(from, to);
                return;
            }

            // The value is first adapted to the method's parameter type, then the method's return
            // type is adapted to the target, so each step recurses through the same rules.
            Method ms = Cast.findCastMethod(to, from);
            if (ms != null) {
                cast(from, ms.getParameterTypes()[0]);
                invoke(ms);
                super.cast(ms.getReturnType(), to);
                return;
            }

            // The value is converted to Object, the target class is pushed as a constant, and the
            // generic helper's result is converted to the target.
            cast(from, ObjectClass);
            aconst(to);
            invoke(cast);
            super.cast(cast.getReturnType(), to);
            return;
        } else if (from.isPrimitive() && to.isPrimitive()) {
            if(Cast.assignable(to, from)){
                super.cast(from, to);
                return;
            }else{
                Method ms = Cast.findCastMethod(to, from);
                if (ms != null) {
                    cast(from, ms.getParameterTypes()[0]);
                    invoke(ms);
                    super.cast(ms.getReturnType(), to);
                    return;
                }
            }
            
            // Boolean is never converted by a primitive instruction; it goes through the boxed
            // runtime conversion instead.
            if(to == booleanClass || from == booleanClass) {
                cast(from, ObjectClass);
                aconst(to);
                invoke(cast);
                super.cast(cast.getReturnType(), to);
                return;
            } 
            
            // Other primitive pairs fall back to the base assembler's conversion.
            super.cast(from, to);
            return;
         } else {
            // A primitive to reference pair, or the reverse, has no instruction of its own: a Cast
            // method is used, or the value goes through Object and Cast._cast.
            Method ms = Cast.findCastMethod(to, from);
            if (ms != null) {
                cast(from, ms.getParameterTypes()[0]);
                invoke(ms);
                super.cast(ms.getReturnType(), to);
                return;
            }

            cast(from, ObjectClass);
            aconst(to);
            invoke(cast);
            super.cast(cast.getReturnType(), to);
        }

    }
    
    /**
     * Returns the id of the grandparent when it is one of the four increment/decrement operators,
     * else -1; callers push that id as the trailing int argument of the IncrDecr helpers.
     */
    protected int isIncrDecrOperand(VariableReference p) {
    	int incrDecrOpId = -1;
        Node OpNode = null;
        if(p.jjtGetParent() != null && p.jjtGetParent().jjtGetParent() != null){
            OpNode = p.jjtGetParent().jjtGetParent();
            boolean isIncrDecrOp = OpNode.id == 233 || 
                                          OpNode.id == 234 ||
                                          OpNode.id == 232 ||
                                          OpNode.id == 231;
            if(isIncrDecrOp){
                incrDecrOpId = OpNode.id;
            }
        }
        return incrDecrOpId;
    }
    
	/**
	 * Emits the value for a Variable.set call and returns the overload to invoke; the Variable
	 * receiver must already be on the stack. A conversion node whose operand is a Double, Integer,
	 * Long or Boolean literal pushes that constant for the matching primitive set; anything else
	 * is evaluated to Object for set(Object).
	 */
	public Method	 generateSetVarCode(ExprNode rval) {
		if (rval instanceof ASToperator)
			if (rval.id == 226) {
				Object value = getNodeValue(rval);
				if (value != null) {
					if (value instanceof Double) {
						aconst(value);
						return setVarDouble;
					} else if (value instanceof Integer) {
						aconst(value);
						return setVarInteger;
					} else if (value instanceof Long) {
						aconst(value);
						return setVarLong;
					} else if (value instanceof Boolean) {
						aconst(value);
						return setVarBoolean;
					}
				}
			}

		cast(rval, ObjectClass);
		return setVar;

	}
    
    /**
     * Slices use _arrayGetSlice; single indices use the Variable-keyed getter, with IncrDecr and
     * elvis forms as needed.
     */
    private Method getArrayGetMethod(ASTarrayReference p,ExprNode index,int incrDecrOp){
        if((Object) index instanceof SliceMetadataNode){
            return arraySlice;
        } else {
            Method varMethod;
            if(incrDecrOp != -1) {
                varMethod = p.isAddedInElvisOperator() ? arrayGetVar1IncrDecr_ELVIS : arrayGetVar1IncrDecr;
            } else {
                varMethod = p.isAddedInElvisOperator() ? arrayGetVar1_ELVIS : arrayGetVar1;
            }
            return varMethod;
        }
    }
    
    /**
     * Returns the first token of rval when it is a literal, or of its first child when it is not;
     * returns null when neither is a literal.
     */
    public Object getNodeValue(ExprNode rval){
        Object value = null;
        ExprNode node  = rval;
        if (!(node instanceof ASTliteral) && node.children != null) 
            node = node.subexpr(0);
        if(node instanceof ASTliteral ){
            value = getASTLiteralNodeValue(rval,node);       
            }   
        return value;
    }
    
    /**
     * Name of the static field that holds the static scope, formed from the generated class name
     * and "$staticScope".
     */
    public String getStaticScopeVarName(){
        return tc.getClassName() + "$staticScope";
    }
    
    /**
     * Returns the first token of node1 when it is a literal; the node argument is not read.
     */
    public static Object getASTLiteralNodeValue(ExprNode node,ExprNode node1) {
    	Object value = null;
    	
    	if (node1 instanceof ASTliteral)
    		value = ((ASTliteral) node1).tokens.get(0);
    	return value;
    }
    
    /**
     * Thrown while compiling isNull calls that do not have exactly one argument.
     */
    public class IsNullArgumentException extends ApplicationException {
    }
    
    public class ClosureAssignmentOutsideFunctionException extends ApplicationException {    	
    }
}
