package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;

public class SequenceExtentCompiler extends ValueCompiler  {

    /**
     * Return a representation of the item as a Java expression. Returns an expression which when
     * evaluated will recreate the value.
     * @param value The atomic value
     * @param compiler Java codegeneration context
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        // This compiler has no Java form for a single atomic value, so every call fails.
        throw new UnsupportedOperationException("toJavaExpression is defined only for atomic values");
    }

}
