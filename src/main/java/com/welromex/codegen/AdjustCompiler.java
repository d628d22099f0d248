/*
 * Generates Java statements for a timezone-adjusting call on a calendar value and returns the name
 * of the generated variable holding the result. The result variable is declared first and then
 * assigned inside generated if/else blocks. An outer null test is added when the first argument
 * may be empty. An inner choice either adjusts to the implicit timezone, removes the timezone, or
 * adjusts to a given duration. An empty first argument gives null, the value the generated code
 * uses for an empty sequence.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Adjust;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.Cardinality;

/**
 * An AdjustCompiler compiles an expression such as adjust-date-to-timezone()
 */
public class AdjustCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {

        Adjust exp = (Adjust)expr;
        Expression baseArg = exp.getArguments()[0];
        String baseVar = compiler.compileToItem(baseArg);
        int n = compiler.getUniqueNumber();
        String resultVar = "adjusted" + n;
        boolean conditional = false;

        // Declared with a null value and assigned in the branches emitted below.
        compiler.declare(CalendarValue.class, resultVar, "null", false);

        // The null test is generated only when the static cardinality allows an empty argument;
        // its closing brace is emitted at the end.
        if (Cardinality.allowsZero(baseArg.getCardinality())) {
            conditional = true;
            compiler.emit("if (" + baseVar + " == null) {");
            compiler.emit(resultVar + " = null;");
            compiler.emit("} else {");
        }

        if (exp.getNumberOfArguments() == 1) {
            // With one argument the value is adjusted to the dynamic context's implicit timezone.
            compiler.assign(resultVar, compiler.cast(baseVar, net.sf.saxon.value.CalendarValue.class) +
             ".adjustTimezone(" + compiler.getContextVariableName() + ".getImplicitTimezone())");
        } else {
            Expression tzExp = exp.getArguments()[1];
            // A literal empty second argument is known at compile time, so removeTimezone is
            // emitted without a runtime test. Any other timezone argument is compiled and tested
            // for null at run time, and an empty value there also removes the timezone.
            if (Literal.isEmptySequence(tzExp)) {
                compiler.assign(resultVar,
                        compiler.cast(baseVar, net.sf.saxon.value.CalendarValue.class) +".removeTimezone()");
            } else {
                String tzVar = compiler.compileToItem(exp.getArguments()[1]);
                compiler.emit("if (" + tzVar + " == null) {");
                compiler.assign(resultVar, compiler.cast(baseVar, net.sf.saxon.value.CalendarValue.class) +".removeTimezone()");
                compiler.emit("} else {");
                compiler.assign(resultVar, compiler.cast(baseVar, net.sf.saxon.value.CalendarValue.class) +
                            ".adjustTimezone(" + compiler.cast(tzVar, net.sf.saxon.value.DayTimeDurationValue.class) + ")");
                compiler.emit("}");
            }
        }

        if (conditional) {
            compiler.emit("}");
        }

        return resultVar;
    }
}
