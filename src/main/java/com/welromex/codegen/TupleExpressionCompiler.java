package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.TupleExpression;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
 * This class compiles a TupleExpression object, which is an internal construct used
 * to represent a tuple for use in sorting.
 */

public class TupleExpressionCompiler extends SingletonExpressionCompiler {

    /**
     * Compile the expression to an Item representation. This must be compiled to an in-scope
     * variable if the compiled code needs to reference the returned item several times. In this case, the
     * compileToXXX method for other representations (such as compileToIterator if that is appropriate) should
     * throw an UnsupportedOperationException.
     *
     * @param compiler the compilation environment
     * @param expr     the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToItem(CompilerService compiler, Expression expr) {

        TupleExpression exp = (TupleExpression)expr;
        int n = compiler.getUniqueNumber();

        String resultVar = "tuple" + n;
        String arrayVar = "values" + n;
        Expression[] components = exp.getComponents();
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.SMALL);
        sb.append("{");
        for (int i=0; i<components.length; i++) {
            // A component that may hold several items is compiled as a whole value; otherwise it
            // is compiled as a single item. Both are wrapped with Value.asValue, so every array
            // slot is a Value.
            if (Cardinality.allowsMany(components[i].getCardinality())) {
                sb.append("Value.asValue(" + compiler.compileToValueRepresentation(components[i]) + ")");
            } else {
                sb.append("Value.asValue(" + compiler.compileToItem(components[i]) + ")");
            }
            // The closing brace follows the last component and a comma separates the others. For
            // example, three components give "{a, b, c}".
            if (i==components.length-1) {
                sb.append("}");
            } else {
                sb.append(", ");
            }
        }
        // A brace initializer is legal Java only in a declaration, so the array is declared before
        // it is wrapped.
        compiler.declare(Value[].class, arrayVar, sb.toString(), true);
        // The tuple item is an ObjectValue holding the array of component values.
        compiler.emit("ObjectValue " + resultVar + " = new ObjectValue(" + arrayVar + ");");
        return resultVar;
    }
}
