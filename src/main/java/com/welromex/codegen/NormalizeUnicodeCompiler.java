/*
 * Generates Java source for fn:normalize-unicode and returns a CharSequence variable holding the
 * argument after a Normalizer has processed it. compileToItem wraps that variable in a
 * StringValue. The normalization form is NFC when there is one argument, and a fixed string when
 * the second argument is a string literal. Otherwise the form is computed at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.NormalizeUnicode;
import net.sf.saxon.serialize.codenorm.Normalizer;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for the fn:normalize-unicode function
 */

public class NormalizeUnicodeCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        NormalizeUnicode exp = (NormalizeUnicode)expr;
        Expression[] operands = exp.getArguments();
        int n = compiler.getUniqueNumber();
        String resultVar = "norm" + n;
        boolean conditional = false;
        String argVar = compiler.compileToCharSequence(operands[0]);
        // For a possibly empty argument, the generated code opens an if/else in which empty input
        // yields "". The normalizer is created and applied inside the else branch, which closes
        // after the assignment.
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            compiler.declare(CharSequence.class, resultVar, null, false);
            compiler.emit("if (" + argVar + " == null) {");
            compiler.emit(resultVar + " = \"\";");
            compiler.emit("} else {");
        }
        String normalizerVar = "normalizer" + n;
        if (operands.length == 1) {
            compiler.declare(Normalizer.class, normalizerVar, "new net.sf.saxon.serialize.codenorm.Normalizer(\"NFC\")", true);
        } else if (Literal.isAtomic(operands[1]) && ((Literal)operands[1]).getValue() instanceof StringValue) {
            compiler.declare(Normalizer.class, normalizerVar,
                             "new net.sf.saxon.serialize.codenorm.Normalizer(" +
                                     CompilerService.javaEscape(((StringValue)((Literal) operands[1]).getValue()).getStringValue()) + ")", true);
        } else {
            String formVar = compiler.compileToCharSequence(operands[1]);
            compiler.declare(Normalizer.class, normalizerVar,
                             "new net.sf.saxon.serialize.codenorm.Normalizer(" + formVar + ")", true);
        }
        String valueExpression =  normalizerVar + ".normalize(" +  argVar + ")";
        if (conditional) {
            compiler.assign(resultVar, valueExpression);
            compiler.emit("}");
        } else {
            compiler.declare(CharSequence.class, resultVar, valueExpression, true);
        }
        return resultVar;
    }

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        String csVar = compileToCharSequence(compiler, expr);
        // The returned text is a constructor expression, not a variable, so each place that uses
        // it builds a new StringValue.
        return "new StringValue(" + csVar + ")";
    }

}
