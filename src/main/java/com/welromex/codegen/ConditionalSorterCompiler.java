/*
 * Compiles a conditional sort: the condition is evaluated to a Java boolean at run time, and the
 * base expression's iterator is sorted into document order only when the condition holds.
 * Otherwise the unsorted iterator is used as is.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.SequenceIterator;

public class ConditionalSorterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        ConditionalSorter exp = (ConditionalSorter) expr;
        Expression condition = exp.getCondition();
        int n = compiler.getUniqueNumber();
        String manyVar = "many" + n;
        String outVar = "sorted" + n;
        compiler.declare(SequenceIterator.class, outVar, null, false);
        // The condition's effective boolean value goes into the generated boolean variable many
        // plus n.
        String condVar = compiler.compileToEffectiveBooleanValue(condition,
                new JavaDeclaration(boolean.class, manyVar));
        // The base iterator is compiled once before the branch, so both branches share the same
        // iterator variable.
        String baseIterVar = compiler.compileToIterator(exp.getDocumentSorter().getBaseExpression());
        compiler.emit("if (" + condVar + ") {");
        DocumentSorter sorter = exp.getDocumentSorter();
        String sortedIterVar = DocumentSorterCompiler.compileToIterator(compiler,
                sorter.getComparer(), baseIterVar);
        compiler.assign(outVar, sortedIterVar);
        compiler.emit("} else {");
        compiler.assign(outVar, baseIterVar);
        compiler.emit("}");
        return outVar;
    }
}
