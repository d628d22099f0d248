/*
 * Generates Java source that evaluates a rounding-family call and stores its NumericValue result
 * in a new variable. The first argument is compiled to an item variable. If that argument may be
 * empty, the result variable is declared first and the computation goes in the else branch of a
 * null test. The opcode from the function details picks the NumericValue method. For round and
 * round-half-to-even, a second argument is pasted in as a literal scale or evaluated at run time,
 * and 0 is used when it is absent.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Rounding;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * This class generates Java implementations of calls corresponding to the
 * "round", "round-to-half-even", "floor", "ceiling", and "abs" functions. (There is one Java
 * class handling all the rounding functions).
 */
public class RoundingCompiler extends SingletonExpressionCompiler {

    /**
     * Create a compiler for Rounding functions
     */
    public RoundingCompiler() {}

    public String compileToItem(CompilerService compiler, final Expression expr) {

        Rounding exp = (Rounding)expr;
        Expression[] operands = exp.getArguments();

        int operator = exp.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        // The unique number suffix keeps result variables distinct when several rounding calls are
        // compiled into the same generated method.
        String resultVar = compiler.makeValidJavaName(exp.getDetails().name) + n;

        boolean conditional = false;
        String argVar = compiler.compileToItem(operands[0]);
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            // Declared without a value so it stays in scope after the if/else that assigns it; the
            // else opened here is closed only after the value has been assigned.
            compiler.declare(NumericValue.class, resultVar, null, false);
            compiler.emit("if (" + argVar + " == null) {");
            // A null argument item stands for the empty sequence, so the result is empty too.
            compiler.emit(resultVar + " = null;");
            compiler.emit("} else {");
        }

        String valueExpression = null;
        String argNumeric = compiler.cast(argVar, NumericValue.class);
        switch(operator) {
            case Rounding.FLOOR:
                valueExpression = argNumeric + ".floor()";
                break;
            case Rounding.CEILING:
                valueExpression = argNumeric + ".ceiling()";
                break;
            case Rounding.ROUND:
                if (operands.length == 2) {
                    if (Literal.isAtomic(operands[1])) {
                        // A literal scale is pasted straight into the call as its string value, so
                        // round($x, 2) generates ".round(2)"; a scale beyond int range keeps the value.
                        valueExpression = ((NumericValue)((Literal)operands[1]).getValue()).compareTo(Integer.MAX_VALUE) > 0 ? argNumeric :
                                argNumeric + ".round(" + ((AtomicValue)((Literal)operands[1]).getValue()).getStringValue() + ")";
                    } else {
                        String scaleVar = compiler.compileToItem(operands[1]);
                        // A non-literal scale is evaluated at run time as an IntegerValue and
                        // passed to the method as an int taken from longValue().
                        valueExpression = argNumeric + ".round((int)" + compiler.cast(scaleVar, IntegerValue.class) + ".longValue())";
                    }
                } else {
                    // With one argument, the call is the same as an explicit scale of zero.
                    valueExpression = argNumeric + ".round(0)";
                }
                break;
            case Rounding.HALF_EVEN:
                if (operands.length == 2) {
                    if (Literal.isAtomic(operands[1])) {
                        // Handled like ROUND above, but the generated call is roundHalfToEven.
                        valueExpression = ((NumericValue)((Literal)operands[1]).getValue()).compareTo(Integer.MAX_VALUE) > 0 ? argNumeric :
                                argNumeric + ".roundHalfToEven(" + ((AtomicValue)((Literal)operands[1]).getValue()).getStringValue() + ")";
                    } else {
                        String scaleVar = compiler.compileToItem(operands[1]);
                        valueExpression = argNumeric + ".roundHalfToEven((int)" + compiler.cast(scaleVar, IntegerValue.class) + ".longValue())";
                    }
                } else {
                    valueExpression = argNumeric + ".roundHalfToEven(0)";
                }
                break;
            case Rounding.ABS:
                valueExpression = argNumeric + ".abs()";
                break;
            default:
                // can't happen
                throw new UnsupportedOperationException("Unrecognized rounding operator " + operator);
        }

        if (conditional) {
            // Inside the open else branch only an assignment can be emitted, because the variable
            // was declared before the if.
            compiler.assign(resultVar, valueExpression);
            compiler.emit("}");
        } else {
            // With no null test, declaration and initialisation are emitted as one statement.
            compiler.declare(NumericValue.class, resultVar, valueExpression, true);
        }
        return resultVar;
    }

}
