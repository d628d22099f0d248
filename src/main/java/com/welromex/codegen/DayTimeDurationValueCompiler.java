package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DayTimeDurationValue;

/**
 * Rebuilds a dayTimeDuration from its total length in microseconds.
 */
public class DayTimeDurationValueCompiler extends ValueCompiler {

    /**
     * Compile the value to produce Java source code that constructs the same value

     * @param value the value to be converted
     * @param compiler the compilation context
     * @return Java source code that constructs the same value
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        // A type label other than xs:dayTimeDuration is passed on to the factory method
        AtomicType type = value.getTypeLabel();
        String t = "";
        if (!type.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
            t = ", " + compiler.compileItemType(type);
        }
        DayTimeDurationValue sdv = (DayTimeDurationValue)value;
        return "DayTimeDurationValue.fromMicroseconds(" + sdv.getLengthInMicroseconds() + "L /*"
                + sdv.getStringValue() + "*/" + t + ")";
    }
}
