package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * A Value compiler for constant values of type xs:untypedAtomic
 *
 */
public class UntypedAtomicValueCompiler extends ValueCompiler {

    /**
     * Method to return the text of a Java expression that allocates
     * an equivalent value. Invoked by derived classes.
     * @param value   the value of the literal
     * @param compiler the compilation environment
     * @return a string containing a Java expression which
     *         evaluates to a value equivalent to the given constant
     */
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        // The constant is read as a StringValue, and its text is escaped into a Java string
        // literal.
        return "new UntypedAtomicValue(" + CompilerService.javaEscape(((StringValue)value).getStringValue()) + ")";
    }

    /**
     * Compile the expression to an effective boolean value
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @param result the ReturnAction used to deliver the boolean result
     * @return the variable or expression containing the resulting expression
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        StringValue sv = (StringValue)expr;
        // The effective boolean value is fixed at compile time: a zero-length value gives false
        // and any other gives true, so only a constant is emitted.
        compiler.emit(result.output(compiler, (sv.isZeroLength() ? "false" : "true")));
        return result.getVariableName();
    }


}
