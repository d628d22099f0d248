package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.value.StringValue;

public class CodepointsToStringCompiler extends SingletonExpressionCompiler {

    /**
     * Make an item that returns the result of the expression
     * @param compiler compilation context
     * @param expr the expression to be compiled
     * @return the name of the variable that contains the answer
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        CodepointsToString exp = (CodepointsToString)expr;

        // The argument is a sequence of code points, so it is read through an iterator. The
        // conversion runs in the generated code, with the dynamic context passed alongside.
        String invar = compiler.compileToIterator(exp.getArguments()[0]);
        String outvar = "chars" + compiler.getUniqueNumber();
        compiler.declare(StringValue.class, outvar, "StringValue.makeStringValue(" +
                "CodepointsToString.unicodeToString(" + invar + ", " + compiler.getContextVariableName() + "))", true);
        return outvar;

    }

}
