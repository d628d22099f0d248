/*
 * Generates code for fn:nilled in two forms: a boolean test through Nilled.isNilled written via
 * the ReturnAction, and an item through Nilled.getNilledProperty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Nilled;
import net.sf.saxon.om.NodeInfo;

/**
 * Compile expressions using the nilled() function
 */

public class NilledCompiler extends ToBooleanCompiler {

    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        Nilled exp = (Nilled)expr;
        String nodeVar = compiler.compileToItem(exp.getArguments()[0]);
        String calc = "Nilled.isNilled(" + compiler.cast(nodeVar, NodeInfo.class) + ")";
        compiler.emit(result.output(compiler, calc));
        return result.getVariableName();
    }

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        Nilled exp = (Nilled)expr;
        String nodeVar = compiler.compileToItem(exp.getArguments()[0]);
        // Unlike the boolean form, this returns the call text itself rather than a declared
        // variable, so it is evaluated wherever the caller places it.
        return "Nilled.getNilledProperty(" + compiler.cast(nodeVar, NodeInfo.class) + ")";
    }
}
