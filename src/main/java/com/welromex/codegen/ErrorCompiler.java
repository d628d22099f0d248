package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;

/**
 * Compiler for the Error expression.
 */

public class ErrorCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression exp) {
        // error() with no arguments always raises FOER0000.
        compiler.emitDynamicError("error() function called", "FOER0000");
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        compiler.emitDynamicError("error() function called", "FOER0000");
        String var = "error" + compiler.getUniqueNumber();
        // A null placeholder, declared so callers still get a variable name of the expected type.
        compiler.declare(Item.class, var, "null", true);
        return var;
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        compiler.emitDynamicError("error() function called", "FOER0000");
        // The returned iterator is a placeholder, so callers get an expression of the expected
        // form.
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression expr,
            ReturnAction options) {
        compiler.emitDynamicError("error() function called", "FOER0000");
        compiler.emit(options.output(compiler, "false"));
        return options.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        return "dynamicError(\"error() function called\", \"FOER0000\", " +
                    compiler.getContextVariableName() + ");";
    }

}
