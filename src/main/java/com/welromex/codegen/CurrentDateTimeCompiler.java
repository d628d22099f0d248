package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CurrentDateTime;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.TimeValue;

/**
 * Compiler for the current-dateTime() function
 */
public class CurrentDateTimeCompiler extends SingletonExpressionCompiler {

    /**
     * Compile the expression to produce a single item as its output
     *
     * @param compiler the compilation context
     * @param expr     the expression to be compiled
     * @return the name of the variable used to store the result
     */

    public String compileToItem(CompilerService compiler, Expression expr) {

        CurrentDateTime exp = (CurrentDateTime)expr;

        TypeHierarchy th = compiler.getTypeHierarchy();
        // The primitive type of the function's static result type selects what is produced; every
        // branch derives from the controller's current dateTime.
        int targetType = exp.getItemType(th).getPrimitiveType();

        String now = "now" + compiler.getUniqueNumber();

        // the cases are fingerprints of the primitive result type
        switch (targetType) {
            // Either of these two types yields the timezone component of the current dateTime,
            // taken after converting it to a time value.
            case StandardNames.XS_DURATION:
            case StandardNames.XS_DAY_TIME_DURATION:
                compiler.declare(DayTimeDurationValue.class, now, "(DayTimeDurationValue)" +
                        compiler.getContextVariableName() + ".getController().getCurrentDateTime()" +
                        ".convert(BuiltInAtomicType.TIME, " + compiler.getContextVariableName() + ")" +
                        ".getComponent(Component.TIMEZONE)", true);
                return now;
            case StandardNames.XS_DATE_TIME:
                compiler.declare(DateTimeValue.class, now, compiler.getContextVariableName() + ".getController().getCurrentDateTime()", true);
                return now;
            case StandardNames.XS_TIME:
                // The date and time results convert the current dateTime to the corresponding type
                // and cast the converted value.
                compiler.declare(TimeValue.class, now, "(TimeValue)" +
                        compiler.getContextVariableName() + ".getController().getCurrentDateTime()" +
                        ".convert(BuiltInAtomicType.TIME, " + compiler.getContextVariableName() + ")", true);
                return now;
            case StandardNames.XS_DATE:
                compiler.declare(DateValue.class, now, "(DateValue)" +
                        compiler.getContextVariableName() + ".getController().getCurrentDateTime()" +
                        ".convert(BuiltInAtomicType.DATE, " + compiler.getContextVariableName() + ")", true);
                return now;
            // Any other result type yields null rather than a variable name.
            default:
                return null;
        }
    }

}
