package com.welromex.codegen;

/**
 * This class implements the action to assign the result of an expression to a variable.
 */

public class JavaAssignment implements ReturnAction {

    private Class theClass;
    private String variableName;

    public JavaAssignment(Class theClass, String variableName) {
        this.theClass = theClass;
        this.variableName = variableName;
    }

    /**
     * Emits a bare assignment, so the variable must already be declared in the generated code.
     */
    public String output(CompilerService compiler, String expression) {
        return variableName + " = " + expression + ";";
    }

    public String getVariableName() {
        return variableName;
    }

}
