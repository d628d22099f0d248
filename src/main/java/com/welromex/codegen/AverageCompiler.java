/*
 * Generates one declaration whose value is avg() of the argument sequence. The argument is
 * compiled to an iterator, and Average.average consumes that iterator at run time with the dynamic
 * context. The result is held as an AtomicValue in a uniquely numbered variable whose name is
 * returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Average;
import net.sf.saxon.value.AtomicValue;

/**
 * An AverageCompiler compiles an expression such as avg().
 */
public class AverageCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        Average exp = (Average)expr;
        Expression[] operands = exp.getArguments();
        int operator = exp.getDetails().opcode;

        int n = compiler.getUniqueNumber();
        String resultVar = "avg" + n;
        String contextVar = compiler.getContextVariableName();

        String iterVar = compiler.compileToIterator(operands[0]);
        compiler.declare(AtomicValue.class, resultVar, "Average.average(" + iterVar + ", " + contextVar + ", null)", true);
        return resultVar;

    }
}
