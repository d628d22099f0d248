package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.TupleSorter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * Compiles a TupleSorter, which sorts a sequence of tuples according to a supplied list
 * of comparators and then unwraps the sorted tuples.
 */

public class TupleSorterCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression to an Iterator, returning the iterator in a variable
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the name of the variable that holds the result
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {

        TupleSorter exp = (TupleSorter)expr;
        Expression base = exp.getBaseExpression();
        String baseIter = compiler.compileToIterator(base);

        int n = compiler.getUniqueNumber();
        AtomicComparer[] comparators = exp.getComparators();
        // Each comparator gets its own variable, c<n>_<i>. For example, n = 5 with two comparators
        // gives c5_0 and c5_1.
        for (int i=0; i<comparators.length; i++) {
            compiler.declare(AtomicComparer.class, "c" + n + "_" + i, compiler.compileAtomicComparer(comparators[i]), true);
        }
        String compVar = "comparators" + n;
        FastStringBuffer clist = new FastStringBuffer(FastStringBuffer.SMALL);
        clist.append("{");
        for (int i=0; i<comparators.length; i++) {
            // With n = 5 and two comparators, this builds "{c5_0, c5_1}" in getComparators order.
            clist.append("c" + n + "_" + i + (i==comparators.length-1 ? "}" : ", "));
        }
        // The brace initializer is legal only in a declaration, hence the separate array variable.
        compiler.declare(AtomicComparer[].class, compVar, clist.toString(), true);

        String sortedVar =  "sorted" + n;
        compiler.declare(SequenceIterator.class, sortedVar,
                            "new SortedTupleIterator(" +
                                compiler.getContextVariableName() + ", " +
                                baseIter + ", " +
                                compVar + ")",
                            true);

        String unwrappedVar =  "unwrapped" + n;
        // The sorter yields tuples. The mapping iterator applies TupleUnwrapper to each one so
        // that the result holds the original items.
        compiler.declare(SequenceIterator.class, unwrappedVar,
                            "new MappingIterator(" + sortedVar + ", " +
                            "TupleSorter.TupleUnwrapper.getInstance())",
                            true);

        return unwrappedVar;
    }


}
