/*
 * Generates a boolean for lang() by calling Lang.isLang with the first argument as a String and a
 * node from the second argument, or the context item when there is none. It emits the call through
 * the supplied ReturnAction and returns that action's variable name.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.om.NodeInfo;

/**
 * Expression compiler for the lang() function
 */

public class LangCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, final ReturnAction result) {
        final Lang exp = (Lang)expr;
        String langVar = compiler.compileToCharSequence(exp.getArguments()[0]) + ".toString()";
        String nodeVar;
        if (exp.getNumberOfArguments() == 2) {
            nodeVar = compiler.compileToItem(exp.getArguments()[1]);
        } else {
            nodeVar = compiler.getContextItemVariableName();
        }
        String calc = "Lang.isLang(" + langVar + ", " + compiler.cast(nodeVar, NodeInfo.class) + ")";
        compiler.emit(result.output(compiler, calc));
        return result.getVariableName();
    }

}
