/*
 * Generates Java that writes one element, with a name fixed at compile time, to an outputter.
 * Unless types are preserved, a validating receiver from the configuration is pushed as the
 * current outputter. Content pushes then go through it, and it is popped afterwards. The element
 * is written as startElement, its active namespaces, its content, then endElement, all on that
 * receiver.
 */
package com.welromex.codegen;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaType;

/**
 * Compiler for a fixed element construction expression
 */
public class FixedElementCompiler extends PushExpressionCompiler  {

    public FixedElementCompiler() {
    }

    /**
     * Compile the expression so that it pushes its result to an outputter
     *
     * @param compiler   the compiler
     * @param expr       the expression to be compiled
     */

    @Override
    public void compilePush(CompilerService compiler, Expression expr) {
        FixedElement exp = (FixedElement)expr;
        int n = compiler.getUniqueNumber();
        int nameCode = exp.getNameCode(null, null);

        int validation = exp.getValidationMode();
        // Under PRESERVE validation the element is annotated as xs:anyType; every other mode gives
        // xs:untyped.
        int typeCode = validation == Validation.PRESERVE ? StandardNames.XS_ANY_TYPE : StandardNames.XS_UNTYPED;
        String outVar = compiler.getOutputterVariableName();
        String out2Var = "out" + n;
        compiler.emitComment("create element " + compiler.getNamePool().getDisplayName(nameCode));

        boolean needToPopOutputter = false;
        if (!exp.isPreservingTypes()) {
            // Generate code to create a validating outputter
            String typeVar = "type" + n;
            SchemaType type = exp.getSchemaType();
            // A null schema type is passed as null, leaving validation to whatever the element
            // validator can do at run time.
            if (type != null) {
                // if type == null, do any validation we can at runtime
                String typeCodeVar = compiler.declareNameCode(type.getFingerprint());
                compiler.declare(SchemaType.class, typeVar, "config.getSchemaType(" +
                    typeCodeVar + ");", true);
            }
            compiler.declare(SequenceReceiver.class, out2Var,
                    "config.getElementValidator(" + outVar + ", " +
                            nameCode + ", " +
                            exp.getLocationId() + ", " +
                            (type == null ? "null" : typeVar) + ", " +
                            validation + ")", false);

            // Wrap a new validating outputter in a TreeReceiver

            compiler.pushOutputterVariable(out2Var);
            needToPopOutputter = true;

            // When the validator differs from the original outputter, it is wrapped in a
            // TreeReceiver and given the same pipeline configuration as the original.
            compiler.emit("if (" + out2Var + " != " + outVar + ") {");
            compiler.emit(out2Var + " = new TreeReceiver(" + out2Var + ");");
            compiler.emit(out2Var + ".setPipelineConfiguration(" + outVar + ".getPipelineConfiguration());");
            compiler.emit("}");
            // The system id is set to the element's base URI only when the receiver has none.
            compiler.emit("if (" + out2Var + ".getSystemId() == null) {");
            compiler.emit(out2Var + ".setSystemId(" + CompilerService.javaEscape(exp.getBaseURI()) + ");");
            compiler.emit("}");

        } else {
            out2Var = outVar;
        }

        int properties = 0;
        // When namespaces are not inherited, the DISINHERIT_NAMESPACES flag is set on
        // startElement.
        if (!exp.isInheritNamespaces()) {
            properties |= ReceiverOptions.DISINHERIT_NAMESPACES;
        }
        String jname = compiler.declareNameCode(nameCode);
        String jtype = compiler.declareNameCode(typeCode);

        // The type code is masked with FP_MASK, so only its fingerprint is passed as the type.
        compiler.emit(out2Var + ".startElement(" + jname + ", " + jtype + "&NamePool.FP_MASK, " +
                exp.getLocationId() + ", " + properties + ");");
        int[] namespaceCodes = exp.getActiveNamespaces();
        if (namespaceCodes != null) {
            for (int i=0; i<namespaceCodes.length; i++) {
                String jnsname = compiler.declareNamespaceCode(namespaceCodes[i]);
                compiler.emit(out2Var + ".namespace(" + jnsname + ", 0);");
            }
        }
        compiler.compilePush(exp.getContentExpression());
        compiler.emit(out2Var + ".endElement();");

        // The outputter stack is popped only if a validating outputter was pushed above, so pushes
        // and pops stay paired.
        if (needToPopOutputter) {
            compiler.popOutputterVariable();
        }
    }

    @Override
    public String getStaticBaseURI(Expression exp) {
        return ((FixedElement)exp).getBaseURI();
    }
}
