/*
 * Emits a Java constructor call that rebuilds a constant gDay value from its day, cast to byte,
 * and its timezone offset in minutes. The compiled item type is appended as the last argument only
 * when the value's label is not plain xs:gDay.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GDayValue;

public class GDayValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeString = "";
        if (!type.equals(BuiltInAtomicType.G_DAY)) {
            typeString = ", " + compiler.compileItemType(type);
        }
        GDayValue gday = (GDayValue)value;

        return "new GDayValue((byte)" + gday.getDay() + ", " +
                gday.getTimezoneInMinutes() + typeString + ')';
    }
}
