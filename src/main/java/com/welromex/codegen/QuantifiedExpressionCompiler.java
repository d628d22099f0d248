package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.Token;

/**
 * Compiler for a QuantifiedExpression
 */
public class QuantifiedExpressionCompiler extends ToBooleanCompiler {

    /** Generate code to evaluate the expression in a boolean context.
     *
     */
    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        final QuantifiedExpression exp = (QuantifiedExpression)expr;
        final int n = compiler.getUniqueNumber();
        String resultVar = result.getVariableName();

        // the result starts as false for "some", true for "every"

        String initialValue = exp.getOperator() == Token.SOME ? "false" : "true";
        // A declaration is emitted here with the initial value. Later writes then go through an
        // assignment, so the loop body never redeclares the variable.
        if (result instanceof JavaDeclaration) {
            compiler.declare(boolean.class, resultVar, initialValue, false);
            result = new JavaAssignment(boolean.class, resultVar);
        } else if (result instanceof JavaAssignment) {
            compiler.assign(resultVar, initialValue);
        }
        final ReturnAction resultAction = result;

        // Each item is bound to the range variable's slot and the condition is tested. The first
        // decisive item sets the final result and breaks out of the generated loop, so the
        // remaining items are not evaluated.
        LoopAction loopAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.setXPathVariableName(exp.getLocalSlotNumber(), itemVar);
                String satisfiesVar = compiler.compileToEffectiveBooleanValue(
                        exp.getAction(),
                        new JavaDeclaration(boolean.class, "satis"+n));
                // With Token.SOME the break fires on a true condition; otherwise it fires on a
                // false one.
                compiler.emit("if ("+(exp.getOperator()==Token.SOME ? "" : "!")+satisfiesVar+") {");
                compiler.emit(resultAction.output(compiler, exp.getOperator()==Token.SOME ? "true" : "false"));
                compiler.emit("break;");
                compiler.emit("}");
            }
        };

        compiler.compileAsLoop(exp.getSequence(), loopAction);
        return resultAction.getVariableName();

    }


}
