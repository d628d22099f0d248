package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Value;

/**
 * Compile an expression "EXPR[position() > N]"
 */

public class TailExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression to an Iterator, returning the iterator in a variable
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the name of the variable that holds the result
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {

        TailExpression exp = (TailExpression)expr;
        Expression base = exp.getBaseExpression();
        // The generated code receives start-1, not start. For example, a start of 3 produces
        // Tail.make(..., 2).
        int start = exp.getStart();
        // The base is compiled as a value rather than an iterator because Value.asValue needs a
        // value representation to wrap for Tail.make.
        String baseValue = compiler.compileToValueRepresentation(base);
        String var = "tail" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var,
                    "Tail.make(Value.asValue(" + baseValue + "), " + (start-1) + ").iterate(" + compiler.getContextVariableName() + ")", true);
        return var;
    }

    /**
     * Compile the expression to a Value representation (in a form where it can be passed
     * directly as an argument of an extension function or method, or as a global
     * or local shared variable). The caller-supplied expression must normally
     * be a value of an appropriate self-evaluating implementation class, such as
     * IntegerValue, StringValue, DoubleValue, etc as appropriate.
     *
     * @param compiler  the compilation environment
     * @param expr      the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {

        TailExpression exp = (TailExpression)expr;
        Expression base = exp.getBaseExpression();
        int start = exp.getStart();
        String baseValue = compiler.compileToValueRepresentation(base);
        String var = "tail" + compiler.getUniqueNumber();
        // Same construction as compileToIterator, but the Tail value itself is kept and is not
        // iterated.
        compiler.declare(Value.class, var,
                    "Tail.make(Value.asValue(" + baseValue + "), " + (start-1) + ")", true);
        return var;
    }

}
