/*
 * Generates one Java declaration that computes a binary arithmetic expression through Saxon's
 * Calculator tables, and returns the name of the declared variable. The static result type chooses
 * the Java class of the variable and the cast on the computed value. The primitive types of both
 * operands choose the calculator set, and the operator picks the entry within that set. Each
 * operand is first compiled into its own variable, and a null test guards the computation when
 * either operand may be empty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * An ArithmeticCompiler compiles an expression involving an arithmetic operator
 */

public class ArithmeticCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {

        ArithmeticExpression exp = (ArithmeticExpression)expr;
        Expression[] operands = exp.getOperands();
        int operator = exp.getOperator();

        int n = compiler.getUniqueNumber();
        String resultVar = "m" + n;

        TypeHierarchy th = compiler.getTypeHierarchy();
        AtomicType result = (AtomicType)exp.getItemType(th);

        // Determine the Java class of the result value

        Class resultClass;
        // Maps the static result type to a value class; decimal maps to the general NumericValue,
        // and any type not listed falls back to AtomicValue.
        if (result.equals(BuiltInAtomicType.NUMERIC)) {
            resultClass = net.sf.saxon.value.NumericValue.class;
        } else if (result.equals(BuiltInAtomicType.DOUBLE)) {
            resultClass = net.sf.saxon.value.DoubleValue.class;
        } else if (result.equals(BuiltInAtomicType.FLOAT)) {
            resultClass = net.sf.saxon.value.FloatValue.class;
        } else if (result.equals(BuiltInAtomicType.DECIMAL)) {
            resultClass = net.sf.saxon.value.NumericValue.class;
        } else if (result.equals(BuiltInAtomicType.INTEGER)) {
            resultClass = net.sf.saxon.value.IntegerValue.class;
        } else if (result.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
            resultClass = net.sf.saxon.value.DayTimeDurationValue.class;
        } else if (result.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
            resultClass = net.sf.saxon.value.YearMonthDurationValue.class;
        } else if (result.equals(BuiltInAtomicType.DATE_TIME)) {
            resultClass = net.sf.saxon.value.DateTimeValue.class;
        } else if (result.equals(BuiltInAtomicType.DATE)) {
            resultClass = net.sf.saxon.value.DateValue.class;
        } else if (result.equals(BuiltInAtomicType.TIME)) {
            resultClass = net.sf.saxon.value.TimeValue.class;
        } else {
            resultClass = net.sf.saxon.value.AtomicValue.class;
        }

        // Operands are compiled in order, so the statements for the left operand come before those
        // for the right in the generated code.
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        int type0 = operands[0].getItemType(th).getPrimitiveType();
        int type1 = operands[1].getItemType(th).getPrimitiveType();
        String calcName = Calculator.getCalculatorSetName(type0, type1);
        // When Calculator has no set for this pair of primitive types, the general ANY_ANY set is
        // used.
        if (calcName == null) {
            calcName = "ANY_ANY";
        }

        // mapOpCode turns the expression's operator code into an index into operatorName, so that
        // array's order must match. For example, with IntegerValue as the result class and plus as
        // the operator, the text reads
        // (IntegerValue)Calculator.<calcName>[Calculator.PLUS].compute(op0, op1, context).
        String jexp = "(" + compiler.getClassName(resultClass) + ")" +
                "Calculator." + calcName + "[" + operatorName[ArithmeticExpression.mapOpCode(operator)] + "]" +
                ".compute(" +
                    compiler.cast(op0var, AtomicValue.class) + ", " +
                    compiler.cast(op1var, AtomicValue.class) + ", " +
                    compiler.getContextVariableName() + ")";

        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());

        // Empty operands are represented by null. If either operand may be empty, the computation
        // is wrapped in a conditional so that it gives null instead of calling compute. When both
        // may be empty, the condition reads "a == null || b == null".
        if (emptiable0 || emptiable1) {
            String condition;
            if (emptiable0) {
                condition = op0var + " == null";
                if (emptiable1) {
                    condition = condition + " || " + op1var + " == null";
                }
            } else {
                condition = op1var + " == null";
            }
            jexp = "( " + condition + " ? null : " + jexp + ")";
        }
        compiler.declare(resultClass, resultVar, jexp, true);
        return resultVar;
    }

    /**
     * Indexed by ArithmeticExpression.mapOpCode; the six entries name Calculator's operator
     * constants in the order plus, minus, times, div, mod, idiv.
     */
    private static String[] operatorName = new String[]
        {"Calculator.PLUS", "Calculator.MINUS", "Calculator.TIMES", "Calculator.DIV",
        "Calculator.MOD", "Calculator.IDIV"};

}
