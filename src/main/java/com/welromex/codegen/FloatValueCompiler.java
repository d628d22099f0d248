/*
 * Turns a constant xs:float value into generated Java: its effective boolean value, settled while
 * compiling, or a Java expression that rebuilds the value. Values labelled plain xs:float reuse
 * shared FloatValue constants where one fits. Values with any other atomic label pass that label
 * as a compiled item-type argument.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Value;

public class FloatValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        // The value is a constant, so the test runs now and only the literal false or true is
        // emitted: NaN and both zeros give false, and -3.5 gives true.
        compiler.emit(result.output(compiler, (
                ((FloatValue)expr).isNaN() || ((FloatValue)expr).compareTo(0L) == 0 ? "false" : "true")));
        return result.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        FloatValue val = (FloatValue)value;
        float number = val.getFloatValue();
        AtomicType type = val.getTypeLabel();
        if (type.equals(BuiltInAtomicType.FLOAT)) {
            if (Float.isNaN(number)) {
                return "FloatValue.NaN";
            } else if (number == 0.0) {
                // -0.0 == 0.0 holds, so the sign bit decides: for negative zero the raw bits read
                // as a negative int.
                if (Float.floatToIntBits(number) < 0) {
                    return "FloatValue.NEGATIVE_ZERO";
                } else {
                    return "FloatValue.ZERO";
                }
            } else if (number == 1) {
                return "FloatValue.ONE";
            } else if (Float.isInfinite(number)) {
                if (number > 0) {
                    return "new FloatValue(Float.POSITIVE_INFINITY)";
                } else {
                    return "new FloatValue(Float.NEGATIVE_INFINITY)";
                }
            } else {
                // Example: 2.5f gives "new FloatValue((float)2.5)"; the cast keeps the literal a
                // float.
                return "new FloatValue((float)" + Float.toString(number) + ")";
            }
        } else {
            String typeString = "(AtomicType)" + compiler.compileItemType(type);

            if (Double.isNaN(number)) {
                return "new FloatValue(Float.NaN, " + typeString + ')';
            } else if (Double.isInfinite(number)) {
                if (number > 0) {
                    return "new FloatValue(Float.POSITIVE_INFINITY, " + typeString + ')';
                } else {
                    return "new FloatValue(Float.NEGATIVE_INFINITY, " + typeString + ')';
                }
            } else {
                return "new FloatValue((float)" + Float.toString(number) + ", " + typeString + ')';
            }
        }
    }
}
