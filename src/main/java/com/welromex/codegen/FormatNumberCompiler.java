/*
 * Compiles every format-number call to a Java expression that yields one fixed message string,
 * without compiling the call's arguments.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.FormatNumber;

public class FormatNumberCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        FormatNumber fn = (FormatNumber)expr;
        return "StringValue.makeStringValue(\"**format-number is unsupported**\")";
    }


}
