package com.welromex.codegen;

/**
 * A ReturnAction tells an expression compiler what to do with the value of the expression it has
 * just compiled. The possible actions are (a) declare a new variable, (b) use an existing
 * (declared) variable, (c) return the value directly from the method being compiled.
 *
 */

public interface ReturnAction {
    /**
     * Emit a statement to return the value of a newly-declared expression
     *
     * @param compiler   the compiler being used for the compilation of the current expression
     * @param expression the Java source of the value to be assigned
     * @return a Java statement that assigns the expression to the variable
     */

    public String output(CompilerService compiler, String expression);

    /**
     * If the output() method is going to output an assignment, this method tells the compiler
     * the name of the variable to be assigned. If output() returns an action such as method
     * return, this method should return null.
     *
     * @return the name of the variable, if any, in which the result is to be saved.
     */

    public String getVariableName();

}
