package com.welromex.codegen;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateValue;

/**
 * Emits a constructor call that rebuilds a date from its year, month, day and timezone offset;
 * month and day are emitted as byte casts.
 */
public class DateValueCompiler extends ValueCompiler {

    /**
     * Compile the value to produce Java source code that constructs the same value
     *
     * @param value    the value to be converted
     * @param compiler the {@code CompilerService} that can be used by implementation to allocate
     *                 objects referenced by the Java code
     * @return Java source code that constructs the same value, as a string
     */
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        // A type label other than xs:date is passed on to the constructor
        AtomicType type = value.getTypeLabel();
        String t = "";
        if (!type.equals(BuiltInAtomicType.DATE)) {
            t = ", " + compiler.compileItemType(type);
        }
        DateValue dt = (DateValue)value;
        // The final boolean argument is true only when the configuration's XSD version is 1.0.
        return "new DateValue(" +
            dt.getYear() + ", " +
            "(byte)" + dt.getMonth() + ", " +
            "(byte)" + dt.getDay() + ", " +
            dt.getTimezoneInMinutes() + t + ","
            + (compiler.getConfiguration().getXsdVersion() == Configuration.XSD10 ? "true" : "false") + ")";
    }
}
