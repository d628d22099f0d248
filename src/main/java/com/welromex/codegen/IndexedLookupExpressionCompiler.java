/*
 * Generates a boolean test that is true when findItems on the base index value returns at least
 * one item for the lookup expression's keys. Unlike the filter compiler, the use key is not
 * compiled from an expression: it is an instance field initialized to an atomizer of the context
 * item, so each indexed item is keyed by its atomized value.
 */
package com.welromex.codegen;

import com.welromex.expr.IndexedLookupExpression;
import com.welromex.expr.IndexedValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.om.SequenceIterator;

/**
 * Code generator for an IndexedLookupExpression, which looks up a value in a document index
 * and tests whether any matching item is found
 */

public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        IndexedLookupExpression exp = (IndexedLookupExpression) expr;
        String baseVar = compiler.compileToValueRepresentation(exp.getBaseExpression());

        int n = compiler.getUniqueNumber();
        String useVar = "use" + n;
        compiler.emitInstanceVariable(SequenceIterable.class, useVar, "new Atomizer(new ContextItemExpression())", 3, false, false, null, null);

        String contextVar = compiler.getContextVariableName();
        Expression searchExp = exp.getLookupExpression();
        String searchVar = compiler.compileToIterator(searchExp);

        String resultVar = "s" + n;
        compiler.declare(SequenceIterator.class, resultVar,
                compiler.cast(baseVar, IndexedValue.class) + ".findItems(" + useVar + ", " + searchVar + ", true, true, " +
                    compiler.compileAtomicComparer(exp.getAtomicComparer())
                    + ", " + contextVar + ")", true);
        // Only the first next() is called, so the test is decided as soon as one match exists and
        // the rest of the iterator is never read.
        compiler.emit(options.output(compiler, resultVar + ".next() != null"));
        return options.getVariableName();
    }

}
