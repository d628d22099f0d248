/*
 * Compiles EXPR[last()] as a loop that drains the base iterator and keeps the last item seen.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.om.Item;

/**
 * Expression compiler for the LastItemExpression class: expressions of the form EXPR[last()]
 */

public class LastItemExpressionCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression expr) {
        final LastItemExpression exp = (LastItemExpression)expr;
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String resultVar = "last" + n;
        String itemVar = "item" + n;
        // lastN starts as null and is not final because it is reassigned on every pass; when the
        // base is empty it stays null, which stands for the empty result.
        compiler.declare(Item.class, resultVar, "null", false);
        compiler.emit("while (true) {");
        compiler.declare(Item.class, itemVar, baseVar+".next()", true);
        compiler.emit("if (" + itemVar + "==null) break;");
        compiler.assign(resultVar, itemVar);
        compiler.emit("}");
        return resultVar;
    }

}
