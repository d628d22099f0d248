package com.welromex.codegen;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.value.NumericValue;

public class CompareToIntegerConstantCompiler extends ToBooleanCompiler {


    /**
     * Emits a single boolean expression comparing the operand with a fixed integer. For example,
     * comparand 5 with operator Token.FGT gives "x.compareTo(5L) > 0".
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {

        CompareToIntegerConstant exp = (CompareToIntegerConstant)expr;

        String itemVar = compiler.compileToItem(exp.getOperand());
        // The L suffix makes the comparand a Java long literal, so values outside int range still
        // compile. NaN compares false except with ne, where compareTo already gives nonzero.
        compiler.emit(result.output(compiler,
              (exp.getComparisonOperator() == Token.FNE ? "" :
                      "!" + compiler.cast(itemVar, NumericValue.class) + ".isNaN() && ") +
              compiler.cast(itemVar, NumericValue.class) + ".compareTo(" + exp.getComparand() + "L) " +
                      getJavaOperator(exp.getComparisonOperator()) + " 0"));
        return result.getVariableName();
    }

    // maps the value-comparison operator token codes to Java operators
    private String getJavaOperator(int op) {
        switch (op) {
            case Token.FEQ:
                return "==";
            case Token.FNE:
                return "!=";
            case Token.FGT:
                return ">";
            case Token.FLT:
                return "<";
            case Token.FGE:
                return ">=";
            // Every other code, such as Token.FLE, maps to "<=".
            default:
                return "<=";
        }
    }


}
