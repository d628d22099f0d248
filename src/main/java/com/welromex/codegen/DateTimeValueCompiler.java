package com.welromex.codegen;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;

/**
 * Emits a constructor call that rebuilds a dateTime from its components: month, day, hour, minute
 * and second as byte casts, and the year, microseconds and timezone minutes as plain numbers.
 */
public class DateTimeValueCompiler extends ValueCompiler {

    /**
     * Compile the value to produce Java source code that constructs the same value
     *
     * @param value    the value to be converted
     * @param compiler the {@code CompilerService} that can be used by implementation to allocate
     *                 objects referenced by the Java code
     * @return Java source code that constructs the same value, as a string
     */
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        // A type label other than xs:dateTime is passed on to the constructor
        AtomicType type = value.getTypeLabel();
        String t = "";
        if (!type.equals(BuiltInAtomicType.DATE_TIME)) {
            t = ", " + compiler.compileItemType(type);
        }
        DateTimeValue dt = (DateTimeValue)value;
        // The final argument is true only when the configuration's XSD version is 1.0.
        return "new DateTimeValue(" +
                dt.getYear() + ", " +
                "(byte)" + dt.getMonth() + ", " +
                "(byte)" + dt.getDay() + ", " +
                "(byte)" + dt.getHour() + ", " +
                "(byte)" + dt.getMinute() + ", " +
                "(byte)" + dt.getSecond() + ", " +
                dt.getMicrosecond() + ", " +
                dt.getTimezoneInMinutes() + t + ","
                + (compiler.getConfiguration().getXsdVersion() == Configuration.XSD10 ? "true" : "false")
                + ")";
    }
}
