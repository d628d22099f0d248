/*
 * Generates Java source that computes count() of the single operand as an Int64Value, and returns
 * the name of the variable holding it. It takes one of three paths: a local variable known to hold
 * a Value, a single item, or an emitted loop.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.functions.Count;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.Value;

/**
 * Compiler for the count() function
 */

public class CountCompiler extends SingletonExpressionCompiler {

    /**
     * Compile the expression to produce a single item as its output
     *
     * @param compiler the compilation context
     * @param expr     the expression to be compiled
     * @return the name of the variable used to store the result
     */

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        Count exp = (Count)expr;
        final Expression[] operands = exp.getArguments();
        int n = compiler.getUniqueNumber();
        final String resultVar = "count" + n;

        Expression operand = operands[0];
        // When the operand is a local variable whose Java variable holds a Value, its getLength()
        // gives the count without iterating.
        if (operand instanceof LocalVariableReference) {
            String xpathVar = compiler.getXPathVariableName(
                    ((LocalVariableReference)operand).getSlotNumber());
            if (compiler.isInstance(xpathVar, Value.class)) {
                compiler.declare(Int64Value.class, resultVar, "new Int64Value(" + xpathVar + ".getLength())", true);
                return resultVar;
            }
        }

        // With at most one item allowed, the compiled item is null for an empty sequence, giving
        // 0, and otherwise 1.
        if (!Cardinality.allowsMany(operand.getCardinality())) {
            final String itemVar = compiler.compileToItem(operand);
            compiler.declare(Int64Value.class, resultVar, "(" + itemVar + "==null ? IntegerValue.ZERO : IntegerValue.PLUS_ONE)", true);
        } else {

            final String countVar = "counter" + n;
            // The counter must be declared before the loop, because the loop body only increments
            // it. The result is declared after the loop so that it reads the final count.
            compiler.declare(long.class, countVar, "0L", false);

            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.emit(countVar + "++;");
                }
            };

            compiler.compileAsLoop(operand, action);
            compiler.declare(Int64Value.class, resultVar, "new Int64Value(" + countVar + ")", false);
        }

        return resultVar;
    }
}
