/*
 * Generates a Java constructor call that rebuilds a duration constant from its sign and its
 * year-to-microsecond fields.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DurationValue;

/**
 * Compiler for duration values
 */

public class DurationValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // The type argument is appended only for types other than xs:duration, so plain durations
        // use the constructor without it.
        if (!type.equals(BuiltInAtomicType.DURATION)) {
            t = ", " + compiler.compileItemType(type);
        }
        DurationValue dt = (DurationValue)value;
        // The sign is passed separately from the fields. A zero duration has signum 0 and is
        // therefore emitted as positive.
        boolean positive = (dt.signum() >= 0);
        int years = dt.getYears();
        int months = dt.getMonths();
        int days = dt.getDays();
        int hours = dt.getHours();
        int minutes = dt.getMinutes();
        int seconds = dt.getSeconds();
        int microseconds = dt.getMicroseconds();
        return "new DurationValue(" + positive + ", " +
                years + ", " + months + ", " + days + ", " +
                hours + ", " + minutes + ", " + seconds + ", " + microseconds + t + ")";
    }

}
