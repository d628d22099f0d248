package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.TimeValue;

/**
 * Expression Compiler for literal TimeValue objects
 *
 */
public class TimeValueCompiler extends ValueCompiler {

    /**
     * Method to return the text of a Java expression that allocates
     * an equivalent value. Invoked by derived classes.
     * @param value   the value the literal
     * @param compiler the compilation environment
     * @return a string containing a Java expression which
     *         evaluates to a value equivalent to the given constant
     */
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        TimeValue tv = (TimeValue)value;
        // Hour, minute and second are cast to byte in the generated text because Java does not
        // narrow an int literal implicitly when it is passed as a method or constructor argument.
        // Microsecond and timezone minutes stay as int literals.
        return "new TimeValue((byte)" + tv.getHour() + ", " +
        "(byte)" + tv.getMinute() + ", " +
        "(byte)" + tv.getSecond() + ", " +
        tv.getMicrosecond() + ", " + tv.getTimezoneInMinutes() + ")";
    }

}
