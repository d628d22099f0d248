/*
 * Generates Java code for empty(), which is true when its argument yields no item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for the empty() function
 */

public class EmptyCompiler extends ToBooleanCompiler {

    public EmptyCompiler() {
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                                 Expression expr,
                                                 ReturnAction result) {
        Empty exp = (Empty)expr;
        Expression[] operands = exp.getArguments();
        String javaCode;
        // An argument that may hold several items is tested by asking its iterator for a first
        // item. Otherwise the compiled single item is compared with null, which is how an empty
        // result appears.
        if (Cardinality.allowsMany(operands[0].getCardinality())) {
            String iter = compiler.compileToIterator(operands[0]);
            javaCode = iter + ".next() == null";
        } else {
            String svar = compiler.compileToItem(operands[0]);
            javaCode = "(" + svar + " == null)";
        }
        compiler.emit(result.output(compiler, javaCode));
        return result.getVariableName();
    }

}
