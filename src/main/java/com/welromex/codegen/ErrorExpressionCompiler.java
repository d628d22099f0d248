/*
 * Compiles an expression that already carries an XPathException into code that raises that error,
 * whatever result form the caller asks for. Each method first emits the dynamic error with the
 * exception's message and error-code QName. It then returns a dummy of the requested form so the
 * caller's generated code stays well formed: a null item, the empty iterator, false, or an empty
 * string.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Compiler for the ErrorExpression expression
 */

public class ErrorExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeQName());
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeQName());
        // The fresh number keeps this variable from clashing when several error expressions are
        // compiled into one method.
        String var = "error" + compiler.getUniqueNumber();
        compiler.declare(Item.class, var, "null", true);
        return var;
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeQName());
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression expr,
            ReturnAction options) {
        XPathException ee = ((ErrorExpression)expr).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeQName());
        compiler.emit(options.output(compiler, "false"));
        return options.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        XPathException ee = ((ErrorExpression)exp).getException();
        compiler.emitDynamicError(ee.getMessage(), ee.getErrorCodeQName());
        return "\"\"";
    }


}
