/*
 * Emits a Java constructor call that rebuilds a constant gMonthDay value from its month and day,
 * each cast to byte, and its timezone offset in minutes. The compiled item type is appended only
 * when the label is not plain xs:gMonthDay.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GMonthDayValue;

public class GMonthDayValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeString = "";
        if (!type.equals(BuiltInAtomicType.G_MONTH_DAY)) {
            typeString = ", " + compiler.compileItemType(type);
        }
        GMonthDayValue gmd = (GMonthDayValue)value;
        return "new GMonthDayValue((byte)" + gmd.getMonth() + ", " +
                "(byte)" + gmd.getDay() + ", " +
                gmd.getTimezoneInMinutes() + typeString + ')';
    }
}
