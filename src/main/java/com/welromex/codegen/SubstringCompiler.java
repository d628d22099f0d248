/*
 * Generates Java for fn:substring() with two or three arguments. Each argument is compiled to an
 * item, the string is cast to StringValue and the numbers to NumericValue, and the generated code
 * calls Substring.substring and wraps the result in a new StringValue.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
  * Compiler for the substring() function and its equivalent operator
  *
  */


public class SubstringCompiler extends SingletonExpressionCompiler {

    public SubstringCompiler() {
    }

    /**
    * Return the value as an item
    */

    public String compileToItem(CompilerService compiler, Expression expr) {

        Substring exp = (Substring)expr;
        String in0Var = compiler.compileToItem(exp.getArguments()[0]);
        String in1Var = compiler.compileToItem(exp.getArguments()[1]);

        String in0Cast = compiler.cast(in0Var, StringValue.class);
        // A string argument that may be empty has null turned into the empty string before the
        // call, so substring((), 1) yields "".
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            in0Cast = "(" + in0Var + "==null ? StringValue.EMPTY_STRING : " + in0Cast + ")";
        }
        String in1Cast = compiler.cast(in1Var, NumericValue.class);
        // The two-argument call takes no context, while the three-argument call also passes the
        // dynamic context variable.
        if (exp.getNumberOfArguments()  == 2) {
            String outVar = "substring" + compiler.getUniqueNumber();
            compiler.emit("StringValue " + outVar + " = new StringValue(Substring.substring(" + in0Cast + ", " + in1Cast + "));");
            return outVar;

        } else {
            // The length is compiled after the start and the string, so its generated code follows
            // theirs in the output.
            String in2Var = compiler.compileToItem(exp.getArguments()[2]);
            String outVar = "substring" + compiler.getUniqueNumber();
            String in2Cast = compiler.cast(in2Var, NumericValue.class);
            compiler.declare(StringValue.class, outVar, "new StringValue(Substring.substring(" + in0Cast + ", " + in1Cast + ", " + in2Cast + ", " + compiler.getContextVariableName() + "))", true);
            return outVar;
        }

    }

}
