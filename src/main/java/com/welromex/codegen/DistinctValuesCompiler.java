package com.welromex.codegen;

import java.util.HashSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for the distinct-values() function
 */

public class DistinctValuesCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression so that it returns an iterator
     *
     * @param compiler the compiler service
     * @param expr the expression to be compiled
     * @return a variable name that identifies a variable in the compiled code holding the resulting
     *         iterator
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        DistinctValues exp = (DistinctValues) expr;
        int n = compiler.getUniqueNumber();

        // The unique number keeps the variable names of separate distinct-values() calls in one
        // generated method from clashing.
        String resultVar = "distinct" + n;

        String compVar;
        AtomicComparer comparer = exp.getAtomicComparer();
        // A comparer known at compile time is reused. Otherwise a GenericAtomicComparer is built
        // at run time from the collation in argument 1 and the dynamic context.
        if (comparer != null) {
            compVar = compiler.compileAtomicComparer(comparer);
        } else {
            // no static information about the comparer to use, so build one from the collator at run time
            String collVar = compiler.compileStringCollator(exp, 1);
            compVar = "comparer" + n;
            compiler.declare(GenericAtomicComparer.class,
                    compVar,
                    "new GenericAtomicComparer(" + collVar + ", " + compiler.getContextVariableName() + ")",
                    true);
        }
        Expression input = exp.getArguments()[0];
        String inVar = compiler.compileToIterator(input);

        compiler.declare(SequenceIterator.class, resultVar,
                "new DistinctValues.DistinctIterator(" + inVar + ", " + compVar + ")",
                true);
        return resultVar;
    }

    /**
     * Loop form: the caller's action is wrapped so that it runs only for items whose comparison
     * key has not been seen before.
     */
    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {

        DistinctValues exp = (DistinctValues) expr;
        int n = compiler.getUniqueNumber();

        AtomicComparer comparer = exp.getAtomicComparer();
        String compVar;
        if (comparer != null) {
            compVar = compiler.compileAtomicComparer(comparer);
        } else {
            // no static information about the comparer to use, so build one from the collator at run time
            String collVar = compiler.compileStringCollator(exp, 1);
            compVar = "comparer" + n;
            compiler.declare(GenericAtomicComparer.class,
                    compVar,
                    "new GenericAtomicComparer(" + collVar + ", " + compiler.getContextVariableName() + ")",
                    true);
        }

        final String setVar = "distinctSet"+n;
        // Final copy, because the anonymous LoopAction captures it.
        final String compVar2 = compVar;
        // One set per compiled call, with an initial capacity of 100. Comparison keys are stored
        // rather than items, so values the comparer treats as equal count as duplicates.
        compiler.declare(HashSet.class, setVar, "new HashSet(100)", true);

        LoopAction inner = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                // HashSet.add returns false when the key is already present. The action then runs
                // only for the first occurrence, and input order is kept.
                compiler.emit("if (" + setVar + ".add(" + compVar2 + ".getComparisonKey(" +
                        compiler.cast(itemVar, AtomicValue.class) + "))) {");
                action.compileAction(compiler, itemVar);
                compiler.emit("}");
            }
        };
        compiler.compileAsLoop(exp.getArguments()[0], inner);
    }


}
