package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.TreatFn;

/**
 * Compile a call on a TreatFn function. The generated code is simply the compiled code of the
 * first argument, in whichever representation is requested.
 */

public class TreatFnCompiler extends SingletonExpressionCompiler {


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
        // No type check is emitted for the function. Every representation is simply the first
        // argument compiled in that same representation.
        return compiler.compileToItem(((TreatFn)expr).getArguments()[0]);
    }

    /**
     * Compile the expression to an Outputter
     *
     * @param compiler the compilation environment
     * @param exp      the expression to be compiled
     */
    public void compilePush(CompilerService compiler, Expression exp) {
        // Push mode likewise sends the first argument's items straight to the outputter.
        compiler.compilePush(((TreatFn)exp).getArguments()[0]);
    }

    /**
     * Compile the expression to an Iterator, returning the iterator in a variable
     * @param compiler the compilation environment
     * @param exp the expression to be compiled
     * @return the name of the variable that holds the result
     */
    public String compileToIterator(CompilerService compiler, Expression exp) {
        // The iterator is the first argument's iterator, with no wrapping layer.
        return compiler.compileToIterator(((TreatFn)exp).getArguments()[0]);
    }

    /**
     * Compile the expression to as a loop
     *
     * @param compiler the compiler
     * @param expr     the expression to be compiled
     * @param action   the action to be performed on each item
     */

    public void compileAsLoop(CompilerService compiler,
                              Expression expr,
                              LoopAction action) {
        // Loop mode passes the caller's action through unchanged.
        compiler.compileAsLoop(((TreatFn)expr).getArguments()[0], action);
    }

    /**
     * Compile the expression to a Value representation
     *
     * @param compiler the compilation environment
     * @param expr     the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        // The value representation is the first argument's own representation.
        return compiler.compileToValueRepresentation(((TreatFn)expr).getArguments()[0]);
    }
}
