/*
 * Generates one class in memory through ASM tree nodes, driven by a code generator that calls the
 * emitters in program order. startClass resets the state and adds a no-argument constructor.
 * implementMethod, startMethod and setMethod choose the current method, whose instruction list
 * every emitter appends to. createLocal and createField hand out opaque handles that load, store
 * and the field emitters accept, and getBytes closes the static initialiser and serialises the
 * class. Jumps may be emitted with null targets and patched afterwards, and the reflection
 * look-ups resolve members of existing classes for invoke and the field emitters.
 */
package coldfusion.bytecode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Builds one class at a time over the ASM tree API. Every emitter returns the
 * position of the code it emitted (a label placed before it), usable as a jump
 * target, a line-number mark or an exception-range bound; jump and switch
 * emitters return a position that can also be patched later.
 * Classes are written as version 49 with computed maxima: the code uses jsr/ret.
 */
public abstract class JavaAssembler implements Opcodes {

    /**
     * Class handles the generator passes to cast, newarray, aconst and similar calls; the
     * primitive ones also select the opcode forms.
     */
    public static final Class StringClass = String.class;
    public static final Class ClassClass = Class.class;
    public static final Class ThrowableClass = Throwable.class;
    public static final Class BigDecimalClass = BigDecimal.class;
    public static final Class booleanClass = boolean.class;
    public static final Class byteClass = byte.class;
    public static final Class charClass = char.class;
    public static final Class shortClass = short.class;
    public static final Class intClass = int.class;
    public static final Class longClass = long.class;
    public static final Class floatClass = float.class;
    public static final Class doubleClass = double.class;
    public static final Class voidClass = void.class;

    /** A position in the code; the jump or switch placed right after it can be re-pointed. */
    static final class Jump extends LabelNode {
        /**
         * The jump, jsr or switch instruction that follows this label, kept so that setTarget and
         * setSwitchTargets can change its targets after emission.
         */
        AbstractInsnNode insn;
    }

    /**
     * A local variable handle holding its slot and declared type; the type selects the load and
     * store opcodes through typed.
     */
    static final class Local {
        final int index;
        final Class type;

        Local(int index, Class type) {
            this.index = index;
            this.type = type;
        }
    }

    /**
     * A field of the class being built, as returned by createField; the field emitters accept it
     * wherever a reflection Field can also go.
     */
    static final class FieldRef {
        final String owner;
        final String name;
        final String desc;
        final boolean isStatic;

        FieldRef(String owner, String name, String desc, boolean isStatic) {
            this.owner = owner;
            this.name = name;
            this.desc = desc;
            this.isStatic = isStatic;
        }
    }

    static final class MethodRef {
        final String owner;
        final String name;
        final String desc;
        final MethodNode node;
        /**
         * The named locals of this method: parameter names, "this" for instance methods, and names
         * given to createLocal.
         */
        final Map locals = new HashMap();
        /**
         * Next free slot. Slots only grow, so locals are never reused within a method.
         */
        int nextLocal;

        MethodRef(String owner, MethodNode node) {
            this.owner = owner;
            this.name = node.name;
            this.desc = node.desc;
            this.node = node;
        }
    }

    private ClassNode classNode;
    /**
     * Methods keyed by name alone: a second method with the same name replaces the first here,
     * though both stay in the class.
     */
    private final Map methods = new HashMap();
    private final Map fields = new HashMap();
    private MethodRef current;
    /**
     * Counter for unnamed fields; startClass does not reset it, so numbering continues across
     * classes.
     */
    private int anonymousFields;

    // ---------------------------------------------------------------- look-ups

    public static Method getStaticMethod(Class cls, String name, Class[] params) {
        // Static and instance methods share the same look-up.
        return getInstanceMethod(cls, name, params);
    }

    /**
     * getMethod finds public methods, inherited ones included; otherwise the declared methods of
     * the class and each superclass are tried in turn, which finds protected, package and private
     * ones. Returns null when none matches.
     */
    public static Method getInstanceMethod(Class cls, String name, Class[] params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return getDeclaredMethod(cls, name, params);
        }
    }

    public static Method getDeclaredMethod(Class cls, String name, Class[] params) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
            }
        }
        return null;
    }

    /**
     * Searches only the declared constructors of this class, whatever their access, and returns
     * null when none has these parameters.
     */
    public static Constructor getConstructor(Class cls, Class[] params) {
        try {
            return cls.getDeclaredConstructor(params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Searches declared fields up the superclass chain, so non-public and inherited fields are
     * found, but interfaces are not searched; getStaticField uses the same search.
     */
    public static Field getInstanceField(Class cls, String name) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        return null;
    }

    public static Field getStaticField(Class cls, String name) {
        return getInstanceField(cls, name);
    }

    // ---------------------------------------------------------------- classes and methods

    private static String internalName(String className) {
        return className.replace('.', '/');
    }

    private static String internalName(Class cls) {
        return Type.getInternalName(cls);
    }

    private static String desc(Class cls) {
        return Type.getDescriptor(cls);
    }

    /**
     * Replaces any class being built and forgets its methods and fields, so handles from the
     * previous class must not be reused.
     */
    public void startClass(String name, Class superClass, Class[] interfaces, String sourceFile) {
        classNode = new ClassNode();
        // V1_5 is class file version 49.
        classNode.version = V1_5;
        classNode.access = ACC_PUBLIC | ACC_SUPER;
        classNode.name = internalName(name);
        classNode.superName = internalName(superClass);
        for (int i = 0; interfaces != null && i < interfaces.length; i++) {
            classNode.interfaces.add(internalName(interfaces[i]));
        }
        classNode.sourceFile = sourceFile;
        methods.clear();
        fields.clear();
        current = null;

        // The generated constructor only calls the superclass's no-argument constructor, so
        // superClass must have one that the new class can reach.
        MethodNode init = new MethodNode(ACC_PUBLIC, "<init>", "()V", null, null);
        init.instructions.add(new VarInsnNode(ALOAD, 0));
        init.instructions.add(new MethodInsnNode(INVOKESPECIAL, classNode.superName, "<init>", "()V", false));
        init.instructions.add(new InsnNode(RETURN));
        classNode.methods.add(init);
    }

    public byte[] getBytes() {
        // The static initialiser stays open while code is added and gets its return here. Removing
        // it from the map means a second getBytes call adds no second return.
        MethodRef clinit = (MethodRef) methods.get("<clinit>");
        if (clinit != null) {
            clinit.node.instructions.add(new InsnNode(RETURN));
            methods.remove("<clinit>");
        }
        // COMPUTE_MAXS fills in max stack and max locals but computes no stack map frames, which
        // version 49 classes do not use.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    private MethodRef addMethod(int access, String name, String desc, Class[] params, String[] names) {
        MethodNode node = new MethodNode(access, name, desc, null, null);
        classNode.methods.add(node);
        MethodRef ref = new MethodRef(classNode.name, node);
        // Slots: an instance method has this at 0, then its parameters in order, with long and
        // double taking two. Example: an instance method (int, long, String) puts the int at 1,
        // the long at 2 and 3 and the String at 4, leaving nextLocal at 5. Unnamed parameters
        // still take their slots.
        if ((access & ACC_STATIC) == 0) {
            ref.locals.put("this", new Local(ref.nextLocal++, Object.class));
        }
        for (int i = 0; params != null && i < params.length; i++) {
            Local l = new Local(ref.nextLocal, params[i]);
            ref.nextLocal += size(params[i]);
            if (names != null && i < names.length && names[i] != null) {
                ref.locals.put(names[i], l);
            }
        }
        methods.put(name, ref);
        return ref;
    }

    /** Starts the override of a superclass method and makes it the current method. */
    public void implementMethod(Method overridden, String[] paramNames) {
        // Only public and protected are kept from the overridden modifiers, so static, final,
        // abstract and the rest are dropped; a private or package method gives access 0, which is
        // package access.
        int access = overridden.getModifiers() & (ACC_PUBLIC | ACC_PROTECTED);
        current = addMethod(access, overridden.getName(), Type.getMethodDescriptor(overridden), overridden.getParameterTypes(),
                paramNames);
    }

    /** Starts a method without switching to it; the result is for invokespecial. */
    public Object startMethod(String name, Class[] params, String[] names, Class returnType, int access) {
        // params must be non-null here, unlike in addMethod, and the new method stays inactive
        // until setMethod names it.
        Type[] types = new Type[params.length];
        for (int i = 0; i < params.length; i++) {
            types[i] = Type.getType(params[i]);
        }
        return addMethod(access, name, Type.getMethodDescriptor(Type.getType(returnType), types), params, names);
    }

    /** Switches to the named method and returns the name of the previous one. */
    public String setMethod(String name) {
        // The previous name lets the caller switch back. A name that was never started leaves
        // current null, except <clinit>, which is created here on first use as a static void
        // method with no parameters.
        String old = current == null ? null : current.name;
        MethodRef m = (MethodRef) methods.get(name);
        if (m == null && "<clinit>".equals(name)) {
            m = addMethod(ACC_STATIC, name, "()V", null, null);
        }
        current = m;
        return old;
    }

    public Object createField(Class type, String name, int access) {
        // A null name becomes __field followed by the counter, e.g. __field0, then __field1.
        if (name == null) {
            name = "__field" + (anonymousFields++);
        }
        // The field is added to the class at once; a second field with the same name replaces the
        // first only in the look-up map.
        classNode.fields.add(new FieldNode(access, name, desc(type), null, null));
        FieldRef ref = new FieldRef(classNode.name, name, desc(type), (access & ACC_STATIC) != 0);
        fields.put(name, ref);
        return ref;
    }

    public Object findField(String name) {
        return fields.get(name);
    }

    // ---------------------------------------------------------------- locals

    private static int size(Class type) {
        return (type == long.class || type == double.class) ? 2 : 1;
    }

    /**
     * Takes the next slot of the current method, so a current method must be set; a long or double
     * advances nextLocal by two.
     */
    public Object createLocal(Class type) {
        Local l = new Local(current.nextLocal, type);
        current.nextLocal += size(type);
        return l;
    }

    public Object createLocal(Class type, String name) {
        Object l = createLocal(type);
        if (name != null) {
            // A later local with the same name replaces the earlier one in the map, while the
            // earlier slot stays allocated.
            current.locals.put(name, l);
        }
        return l;
    }

    public Object findLocal(String name) {
        // Returns null for a name the current method does not know.
        return current.locals.get(name);
    }

    // ---------------------------------------------------------------- emitting

    private InsnList code() {
        return current.node.instructions;
    }

    public Object label() {
        // A label adds no bytes to the code, so every emitter can mark its start for free.
        LabelNode l = new LabelNode();
        code().add(l);
        return l;
    }

    /**
     * The label goes in before the instruction, so jumping to the returned position runs this
     * instruction.
     */
    private Object emit(AbstractInsnNode insn) {
        Object l = label();
        code().add(insn);
        return l;
    }

    private Object op(int opcode) {
        return emit(new InsnNode(opcode));
    }

    private void push(int value) {
        // Picks the shortest encoding. ICONST_M1 is ICONST_0 - 1, so -1 to 5 map onto ICONST_M1 to
        // ICONST_5. Example: 100 uses BIPUSH, 1000 uses SIPUSH and 70000 an LDC of an Integer.
        if (value >= -1 && value <= 5) {
            code().add(new InsnNode(ICONST_0 + value));
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            code().add(new IntInsnNode(BIPUSH, value));
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            code().add(new IntInsnNode(SIPUSH, value));
        } else {
            code().add(new LdcInsnNode(Integer.valueOf(value)));
        }
    }

    public Object aconst(Object value) {
        Object l = label();
        if (value instanceof Local) {
            // a value the generated code holds in a local (a spread's element counter): the local's value
            load(value);
        } else if (value == null) {
            code().add(new InsnNode(ACONST_NULL));
        } else if (value instanceof String) {
            code().add(new LdcInsnNode(value));
        } else if (value instanceof Class) {
            Class c = (Class) value;
            if (c.isPrimitive()) {
                // A primitive type has no class constant, so int.class, for example, is read from
                // Integer.TYPE, with box choosing the wrapper.
                Class box = box(c);
                code().add(new FieldInsnNode(GETSTATIC, internalName(box), "TYPE", desc(Class.class)));
            } else {
                code().add(new LdcInsnNode(Type.getType(c)));
            }
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Byte, Short and Integer are all pushed as ints, as are Character and Boolean below,
            // with true as 1.
            push(((Number) value).intValue());
        } else if (value instanceof Character) {
            push(((Character) value).charValue());
        } else if (value instanceof Boolean) {
            push(((Boolean) value).booleanValue() ? 1 : 0);
        } else if (value instanceof Long) {
            long v = ((Long) value).longValue();
            // Only 0 and 1 have LCONST forms; any other long goes through LDC.
            code().add(v == 0L || v == 1L ? new InsnNode((int) (LCONST_0 + v)) : new LdcInsnNode(value));
        } else if (value instanceof Double) {
            double v = ((Double) value).doubleValue();
            // Only +0.0 and 1.0 use DCONST. -0.0 equals 0.0 under ==, but 1 / -0.0 is negative
            // infinity, so it falls to LDC and keeps its sign.
            code().add((v == 0.0d && 1 / v > 0) || v == 1.0d ? new InsnNode((int) (DCONST_0 + v)) : new LdcInsnNode(value));
        } else if (value instanceof Float) {
            // Float always uses LDC, even where an FCONST form exists.
            code().add(new LdcInsnNode(value));
        } else if (value instanceof BigDecimal) {
            // BigDecimal is rebuilt from its toString, which keeps the scale, so 1.50 stays 1.50
            // rather than 1.5.
            code().add(new TypeInsnNode(NEW, internalName(BigDecimal.class)));
            code().add(new InsnNode(DUP));
            code().add(new LdcInsnNode(value.toString()));
            code().add(new MethodInsnNode(INVOKESPECIAL, internalName(BigDecimal.class), "<init>", "(Ljava/lang/String;)V", false));
        } else if (value instanceof Number && getConstructor(value.getClass(), new Class[] { long.class }) != null) {
            // a number type of the runtime (an integer literal): new Type(long)
            String owner = internalName(value.getClass());
            code().add(new TypeInsnNode(NEW, owner));
            code().add(new InsnNode(DUP));
            code().add(new LdcInsnNode(Long.valueOf(((Number) value).longValue())));
            code().add(new MethodInsnNode(INVOKESPECIAL, owner, "<init>", "(J)V", false));
        } else {
            throw new IllegalArgumentException("no constant for " + value.getClass().getName());
        }
        return l;
    }

    public Object iconst(int value) {
        Object l = label();
        push(value);
        return l;
    }

    public Object zconst(boolean value) {
        return iconst(value ? 1 : 0);
    }

    public Object nullconst() {
        return op(ACONST_NULL);
    }

    /**
     * Sub-int primitives use the int form and every reference type the A form: long gives LLOAD,
     * char ILOAD and String ALOAD.
     */
    private static int typed(Class type, int intOp) {
        // ILOAD-style opcodes: I, L, F, D, A follow each other
        if (type == long.class)
            return intOp + 1;
        if (type == float.class)
            return intOp + 2;
        if (type == double.class)
            return intOp + 3;
        if (type.isPrimitive())
            return intOp;
        return intOp + 4;
    }

    public Object load(Object local) {
        Local l = (Local) local;
        // The slot index of the handle is used as is, so a handle only fits the method that
        // created it.
        return emit(new VarInsnNode(typed(l.type, ILOAD), l.index));
    }

    public Object store(Object local) {
        Local l = (Local) local;
        return emit(new VarInsnNode(typed(l.type, ISTORE), l.index));
    }

    private Object field(int opcode, Object field) {
        // A reflection Field is addressed through its declaring class, which may be a superclass
        // of the class it was looked up on.
        if (field instanceof Field) {
            Field f = (Field) field;
            return emit(new FieldInsnNode(opcode, internalName(f.getDeclaringClass()), f.getName(), desc(f.getType())));
        }
        FieldRef f = (FieldRef) field;
        return emit(new FieldInsnNode(opcode, f.owner, f.name, f.desc));
    }

    public Object getfield(Object field) {
        return field(GETFIELD, field);
    }

    public Object getfield(String name, Class type) {
        // Addresses a field of the class being built by name and type, with no FieldRef needed.
        return emit(new FieldInsnNode(GETFIELD, classNode.name, name, desc(type)));
    }

    public Object putfield(Object field) {
        return field(PUTFIELD, field);
    }

    public Object getstatic(Object field) {
        return field(GETSTATIC, field);
    }

    public Object getstatic(String className, String name, Class type) {
        // The class name is dotted, as Class.getName gives it.
        return emit(new FieldInsnNode(GETSTATIC, internalName(className), name, desc(type)));
    }

    public Object putstatic(Object field) {
        return field(PUTSTATIC, field);
    }

    // ---------------------------------------------------------------- calls and objects

    public Object invoke(Method m) {
        Class owner = m.getDeclaringClass();
        // Static methods use invokestatic, interface methods invokeinterface and all others
        // invokevirtual; the interface flag is set whenever the owner is an interface, static
        // methods included.
        int opcode;
        if (Modifier.isStatic(m.getModifiers()))
            opcode = INVOKESTATIC;
        else if (owner.isInterface())
            opcode = INVOKEINTERFACE;
        else
            opcode = INVOKEVIRTUAL;
        return emit(new MethodInsnNode(opcode, internalName(owner), m.getName(), Type.getMethodDescriptor(m), owner.isInterface()));
    }

    public Object invokeVoid(Method m) {
        Object l = invoke(m);
        // Drops the result according to its type: pop, pop2 for long and double, and nothing for
        // void.
        pop(m.getReturnType());
        return l;
    }

    public Object invokespecial(Object target) {
        // A Constructor is called as <init> of its class; any other target must be a MethodRef
        // returned by startMethod.
        if (target instanceof Constructor) {
            Constructor c = (Constructor) target;
            return emit(new MethodInsnNode(INVOKESPECIAL, internalName(c.getDeclaringClass()), "<init>",
                    Type.getConstructorDescriptor(c), false));
        }
        MethodRef m = (MethodRef) target;
        return emit(new MethodInsnNode(INVOKESPECIAL, m.owner, m.name, m.desc, false));
    }

    /** Calls the no-argument constructor of a generated class. */
    public Object invokespecial(String className, String init) {
        // The method name comes from the caller, and the descriptor is always ()V.
        return emit(new MethodInsnNode(INVOKESPECIAL, internalName(className), init, "()V", false));
    }

    /** new + dup */
    public Object newinstance(Object cls) {
        // After new, dup leaves a second reference, so the constructor call consumes one and the
        // other remains as the result.
        String name = cls instanceof Class ? internalName((Class) cls) : internalName((String) cls);
        Object l = emit(new TypeInsnNode(NEW, name));
        code().add(new InsnNode(DUP));
        return l;
    }

    public Object newarray(Class component, int length) {
        // The length is pushed first, so the returned position covers both the length and the
        // array creation.
        Object l = iconst(length);
        if (component.isPrimitive()) {
            int t;
            // Primitive arrays use NEWARRAY with its type code, and long falls to the final else;
            // reference arrays use ANEWARRAY with the component's internal name.
            if (component == boolean.class) t = T_BOOLEAN;
            else if (component == char.class) t = T_CHAR;
            else if (component == float.class) t = T_FLOAT;
            else if (component == double.class) t = T_DOUBLE;
            else if (component == byte.class) t = T_BYTE;
            else if (component == short.class) t = T_SHORT;
            else if (component == int.class) t = T_INT;
            else t = T_LONG;
            code().add(new IntInsnNode(NEWARRAY, t));
        } else {
            code().add(new TypeInsnNode(ANEWARRAY, internalName(component)));
        }
        return l;
    }

    public Object aastore() {
        return op(AASTORE);
    }

    public Object instanceOf(Class cls) {
        return emit(new TypeInsnNode(INSTANCEOF, internalName(cls)));
    }

    // ---------------------------------------------------------------- stack and arithmetic

    public Object dup() {
        return op(DUP);
    }

    public Object dup(Class type) {
        // Long and double take two stack words, so they need DUP2.
        return op(size(type) == 2 ? DUP2 : DUP);
    }

    public Object dup2() {
        return op(DUP2);
    }

    public Object pop(Class type) {
        // void yields just a label, so callers can pop any return type the same way.
        if (type == void.class)
            return label();
        return op(size(type) == 2 ? POP2 : POP);
    }

    public Object athrow() {
        return op(ATHROW);
    }

    public Object areturn() {
        return op(ARETURN);
    }

    public Object ireturn() {
        return op(IRETURN);
    }

    public Object mreturn(Class type) {
        // Example: void gives RETURN, long LRETURN, boolean IRETURN and any reference ARETURN.
        if (type == void.class)
            return op(RETURN);
        return op(typed(type, IRETURN));
    }

    private static int arith(Class type, int intOp) {
        // IADD-style opcodes: I, L, F, D follow each other
        if (type == long.class)
            return intOp + 1;
        if (type == float.class)
            return intOp + 2;
        if (type == double.class)
            return intOp + 3;
        // Anything that is not long, float or double uses the int form, so byte, short, char and
        // boolean arithmetic is int arithmetic.
        return intOp;
    }

    public Object add(Class type) {
        return op(arith(type, IADD));
    }

    public Object sub(Class type) {
        return op(arith(type, ISUB));
    }

    public Object mul(Class type) {
        return op(arith(type, IMUL));
    }

    public Object neg(Class type) {
        return op(arith(type, INEG));
    }

    public Object xor(Class type) {
        // Only int and long have xor; every other type gets IXOR.
        return op(type == long.class ? LXOR : IXOR);
    }

    public Object dadd() {
        return op(DADD);
    }

    public Object dcmpl() {
        return op(DCMPL);
    }

    public Object dcmpg() {
        return op(DCMPG);
    }

    /**
     * Compares the double on the stack with 0.0 and leaves -1, 0 or 1; on NaN, dcmpl0 gives -1 and
     * dcmpg0 gives 1.
     */
    public Object dcmpl0() {
        Object l = op(DCONST_0);
        code().add(new InsnNode(DCMPL));
        return l;
    }

    public Object dcmpg0() {
        Object l = op(DCONST_0);
        code().add(new InsnNode(DCMPG));
        return l;
    }

    public Object iand1() {
        // Keeps only the lowest bit; ixor1 below flips 0 and 1, which negates a boolean.
        Object l = op(ICONST_1);
        code().add(new InsnNode(IAND));
        return l;
    }

    public Object ixor1() {
        Object l = op(ICONST_1);
        code().add(new InsnNode(IXOR));
        return l;
    }

    public Object ior() {
        return op(IOR);
    }

    public Object ineg() {
        return op(INEG);
    }

    public Object iushr(int n) {
        // The shift count is pushed after the value, as IUSHR expects, giving value >>> n.
        Object l = iconst(n);
        code().add(new InsnNode(IUSHR));
        return l;
    }

    // ---------------------------------------------------------------- casts

    private static final Class[][] BOXES = { { boolean.class, Boolean.class }, { byte.class, Byte.class }, { char.class, Character.class },
            { short.class, Short.class }, { int.class, Integer.class }, { long.class, Long.class }, { float.class, Float.class },
            { double.class, Double.class } };

    private static Class box(Class primitive) {
        // A non-primitive class is returned unchanged.
        for (int i = 0; i < BOXES.length; i++) {
            if (BOXES[i][0] == primitive)
                return BOXES[i][1];
        }
        return primitive;
    }

    /** checkcast, primitive conversion, boxing and unboxing. */
    public void cast(Class from, Class to) {
        // Equal types need nothing, and casting to void discards the value.
        if (from == to)
            return;
        if (to == void.class) {
            pop(from);
            return;
        }
        if (!from.isPrimitive() && !to.isPrimitive()) {
            // checkcast is added only when the target is not already a supertype, so String to
            // Object emits nothing.
            if (!to.isAssignableFrom(from)) {
                code().add(new TypeInsnNode(CHECKCAST, internalName(to)));
            }
        } else if (from.isPrimitive() && to.isPrimitive()) {
            primitive(from, to);
        } else if (from.isPrimitive()) {
            // Primitive to reference: box with valueOf, then cast the box to the target. Example:
            // int to Object gives Integer.valueOf and no checkcast.
            Class box = box(from);
            code().add(new MethodInsnNode(INVOKESTATIC, internalName(box), "valueOf", "(" + desc(from) + ")" + desc(box), false));
            cast(box, to);
        } else {
            Class box = box(to);
            String owner;
            // Reference to primitive: Boolean and Character unbox through their own class, and
            // numbers through Number, so any Number subclass works. Example: Object to long gives
            // checkcast Number, then Number.longValue.
            if (box == Boolean.class || box == Character.class) {
                owner = internalName(box);
            } else {
                owner = internalName(Number.class);
            }
            cast(from, owner.equals(internalName(Number.class)) ? Number.class : box);
            code().add(new MethodInsnNode(INVOKEVIRTUAL, owner, to.getName() + "Value", "()" + desc(to), false));
        }
    }

    private void primitive(Class from, Class to) {
        // Conversions to or from boolean emit nothing.
        if (from == boolean.class || to == boolean.class)
            return;
        // widen byte/short/char to int first
        Class f = (from == long.class || from == float.class || from == double.class) ? from : int.class;
        if (f != to) {
            // Example: long to float has fi 1 and ti 2, giving I2L + 3 + 1, which is L2F. Double
            // to byte first narrows to int (fi 3, ti 0, giving D2I), and I2B is added below.
            int fi = f == int.class ? 0 : f == long.class ? 1 : f == float.class ? 2 : 3;
            Class t = (to == long.class || to == float.class || to == double.class) ? to : int.class;
            if (t != f) {
                int ti = t == int.class ? 0 : t == long.class ? 1 : t == float.class ? 2 : 3;
                // I2L I2F I2D L2I L2F L2D F2I F2L F2D D2I D2L D2F
                int opcode = I2L + fi * 3 + (ti < fi ? ti : ti - 1);
                code().add(new InsnNode(opcode));
            }
        }
        // byte, short and char are reached from int, so int to char emits only I2C and char to
        // short only I2S.
        if (to == byte.class)
            code().add(new InsnNode(I2B));
        else if (to == char.class)
            code().add(new InsnNode(I2C));
        else if (to == short.class)
            code().add(new InsnNode(I2S));
    }

    // ---------------------------------------------------------------- jumps

    private Jump startJump() {
        // The Jump label is placed before any operand the jump's emitter pushes, so the returned
        // position covers the whole comparison.
        Jump j = new Jump();
        code().add(j);
        return j;
    }

    private Object endJump(Jump j, int opcode, Object target) {
        // A null target is accepted here and set later with setTarget.
        JumpInsnNode insn = new JumpInsnNode(opcode, (LabelNode) target);
        j.insn = insn;
        code().add(insn);
        return j;
    }

    private Object jump(int opcode, Object target) {
        return endJump(startJump(), opcode, target);
    }

    /** Re-points a jump (or jsr) emitted with a null target. */
    public void setTarget(Object jump, Object target) {
        ((JumpInsnNode) ((Jump) jump).insn).label = (LabelNode) target;
    }

    public Object jmp(Object target) {
        return jump(GOTO, target);
    }

    public Object ifeq(Object target) {
        return jump(IFEQ, target);
    }

    public Object ifne(Object target) {
        return jump(IFNE, target);
    }

    public Object iflt(Object target) {
        return jump(IFLT, target);
    }

    public Object ifle(Object target) {
        return jump(IFLE, target);
    }

    public Object ifgt(Object target) {
        return jump(IFGT, target);
    }

    public Object ifge(Object target) {
        return jump(IFGE, target);
    }

    public Object ifnull(Object target) {
        return jump(IFNULL, target);
    }

    public Object ificmplt(Object target) {
        return jump(IF_ICMPLT, target);
    }

    /** Compares the top of the stack with a constant. */
    public Object ificmpeq(int value, Object target) {
        // Pushes the constant and compares it with the int already on the stack; the jump is taken
        // when they are equal.
        Jump j = startJump();
        push(value);
        return endJump(j, IF_ICMPEQ, target);
    }

    public Object ificmpne(int value, Object target) {
        Jump j = startJump();
        push(value);
        return endJump(j, IF_ICMPNE, target);
    }

    /** Compares the top of the stack with a constant reference (null: ifnull/ifnonnull). */
    public Object ifacmpeq(Object value, Object target) {
        // A null constant becomes IFNULL, which needs no second operand.
        if (value == null)
            return jump(IFNULL, target);
        Jump j = startJump();
        aconst(value);
        return endJump(j, IF_ACMPEQ, target);
    }

    public Object ifacmpne(Object value, Object target) {
        if (value == null)
            return jump(IFNONNULL, target);
        Jump j = startJump();
        aconst(value);
        return endJump(j, IF_ACMPNE, target);
    }

    public Object jsr(Object target) {
        // A subroutine call: the subroutine stores its return address in a local and comes back
        // through ret.
        return jump(JSR, target);
    }

    public Object ret(Object local) {
        return emit(new VarInsnNode(RET, ((Local) local).index));
    }

    /** A switch on the int on the stack; its cases are set later by setSwitchTargets. */
    public Object tableswitch() {
        Jump j = startJump();
        // Emitted as an empty lookupswitch with no default and no keys; setSwitchTargets must fill
        // them before getBytes.
        j.insn = new LookupSwitchInsnNode(null, new int[0], new LabelNode[0]);
        code().add(j.insn);
        return j;
    }

    public void setSwitchTargets(Object sw, int[] values, Object[] targets, Object defaultTarget) {
        LookupSwitchInsnNode insn = (LookupSwitchInsnNode) ((Jump) sw).insn;
        // Keys are sorted, as lookupswitch requires, and a repeated value keeps its first target.
        // Example: values 3, 1, 3 with targets A, B, C give keys 1, 3 with targets B, A.
        TreeMap sorted = new TreeMap();
        for (int i = 0; i < values.length; i++) {
            if (!sorted.containsKey(values[i]))
                sorted.put(values[i], targets[i]);
        }
        insn.dflt = (LabelNode) defaultTarget;
        insn.keys = new ArrayList(sorted.keySet());
        insn.labels = new ArrayList(sorted.values());
    }

    // ---------------------------------------------------------------- debug and exceptions

    public void addLineNumber(Object position, int line) {
        // Only label positions are used, and lines of zero or less are ignored; the line entry is
        // inserted right after the label.
        if (position instanceof LabelNode && line > 0) {
            code().insert((LabelNode) position, new LineNumberNode(line, (LabelNode) position));
        }
    }

    /** Adds an exception-table entry [start, end) handled at handler; the last argument is not needed here. */
    public void addExceptionHandlers(Object start, Object end, Class type, Object handler, Object after) {
        // A null type catches any throwable, as a finally block needs.
        current.node.tryCatchBlocks.add(new TryCatchBlockNode((LabelNode) start, (LabelNode) end, (LabelNode) handler,
                type == null ? null : internalName(type)));
    }
}
