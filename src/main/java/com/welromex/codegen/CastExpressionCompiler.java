/*
 * Generates Java source for a cast. The operand is compiled to a single item, cast to AtomicValue
 * and converted to the target type using the current context. The result is stored in a fresh
 * variable, whose name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
* Compile a cast expression
*/

public class CastExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {

        CastExpression exp = (CastExpression)expr;
        AtomicType targetType = exp.getTargetType();

        String inVar = compiler.compileToItem(exp.getBaseExpression());

        int n = compiler.getUniqueNumber();
        String primVar = "converted" + n;
        String conversion =
                compiler.cast(inVar, AtomicValue.class) + ".convert(" +
                compiler.compileItemType(targetType) + ", " +
                compiler.getContextVariableName() + ")";
        // When the cast allows an empty result, a null input maps to null instead of calling
        // convert. For example, an empty operand gives null rather than a conversion of nothing.
        if (Cardinality.allowsZero(exp.getCardinality())) {
            conversion =
                    "( " + inVar + "==null ? null : " + conversion + " )";
        }
        compiler.declare(AtomicValue.class, primVar, conversion, true);

        return primVar;

    }

}
