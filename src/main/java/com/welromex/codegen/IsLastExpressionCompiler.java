/*
 * Generates a test that the context position variable equals the context size variable. The test
 * is negated when the expression's condition is false, so the same code serves position() = last()
 * and its negation.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IsLastExpression;

/**
 * Code generation for an IsLastExpression (position() = last())
 */

public class IsLastExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        IsLastExpression exp = (IsLastExpression) expr;
        String jexp =   compiler.getContextPositionVariableName() +
                        ".equals(" + compiler.getContextSizeVariableName() + ")";
        if (exp.getCondition()) {
            compiler.emit(result.output(compiler, jexp));
        } else {
            compiler.emit(result.output(compiler, "!" + jexp));
        }
        return result.getVariableName();
    }


}
