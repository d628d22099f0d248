package com.welromex.codegen;

/**
* Representation of a variable that is to be generated as a Java local or static variable
*/

public class JavaVariable {

    /**
     * A plain mutable record: every field is public and set directly, with no validation and only
     * Java's default values.
     */
    public boolean isStatic;
    public boolean isFinal;
    public String declaredType;
    public Class declaredClass;
    public String name;
    public CharSequence body;
    public int priority;
    public String messageIfNull;
    public String errorCodeIfNull;

}
