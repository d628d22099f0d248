/*
 * Generates Java source that builds an element whose name is computed at run time, and supplies
 * the name-computing code that attribute constructors can share through the nodeKind argument.
 * compilePush resolves the name to a name-code variable, sets up a validation pipeline when types
 * are not preserved, and emits startElement, the compiled content and endElement.
 * compileComputedName resolves the name at compile time when it can. Otherwise it emits run-time
 * code through computeNameAsString or computeNameAsQName. The outputter and context variables
 * pushed on the CompilerService during content compilation must be popped in reverse order once
 * the content is emitted.
 */
package com.welromex.codegen;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComputedElement;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class ComputedElementCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        ComputedElement exp = (ComputedElement)expr;
        // One unique number suffixes every generated variable (nc, pipe, validator, out, c, parts,
        // uri), so nested constructors in the same generated method never declare clashing names.
        int n = compiler.getUniqueNumber();

        compiler.emitComment("create element (computed)");

        Expression nameExp = exp.getNameExpression();
        Expression namespaceExp = exp.getNamespaceExpression();
        NamespaceResolver resolver = exp.getNamespaceResolver();
        // The returned string names a Java variable or expression that yields the element's name
        // code at run time.
        String nameCodeVar = compileComputedName(nameExp, namespaceExp, compiler, n, resolver, "element");
        int validation = exp.getValidationMode();
        // The default annotation is xs:anyType when validation is PRESERVE and xs:untyped for any
        // other mode; a declared schema type replaces it below.
        int typeCode = (validation == Validation.PRESERVE ? StandardNames.XS_ANY_TYPE : StandardNames.XS_UNTYPED);
        // The type code goes into the generated source as a decimal literal.
        String typeCodeVar = ("" + typeCode);

        String outVar = compiler.getOutputterVariableName();
        String pipeVar = "pipe" + n;


        // Without type preservation the element goes through a run-time validator, so it needs its
        // own outputter and context variables; the pushes here are matched by the pops after
        // endElement under the same condition.
        if (!exp.isPreservingTypes()) {
            String schemaTypeVar;
            if (exp.getSchemaType() == null) {
                schemaTypeVar = "null";
            } else {
                // With a declared schema type, both the type code passed to startElement and the
                // type looked up through config use that type's fingerprint, masked with
                // NamePool.FP_MASK.
                typeCodeVar = compiler.declareNameCode(exp.getSchemaType().getFingerprint()) + " & NamePool.FP_MASK";
                schemaTypeVar = "config.getSchemaType(" + typeCodeVar + ")";
            }
            String validatorVar = "validator" + n;
            // The generated code compares this validator with the outputter just below, so a
            // run-time result equal to the outputter means no wrapping is done.
            compiler.emit("Receiver " + validatorVar + " = config.getElementValidator(" + outVar + ", " + nameCodeVar +
                    ", " + exp.getLocationId() + ", " + schemaTypeVar + ", " + validation + ");");
            // This element and its content are written to an outputter variable of their own, so
            // output after the element goes to the outer outputter again.
            compiler.declare(SequenceReceiver.class, "out" + n, outVar, false);
            outVar = "out" + n;
            compiler.pushOutputterVariable(outVar);

            String contextVar = "c" + n;
            compiler.declare(XPathContext.class, contextVar, compiler.getContextVariableName(), false);
            compiler.pushContextVariable(contextVar);

            // Only when a distinct validator is returned does the generated code create a minor
            // context and wrap the validator in a TreeReceiver with its own XQuery pipeline
            // configuration. Content events then flow through validation, and the caller's context
            // keeps its receiver.
            compiler.emit("if (" + validatorVar + " != " + outVar + ") {");
            compiler.assign(contextVar, contextVar + ".newMinorContext()");
            compiler.assign(outVar, "new TreeReceiver(" + validatorVar + ")");
            // The context variable name here is already the pushed c variable, so the controller
            // is read from the new minor context.
            compiler.emit("final PipelineConfiguration " + pipeVar + " = " + compiler.getContextVariableName() + ".getController().makePipelineConfiguration();");
            compiler.emit(pipeVar + ".setHostLanguage(Configuration.XQUERY);");
            compiler.emit(outVar + ".setPipelineConfiguration(" + pipeVar + ");");
            compiler.emit(contextVar + ".setReceiver(" + outVar + ");");
            compiler.emit("}");

            // The generated code sets the base URI only when the outputter has no system ID yet,
            // so an existing one is kept.
            if (exp.getBaseURI() != null) {
                compiler.emit("if (" + outVar + ".getSystemId() == null) {");
                compiler.emit(outVar + ".setSystemId(" + CompilerService.javaEscape(exp.getBaseURI()) + ");");
                compiler.emit("}");
            }
        }

        // Properties are 0 when namespaces are inherited, otherwise DISINHERIT_NAMESPACES.
        int properties = exp.isInheritNamespaces() ? 0 : ReceiverOptions.DISINHERIT_NAMESPACES;
        compiler.emit(outVar + ".startElement(" + nameCodeVar + ", " + typeCodeVar + ", " + exp.getLocationId() + ", " + properties + ");");
        // Content is compiled while the pushed outputter is current, so its events land between
        // this startElement and endElement.
        compiler.compilePush(exp.getContentExpression());
        compiler.emit(outVar + ".endElement();");

        if (!exp.isPreservingTypes()) {
            compiler.popContextVariable();
            compiler.popOutputterVariable();
        }
    }

    public String getStaticBaseURI(Expression exp) {
        return ((ComputedElement)exp).getBaseURI();
    }
    
    /**
     * Chooses the cheapest way to get a name code from what is known statically: a literal string,
     * a string or untypedAtomic type, a literal QName, a QName type, or a run-time type test. For
     * the compile-time cases the returned variable is the one from declareNameCode rather than nc
     * plus n.
     */
    protected static String compileComputedName(
            Expression nameExp,
            Expression namespaceExp,
            CompilerService compiler,
            int n,
            NamespaceResolver resolver,
            String nodeKind) {
        Value nameVal = (nameExp instanceof Literal ? ((Literal)nameExp).getValue() : null);
        String nameCodeVar = "nc" + n;
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType nameItemType = nameExp.getItemType(th);
        // A literal string without a namespace expression is split and allocated once at compile
        // time. For example "p:item" gives prefix p and local name item, with p resolved through
        // the static resolver. A bad literal fails compilation with IllegalArgumentException
        // rather than raising a dynamic error.
        if (nameVal instanceof StringValue && namespaceExp == null) {
            String rawName = ((StringValue)nameVal).getStringValue();
            String[] parts;
            try {
                parts = compiler.getConfiguration().getNameChecker().getQNameParts(rawName);
            } catch (QNameException err) {
                throw new IllegalArgumentException("Invalid QName for constructed " + nodeKind + ": " + err);
            }
            String uri = resolver.getURIForPrefix(parts[0], true);
            int nc = compiler.getNamePool().allocate(parts[0], uri, parts[1]);
            nameCodeVar = compiler.declareNameCode(nc);
        } else if (th.isSubType(nameItemType, BuiltInAtomicType.STRING) || nameItemType == BuiltInAtomicType.UNTYPED_ATOMIC) {
            String nameItemVar = compiler.compileToItem(nameExp);
            computeNameAsString(n, compiler, nameCodeVar, true, nameItemVar, resolver, nodeKind);
        } else if (nameVal instanceof QNameValue) {
            QNameValue q = (QNameValue)nameVal;
            String prefix = q.getPrefix();
            String uri = q.getNamespaceURI();
            String local = q.getLocalName();
            // An unprefixed attribute name in a literal QName gets prefix xml when its URI is the
            // XML namespace and ns0 otherwise; element names keep their prefix.
            if ("attribute".equals(nodeKind) && prefix.length() == 0) {
                if (uri.equals("http://www.w3.org/XML/1998/namespace")) {
                    prefix = "xml";
                } else {
                    prefix = "ns0";
                }
            }
            int nc = compiler.getNamePool().allocate(prefix, uri, local);
            nameCodeVar = compiler.declareNameCode(nc);
        } else if (th.isSubType(nameItemType, BuiltInAtomicType.QNAME)) {
            String nameItemVar = compiler.compileToItem(nameExp);
            computeNameAsQName(compiler, nameCodeVar, true, nameItemVar, nodeKind);
        } else {
            // With no usable static type, nc is pre-declared as -1 so that both run-time branches
            // assign it without declaring. A value that is neither StringValue nor QNameValue
            // raises XPTY0004.
            String nameItemVar = compiler.compileToItem(nameExp);
            compiler.emit("int nc" + n + " = -1;");
            compiler.emit("if (" + nameItemVar + " instanceof StringValue) {");
            computeNameAsString(n, compiler, nameCodeVar, false, nameItemVar, resolver, nodeKind);
            compiler.emit("} else if (" + nameItemVar + " instanceof QNameValue) {");
            computeNameAsQName(compiler, nameCodeVar, false, nameItemVar, nodeKind);
            compiler.emit("} else {");
            compiler.emitDynamicError("Name of " + nodeKind + " must be either a string or a QName", "XPTY0004");
            compiler.emit("}");

        }
        return nameCodeVar;
    }

    /**
     * Emits code that unpacks the QNameValue into uri, loc and pfx variables suffixed from
     * nameCodeVar, then allocates the name code in the run-time name pool. For non-element kinds
     * an empty prefix is replaced by one the name pool suggests for the URI.
     */
    private static String computeNameAsQName(CompilerService compiler, String nameCodeVar, boolean declare, String nameItemVar, String nodeKind) {
        compiler.declare(QNameValue.class, nameCodeVar+"q",  compiler.cast(nameItemVar, QNameValue.class), true);
        compiler.declare(String.class, nameCodeVar+"uri", nameCodeVar+"q.getNamespaceURI()", true);
        compiler.declare(String.class, nameCodeVar+"loc",  nameCodeVar+"q.getLocalName()", true);
        if (nodeKind.equals("element")) {
            compiler.declare(String.class, nameCodeVar+"pfx",  nameCodeVar+"q.getPrefix()", true);
        } else {
            compiler.declare(String.class, nameCodeVar+"pfx",  nameCodeVar+"q.getPrefix()", false);
            compiler.emit("if (" + nameCodeVar+"pfx.length()==0) {");
            compiler.assign(nameCodeVar+"pfx",  compiler.getContextVariableName() + ".getNamePool()" +
                            ".suggestPrefixForURI(" + nameCodeVar+"uri)");
            compiler.emit("}");
        }
        String expr = compiler.getContextVariableName() + ".getNamePool().allocate(" +
                nameCodeVar+"pfx," + nameCodeVar+"uri," + nameCodeVar+"loc)"; 
        // Declare emits a new int variable; otherwise the pre-declared nc variable is assigned.
        if (declare) {
            compiler.declare(int.class, nameCodeVar, expr, true);
        } else {
            compiler.assign(nameCodeVar, expr); 
        }
        return nameCodeVar;
    }

    /**
     * Emits code that splits the string value with the name checker, reporting XQDY0074 for a bad
     * lexical form. It resolves the prefix through the run-time namespace context, reporting
     * XQDY0074 when the prefix is undeclared, and allocates the name code. For example, "x:a"
     * gives parts ["x","a"], with the URI looked up for x.
     */
    private static void computeNameAsString(int n, CompilerService compiler, String nameCodeVar, boolean declare, String nameItemVar, NamespaceResolver resolver, String nodeKind) {
        compiler.declare(String[].class, "parts" + n, null, false);
        compiler.emit("try {");
        compiler.emit("parts" + n + " = config.getNameChecker().getQNameParts(" + nameItemVar + ".getStringValueCS());");
        compiler.emit("} catch (QNameException err) {");
        compiler.emitDynamicError("Invalid QName in " + nodeKind + " constructor", "XQDY0074");
        compiler.emit("parts" + n + " = null;");
        compiler.emit("}");
        // Get the namespace for a prefix by calling on the context object
        String nsContextVar = compiler.compileNamespaceContext(resolver);
        String uriVar = "uri" + n;
        String resolveExpr = nsContextVar + ".getURIForPrefix(parts" + n + "[0], true)";
        compiler.declare(String.class, uriVar, resolveExpr, true);
        compiler.emit("if (" + uriVar + " == null ) {");
        compiler.emitDynamicError("Undeclared prefix in " + nodeKind + " constructor", "XQDY0074");
        compiler.emit("}");
        // The int keyword is emitted only when declare is true; otherwise the nc variable from the
        // run-time dispatch is assigned.
        compiler.emit((declare?"int ":"") + nameCodeVar +
                " = " + compiler.getContextVariableName() + ".getNamePool().allocate(parts" + n + "[0], " +
                uriVar + ", parts" + n + "[1]);");
    }

}
