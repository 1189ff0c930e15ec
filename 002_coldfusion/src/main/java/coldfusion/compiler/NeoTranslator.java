package coldfusion.compiler;

/**
 * Translates pages to Java.
 */
public class NeoTranslator {

    private static final javax.servlet.jsp.tagext.TagLibraryInfo cftaglib = new javax.servlet.jsp.tagext.TagLibraryInfo("cf", "") {
        public javax.servlet.jsp.tagext.TagLibraryInfo[] getTagLibraryInfos() {
            return new javax.servlet.jsp.tagext.TagLibraryInfo[0];
        }
    };

    /** The library of the built-in tags (their handler classes and attributes). */
    public static javax.servlet.jsp.tagext.TagLibraryInfo getCftaglibInfo() {
        return cftaglib;
    }

    /** Stops the translator's worker threads (at server stop); this translator starts none. */
    public static void shutDownExecutorService() {
    }

    /** The classes last made of each template, by its path. */
    private static final java.util.Map<String, java.util.LinkedHashMap<String, byte[]>> translated = new java.util.concurrent.ConcurrentHashMap<String, java.util.LinkedHashMap<String, byte[]>>();

    /**
     * Translates the template at a path into its classes, the page class
     * first: parses it, types its expressions, resolves its built-in
     * function calls and takes its functions out, then assembles it. With the
     * trusted cache on, a template translated before is not read again: its
     * classes stay those made before. Given to TemplateClassLoader.setTranslator
     * as NeoTranslator::translate.
     */
    public static java.util.LinkedHashMap<String, byte[]> translate(String pagePath) throws Exception {
        coldfusion.server.RuntimeService runtime = coldfusion.server.ServiceFactory.getRuntimeService();
        java.util.LinkedHashMap<String, byte[]> classes = translated.get(pagePath);
        if (classes != null && runtime != null && runtime.isTrustedCache()) {
            return classes;
        }
        classes = translateFile(pagePath);
        translated.put(pagePath, classes);
        return classes;
    }

    private static java.util.LinkedHashMap<String, byte[]> translateFile(String pagePath) throws Exception {
        // a ram:// template is read from the in-memory file system
        java.io.File file = coldfusion.vfs.VFSFileFactory.getFileObject(pagePath);
        String text;
        try (java.io.InputStream in = coldfusion.vfs.VFSFileFactory.getInputStream(file)) {
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return translate(text, new NeoTranslationContext(className(file), pagePath));
    }

    /** The classes of CFML text, the page class first, named as the context says. */
    static java.util.LinkedHashMap<String, byte[]> translate(String text, NeoTranslationContext tc) throws Exception {
        cfml40 parser = new cfml40(text);
        parser.setTranslationContext(tc);
        parser.setInputEncoding("UTF-8");
        // a component has static members
        parser.setSupportStatic(tc.getPagePath() != null && tc.getPagePath().toLowerCase().endsWith(".cfc"));
        ASTstart root = parser.start();
        java.util.List functions = new java.util.ArrayList();
        try {
            new Translation(tc, functions, root).statements(root);
        } catch (ParseException e) {
            parser.addContextLines(e);
            throw e;
        }
        if (tc.getComponentMetadata() == null && tc.getPagePath() != null && tc.getPagePath().toLowerCase().endsWith(".cfc")) {
            // a .cfc without a component tag (the empty base component) is a component all the same
            tc.setComponentMetadata(new java.util.LinkedHashMap());
        }
        tc.setStaticSupport(parser.supportStatic() && tc.getComponentMetadata() != null && !parser.isInterface());
        java.util.LinkedHashMap<String, byte[]> classes = new java.util.LinkedHashMap<String, byte[]>();
        new PageAssembler(tc, root, functions).assemble(classes);
        return classes;
    }

    /** The class name of a template: its file name made a Java name, and a hash of its path. */
    static String className(java.io.File file) {
        StringBuilder name = new StringBuilder("cf");
        for (char c : file.getName().toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                name.append(Character.toLowerCase(c));
            } else {
                name.append(Integer.toHexString(c));
            }
        }
        return name.append('_').append(Integer.toHexString(file.getAbsolutePath().hashCode())).toString();
    }

    /**
     * The translation of one parsed page, between the parser and the
     * assemblers: every expression gets its type, with casts (op 226) where
     * an operator or a statement needs a value of another type; calls of
     * built-in functions are resolved to their CFPage methods; functions go
     * into the list the page assembler makes classes of; cfloop's STEP
     * defaults to 1; a cfoutput without attributes becomes its body; other
     * tags, and cfloop over a query, get their handler classes.
     */
    private static class Translation {

        private static java.util.Map<String, java.util.List<java.lang.reflect.Method>> builtins;

        private static final String[] TAG_PACKAGES = {"coldfusion.tagext.lang.", "coldfusion.tagext.io.", "coldfusion.tagext.net.",
                "coldfusion.tagext.sql.", "coldfusion.tagext.html.", "coldfusion.tagext."};

        /** Tags whose handler class is not named after the tag (the name after "cf", capitalized, then "Tag"). */
        private static final String[][] IRREGULAR_TAG_CLASSES = {{"cfhttpparam", "HttpParamTag"}};

        private final NeoTranslationContext tc;

        private final java.util.List functions;

        private final java.util.Set<String> udfNames = new java.util.HashSet<String>();

        private int tagCount;

        Translation(NeoTranslationContext tc, java.util.List functions, Node root) {
            this.tc = tc;
            this.functions = functions;
            collectFunctionNames(root);
        }

        private void collectFunctionNames(Node n) {
            if (n instanceof ASTfunctionDefinition && !((ASTfunctionDefinition) n).isClosure()) {
                udfNames.add(((ASTfunctionDefinition) n).getNameToken().image.toLowerCase());
            }
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                collectFunctionNames(n.children[i]);
            }
        }

        private static synchronized java.util.List<java.lang.reflect.Method> builtin(String name) {
            if (builtins == null) {
                builtins = new java.util.HashMap<String, java.util.List<java.lang.reflect.Method>>();
                for (java.lang.reflect.Method m : coldfusion.runtime.CFPage.class.getMethods()) {
                    if (m.getDeclaringClass() == coldfusion.runtime.CFPage.class
                            && (!m.getName().startsWith("_") || m.getName().equals(CFMLParserBase.ISDEFINED_ELVIS))) {
                        String key = m.getName().toLowerCase();
                        if (!builtins.containsKey(key)) {
                            builtins.put(key, new java.util.ArrayList<java.lang.reflect.Method>());
                        }
                        builtins.get(key).add(m);
                    }
                }
            }
            return builtins.get(name.toLowerCase());
        }

        /** The statements under a node, each translated; functions taken out, plain cfoutput tags opened up. */
        void statements(Node parent) {
            if (parent.children == null) {
                return;
            }
            java.util.List<Node> kept = new java.util.ArrayList<Node>();
            for (Node n : parent.children) {
                if (n instanceof ASTfunctionDefinition) {
                    ASTfunctionDefinition fn = (ASTfunctionDefinition) n;
                    if (n.getFunctionDef() != null) {
                        closure(fn);
                        kept.add(n);
                    } else {
                        function(fn);
                    }
                } else if (n instanceof ASTcftag && parent instanceof ASTstart && isComponentTag(((ASTcftag) n).getTagName())) {
                    ASTcftag component = (ASTcftag) n;
                    java.util.Map metadata = constants(component);
                    java.util.List properties = new java.util.ArrayList();
                    java.util.List<Node> body = new java.util.ArrayList<Node>();
                    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                        Node child = n.children[i];
                        if (child instanceof ASTcftag && "cfproperty".equalsIgnoreCase(((ASTcftag) child).getTagName())) {
                            properties.add(constants((ASTcftag) child));
                        } else {
                            body.add(child);
                        }
                    }
                    metadata.put("PROPERTIES", properties.toArray());
                    tc.setComponentMetadata(metadata);
                    n.children = body.toArray(new Node[body.size()]);
                    statements(n);
                    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                        n.children[i].jjtSetParent(parent);
                        kept.add(n.children[i]);
                    }
                } else if (n instanceof ASTcfimport) {
                    kept.add(importTag((ASTcfimport) n));
                } else if (n instanceof ASTcftag && "cfoutput".equalsIgnoreCase(((ASTcftag) n).getTagName())
                        && !((ASTcftag) n).getAttrNames().hasMoreElements()) {
                    statements(n);
                    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                        n.children[i].jjtSetParent(parent);
                        kept.add(n.children[i]);
                    }
                } else {
                    statement(n);
                    kept.add(n);
                }
            }
            parent.children = kept.toArray(new Node[kept.size()]);
        }

        /**
         * cfimport prefix="p" taglib="folder": the folder of the tags p:name, kept for the tags that follow; at run time
         * the edition's check of cfimport.
         */
        private Node importTag(ASTcfimport tag) {
            ExprNode taglib = tag.getAttrNode("taglib");
            if (taglib == null || tag.getNamespace() == null) {
                throw new OperationNotSupportedException(tag.getStartToken());
            }
            String prefix = tag.getNamespace().substring(0, tag.getNamespace().length() - 1);
            imports.put(prefix.toLowerCase(), EvaluateEngine._String(taglib));
            ASTcfscriptStatement check = new ASTcfscriptStatement(cfml40TreeConstants.JJTCFSCRIPTSTATEMENT);
            check.setStatementType(4);
            check.setParser(tag.parser);
            check.setStartToken(tag.getStartToken());
            check.setNamedAttribute("EXPR", ASTtoolkit.builtin(check, "_checkCFImport", new Node[0]));
            check.jjtSetParent(tag.jjtGetParent());
            return check;
        }

        /** The taglib folders of the prefixes cfimport brought in (lower case). */
        private final java.util.Map<String, String> imports = new java.util.HashMap<String, String>();

        private static boolean isComponentTag(String name) {
            return "cfcomponent".equalsIgnoreCase(name) || "cfinterface".equalsIgnoreCase(name);
        }

        /** The attributes of a tag whose values are constants: upper-cased name to value. */
        private static java.util.Map constants(TagNode tag) {
            java.util.Map values = new java.util.LinkedHashMap();
            for (java.util.Enumeration e = tag.getAttrNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                try {
                    values.put(name.toUpperCase(), EvaluateEngine._String(tag.getAttrNode(name)));
                } catch (NonConstantExpressionException notConstant) {
                    // only constants go into metadata
                }
            }
            return values;
        }

        private void function(ASTfunctionDefinition fn) {
            functions.add(fn);
            ASTfunctionDefinition outer = function;
            function = fn;
            statements(fn);
            function = outer;
        }

        /** The function being translated, null on the page's own code. */
        private ASTfunctionDefinition function;

        /** The final variables of the function being translated (by its name in the context's table), or of the page. */
        private java.util.Map finals(java.util.Map table) {
            String name = function.functionName.image.toUpperCase();
            if (table.get(name) == null) {
                table.put(name, new java.util.HashMap());
            }
            return (java.util.Map) table.get(name);
        }

        /** A variable declared final: into the context's table that its kind of reference is looked up in. */
        private void finalVariable(Node declared) {
            if (declared instanceof ASTvariableDefinition) {
                finals(tc.getFunctionFinalVariables()).put(((ASTvariableDefinition) declared).name, declared);
            } else if (declared instanceof ASTsimpleVariableReference && function != null) {
                finals(tc.getFunctionNonLocalFinalVariables()).put(((ASTsimpleVariableReference) declared).getCodegenVariableName(), declared);
            } else if (declared instanceof ASTstructureReference) {
                java.util.Map keys = function != null ? finals(tc.getFunctionNonLocalPrefixedFinalVariables()) : tc.getFinalVariablesAsDSKey();
                for (String key : ((ASTstructureReference) declared).getStructureKeys()) {
                    keys.put(key, declared);
                }
            } else if (declared instanceof ASTarrayReference) {
                // a string index (variables["gate"]) upper-cased as the parser gives a dotted key (GATE), then registered
                // as the assembler looks it up (ExprAssembler.getArrayIndices)
                java.util.Map keys = function != null ? finals(tc.getFunctionNonLocalPrefixedFinalVariables()) : tc.getFinalVariablesAsDSKey();
                for (Object index : ((ASTarrayReference) declared).indices) {
                    if (index instanceof ASTliteral && ((ASTliteral) index).tokens.get(0) instanceof String) {
                        String key = ((String) ((ASTliteral) index).tokens.get(0)).toUpperCase();
                        ((ASTliteral) index).tokens.set(0, key);
                        keys.put(key, declared);
                    }
                }
            } else if (declared instanceof ASTDestructring && function != null) {
                // each name as var name or name would be
                ASTDestructring d = (ASTDestructring) declared;
                java.util.Map names = finals(d.declared ? tc.getFunctionFinalVariables() : tc.getFunctionNonLocalFinalVariables());
                for (String name : d.names) {
                    names.put(name, declared);
                }
                if (d.rest != null) {
                    names.put(d.rest, declared);
                }
            }
        }

        private void closure(ASTfunctionDefinition fn) {
            fn.setClosure(true);
            tc.getClosureTable().put(fn.getCodeGenName(), fn);
            function(fn);
        }

        /** A value stored or returned: a closure, or an expression as an Object. */
        private Node value(Node n) {
            if (n instanceof ASTfunctionDefinition) {
                closure((ASTfunctionDefinition) n);
                return n;
            }
            return cast(expr((ExprNode) n), Object.class);
        }

        private void statement(Node n) {
            if (n instanceof ASTvariableDefinition && function != null && !function.localVars.containsKey(((ASTvariableDefinition) n).name)) {
                // a temporary of the base class's (the operand of ?:, an index), declared where it is met
                function.localVars.put(((ASTvariableDefinition) n).name, n);
            }
            if (n.getNamedAttribute("IS_FINAL_VARIABLE") != null) {
                finalVariable(n);
            }
            if (n instanceof ASTcfargument && n.getNamedAttribute("default") instanceof ASTfunctionDefinition) {
                // the function an argument defaults to
                closure((ASTfunctionDefinition) n.getNamedAttribute("default"));
                return;
            }
            if (n instanceof ASTcfscriptStatement) {
                ASTcfscriptStatement s = (ASTcfscriptStatement) n;
                if (s.id == 4) {
                    statements(s);
                    return;
                }
                switch (s.getStatementType()) {
                case 2:
                    s.setNamedAttribute("PREDICATE", expr(s.getExpression("PREDICATE")));
                    statements(s);
                    if (s.getNode("ELSE") != null) {
                        statement(s.getNode("ELSE"));
                    }
                    break;
                case 3:
                    if (s.getNode("LVAL").getNamedAttribute("IS_FINAL_VARIABLE") != null) {
                        finalVariable(s.getNode("LVAL"));
                    }
                    expr(s.getExpression("LVAL"));
                    s.setNamedAttribute("RVAL", value(s.getNode("RVAL")));
                    Node lval = s.getNode("LVAL");
                    Node rval = s.getNode("RVAL");
                    if (rval instanceof ExprNode && ((ExprNode) rval).isSpreadOperationType() && lval instanceof ASTarrayReference
                            && ((ASTarrayReference) lval).getIndex(0).getType() == Integer.TYPE) {
                        // an element spread into an array literal: the assembler finds it as the operand of its cast, and
                        // counts the elements with the literal's variable as a local Variable, which only a function has
                        if (function == null) {
                            throw new OperationNotSupportedException(rval.getStartToken());
                        }
                        s.setNamedAttribute("RVAL", forcedCast((ExprNode) rval, Object.class));
                    }
                    break;
                case 4:
                    s.setNamedAttribute("EXPR", expr(s.getExpression("EXPR")));
                    break;
                case 10: {
                    Node itr = s.getNode("ITERATOR");
                    expr((ExprNode) (itr instanceof ASTvariableDefinition ? itr.children[0] : itr));
                    s.setNamedAttribute("COLLECTION", expr(s.getExpression("COLLECTION")));
                    statements(s);
                    break;
                }
                default:
                    if (s.getNode("INIT") != null) {
                        statement(s.getNode("INIT"));
                    }
                    if (s.getNode("TEST") != null) {
                        s.setNamedAttribute("TEST", expr(s.getExpression("TEST")));
                    }
                    if (s.getNode("FINAL") != null) {
                        statement(s.getNode("FINAL"));
                    }
                    statements(s);
                    break;
                }
            } else if (n.id == 8) {
                n.children[0] = cast(expr((ExprNode) n.children[0]), String.class);
                n.children[0].jjtSetParent(n);
            } else if (n instanceof ASTreturnStatement) {
                n.setNamedAttribute("RVAL", value(n.getNamedAttribute("RVAL")));
            } else if (n instanceof ASTcftry) {
                ASTcftry tr = (ASTcftry) n;
                statements(tr);
                for (int i = 0; i < tr.catchBlocks.size(); i++) {
                    statements((Node) tr.catchBlocks.get(i));
                }
                if (tr.finallyStmt != null) {
                    statements(tr.finallyStmt);
                }
            } else if (n instanceof ASTcfswitch) {
                attributes((TagNode) n);
                statements(((ASTcfswitch) n).isCFSWITCH ? n : n.children[0]);
            } else if (n instanceof ASTcftag) {
                tag((ASTcftag) n);
            } else if (n instanceof ASTcfloop && ((TagNode) n).getAttrNode("QUERY") != null) {
                // a loop over a query runs through its tag handler, as a tag (id 1) with a body
                n.id = 1;
                tag((TagNode) n);
            } else if (n instanceof TagNode) {
                TagNode tag = (TagNode) n;
                attributes(tag);
                if (tag instanceof ASTcfloop && tag.getAttrNode("FROM") != null && tag.getAttrNode("STEP") == null) {
                    tag.putAttrNode("STEP", new ASTliteral(Double.valueOf(1)));
                    tag.getAttrNode("STEP").setType(Double.TYPE);
                }
                statements(n);
            } else if (!(n instanceof ASTpcdata)) {
                statements(n);
            }
        }

        private void attributes(TagNode tag) {
            for (java.util.Enumeration e = tag.getAttrNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                tag.putAttrNode(name, expr(tag.getAttrNode(name)));
            }
        }

        /**
         * A tag called through its handler class, found by its name in the tag packages; a custom tag (cf_name) or a tag
         * of a cfimport prefix (prefix:name) through CustomTag or ImportedTag, which run the tag's template.
         */
        private void tag(TagNode tag) {
            attributes(tag);
            statements(tag);
            String name = tag.getTagName();
            if (tag.getPrefix() != null) {
                String taglib = imports.get(tag.getPrefix().toLowerCase());
                if (taglib == null) {
                    throw new OperationNotSupportedException(tag.getStartToken());
                }
                tag.tagClass = coldfusion.tagext.lang.ImportedTag.class;
                javax.servlet.jsp.tagext.TagLibraryInfo library = new javax.servlet.jsp.tagext.TagLibraryInfo(tag.getPrefix(), taglib) {
                    public javax.servlet.jsp.tagext.TagLibraryInfo[] getTagLibraryInfos() {
                        return new javax.servlet.jsp.tagext.TagLibraryInfo[0];
                    }
                };
                tag.templateInfo = new javax.servlet.jsp.tagext.TagInfo(name.substring(name.indexOf(':') + 1), tag.tagClass.getName(), "JSP", "",
                        library, null, null);
            } else if (name.regionMatches(true, 0, "cf_", 0, 3)) {
                tag.tagClass = coldfusion.tagext.lang.CustomTag.class;
                tag.templateInfo = new javax.servlet.jsp.tagext.TagInfo(name.substring(3), tag.tagClass.getName(), "JSP", "", null, null, null);
            }
            String simple = name.length() > 2 ? Character.toUpperCase(name.charAt(2)) + name.substring(3).toLowerCase() + "Tag" : name;
            for (String[] irregular : IRREGULAR_TAG_CLASSES) {
                if (irregular[0].equalsIgnoreCase(name)) {
                    simple = irregular[1];
                }
            }
            for (int i = 0; tag.tagClass == null && i < TAG_PACKAGES.length; i++) {
                try {
                    tag.tagClass = Class.forName(TAG_PACKAGES[i] + simple);
                } catch (ClassNotFoundException notThere) {
                    // the next package
                }
            }
            if (tag.tagClass == null) {
                throw new OperationNotSupportedException(tag.getStartToken());
            }
            java.util.List<javax.servlet.jsp.tagext.TagAttributeInfo> attrs = new java.util.ArrayList<javax.servlet.jsp.tagext.TagAttributeInfo>();
            for (java.lang.reflect.Method m : tag.tagClass.getMethods()) {
                if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1) {
                    attrs.add(new javax.servlet.jsp.tagext.TagAttributeInfo(m.getName().substring(3), false,
                            m.getParameterTypes()[0].getName(), true));
                }
            }
            boolean body = javax.servlet.jsp.tagext.BodyTag.class.isAssignableFrom(tag.tagClass);
            tag.tagInfo = new javax.servlet.jsp.tagext.TagInfo(name.substring(Math.min(2, name.length())), tag.tagClass.getName(),
                    body ? "JSP" : "empty", "", null, null, attrs.toArray(new javax.servlet.jsp.tagext.TagAttributeInfo[attrs.size()]));
            constantAttributes(tag);
            tag.tagCount = tagCount++;
            tag.slot = tag.tagCount;
            tag.tagVar = "tag" + tag.tagCount;
            if ((body || coldfusion.tagext.QueryLoop.class.isAssignableFrom(tag.tagClass)) && tag.children != null && tag.children.length > 0) {
                TagBodyNode b = new TagBodyNode(101);
                b.setParser(tag.parser);
                b.setStartToken(tag.getStartToken());
                for (int i = 0; i < tag.children.length; i++) {
                    b.jjtAddChild(tag.children[i], i);
                    tag.children[i].jjtSetParent(b);
                }
                tag.children = new Node[] {b};
                b.jjtSetParent(tag);
            }
        }

        /**
         * Checks each constant attribute value of a built-in tag as the page's run-time check would; the assembler
         * checks those its setter takes as a primitive. A wrong one is an error at the tag's line.
         */
        private static void constantAttributes(TagNode tag) {
            if (!coldfusion.tagext.validation.CFMLTagLibrary.isCFTag(tag.getTagName())) {
                return;
            }
            for (java.util.Enumeration e = tag.getAttrNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                ExprNode value = tag.getAttrNode(name);
                if (value instanceof ASTliteral && value.children == null && !tag.getAttributeClass(tag.tagInfo, name, tag.tagClass).isPrimitive()) {
                    try {
                        coldfusion.runtime.CfJspPage._validateTagAttrValue(tag.getTagName(), name, ((ASTliteral) value).tokens.get(0), null);
                    } catch (coldfusion.tagext.validation.IllegalAttributeValueException wrong) {
                        ParseException error = new CFMLParserBase.InvalidTagAttributeException(tag.getStartToken());
                        error.initCause(wrong);
                        throw error;
                    }
                }
            }
        }

        private static ExprNode cast(ExprNode e, Class to) {
            if (e.getType() == to) {
                return e;
            }
            return forcedCast(e, to);
        }

        private static ExprNode forcedCast(ExprNode e, Class to) {
            ASToperator c = new ASToperator(226);
            c.setType(to);
            c.setParser(e.parser);
            c.setStartToken(e.getStartToken());
            c.jjtSetParent(e.jjtGetParent());
            c.jjtAddChild(e, 0);
            e.jjtSetParent(c);
            return c;
        }

        /** The value as an Object; a spread moves to the cast, which the assembler spreads as one value or its elements. */
        private static ExprNode spreadCast(ExprNode e) {
            ExprNode c = forcedCast(e, Object.class);
            c.spreadOperation = e.spreadOperation;
            e.spreadOperation = false;
            return c;
        }

        private void operands(ExprNode op, Class to) {
            for (int i = 0; i < op.jjtGetNumChildren(); i++) {
                ExprNode child = expr((ExprNode) op.children[i]);
                op.children[i] = to == null ? child : cast(child, to);
                op.children[i].jjtSetParent(op);
            }
        }

        /** The expression with its type set; casts are put under it, never above it. */
        ExprNode expr(ExprNode e) {
            if (e.getExprInitializer() != null) {
                // its initializer runs where the page assembler casts it
                statement(e.getExprInitializer());
                e.setType(Object.class);
                // a spread literal, ...[1, 2]: the cast is what spreads, after the initializer made the value
                return spreadCast(e);
            }
            if (e instanceof ASTliteral) {
                ASTliteral l = (ASTliteral) e;
                Object v = l.tokens.get(0);
                if (v instanceof ExprNode) {
                    ExprNode inner = expr((ExprNode) v);
                    l.tokens.set(0, inner);
                    if (l.children != null) {
                        l.children[0] = inner;
                    }
                    inner.jjtSetParent(l);
                    l.setType(inner.getType());
                } else if (l.getType() == null) {
                    l.setType(v == null ? Object.class : v.getClass());
                }
                return l;
            }
            if (e instanceof ASTruntimeCall) {
                call((ASTruntimeCall) e);
                if (e.isIIFE()) {
                    // the function's definition runs where the assembler casts the call
                    statement(e.children[0]);
                    return forcedCast(e, Object.class);
                }
                return e;
            }
            if (e instanceof SliceMetadataNode) {
                SliceMetadataNode slice = (SliceMetadataNode) e;
                slice.setStartIndex(slice.getStartIndex() == null ? null : expr(slice.getStartIndex()));
                slice.setEndIndex(slice.getEndIndex() == null ? null : expr(slice.getEndIndex()));
                slice.setStep(slice.getStep() == null ? null : expr(slice.getStep()));
                e.setType(Object.class);
                return e;
            }
            if (e instanceof ASTDestructring) {
                ASTDestructring d = (ASTDestructring) e;
                for (int i = 0; i < d.defaults.size(); i++) {
                    if (d.defaults.get(i) != null) {
                        d.defaults.set(i, cast(expr(d.defaults.get(i)), Object.class));
                    }
                }
                e.setType(Object.class);
                return e;
            }
            if (e instanceof VariableReference) {
                VariableReference stem = ((VariableReference) e).getStem();
                if (stem != null) {
                    expr(stem);
                }
                if (e instanceof ASTarrayReference) {
                    ASTarrayReference a = (ASTarrayReference) e;
                    for (int i = 0; i < a.indices.size(); i++) {
                        ExprNode index = expr((ExprNode) a.indices.get(i));
                        a.indices.set(i, index);
                        index.jjtSetParent(a);
                        a.setNamedAttribute("INDEX" + i, index);
                    }
                }
                e.setType(Object.class);
                return e;
            }
            if (e instanceof ASToperator) {
                operator(e);
                return e;
            }
            if (e.getType() == null) {
                e.setType(Object.class);
            }
            return e;
        }

        private void operator(ExprNode op) {
            switch (op.id) {
            case 200:
            case 201:
            case 204:
            case 205:
            case 207:
            case 215:
                operands(op, Double.TYPE);
                op.setType(Double.TYPE);
                break;
            case 203:
            case 206:
                operands(op, Integer.TYPE);
                op.setType(Integer.TYPE);
                break;
            case 202:
                operands(op, String.class);
                op.setType(String.class);
                break;
            case 209:
            case 210:
            case 213:
            case 214:
            case 216:
            case 217:
                operands(op, Boolean.TYPE);
                op.setType(Boolean.TYPE);
                break;
            case 224:
            case 225:
                operands(op, String.class);
                op.setType(Boolean.TYPE);
                break;
            case 226:
                operands(op, null);
                break;
            case 231:
            case 232:
            case 233:
            case 234: {
                // the variable reads itself incremented when the operator is its grandparent
                ExprNode operand = expr((ExprNode) op.children[0]);
                op.children[0] = forcedCast(operand, Double.TYPE);
                op.children[0].jjtSetParent(op);
                op.setType(Double.TYPE);
                break;
            }
            case 237:
            case 238:
                operands(op, null);
                op.setType(Object.class);
                break;
            default:
                operands(op, null);
                op.setType(Boolean.TYPE);
                break;
            }
        }

        private void call(ASTruntimeCall c) {
            ASTfuncparams args = c.arguments;
            boolean named = false;
            boolean spread = false;
            for (int i = 0; i < args.jjtGetNumChildren(); i++) {
                Node a = args.children[i];
                // spread arguments are counted at run time: the call is not taken for a built-in function
                spread |= a instanceof ExprNode && ((ExprNode) a).isSpreadOperationType();
                if (a instanceof ASTtagAttribute) {
                    named = true;
                    ASTtagAttribute attr = (ASTtagAttribute) a;
                    Node v = attr.getValueNode();
                    if (v instanceof ASTfunctionDefinition) {
                        closure((ASTfunctionDefinition) v);
                    } else {
                        attr.setRuntimeValue(expr((ExprNode) v));
                    }
                } else if (a instanceof ASTfunctionDefinition) {
                    closure((ASTfunctionDefinition) a);
                } else {
                    ExprNode e = expr((ExprNode) a);
                    // a number or a boolean spread, ...5: boxed, it is spread as one value
                    args.children[i] = e.isSpreadOperationType() && e.getType().isPrimitive() ? spreadCast(e) : e;
                    args.children[i].jjtSetParent(args);
                }
            }
            c.setType(Object.class);
            if ("_invokeElvisUDF".equals(c.getFunctionName())) {
                // the call of the function of an Elvis operator, which the parser put into the closure table
                c.builtin = true;
                ASTfunctionDefinition fn = (ASTfunctionDefinition) tc.getClosureTable().get(((ASTliteral) args.children[0]).tokens.get(0));
                for (int i = 0; i < fn.jjtGetNumChildren(); i++) {
                    fn.children[i].jjtSetParent(fn);
                }
                closure(fn);
                return;
            }
            if (c.isNew()) {
                c.newArgumentCfc = expr(c.getNewArgumentCfc());
                return;
            }
            if ((c.hasSimpleReference() || CFMLParserBase.ISDEFINED_ELVIS.equals(c.getFunctionName())) && !named && !spread
                    && !c.isStaticAccessor() && !udfNames.contains(c.getFunctionName().toLowerCase())) {
                java.util.List<java.lang.reflect.Method> candidates = builtin(c.getFunctionName());
                if (candidates != null) {
                    for (java.lang.reflect.Method m : candidates) {
                        if (m.getParameterTypes().length == args.jjtGetNumChildren()) {
                            c.builtin = true;
                            args.method = m;
                            c.setType(m.getReturnType());
                            args.setType(m.getReturnType());
                            return;
                        }
                    }
                }
            }
            if (c.getStem() != null) {
                expr(c.getStem());
            }
        }
    }
}
