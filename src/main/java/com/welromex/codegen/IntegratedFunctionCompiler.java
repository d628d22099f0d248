package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ExtensionFunctionCall;

/**
 * Code generator for a particular kind of integrated function call
 */
public abstract class IntegratedFunctionCompiler {

    /**
     *
     * Generate code for a call to an integrated function
     *
     * @param compiler the compiler service
     * @param fn the function call being compiled
     * @param arguments        the expressions being supplied for the arguments of the
     *                         function call
     * @param variableNames    the names of the variables in the generated Java code holding the
     *                         runtime values of these arguments
     * @return                 the name of a variable containing the returned result of the function call
     */

    public abstract String compile(CompilerService compiler, ExtensionFunctionCall fn, Expression[] arguments, String[] variableNames);

}
