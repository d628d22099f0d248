package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for a Reverse Expression
 */
public class ReverseCompiler extends SequenceExpressionCompiler {

    /**
     * Generate code to compute the expression and return the result as an iterator
     * @param compiler The compiler being used for this compilation task
     * @param expr The expression to be compiled
     *
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        Reverse exp = (Reverse)expr;
        Expression base = exp.getArguments()[0];
        int n = compiler.getUniqueNumber();

        String resultVar = "afterReverse" + n;
        String baseVar = compiler.compileToIterator(base);
        // An iterator that can reverse itself does so directly. Any other iterator is first read
        // in full into a SequenceExtent, which is then iterated backwards.
        compiler.declare(SequenceIterator.class, resultVar,
                "(" + baseVar + " instanceof ReversibleIterator ? " +
                        "((ReversibleIterator)" + baseVar + ").getReverseIterator() : "
                        + "new SequenceExtent(" + baseVar + ").reverseIterate())", true);
        return resultVar;
    }

}
