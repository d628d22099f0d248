package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.QNameValue;

/**
 * Compiler for the Error expression.
 */

public class ErrorCompiler extends ExpressionCompiler {

    /**
     * Emits code that raises the error: the code is the QName of the first argument, or FOER0000
     * when there is none or it is empty, and the message is the second argument when there is one.
     */
    private void emitError(CompilerService compiler, Expression exp) {
        Expression[] args = ((SystemFunction)exp).getArguments();
        if (args.length == 0) {
            compiler.emitDynamicError("error() function called", "FOER0000");
            return;
        }
        int n = compiler.getUniqueNumber();
        String codeVar = compiler.compileToItem(args[0]);
        String messageVar = "message" + n;
        compiler.declare(String.class, messageVar, args.length > 1 ?
                compiler.compileToCharSequence(args[1]) + ".toString()" : "\"error() function called\"", true);
        compiler.emit("if (" + codeVar + " != null) {");
        compiler.emit("XPathException err" + n + " = new XPathException(" + messageVar + ", \"FOER0000\", " +
                compiler.getContextVariableName() + ");");
        compiler.emit("err" + n + ".setErrorCodeQName(" + compiler.cast(codeVar, QNameValue.class) + ".toStructuredQName());");
        compiler.emit("throw err" + n + ";");
        compiler.emit("}");
        compiler.emit("dynamicError(" + messageVar + ", \"FOER0000\", " + compiler.getContextVariableName() + ");");
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        emitError(compiler, exp);
    }

    public String compileToItem(CompilerService compiler, Expression exp) {
        emitError(compiler, exp);
        String var = "error" + compiler.getUniqueNumber();
        // A null placeholder, declared so callers still get a variable name of the expected type.
        compiler.declare(Item.class, var, "null", true);
        return var;
    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        emitError(compiler, exp);
        // The returned iterator is a placeholder, so callers get an expression of the expected
        // form.
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression expr,
            ReturnAction options) {
        emitError(compiler, expr);
        compiler.emit(options.output(compiler, "false"));
        return options.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        emitError(compiler, exp);
        // The returned string is a placeholder, so callers get an expression of the expected form.
        return "\"\"";
    }

}
