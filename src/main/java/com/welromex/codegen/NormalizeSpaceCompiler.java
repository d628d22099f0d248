/*
 * Generates Java source for fn:normalize-space. It collapses whitespace in the string value of the
 * context item (no arguments) or of the single argument, and wraps the result in a StringValue.
 * The result name is the function name made into a valid Java identifier plus a unique number.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NormalizeSpace;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Code generator for fn:normalize-space
 */

public class NormalizeSpaceCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        NormalizeSpace exp = (NormalizeSpace)expr;
        Expression[] operands = exp.getArguments();
        int n = compiler.getUniqueNumber();
        String resultVar = compiler.makeValidJavaName(exp.getDetails().name) + n;
        boolean conditional = false;
        if (operands.length == 0) {
            compiler.declare(StringValue.class, resultVar,
                             "StringValue.makeStringValue(Whitespace.collapseWhitespace(" + compiler.getContextItemVariableName() + ".getStringValueCS()))", true);

        } else {
            String argVar = compiler.compileToItem(operands[0]);
            // For a possibly empty argument, the variable is declared unassigned and filled on
            // both branches of a generated if/else. An empty argument yields the zero-length
            // string, not null.
            if (Cardinality.allowsZero(operands[0].getCardinality())) {
                conditional = true;
                compiler.declare(StringValue.class, resultVar, null, false);
                compiler.emit("if (" + argVar + " == null) {");
                compiler.emit(resultVar + " = StringValue.EMPTY_STRING;");
                compiler.emit("} else {");

            }
            String valueExpression = "StringValue.makeStringValue(Whitespace.collapseWhitespace(" + argVar + ".getStringValueCS()))";
            // In the conditional case the value is assigned inside the open else block, which is
            // then closed; otherwise it is declared directly.
            if (conditional) {
                compiler.assign(resultVar, valueExpression);
                compiler.emit("}");
            } else {
                compiler.declare(StringValue.class, resultVar, valueExpression, true);
            }
        }

        return resultVar;
    }


}
