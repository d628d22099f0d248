package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Expression compiler for the last() function.
*/
public class LastCompiler extends SingletonExpressionCompiler {

    /**
     * last() equals the context size, which is already held in a variable, so no code is emitted.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        return compiler.getContextSizeVariableName();
    }

}
