/*
 * Generates Java source for the remove function. The base sequence is compiled to an iterator
 * variable and the position to an item variable, and a new variable wraps both in
 * Remove.RemoveIterator.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Remove;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.IntegerValue;

/**
 * Compiler for a Remove Expression
 */
public class RemoveCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Remove exp = (Remove)expr;
        Expression base = exp.getArguments()[0];
        Expression position = exp.getArguments()[1];
        int n = compiler.getUniqueNumber();

        // The unique number n keeps the afterRemove name distinct when several removes are
        // compiled into one method.
        String resultVar = "afterRemove" + n;
        String baseVar = compiler.compileToIterator(base);
        String posVar = compiler.compileToItem(position);
        compiler.declare(SequenceIterator.class, resultVar,
                "new Remove.RemoveIterator(" + baseVar + ", (int)" + compiler.cast(posVar, IntegerValue.class) +
                ".longValue())", true);
        return resultVar;
    }

}
