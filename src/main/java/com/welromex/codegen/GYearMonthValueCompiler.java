/*
 * Emits a Java constructor call that rebuilds a constant gYearMonth value from its year, its month
 * cast to byte, and its timezone offset in minutes. A final boolean argument is true only when the
 * configuration's XSD version is 1.0. The compiled item type goes before that boolean only when
 * the label is not plain xs:gYearMonth.
 */
package com.welromex.codegen;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GYearMonthValue;

public class GYearMonthValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeString = "";
        if (!type.equals(BuiltInAtomicType.G_YEAR_MONTH)) {
            typeString = ", " + compiler.compileItemType(type);
        }
        GYearMonthValue gym = (GYearMonthValue)value;

        return "new GYearMonthValue(" + gym.getYear() + ", " +
                "(byte)" + gym.getMonth() + ", " +
                gym.getTimezoneInMinutes() + typeString + ',' +
                (compiler.getConfiguration().getXsdVersion() == Configuration.XSD10 ?
                        "true)" : "false)");
    }
}
