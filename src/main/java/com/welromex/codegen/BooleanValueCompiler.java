/*
 * Generates Java source for a boolean constant. Its effective boolean value is written straight to
 * the caller's result as a literal, and its Java expression reuses BooleanValue.TRUE or
 * BooleanValue.FALSE when the label is plain xs:boolean.
 */
package com.welromex.codegen;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

public class BooleanValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, final ReturnAction result) {

        compiler.emit(result.
                output(compiler, ((BooleanValue)expr).getBooleanValue() ? "true" : "false"));
        return result.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        BooleanValue b = (BooleanValue)value;
        if (b.getTypeLabel().equals(BuiltInAtomicType.BOOLEAN)) {
            return b.getBooleanValue() ? "BooleanValue.TRUE" : "BooleanValue.FALSE";
        } else {
            // Any other type label is compiled to a type variable and passed to the constructor,
            // so the constant keeps that label.
            String typeVar = compiler.compileItemType(b.getTypeLabel());
            return "new BooleanValue(" + (b.getBooleanValue() ? "true" : "false") + ", " + typeVar + ")";
        }
    }

}
