/*
 * Compiles a LazyExpression by compiling its base expression directly in each requested form, so
 * that code evaluates the base where it is used. compileToEvaluableItem is separate: it wraps the
 * base in a generated anonymous EvaluableItem. It then returns a variable holding an ItemClosure
 * built from that item, the current context variable and the base's primitive type.
 */
package com.welromex.codegen;

import com.welromex.deploy.ItemClosure;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Expression compiler for the LazyExpression class
 */

public class LazyExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression) expr;
        return compiler.compileToIterator(exp.getBaseExpression());
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression) expr;
        compiler.compilePush(exp.getBaseExpression());
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression) expr;
        return compiler.compileToItem(exp.getBaseExpression());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        LazyExpression exp = (LazyExpression) expr;
        return compiler.compileToEffectiveBooleanValue(exp.getBaseExpression(), options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression) expr;
        return compiler.compileToCharSequence(exp.getBaseExpression());
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        LazyExpression exp = (LazyExpression) expr;
        compiler.compileAsLoop(exp.getBaseExpression(), action);
    }

    /**
     * The base is compiled inside evaluateItem, so the context variable is switched to that
     * method's parameter named context while compiling and restored right after, before the rest
     * of the outer code is emitted.
     */
    public static String compileToEvaluableItem(CompilerService compiler, LazyExpression exp) {
        int n = compiler.getUniqueNumber();
        String itemVar = "lazy" + n;
        compiler.emit("EvaluableItem " + itemVar + " = new EvaluableItem() {");
        compiler.emit("public Item evaluateItem(final XPathContext context) throws XPathException {");
        compiler.pushContextVariable("context");
        String v = compiler.compileToItem(exp.getBaseExpression());
        compiler.popContextVariable();
        compiler.emit("return " + v + ";");
        compiler.emit("}");
        compiler.emit("};");
        String icVar = "lazy" + n + "ic";
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The primitive type is taken from the base's static item type at compile time and written
        // into the generated constructor call as an int literal.
        int primitiveType = exp.getBaseExpression().getItemType(th).getPrimitiveType();
        compiler.declare(ItemClosure.class, icVar,
                "new ItemClosure(" + itemVar + ", " +
                compiler.getContextVariableName() + ", " + primitiveType + ")",
                true);
        return icVar;
    }


}
