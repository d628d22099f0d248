/*
 * Generates Java code for index-of(). The sequence argument is compiled to an iterator, the search
 * value to a single item, and the collation argument to a collator variable. These three feed an
 * IndexOf.IndexIterator, which compares items using a GenericAtomicComparer bound to the dynamic
 * context.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

public class IndexOfCompiler extends SequenceExpressionCompiler {

    /**
     * Compile code to evaluate the index-of() function
     */

    @Override
    public String compileToIterator(CompilerService compiler, Expression exp) {
       IndexOf ic = (IndexOf)exp;
       Expression base = ic.getArguments()[0];
       Expression search = ic.getArguments()[1];
       int n = compiler.getUniqueNumber();
       String resultVar = "index" + n;
       String baseVar = compiler.compileToIterator(base);
       String searchVar = compiler.compileToItem(search);
       // Index 2 selects the third argument, the optional collation, as the source of the string
       // collator.
       String collVar = compiler.compileStringCollator(ic, 2);

       compiler.declare(SequenceIterator.class, resultVar,
               "new IndexOf.IndexIterator(" + baseVar + ", " + compiler.cast(searchVar, AtomicValue.class) +
                ", new GenericAtomicComparer(" + collVar + ", " + compiler.getContextVariableName() + "))", true);

       return resultVar;
    }

}
