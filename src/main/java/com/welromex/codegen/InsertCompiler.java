/*
 * Compiles insert-before() into a declared Insert.InsertIterator built from the base sequence, the
 * inserted sequence and the insertion position.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Insert;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.IntegerValue;

/**
 * Code generator for the insert-before() function
 */

public class InsertCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Insert exp = (Insert) expr;
        Expression base = exp.getArguments()[0];
        Expression position = exp.getArguments()[1];
        Expression ins = exp.getArguments()[2];

        int n = compiler.getUniqueNumber();
        String resultVar = "afterInsert" + n;

        // The base and inserted arguments are compiled as iterators and the position as a single
        // item, and all three are emitted before the result declaration that uses them.
        String baseVar = compiler.compileToIterator(base);
        String posVar = compiler.compileToItem(position);
        String insVar = compiler.compileToIterator(ins);

        // The position item is cast to IntegerValue and its long value narrowed to int by a Java
        // cast inside the generated code.
        compiler.declare(SequenceIterator.class, resultVar,
                            "new Insert.InsertIterator(" + baseVar
                            + ", " + insVar
                            + ", " + "(int)" + compiler.cast(posVar, IntegerValue.class) + ".longValue())",
                        true);
        return resultVar;
    }


}
