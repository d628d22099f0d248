/*
 * Turns an xs:anyURI constant into Java source text that rebuilds it, and compiles its effective
 * boolean value as a constant.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * AnyURIValueCompiler generates a Java expression representing a AnyURIValue
 */

public class AnyURIValueCompiler extends ValueCompiler {

    @Override
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // The type argument is added only when the type label is not plain xs:anyURI, such as a
        // derived type, so ordinary URIs use the one-argument constructor.
        if (!type.equals(BuiltInAtomicType.ANY_URI)) {
            t = ", " + compiler.compileItemType(type);
        }
        return "new AnyURIValue(" + CompilerService.javaEscape(((StringValue)value).getStringValue()) +
                        t + ")";
    }

    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        // The test is made now on the known value: a zero-length URI is false and any other is
        // true, and that constant is handed to the result action.
        compiler.emit(result.output(compiler, ((StringValue)expr).isZeroLength() ? "false" : "true"));
        return result.getVariableName();
    }


}
