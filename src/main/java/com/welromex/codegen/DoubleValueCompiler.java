/*
 * Generates Java source for xs:double constants, both as a compile-time effective boolean value
 * and as a Java expression that recreates the value at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for double literals
 */

public class DoubleValueCompiler extends ValueCompiler {

    /**
     * The boolean is decided at compile time: NaN and zero of either sign give false. Any other
     * value, including the infinities, gives true.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        compiler.emit(result.output(compiler,
                (((DoubleValue)expr).isNaN() || ((DoubleValue)expr).compareTo(0L)==0 ? "false" : "true")));
        return result.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        DoubleValue dv = (DoubleValue)value;
        double d = dv.getDoubleValue();
        AtomicType type = dv.getTypeLabel();
        // Values labelled plain xs:double reuse the shared DoubleValue constants where one exists.
        // Values labelled with any other type get the compiled type as a second constructor
        // argument.
        if (type.equals(BuiltInAtomicType.DOUBLE)) {
            if (Double.isNaN(d)) {
                return "DoubleValue.NaN";
            } else if (d == 0.0) {
                // Negative zero equals 0.0 under ==, so the sign bit is tested instead: only -0.0
                // has a negative long bit pattern.
                if (Double.doubleToLongBits(d) < 0) {
                    return "DoubleValue.NEGATIVE_ZERO";
                } else {
                    return "DoubleValue.ZERO";
                }
            } else if (d == 1.0) {
               return "DoubleValue.ONE";
            } else if (Double.isInfinite(d)) {
                if (d > 0) {
                    return "new DoubleValue(Double.POSITIVE_INFINITY)";
                } else {
                    return "new DoubleValue(Double.NEGATIVE_INFINITY)";
                }
            } else {
                // Double.toString produces a valid Java literal that round-trips, for example 2.5
                // becomes new DoubleValue(2.5) and 1e10 becomes new DoubleValue(1.0E10).
                return ("new DoubleValue(" + Double.toString(d) + ")");
            }
        } else {
            // This branch has no special case for zero or one, so -0.0 reaches Double.toString and
            // is emitted as the literal -0.0, which keeps its sign.
            String t = compiler.compileItemType(type);
            if (Double.isNaN(d)) {
                return "new DoubleValue(Double.NaN, " + t + ")";
            } else if (Double.isInfinite(d)) {
                if (d > 0) {
                    return "new DoubleValue(Double.POSITIVE_INFINITY, " + t + ")";
                } else {
                    return "new DoubleValue(Double.NEGATIVE_INFINITY, " + t + ")";
                }
            } else {
                return ("new DoubleValue(" + Double.toString(d) + ", " + t + ")");
            }
        }
    }


}
