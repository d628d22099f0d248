/*
 * Generates Java for fn:string-length(), producing an Int64Value from StringValue.getStringLength
 * applied to a string value. That string value comes from the context item when there is no
 * argument, and from the compiled argument otherwise. An argument that may be empty is null-tested
 * and gives zero.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringLength;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

/**
  * Compiler for the string-length() function
  *
  */


public class StringLengthCompiler extends SingletonExpressionCompiler {

    public StringLengthCompiler() {
    }

    /**
    * Return the value as an item
    */

    public String compileToItem(CompilerService compiler, Expression expr) {

        StringLength exp = (StringLength)expr;
        // With no argument, the context item is read through its generated variable name, and no
        // null test is generated.
        if (exp.getArguments().length == 0) {
            String outVar = "len" + compiler.getUniqueNumber();
            compiler.declare(Int64Value.class, outVar,
                    "Int64Value.makeIntegerValue(StringValue.getStringLength(" +
                    compiler.getContextItemVariableName() + ".getStringValueCS()))", true);
            return outVar;

        } else {

            String inVar = compiler.compileToItem(exp.getArguments()[0]);
            String outVar = "len" + compiler.getUniqueNumber();
            String initializer = "Int64Value.makeIntegerValue(StringValue.getStringLength(" + inVar + ".getStringValueCS()))";
            // For an optional argument x, the initializer becomes (x==null ? IntegerValue.ZERO :
            // ...); for a required one the length call stands alone.
            if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
                initializer = "( " + inVar + "==null ? IntegerValue.ZERO : " + initializer + " )";
            }
            compiler.declare(Int64Value.class, outVar, initializer, true);
            return outVar;
        }

    }

}
