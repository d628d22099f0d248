/*
 * Generates Java that evaluates the base expression as an iterator and takes its first item with
 * one next() call, giving null when the base is empty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.om.Item;

public class FirstItemExpressionCompiler extends SingletonExpressionCompiler {

    public FirstItemExpressionCompiler() {
    }

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        FirstItemExpression exp = (FirstItemExpression) expr;
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String resultVar = "first" + n;
        compiler.declare(Item.class, resultVar, baseVar + ".next()", true);
        return resultVar;
    }

}
