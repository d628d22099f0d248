/*
 * Generates Java for fn:sum(): the argument is compiled to an iterator and totalled at run time by
 * Sum.total with the dynamic context. A null total, possible only when the input may be empty, is
 * replaced by the second argument or by integer zero.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Sum;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
  * Compiler for the fn:sum() function
  *
  */


public class SumCompiler extends SingletonExpressionCompiler {

    public SumCompiler() {
    }

    /**
    * Return the value as an Item
    */

    public String compileToItem(CompilerService compiler, Expression expr) {

        Sum exp = (Sum)expr;
        Expression[] operands = exp.getArguments();

        int n = compiler.getUniqueNumber();
        String resultVar = "sum" + n;

        String contextVar = compiler.getContextVariableName();
        String iterVar = compiler.compileToIterator(operands[0]);
        boolean allowsEmpty = Cardinality.allowsZero(operands[0].getCardinality());

        // The result is final only when the input cannot be empty; otherwise it must stay
        // assignable for the replacement below.
        compiler.declare(AtomicValue.class, resultVar, "Sum.total(" + iterVar + ", " + contextVar + ", null)", !allowsEmpty);
        if (allowsEmpty) {
             compiler.emit("if (" + resultVar + " == null) {");
              // The second argument is compiled inside the null branch, so its code runs only for
              // an empty input. Without it, sum(()) gives 0.
              if (operands.length == 2) {
                 String zeroVar = compiler.compileToItem(operands[1]);
                  compiler.assign(resultVar, compiler.cast(zeroVar, AtomicValue.class));
              } else {
                  compiler.assign(resultVar, "IntegerValue.ZERO");
              }
             compiler.emit("}");
        }
        return resultVar;
    }


}
