/*
 * Produces an inline Java boolean calling isWholeNumber on the argument cast to NumericValue. When
 * the argument may be empty, a null guard is prefixed so that an empty argument gives false.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Code generation for is-whole-number() function
 */

public class IsWholeNumberCompiler extends IntegratedFunctionCompiler {

    public String compile(CompilerService compiler, ExtensionFunctionCall expr, Expression[] arguments, String[] variables) {
        String itemVar = variables[0];
        String guard = "";
        if (Cardinality.allowsZero(arguments[0].getCardinality())) {
            guard = itemVar + " != null && ";
        }
        return "(" + guard + compiler.cast(itemVar, NumericValue.class) + ".isWholeNumber())";
    }

}
