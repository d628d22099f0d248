/*
 * Generates Java for fn:string(). The argument is compiled to an item, and its string value is
 * read with getStringValueCS() and either wrapped in a StringValue or kept as a CharSequence. When
 * the argument's static cardinality allows an empty sequence, the generated code tests for null
 * and yields the empty string instead.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
  * Compiler for the string() function
  *
  */


public class StringFnCompiler extends SingletonExpressionCompiler {

    public StringFnCompiler() {
    }

    /**
    * Return the value as an item
    */

    public String compileToItem(CompilerService compiler, Expression expr) {

        StringFn exp = (StringFn)expr;
        String invar = compiler.compileToItem(exp.getArguments()[0]);

        String outvar = "m" + compiler.getUniqueNumber();

        String jexp = "StringValue.makeStringValue(" + invar + ".getStringValueCS())";
        // The null test appears only when emptiness is possible; for an argument of exactly one
        // item, the generated code is a bare makeStringValue call.
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            jexp = "(" + invar + "==null ? StringValue.EMPTY_STRING : " + jexp + ")";
        }

        compiler.declare(StringValue.class, outvar, jexp, true);
        return outvar;
    }


    public String compileToCharSequence(CompilerService compiler, Expression expr) {

        StringFn exp = (StringFn)expr;
        String invar = compiler.compileToItem(exp.getArguments()[0]);

        String outvar = "m" + compiler.getUniqueNumber();

        // Skipping the StringValue wrapper suits callers that only need the characters.
        String jexp = invar + ".getStringValueCS()";
        if (Cardinality.allowsZero(exp.getArguments()[0].getCardinality())) {
            jexp = "(" + invar + "==null ? \"\" : " + jexp + ")";
        }

        compiler.declare(CharSequence.class, outvar, jexp, true);
        return outvar;
    }

}
