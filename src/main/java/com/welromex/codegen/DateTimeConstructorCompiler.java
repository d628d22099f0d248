package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.TimeValue;

/**
 * Compiler for the dateTime() constructor function
 */
public class DateTimeConstructorCompiler extends SingletonExpressionCompiler {

    /**
     * Compile the expression to produce a single item as its output
     *
     * @param compiler the compilation context
     * @param expr     the expression to be compiled
     * @return the name of the variable used to store the result
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        DateTimeConstructor exp = (DateTimeConstructor)expr;
        // Both arguments are compiled to single items and cast to DateValue and TimeValue where
        // the combining call is emitted.
        String date = compiler.compileToItem(exp.getArguments()[0]);
        String time = compiler.compileToItem(exp.getArguments()[1]);
        String dt = "dt" + compiler.getUniqueNumber();
        // The date and the time are merged into one dateTime value by the makeDateTimeValue
        // factory.
        compiler.declare(CalendarValue.class, dt, "DateTimeValue.makeDateTimeValue(" +
                compiler.cast(date, DateValue.class) + ", " +
                compiler.cast(time, TimeValue.class) + ")", true);

        return dt;
    }

}
