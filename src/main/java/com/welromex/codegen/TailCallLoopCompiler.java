package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.instruct.UserFunction;

/**
 * TailCallLoopCompiler compiles a TailCallLoop (implementation of a tail-recursive function call).
 * The tailcall loop is represented in the generated code by a Java while loop, which is repeated
 * as long as the flag doTailCall is set.
 *
 */

public class TailCallLoopCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression to an Iterator
     *
     * @param compiler the compiler
     * @param expr     the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {

        TailCallLoop exp = (TailCallLoop)expr;
        // Only a function flagged as tail-recursive gets the generated while loop; otherwise the
        // base expression is compiled directly with no loop and no doTailCall flag.
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            String out = compiler.compileToIterator(exp.getBaseExpression());
            // When the body has requested a tail call, doTailCall is set, this return is skipped
            // and control reaches the closing brace, so the loop runs again with the new parameter
            // values.
            compiler.emit("if (!doTailCall) return " + out + ";");
            postlude(compiler);
            // The result is delivered by the emitted return statement inside the loop, so no
            // variable name is handed back to the caller.
            return null;
        } else {
            return compiler.compileToIterator(exp.getBaseExpression());
        }
    }

    /**
     * Opens a while (true) loop that postlude must close; doTailCall is declared inside the loop
     * so it starts false on every pass.
     */
    private void prelude(CompilerService compiler, TailCallLoop exp) {
        UserFunction uf = exp.getContainingFunction();
        compiler.emit("while (true) {");
        compiler.emit("boolean doTailCall = false;");
        int args = uf.getNumberOfArguments();
        for (int i=0; i<args; i++) {
            String paramName = compiler.getXPathVariableName(i);
            String finalParamName = paramName + "Final";
            // Copy each parameter into a separate variable, and make references to the
            // parameter within the loop body use that variable instead.

            Class argClass = compiler.getJavaClassForFunctionParameter(uf, i);
            // The initializer reads the original parameter name, captured before the rename on the
            // next line redirects later references to the copy.
            compiler.declare(argClass, finalParamName, paramName, true);
            compiler.setXPathVariableName(i, finalParamName);
        }
    }

    /**
     * Closes the loop opened by prelude; every prelude call must be followed by exactly one
     * postlude call.
     */
    private void postlude(CompilerService compiler) {
        compiler.emit("}");
    }

    /**
     * Compile the expression to an Item
     *
     * @param compiler the compiler
     * @param expr     the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToItem(CompilerService compiler, Expression expr) {

        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            String out = compiler.compileToItem(exp.getBaseExpression());
            compiler.emit("if (!doTailCall) return " + out + ";");
            postlude(compiler);
            return null;
        } else {
            return compiler.compileToItem(exp.getBaseExpression());
        }
    }

    /**
     * Compile the expression to as a loop
     *
     * @param compiler the compiler
     * @param expr     the expression to be compiled
     * @param action   the action to be performed on each item
     */

    public void compileAsLoop(CompilerService compiler,
                              Expression expr,
                              final LoopAction action) {

        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            // In loop mode no value is returned: once the items have been delivered and no tail
            // call is pending, the method exits.
            compiler.emit("if (!doTailCall) return;");
            postlude(compiler);
        } else {
            compiler.compileAsLoop(exp.getBaseExpression(), action);
        }
    }

    /**
     * Compile the expression to as a loop, outputting items to the current
     * Outputter
     *
     * @param compiler the compilation environment
     * @param expr     the expression to be compiled
     */
    public void compilePush(CompilerService compiler, Expression expr) {
        TailCallLoop exp = (TailCallLoop)expr;
        if (exp.getContainingFunction().isTailRecursive()) {
            prelude(compiler, exp);
            compiler.compilePush(exp.getBaseExpression());
            // As in loop mode, the items have already been pushed, so only the exit is emitted.
            compiler.emit("if (!doTailCall) return;");
            postlude(compiler);
        } else {
            compiler.compilePush(exp.getBaseExpression());
        }
    }

}
