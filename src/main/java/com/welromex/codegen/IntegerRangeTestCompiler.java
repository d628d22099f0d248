/*
 * Generates one boolean expression testing that a numeric value lies between a minimum and
 * maximum, inclusive. The expression chains a null check, a whole-number check when the value is
 * not statically an integer, and the two bound comparisons.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

/**
 * Code generation for an IntegerRangeTest
 */

public class IntegerRangeTestCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        IntegerRangeTest exp = (IntegerRangeTest) expr;
        TypeHierarchy th = compiler.getTypeHierarchy();

        String valueVar = compiler.compileToItem(exp.getValueExpression());
        Expression minExp = exp.getMinValueExpression();
        Expression maxExp = exp.getMaxValueExpression();
        String minTest;
        // A literal Int64Value bound is written straight into the generated code and compared with
        // longValue(); e.g. a minimum of 1 yields a test of the form "(value.longValue()) >= 1".
        if (Literal.isAtomic(minExp) && ((Literal)minExp).getValue() instanceof Int64Value) {
            minTest = "(" + compiler.cast(valueVar, NumericValue.class) +
                    ".longValue()) >= " + ((AtomicValue)((Literal)minExp).getValue()).getStringValue();
        } else {
            // Any other bound is evaluated to an item at run time and compared through
            // NumericValue.compareTo.
            String minVar = compiler.compileToItem(minExp);
            minTest = compiler.cast(valueVar, NumericValue.class) + ".compareTo(" + minVar + ") >= 0";
        }

        String maxTest;
        if (Literal.isAtomic(maxExp) && ((Literal)maxExp).getValue() instanceof Int64Value) {
            maxTest = "(" + compiler.cast(valueVar, NumericValue.class) +
                    ".longValue()) <= " + ((AtomicValue)((Literal)maxExp).getValue()).getStringValue();
        } else {
            String maxVar = compiler.compileToItem(maxExp);
            maxTest = compiler.cast(valueVar, NumericValue.class) + ".compareTo(" + maxVar + ") <= 0";
        }

        String typeTest;
        // When the value is statically an integer the whole-number check is dropped; otherwise a
        // value such as 2.5 fails it, and the && chain stops before the bound tests compare its
        // longValue().
        if (th.isSubType(exp.getValueExpression().getItemType(th), BuiltInAtomicType.INTEGER)) {
            typeTest = "";
        } else {
            typeTest = compiler.cast(valueVar, NumericValue.class) + ".isWholeNumber() && ";
        }

        // The null check comes first so an empty value gives false before any cast or method call
        // on it runs.
        compiler.emit(result.output(compiler, valueVar + " != null && " + typeTest + minTest + " && " + maxTest));
        return result.getVariableName();
    }


}
