package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the empty sequence
 */

public class EmptySequenceCompiler extends ValueCompiler {

    public void compilePush(CompilerService compiler, Value expr) {
        // nothing to push for an empty sequence
    }

    /**
     * The empty sequence has no item, which the generated code represents as null.
     */
    public String compileToItem(CompilerService compiler, AtomicValue item) {
        return "null";
    }

    public String compileToIterator(CompilerService compiler, Value expr) {
        // A shared iterator instance that yields no items.
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        // The effective boolean value of the empty sequence is false.
        compiler.emit(result.output(compiler, "false"));
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Value expr) {
        // The string value of the empty sequence is the zero-length string.
        return "\"\"";
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        return "EmptySequence.getInstance()";
    }

}
