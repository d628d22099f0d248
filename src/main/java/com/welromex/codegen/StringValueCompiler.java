/*
 * Turns string literal values into Java source. It yields a constant for their effective boolean
 * value, an escaped Java string literal when characters are wanted, and an expression that
 * rebuilds the value with its type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
  * Compiler for string literals
  *
  */


public class StringValueCompiler extends ValueCompiler {


    public StringValueCompiler() {}

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction options) {
        // Effective boolean value is decided at compile time: a zero-length literal emits false
        // and any other emits true, written through the caller's ReturnAction.
        compiler.emit(options.output(compiler, (((StringValue)expr).isZeroLength() ? "false" : "true")));
        return options.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, AtomicValue exp) {
        return CompilerService.javaEscape(((StringValue)exp).getStringValue());
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String strVal = CompilerService.javaEscape(((StringValue)value).getStringValue());
        // Plain xs:string needs only makeStringValue. Another built-in type is rebuilt with
        // makeRestrictedString and that type, and any other type label is applied by copyAsSubType
        // to a plain string.
        if (type.equals(BuiltInAtomicType.STRING)) {
            return "StringValue.makeStringValue(" + strVal + ")";
        } else if (type instanceof BuiltInAtomicType) {
            return "(StringValue)StringValue.makeRestrictedString(" +
                    strVal + ", (BuiltInAtomicType)" +
                    compiler.compileItemType(value.getTypeLabel()) +
                    ", null)";
        } else {
            return "(StringValue)StringValue.makeStringValue(" +
                    strVal +
                    ")" +
                    ".copyAsSubType((AtomicType)" +
                    compiler.compileItemType(value.getTypeLabel()) +
                    ")";
        }
    }

}
