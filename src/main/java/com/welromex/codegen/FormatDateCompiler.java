/*
 * Compiles every format-date call to a Java expression that yields one fixed message string,
 * without compiling the call's arguments.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.FormatDate;

public class FormatDateCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        FormatDate fd = (FormatDate)expr;
        return "StringValue.makeStringValue(\"**format-date is unsupported**\")";
    }


}
