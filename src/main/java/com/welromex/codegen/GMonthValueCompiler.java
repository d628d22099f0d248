/*
 * Emits a Java constructor call that rebuilds a constant gMonth value from its month, cast to
 * byte, and its timezone offset in minutes. The compiled item type is appended only when the label
 * is not plain xs:gMonth.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GMonthValue;

public class GMonthValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeString = "";
        if (!type.equals(BuiltInAtomicType.G_MONTH)) {
            typeString = ", " + compiler.compileItemType(type);
        }
        GMonthValue gm = (GMonthValue)value;

        return "new GMonthValue((byte)" + gm.getMonth() + ", " +
                gm.getTimezoneInMinutes() + typeString + ')';
    }
}
