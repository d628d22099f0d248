/*
 * Generates Java code that extracts one named component from the single atomic item its argument
 * yields, storing it in a fresh variable whose name it returns.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Component;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
  * Compiler for Component expressions
  */

public class ComponentCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        Component exp = (Component)expr;
        Expression arg = exp.getArguments()[0];
        String compName = exp.getRequiredComponentAsString();

        String invar = compiler.compileToItem(arg);
        String outvar = "part" + compiler.getUniqueNumber();
        String jexp = compiler.cast(invar, AtomicValue.class) + ".getComponent(Component." + compName + ")";
        // When the argument may be empty, its compiled item can be null, so the variable starts as
        // null and getComponent is called only inside a null check. Otherwise the variable is
        // declared directly from the call.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            compiler.declare(AtomicValue.class, outvar, "null", false);
            compiler.emit("if (" + invar + " != null) {");
            compiler.assign(outvar, jexp);
            compiler.emit("}");
        } else {
            compiler.declare(AtomicValue.class, outvar, jexp, true);
        }
        return outvar;
    }

}
