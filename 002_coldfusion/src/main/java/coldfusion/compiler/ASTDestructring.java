package coldfusion.compiler;

import coldfusion.runtime.CFObjectIterable;
import coldfusion.runtime.Cast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A destructuring target, [a, b] = ... or {a, b} = ...: names (upper-cased), each with a default or null; in a
 * struct pattern each name reads its key ({key: name} renames), and ...rest takes the entries left.
 */
public class ASTDestructring extends ExprNode {

    boolean struct;

    final List<String> names = new ArrayList<String>();

    final List<String> keys = new ArrayList<String>();

    final List<ExprNode> defaults = new ArrayList<ExprNode>();

    String rest;

    /** var [a, b] = ... in a function: the names are its local variables. */
    boolean declared;

    private static final Method setArray = ExprAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array",
            new Class[] { String.class, CFObjectIterable.class });

    private static final Method setArrayDefault = ExprAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array",
            new Class[] { String.class, CFObjectIterable.class, Object.class });

    private static final Method setArrayFinal = ExprAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array_Final",
            new Class[] { String.class, CFObjectIterable.class });

    private static final Method setArrayFinalDefault = ExprAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Array_Final",
            new Class[] { String.class, CFObjectIterable.class, Object.class });

    private static final Method setStruct = ExprAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Struct",
            new Class[] { String.class, Map.class, Object.class, boolean.class });

    private static final Method setStructDefault = ExprAssembler.getInstanceMethod(ExprAssembler.CfJspPageClass, "_setDref_Struct",
            new Class[] { String.class, Map.class, Object.class, boolean.class, Object.class });

    private static final Method mapRest = ExprAssembler.getStaticMethod(ExprAssembler.CfJspPageClass, "_dref_map_rest",
            new Class[] { Map.class, List.class });

    private static final Method asList = ExprAssembler.getStaticMethod(Cast.class, "_List", new Class[] { Object.class });

    public ASTDestructring(int id) {
        super(id);
    }

    /** A name set as final name = value sets it: on the page by the declaration's marker, in a function by its table of finals. */
    private boolean isFinal(String name, ExprAssembler assembler) {
        return getNamedAttribute("IS_FINAL_VARIABLE") != null || assembler.isNonLocalFinal(name);
    }

    /** Sets each name from the value: an array's elements in turn, or a struct's keys; final as final name = value sets it. */
    public void handle(ExprNode rval, ExprAssembler assembler) {
        if (struct) {
            Object map = assembler.createLocal(Map.class);
            assembler.cast(rval, Map.class);
            assembler.store(map);
            for (int i = 0; i < names.size(); i++) {
                assembler.load(assembler.pageVar);
                assembler.aconst(names.get(i));
                assembler.load(map);
                assembler.aconst(keys.get(i));
                assembler.zconst(isFinal(names.get(i), assembler));
                if (defaults.get(i) != null) {
                    assembler.cast(defaults.get(i), Object.class);
                }
                assembler.invokeVoid(defaults.get(i) != null ? setStructDefault : setStruct);
            }
            if (rest != null) {
                assembler.load(assembler.pageVar);
                assembler.aconst(rest);
                assembler.load(map);
                assembler.newarray(Object.class, keys.toArray());
                assembler.invoke(asList);
                assembler.invoke(mapRest);
                assembler.invokeVoid(isFinal(rest, assembler) ? ExprAssembler.set_Final : ExprAssembler.set);
            }
        } else {
            Object elements = assembler.createLocal(CFObjectIterable.class);
            assembler.newinstance(CFObjectIterable.class);
            assembler.cast(rval, Object.class);
            assembler.invokespecial(ExprAssembler.newCFObjectIterable);
            assembler.store(elements);
            for (int i = 0; i < names.size(); i++) {
                assembler.load(assembler.pageVar);
                assembler.aconst(names.get(i));
                assembler.load(elements);
                if (defaults.get(i) != null) {
                    assembler.cast(defaults.get(i), Object.class);
                }
                boolean fin = isFinal(names.get(i), assembler);
                assembler.invokeVoid(defaults.get(i) != null ? (fin ? setArrayFinalDefault : setArrayDefault) : fin ? setArrayFinal : setArray);
            }
        }
    }
}
