/*
 * Yields the context position, boxing a raw iterator position() call as Int64Value and returning
 * any other position variable unchanged.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

public class PositionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        String pos = compiler.getContextPositionVariableName();
        if (pos.endsWith(".position()")) {
            return "new Int64Value(" + pos + ")";
        } else {
            return pos;
        }
    }

}
