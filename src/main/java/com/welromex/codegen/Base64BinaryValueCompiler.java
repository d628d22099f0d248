/*
 * Turns an xs:base64Binary constant into Java source that rebuilds it from its string value and
 * its type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * Base64BinaryValueCompiler generates a Java expression representing a Base64BinaryValue
 */

public class Base64BinaryValueCompiler extends ValueCompiler {

    @Override
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        Base64BinaryValue b64 = (Base64BinaryValue)value;
        AtomicType type = b64.getTypeLabel();
        // The string value is placed between quotes without escaping.
        return "new Base64BinaryValue(\"" + value.getStringValue() + "\", " +  compiler.compileItemType(type) + ")";
    }
}
