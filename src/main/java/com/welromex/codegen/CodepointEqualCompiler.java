/*
 * Generates Java that compares the string values of two operands for exact equality with
 * String.equals, so their codepoints must match one for one. Both methods first compile each
 * operand to an item. An empty operand (a null item) gives an empty result as an item and false as
 * an effective boolean value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointEqual;
import net.sf.saxon.om.Item;

public class CodepointEqualCompiler extends ToBooleanCompiler {


    /**
     * Make an item that returns the result of the expression
     * @param compiler compilation context
     * @param expr the expression to be compiled
     * @return the name of the variable that contains the answer
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        CodepointEqual exp = (CodepointEqual)expr;
        Expression[] operands = exp.getArguments();
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);
        String result = "b"+compiler.getUniqueNumber();
        compiler.declare(Item.class, result, null, false);

        // Either operand being empty makes the result empty, so the item is left null rather than
        // set to false.
        compiler.emit("if ("+ op0var + " == null || " + op1var + " == null) {");
        compiler.assign(result, "null");
        compiler.emit("} else {");
        compiler.assign(result, "BooleanValue.get(" +
                    op0var + ".getStringValue().equals(" + op1var + ".getStringValue()))");
        compiler.emit("}");
        return result;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        CodepointEqual exp = (CodepointEqual)expr;
        Expression[] operands = exp.getArguments();
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);
        ReturnAction resultAction = result;

        // The result is written in both branches of an if. A declaring action is therefore turned
        // into one declaration here plus an assignment in each branch, because a declaration
        // inside a branch would be scoped to that branch.
        if (result instanceof JavaDeclaration) {
            compiler.declare(boolean.class, result.getVariableName(), null, false);
            resultAction = new JavaAssignment(boolean.class, result.getVariableName());
        }

        compiler.emit("if ("+ op0var + " == null || " + op1var + " == null) {");
        compiler.emit(resultAction.output(compiler, "false"));
        compiler.emit("} else {");
        compiler.emit(resultAction.output(compiler, op0var + ".getStringValue().equals(" + op1var + ".getStringValue())"));
        compiler.emit("}");
        return result.getVariableName();

    }
}
