package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for a RangeExpression
 */
public class RangeExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Generate code to compute the expression and return the result as an iterator
     *
     * @param compiler The compiler being used for this compilation task
     * @param expr     The expression to be compiled                 */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        RangeExpression exp = (RangeExpression)expr;
        Expression[] operands = exp.getOperands();
        int n = compiler.getUniqueNumber();
        // This counts the else-blocks opened for possibly empty operands, so the matching closing
        // braces can be emitted at the end.
        int closers = 0;

        String resultVar = "range" + n;
        compiler.declare(SequenceIterator.class, resultVar, null, false);

        String op0Var = compiler.compileToItem(operands[0]);
        // The null test is generated only when the operand's static cardinality allows an empty
        // sequence. An empty operand makes the whole range empty.
        if (!Cardinality.allowsZero(operands[0].getCardinality())) {
            // no action
        } else {
            compiler.emit("if (" + op0Var + " == null) {");
            compiler.emit(resultVar + " = EmptyIterator.getInstance();");
            compiler.emit("} else {");
            closers++;
        }

        String op1Var = compiler.compileToItem(operands[1]);
        if (!Cardinality.allowsZero(operands[1].getCardinality())) {
            // no action
        } else {
            compiler.emit("if (" + op1Var + " == null) {");
            compiler.emit(resultVar + " = EmptyIterator.getInstance();");
            compiler.emit("} else {");
            closers++;
        }

        // Names combine the operand variable, a letter and the unique number so they cannot clash
        // with other generated variables.
        String vm = op0Var + "m" + n;
        compiler.declare(NumericValue.class, vm, compiler.cast(op0Var, NumericValue.class), true);
        String vn = op1Var + "n" + n;
        compiler.declare(NumericValue.class, vn, compiler.cast(op1Var, NumericValue.class), true);
        // The range is inclusive at both ends; for example, operands 3 and 5 yield 3, 4 and 5.
        compiler.emit(resultVar + " = new RangeIterator(" + vm + ".longValue(), " + vn + ".longValue());");
        for (int i = 0; i < closers; i++) {
            compiler.emit("}");
        }
        return resultVar;
    }


    /**
     * Compile the expression as a loop which loops over all the values of the expression, returning the values one
     * at a time in the variable new variable supplied by the caller, and then executing a "body" for each
     * iteration of that variable.
     *
     * @param compiler The compiler being used for the compilation
     * @param action   The contract for this method is that the compiler will generate a set of statements in Java that
     *                 perform the necessary processing for the values of the new variable returned by this
     *                 expression. These statements will be placed immediately inside a loop construct that
     *                 loops over the values of the expression.
*/
    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        RangeExpression exp = (RangeExpression)expr;
        Expression[] operands = exp.getOperands();
        int n = compiler.getUniqueNumber();
        int closers = 0;

        String op0Var = compiler.compileToItem(operands[0]);
        if (!Cardinality.allowsZero(operands[0].getCardinality())) {
            // no action
        } else {
            // An empty operand yields no iterations, so the null branch is left empty.
            compiler.emit("if (" + op0Var + " == null) {");
            compiler.emit("// no action");
            compiler.emit("} else {");
            closers++;
        }

        String op1Var = compiler.compileToItem(operands[1]);
        if (!Cardinality.allowsZero(operands[1].getCardinality())) {
            // no action
        } else {
            compiler.emit("if (" + op1Var + " == null) {");
            compiler.emit("// no action");
            compiler.emit("} else {");
            closers++;
        }

        String startVar = "start" + n;
        String endVar = "end" + n;
        compiler.declare(long.class, startVar, "((NumericValue)" + compiler.cast(op0Var, AtomicValue.class) + ").longValue();", true);
        compiler.declare(long.class, endVar, "((NumericValue)" + compiler.cast(op1Var, AtomicValue.class) + ").longValue();", true);

        String intVar = "i" + n;
        String boxedVar = "ival" + n;
        // A start greater than the end gives zero iterations, so 5 to 3 runs nothing. The loop is
        // inclusive, so 3 to 5 runs the body for 3, 4 and 5.
        compiler.emit("if (" + startVar + " <= " + endVar + ") {");
        compiler.emit("for (long " + intVar + "=" + startVar + "; " + intVar + "<=" + endVar + "; " + intVar + "++) {");
        // Each long is boxed as an Int64Value, and that variable's name is passed to the action as
        // the item.
        compiler.declare(Int64Value.class, boxedVar, "Int64Value.makeIntegerValue(" + intVar + ")", true);
        action.compileAction(compiler, boxedVar);
        // Two more braces close the if and the for opened above, after the action's statements.
        closers += 2;

        for (int i = 0; i < closers; i++) {
            compiler.emit("}");
        }
    }


}
