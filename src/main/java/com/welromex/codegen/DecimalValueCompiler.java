package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for decimal values
 */

public class DecimalValueCompiler extends ValueCompiler {

    /**
     * Compile code to set the result variable to the effective boolean value of a decimal,
     * which is false only if the decimal is zero
     *
     * @param compiler   the compilation context
     * @param expr       the value to be tested
     * @param result     identifies the Java variable holding the boolean result
     * @return the name of the Java variable holding the boolean result
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        // The value is a constant, so its effective boolean value is decided now and emitted as a
        // literal; 0.0 gives false and 0.5 gives true.
        compiler.emit(result.output(compiler, (((DecimalValue)expr).compareTo(0L) == 0 ? "false" : "true")));
        return result.getVariableName();
    }

    /**
     * Compile the value to produce Java source code that constructs the same value

     * @param value the value to be converted
     * @param compiler the compilation context
     * @return Java source code that constructs the same value
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = ((DecimalValue)value).getTypeLabel();
        if (type.equals(BuiltInAtomicType.DECIMAL)) {
            // The decimal is rebuilt from its string form through BigDecimal, so the generated
            // value has the same digits as the compiled one.
            return "new DecimalValue(new java.math.BigDecimal(\"" +
                    value.getStringValueCS() + "\"))";
        }

        // A type label other than xs:decimal is passed on to the constructor
        return "new DecimalValue(new java.math.BigDecimal(\"" + value.getStringValueCS() + "\")," +
                compiler.compileItemType(type) + ")";
    }
}
