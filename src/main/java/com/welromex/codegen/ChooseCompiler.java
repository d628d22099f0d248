/*
 * Generates Java source for a conditional (choose) expression as a chain of nested if/else blocks,
 * testing the conditions in order so that the first true one selects its action. compileFramework
 * emits the tests and braces and hands each branch's action to a ChooseAction callback. The push,
 * iterator, item and character-sequence entry points differ only in that callback and in the
 * result variable they declare first, whose initial value is the result when no condition holds.
 * compileToEffectiveBooleanValue instead picks the generated test from the expression's static
 * item type.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

public class ChooseCompiler extends ExpressionCompiler {

    /**
     * Each condition after the first that is not a constant true() opens a nested block ("} else
     * {" then "if (...) {"), so closers counts the open blocks and that many braces are emitted at
     * the end. For conditions [c0, c1, true()] the output is if (b) {a0} else { b=c1; if (b) {a1}
     * else {a2} }, with closers = 2.
     */
    private void compileFramework(CompilerService compiler, Expression expr, ChooseAction action) {
        Choose exp = (Choose)expr;
        // One boolean variable, declared once, receives every condition's value in turn through
        // JavaAssignment.
        String v = "b"+compiler.getUniqueNumber();
        Expression[] conditions = exp.getConditions();
        Expression[] actions = exp.getActions();

        compiler.declare(boolean.class, v, null, false);

        int closers = 0;
        for (int c = 0; c < conditions.length; c++) {
            if (c == 0) {
                String vbl = compiler.compileToEffectiveBooleanValue(conditions[0], new JavaAssignment(boolean.class, v));
                compiler.emit("if ("+vbl+") {");
                closers++;
            } else if (c == conditions.length-1 && Literal.isConstantBoolean(conditions[c], true)) {
                compiler.emit("} else {");
            } else if (Literal.isConstantBoolean(conditions[c], true)) {
                compiler.emit("} else if (true) {");
            } else {
                // The later test is compiled inside the else block, so it runs only when every
                // earlier condition was false.
                compiler.emit("} else {");
                String vbl = compiler.compileToEffectiveBooleanValue(conditions[c], new JavaAssignment(boolean.class, v));
                compiler.emit("if ("+vbl+") {");
                closers++;
            }
            action.act(actions[c]);
        }

        for (int i=0; i<closers; i++) {
            compiler.emit("}");
        }

    }
    
    /**
     * Callback that compiles one branch's action into the block compileFramework has just opened,
     * delivering that branch's result in the way the entry point needs.
     */
    private interface ChooseAction {
        void act(Expression action);
    }

    public void compilePush(final CompilerService compiler, Expression expr) {
        ChooseAction pushAction = new ChooseAction() {
            public void act(Expression action) {
                compiler.compilePush(action);
            }
        };
        compileFramework(compiler, expr, pushAction);
    }


    public String compileToIterator(final CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        final String vblout = "seq" + n;
        // Starting from the empty iterator makes the result the empty sequence when no condition
        // is true; each branch reassigns it.
        compiler.declare(SequenceIterator.class, vblout, "EmptyIterator.getInstance()", false);
        ChooseAction iterateAction = new ChooseAction() {
            public void act(Expression action) {
                String vthen = compiler.compileToIterator(action);
                compiler.assign(vblout, vthen);
            }
        };
        compileFramework(compiler, expr, iterateAction);
        return vblout;

    }

    public String compileToItem(final CompilerService compiler, Expression expr) {
        int n = compiler.getUniqueNumber();
        final String vblout = "item" + n;
        compiler.declare(Item.class, vblout, "null", false);
        ChooseAction itemAction = new ChooseAction() {
            public void act(Expression action) {
                String vthen = compiler.compileToItem(action);
                compiler.assign(vblout, vthen);
            }
        };
        compileFramework(compiler, expr, itemAction);
        return vblout;
    }

    /**
     * Get the effective boolean value of an expression
     * @param compiler the compiler
     * @param expr the expression to be evaluated
     * @param options options for output
     * @return the name of the variable where the boolean result is written to
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        // Boolean items are unwrapped, numeric items use their own effective boolean value, and
        // string, anyURI or untypedAtomic items are true when non-empty. Any other type is
        // compiled as an iterator and passed to ExpressionTool.effectiveBooleanValue.
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType type = expr.getItemType(th);
        if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, BooleanValue.class) + ".getBooleanValue()";
            // When the expression may be empty, the item variable can be null, and this guard
            // makes that case false instead of dereferencing it.
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(options.output(compiler, jexp));

        } else if (th.isSubType(type, BuiltInAtomicType.NUMERIC)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, NumericValue.class) + ".effectiveBooleanValue()";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(options.output(compiler, jexp));

        } else if (th.isSubType(type, BuiltInAtomicType.STRING) ||
                th.isSubType(type, BuiltInAtomicType.ANY_URI) ||
                th.isSubType(type, BuiltInAtomicType.UNTYPED_ATOMIC)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, StringValue.class) + ".getStringValueCS().length() > 0";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(options.output(compiler, jexp));

        } else {
            String iterVar = compileToIterator(compiler, expr);
            compiler.emit(options.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iterVar + ");"));
        }
        return options.getVariableName();
    }


    public String compileToCharSequence(final CompilerService compiler, Expression expr) {
        final String vblout = "chars" + compiler.getUniqueNumber();
        compiler.declare(CharSequence.class, vblout, "null", false);
        ChooseAction itemAction = new ChooseAction() {
            public void act(Expression action) {
                String vthen = compiler.compileToCharSequence(action);
                compiler.assign(vblout, vthen);
            }
        };
        compileFramework(compiler, expr, itemAction);
        return vblout;
    }

}
