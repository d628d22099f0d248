package com.welromex.codegen;

/**
 * This class implements the action to declare a variable and assign it the result of an expression.
 */

public class JavaDeclaration implements ReturnAction {

    private Class theClass;
    private String varName;

    public JavaDeclaration(Class theClass, String varName) {
        this.theClass = theClass;
        this.varName = varName;
    }

    public Class getVariableClass() {
        return theClass;
    }

    /**
     * Emits the declaration itself, so it may be output only once per name in a Java scope. A
     * second declaration would not compile.
     */
    public String output(CompilerService compiler, String expression) {
        return compiler.generateLocalVariableDeclaration(theClass, varName, expression, true);
    }

    public String getVariableName() {
        return varName;
    }

}
