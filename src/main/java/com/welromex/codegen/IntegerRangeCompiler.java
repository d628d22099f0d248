/*
 * Generates code for a constant integer range, either as a declared RangeIterator over its start
 * and end or as a Java for loop that boxes each counter value into an Int64Value and passes that
 * variable to the loop action.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.Value;

/**
 * Code generation for IntegerRange values
 */

public class IntegerRangeCompiler extends ValueCompiler {

    public String compileToIterator(CompilerService compiler, Value expr) {
        IntegerRange exp = (IntegerRange) expr;
        int n = compiler.getUniqueNumber();
        String resultVar = "range" + n;
        compiler.emit("RangeIterator " + resultVar + " = new RangeIterator(" +
                            exp.getStart() + ", " + exp.getEnd() + ");");
        return resultVar;
    }

     public void compileAsLoop(CompilerService compiler, Value expr, LoopAction action) {
        IntegerRange exp = (IntegerRange) expr;
        int n = compiler.getUniqueNumber();
        String intVar = "i" + n;
        String boxedVar = "ival" + n;
        // Both bounds are inclusive: a range from 3 to 5 runs the body three times with 3, 4 and
        // 5; the bounds are written as literals into an int counter loop.
        compiler.emit("for (int " + intVar + "=" + exp.getStart() + "; " + intVar + "<=" + exp.getEnd() + "; " + intVar + "++) {");
        compiler.declare(Int64Value.class, boxedVar, "Int64Value.makeIntegerValue(" + intVar + ")", true);
        action.compileAction(compiler, boxedVar);
        compiler.emit("}");
    }

    /**
     * Returns null rather than a source expression; this compiler produces ranges only through the
     * iterator and loop methods above.
     */
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        return null;
    }

}
