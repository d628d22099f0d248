/*
 * Generates Java source text from Saxon expression trees by emitting statements through a
 * CompilerService and returning the names or expressions that hold results. Subclasses supply the
 * push, item, iterator and effective-boolean-value forms. The shared methods build string, value
 * and loop forms on top of those. The static factory picks a compiler for each expression through
 * CompilerClassMapper, wraps literal values in a LiteralCompiler, and attaches the Configuration
 * before returning it.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledMemoClosure;
import com.welromex.functions.hof.UserFunctionItem;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SingletonItem;
import net.sf.saxon.value.Value;

public abstract class ExpressionCompiler {
/**
 * Stays null until setConfiguration is called; the factory sets it on every compiler it returns.
 */
private Configuration config;

public void setConfiguration(Configuration config) {
    this.config = config;
}

public Configuration getConfiguration() {
    return config;
}

/**
* Generate a statement that pushes the value of an expression onto the output destination (the current XPathContext).
* The task here is very similar to compileToIterator(); the only difference is that for some kinds of expression
* the push() method is more efficient than iterate().
*/

public abstract void compilePush(CompilerService compiler, Expression expr);


/**
 * Returns Java source text for an Item-valued expression or variable; compileToCharSequence treats
 * a null value of it as the empty sequence.
 */
public abstract String compileToItem(CompilerService compiler, Expression expr);

public abstract String compileToIterator(CompilerService compiler, Expression expr);
public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action);
public String compileToCharSequence(CompilerService compiler, Expression expr) {
    String item = compileToItem(compiler, expr);
    // An empty sequence (null item) yields the zero-length string instead of a
    // NullPointerException at run time.
    return "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())";
}

public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
    // Expressions that may yield several items are held in a CompiledMemoClosure variable, built
    // from the iterator, the primitive item type and the cardinality; otherwise a single item (or
    // null) stands in for the value.
    if (Cardinality.allowsMany(expr.getCardinality())) {
        final String iterVar = compiler.compileToIterator(expr);
        final int n = compiler.getUniqueNumber();
        final String jexp = "new CompiledMemoClosure(" + iterVar + ", " +
                            expr.getItemType(compiler.getTypeHierarchy()).getPrimitiveType() + ", " +
                            expr.getCardinality() + ')';
        final String valueVar = "val" + n;
        compiler.declare(CompiledMemoClosure.class, valueVar, jexp, true);
        return valueVar;
    } else {
        return compileToItem(compiler, expr);
    }
}


/**
 * Every branch wraps the action in a while loop, so the action's code always sits inside a loop
 * body whatever the cardinality is.
 */
public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
    final int n = compiler.getUniqueNumber();
    if (expr.getCardinality() == StaticProperty.EXACTLY_ONE) {
        String itemVar = compiler.compileToItem(expr);
        compiler.emit("while (true) { // once only");
        action.compileAction(compiler, itemVar);
        compiler.emit("break;");
        compiler.emit("}");
    } else if (Cardinality.allowsMany(expr.getCardinality())) {
        String iterVar = compiler.compileToIterator(expr);
        final String itemVar = "item" + n;
        compiler.emit("while (true) {");
        // The item is fetched afresh on each pass; a null from next() marks the end of the
        // sequence and leaves the loop.
        compiler.declare(Item.class, itemVar, iterVar + ".next()", true);
        compiler.emit("if (" + itemVar + " == null) break;");
        action.compileAction(compiler, itemVar);
        compiler.emit("}");
    } else {
        String itemVar = compiler.compileToItem(expr);
        // For zero-or-one cardinality, a null item skips the body, and the break stops it after
        // one pass.
        compiler.emit("while (" + itemVar + " != null) { // at most once");
        action.compileAction(compiler, itemVar);
        compiler.emit("break;");
        compiler.emit("}");
    }
}

public static ExpressionCompiler makeExpressionCompiler(Expression expr, Configuration config) {
    ExpressionCompiler ec;
    if (expr instanceof Literal) {
        Value value = ((Literal)expr).getValue();
        // Function items held in literals have no value compiler, so they are refused with a
        // specific message.
        if (value instanceof SingletonItem && ((SingletonItem)value).getItem() instanceof UserFunctionItem) {
            throw new UnsupportedOperationException("Code using higher-order functions cannot be compiled");
        }
        ValueCompiler avc = CompilerClassMapper.map(value);
        if (avc ==null) {
            throw new UnsupportedOperationException("No compiler exists for items of class " + value.getClass().getName());
        }
        ec = new LiteralCompiler(avc);
    } else {
        ec = CompilerClassMapper.map(expr);
    }

    // Reached when the mapper has no compiler for a non-literal expression class.
    if (ec == null) {
        throw new UnsupportedOperationException("No compiler exists for class " + expr.getClass().getName());
    }

    ec.setConfiguration(config);
    return ec;
}

}
