package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 * Class to generate Java code to evaluate a literal value of type xs:yearMonthDuration
 */

public class YearMonthDurationValueCompiler extends ValueCompiler {

    /**
    * Generate a representation of the given value in Java code
    * @param value the value to be converted. Must be an instance of YearMonthDurationValue
    * @param compiler the compiler
    * @return a Java expression that will deliver a YearMonthDurationValue with an equivalent value for
    * the value to be compiled
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
    	AtomicType type = value.getTypeLabel();
    	// The type argument is added only when the label is not built-in xs:yearMonthDuration,
    	// such as a user-defined subtype.
    	String t = "";
    	if (!type.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
    		t = ", " + compiler.compileItemType(type);
    	}
        YearMonthDurationValue sdv = (YearMonthDurationValue)value;
        return "YearMonthDurationValue.fromMonths(" + sdv.getLengthInMonths() + " /*" + sdv.getStringValue() + "*/" + t + ')';
    }


}
