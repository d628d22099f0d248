/*
 * Generates Java source that evaluates an indexed filter by calling findItems on the base
 * variable, cast to IndexedValue. It first emits an instance field that lazily holds an anonymous
 * SequenceIterable. That iterable's iterate method evaluates the use expression with the supplied
 * context's item as context item. The search expression is then compiled to an iterator in the
 * surrounding code. Both are passed to findItems together with the filter's atomic comparer and
 * its untyped-conversion flag, and the method returns the name of the declared result iterator.
 */
package com.welromex.codegen;

import com.welromex.expr.IndexedFilterExpression;
import com.welromex.expr.IndexedValue;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * Code generator for an IndexedFilterExpression, which returns a filtered list of items
 * drawn from an underlying document index
 */

public class IndexedFilterExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        IndexedFilterExpression exp = (IndexedFilterExpression) expr;
        ComparisonExpression filter = exp.getFilter();
        VariableReference baseReference = exp.getBaseExpression();
        String baseVar = VariableReferenceCompiler.getJavaVariableName(compiler, baseReference);
        // The unique number suffixes every generated name (useN, itemN, sN), so several indexed
        // filters in one generated class get distinct fields and locals.
        int n = compiler.getUniqueNumber();
        String useVar = "use" + n;
        compiler.emitInstanceVariable(SequenceIterable.class, useVar, "null", 3, false, false, null, null);
        String contextVar = compiler.getContextVariableName();
        Expression useExp = exp.getUseExpression();
        // The generated null check builds the anonymous iterable only on first execution; later
        // executions reuse the instance field.
        compiler.emit("if (" + useVar + " == null) " + useVar + " = new SequenceIterable() {");
        compiler.emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
        // The context and context-item variables are pushed before compiling the use expression so
        // that references inside it resolve to the inner method's parameter and itemN rather than
        // the outer code's; the pops after the return must undo them in reverse order.
        compiler.pushContextVariable("context");
        String itemVar = "item" + n;
        compiler.declare(Item.class, itemVar, "context.getContextItem()", true);
        compiler.pushContextItemVariable(itemVar);
        String iteratorVar = compiler.compileToIterator(useExp);
        compiler.emit("return " + iteratorVar + ";");
        compiler.popContextItemVariable();
        compiler.popContextVariable();
        // The first brace closes the iterate method, the second closes the anonymous class and the
        // assignment statement.
        compiler.emit("}");
        compiler.emit("};");

        Expression searchExp = exp.getSearchExpression();
        String searchVar = compiler.compileToIterator(searchExp);

        boolean convertUntypedToOther = filter.convertsUntypedToOther();

        String resultVar = "s" + n;
        compiler.declare(SequenceIterator.class, resultVar,
                compiler.cast(baseVar, IndexedValue.class) + ".findItems(" + useVar + ", " + searchVar + ", " + convertUntypedToOther + ", false, " +
                    compiler.compileAtomicComparer(filter.getAtomicComparer()) + ", " + contextVar + ")", true);
        return resultVar;
    }

}
