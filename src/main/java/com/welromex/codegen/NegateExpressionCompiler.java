/*
 * Generates Java source that negates a numeric operand by casting its item variable to
 * NumericValue and calling negate, and returns the name of the "minus" + n result variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NegateExpression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for numeric negation (unary minus)
 */
public class NegateExpressionCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        NegateExpression exp = (NegateExpression) expr;
        Expression arg = exp.getBaseExpression();
        String invar = compiler.compileToItem(arg);
        String outvar = "minus" + compiler.getUniqueNumber();
        String jexp;
        // A null check is written only when the operand may be empty, so an empty operand yields
        // null, while a required operand is negated directly.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            jexp =
                    "(" + invar + " == null ? null : " +
                            compiler.cast(invar, NumericValue.class) + ".negate())";
        } else {
            jexp = compiler.cast(invar, NumericValue.class) + ".negate()";
        }
        compiler.declare(NumericValue.class, outvar, jexp, true);
        return outvar;
    }
}
