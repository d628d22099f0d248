/*
 * Generates Java source that wraps an iterator over the base expression in a
 * DocumentOrderIterator. The comparer it uses is chosen from the expression's node-order comparer.
 * The static helper takes an already compiled iterator variable, so other compilers in the package
 * can reuse it for their own iterators.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.expr.sort.LocalOrderComparer;
import net.sf.saxon.expr.sort.NodeOrderComparer;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for the DocumentSorter expression
 */

public class DocumentSorterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler,
                                    Expression exp) {

        DocumentSorter expr = (DocumentSorter)exp;
        Expression base = expr.getBaseExpression();
        NodeOrderComparer comp = expr.getComparer();
        String baseIter = compiler.compileToIterator(base);
        return compileToIterator(compiler, comp, baseIter);
    }

    /**
     * Only the local and global order comparers are recognised, each emitted as its getInstance()
     * singleton. Any other comparer class throws UnsupportedOperationException during compilation,
     * after the base iterator's code has already been emitted.
     */
    protected static String compileToIterator(CompilerService compiler, NodeOrderComparer comp, String baseIter) {
        String compExp;

        if (comp instanceof LocalOrderComparer) {
            compExp = "LocalOrderComparer.getInstance()";
        } else if (comp instanceof GlobalOrderComparer) {
            compExp = "GlobalOrderComparer.getInstance()";
        } else {
            throw new UnsupportedOperationException("Unknown kind of document order comparer");
        }

        // A fresh unique number keeps this variable name distinct from the other generated
        // variables in the same method.
        String var = "s"+compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var, "new DocumentOrderIterator(" + baseIter + ", " +
                compExp + ")", true);
        return var;
    }
}
