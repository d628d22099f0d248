/*
 * Generates Java source that rebuilds a hexBinary constant at run time, from its string value and
 * the compiled form of its type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.HexBinaryValue;

public class HexBinaryValueCompiler extends ValueCompiler {

    @Override
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        HexBinaryValue hexValue = (HexBinaryValue) value;
        AtomicType type = hexValue.getTypeLabel();
        return "new HexBinaryValue(\"" + value.getStringValue() + "\", " +
                compiler.compileItemType(type) + ")";
    }

}
