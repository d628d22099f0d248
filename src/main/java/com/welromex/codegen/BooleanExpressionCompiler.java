package com.welromex.codegen;

import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;

public class BooleanExpressionCompiler extends ToBooleanCompiler {

    /**
     * Generate code to evaluate the expression in the form of a sequence of java statements,
     * returning the result as an effective boolean value
     *
     *
     * @param compiler
     * @param expr
     * @param result
     * @return the name of a local variable that holds the effective boolean value
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        BooleanExpression exp = (BooleanExpression)expr;
        Expression[] operands = exp.getOperands();
        int operator = exp.getOperator();
        String op0var, op1var;
        compiler.getUniqueNumber();
        boolean doReturn = false;

        // special handling in the case where we are required to assign the result to a Java variable

        if (result instanceof JavaDeclaration) {
        	compiler.declare(Boolean.TYPE, result.getVariableName(), null, false);
            result = new JavaAssignment(Boolean.TYPE, result.getVariableName());            
        }

        // AND: the second operand is compiled inside "if (op0)", so it is evaluated only when the
        // first is true. If the first operand already wrote the result variable, it already holds
        // false and no else branch is needed.
        if (operator == Token.AND) {
            op0var = compiler.compileToEffectiveBooleanValue(operands[0], result);
            compiler.emit("if (" + op0var + ") {");
            op1var =  compiler.compileToEffectiveBooleanValue(operands[1], result);
            // Copy into the result only when the operand produced a different variable.
            if (!op1var.equals(result.getVariableName())) {
                compiler.emit(result.output(compiler, op1var));
            }
            if (op0var.equals(result.getVariableName())) {
                compiler.emit("}");
            } else {
                compiler.emit("} else {");
                compiler.emit(result.output(compiler, "false"));
                compiler.emit("}");
            }
        } else {
            // OR: the second operand runs only when the first is false. If the first wrote the
            // result directly, "if (!result)" guards it; otherwise true is stored and the second
            // operand sits in the else branch.
            op0var = compiler.compileToEffectiveBooleanValue(operands[0], result);
            if (op0var.equals(result.getVariableName())) {
                compiler.emit("if (!" + op0var + ") {");
            } else {
                compiler.emit("if (" + op0var + ") {");
                compiler.emit(result.output(compiler, "true"));
                compiler.emit("} else {");
            }
            op1var =  compiler.compileToEffectiveBooleanValue(operands[1], result);
            if (!op1var.equals(result.getVariableName())) {
                compiler.emit(result.output(compiler, op1var));
            }
            compiler.emit("}");
        }
        if (doReturn) {
            compiler.emit("return " + result.getVariableName() + ";");
        }
        return result.getVariableName();
    }
}
