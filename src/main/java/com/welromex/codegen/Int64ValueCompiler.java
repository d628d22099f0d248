/*
 * Generates Java for integer constants: the effective boolean value is decided at compile time,
 * and the source form is a constructor for plain xs:integer or makeDerived with a compiled type
 * for any other type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.Value;

/**
 * Code generation for Int64Value constants
 */

public class Int64ValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        // The branch is chosen at compile time: e.g. 0 emits the literal false and -5 emits true.
        compiler.emit(result.output(compiler, ((Int64Value)expr).compareTo(0L) == 0 ? "false" : "true"));
        return result.getVariableName();
    }

    public Class getJavaClass() {
        return Int64Value.class;
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        Int64Value v = (Int64Value) value;
        AtomicType t = v.getTypeLabel();
        // The value is written with an L suffix so constants beyond int range still compile as
        // Java long literals.
        if (t.equals(BuiltInAtomicType.INTEGER)) {
            return "new Int64Value(" + v.toString() + "L)";
        } else {
            String typeVar = compiler.compileItemType(t);

            return "Int64Value.makeDerived(" + v.toString() + "L, (AtomicType)" + typeVar + ")";
        }
    }

}
