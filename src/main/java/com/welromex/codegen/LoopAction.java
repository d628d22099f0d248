package com.welromex.codegen;

/**
 * This class represents the action to be compiled within the body of a loop,
 * applied to the expression that delivers the current item.
 */

public abstract class LoopAction {

    /**
     * The expression is Java source yielding the current item. Implementations emit statements
     * into the loop body.
     */
    public abstract void compileAction(CompilerService compiler, String expression);
}
