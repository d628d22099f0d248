/*
 * Emits a Java constructor call that rebuilds a constant gYear value from its year and its
 * timezone offset in minutes. A final boolean argument is true only when the configuration's XSD
 * version is 1.0. The compiled item type goes before that boolean only when the label is not plain
 * xs:gYear.
 */
package com.welromex.codegen;

import net.sf.saxon.Configuration;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GYearValue;

public class GYearValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeString = "";
        if (!type.equals(BuiltInAtomicType.G_YEAR)) {
            typeString = ", " + compiler.compileItemType(type);
        }
        GYearValue gy = (GYearValue)value;

        return "new GYearValue(" + gy.getYear() + ", " +
                gy.getTimezoneInMinutes() + typeString + ',' +
                (compiler.getConfiguration().getXsdVersion() == Configuration.XSD10 ?
                        "true)" : "false)");
    }
}
