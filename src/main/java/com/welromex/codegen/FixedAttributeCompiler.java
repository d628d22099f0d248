/*
 * Generates Java that writes one attribute, with a name fixed at compile time, to the current
 * outputter. An atomic literal value is inlined as an escaped Java string, and any other content
 * is compiled to a CharSequence variable. Validation code is emitted only when a schema type is
 * present, and annotation code is always emitted.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for a fixed attribute construction expression
 */
public class FixedAttributeCompiler extends PushExpressionCompiler {
    /**
     * Compile the expression so that it pushes its result to an outputter
     *
     * @param compiler   the compiler
     * @param expr       the expression to be compiled
     */

    @Override
    public void compilePush(CompilerService compiler, Expression expr) {
        FixedAttribute exp = (FixedAttribute)expr;
        // The name is fixed, so it is evaluated here with a null context, once, at compile time.
        int fixedNameCode = exp.evaluateNameCode(null);
        exp.getAnnotation();
        compiler.emitComment("create attribute " + compiler.getNamePool().getDisplayName(fixedNameCode));
        Expression content = exp.getContentExpression();
        String stringVar;
        // An atomic literal value is emitted as an escaped Java string literal and is not
        // evaluated at run time.
        if (Literal.isAtomic(content)) {
            stringVar = CompilerService.javaEscape(
                    ((AtomicValue)(((Literal)content).getValue())).getStringValue());
        } else {
            stringVar = compiler.compileToCharSequence(content);
        }
        SchemaType schemaType = exp.getSchemaType();
        if (schemaType != null) {
            ComputedAttributeCompiler.compileAttributeValidationCode(compiler, stringVar, schemaType);
        }
        // Annotation code is generated even when schemaType is null, and its result is passed to
        // the attribute call.
        String annotationVar = ComputedAttributeCompiler.compileAnnotationCode(compiler, schemaType);
        int properties = 0;
        String jname = compiler.declareNameCode(fixedNameCode);
        compiler.emit(compiler.getOutputterVariableName() + ".attribute(" + jname + ", " + annotationVar +
                        ", " + stringVar + ", " + exp.getLocationId() + ", " + properties + ");");
    }
}
