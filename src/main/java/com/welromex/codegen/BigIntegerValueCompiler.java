/*
 * Generates Java source for integer-family constants held as BigIntegerValue. It covers two cases:
 * writing their effective boolean value to the caller's result, and building a constructor
 * expression that recreates the value at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Value;

public class BigIntegerValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, final ReturnAction result) {
        // The effective boolean value is false only when the number compares equal to zero. For
        // example, 0 emits "false" and -7 emits "true".
        compiler.emit(result.
            output(compiler, ((BigIntegerValue)value).compareTo(0L) == 0 ? "false" : "true"));
        return result.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        BigIntegerValue v = (BigIntegerValue)value;
        AtomicType t = v.getTypeLabel();
        // A value labelled plain xs:integer uses the one-argument constructor. Any other label is
        // compiled to a type variable and passed as a second argument, so the rebuilt value keeps
        // that label.
        if (t.equals(BuiltInAtomicType.INTEGER)) {
            return "new BigIntegerValue(new java.math.BigInteger(\"" + v.toString() + "\"))";
        } else {
            String typeVar = compiler.compileItemType(t);
            return "new BigIntegerValue(new java.math.BigInteger(\"" + v.toString() + "\"), " + typeVar + ")";
        }
    }


}
