/*
 * Generates Java for an XPath for expression, binding each item of the input sequence to the range
 * variable and evaluating the return clause for it. The range variable, and the optional
 * positional variable in the next slot, are tied to Java names through setXPathVariableName before
 * the action is compiled. References inside the action then compile to those names. The output is
 * an iterator built from a mapping function, code pushed to the output, or a loop that feeds a
 * LoopAction. The last two forms nest inside compileAsLoop over the input sequence.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.EveryItemMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class ForExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        ForExpression forExpr = (ForExpression)expr;
        // A position variable exists only for a for clause with "at $p"; its value uses the slot
        // after the range variable.
        boolean useIndex = forExpr.getPositionVariableName() != null;

        String sequenceVar = compiler.compileToIterator(forExpr.getSequence());

        TypeHierarchy th = compiler.getTypeHierarchy();
        // Only the prefix of the Java name depends on this: with n equal to 4, a node sequence
        // gives nodeVar4 and any other sequence gives variable4.
        final boolean isNode = th.isSubType(forExpr.getSequence().getItemType(th), AnyNodeTest.getInstance());
        int n = compiler.getUniqueNumber();
        String resultVar = "s" + n;
        String mappingVar = "mf" + n;
        String variableName = (isNode ? "nodeVar" : "variable") + n;        // Java variable name of the for variable
        String positionVar = "position" + n;

        // This is set before the action is compiled below, so the action refers to the map
        // parameter of that name.
        compiler.setXPathVariableName(forExpr.getLocalSlotNumber(), variableName);

        compiler.emitComment("for $" + forExpr.getVariableName() + " in ...");
        Expression action = forExpr.getAction();
        final int actionCard = action.getCardinality();
        // A return clause that may give many items needs a MappingFunction returning an iterator;
        // otherwise an ItemMappingFunction returning one item or null is enough.
        if (Cardinality.allowsMany(actionCard)) {
            // The action returns a sequence

            compiler.emit("MappingFunction " + mappingVar + " = new MappingFunction() {  // for expression");
            if (useIndex) {
                // The counter is a field of the anonymous function, starts at zero and is raised
                // before each action, so the first item sees position 1 and the n-th item sees n.
                compiler.declare(Int64Value.class, positionVar, "IntegerValue.ZERO", false);
                compiler.setXPathVariableName(forExpr.getLocalSlotNumber() + 1, positionVar);
            }

            compiler.emit("public SequenceIterator map(final Item " + variableName + ") throws XPathException {");
            compiler.registerLocalVariable(Item.class, variableName);
            if (useIndex) {
                compiler.emit(positionVar + " = Int64Value.makeIntegerValue(" + positionVar + ".longValue() + 1);");
            }
            String actionVar = compiler.compileToIterator(action);
            compiler.emit("return " + actionVar + ';');
            compiler.emit("}");
            compiler.emit("};");
            compiler.declare(MappingIterator.class, resultVar, "new MappingIterator(" + sequenceVar + ", " + mappingVar + ')', true);

        } else {
            // the action always returns one or zero items

            compiler.emit("ItemMappingFunction " + mappingVar + " = new ItemMappingFunction() {  // for expression");
            if (useIndex) {
                compiler.declare(Int64Value.class, positionVar, "IntegerValue.ZERO", false);
                compiler.setXPathVariableName(forExpr.getLocalSlotNumber() + 1, positionVar);
            }
            compiler.emit("public Item mapItem(final Item " + variableName + ") throws XPathException {");
            compiler.registerLocalVariable(Item.class, variableName);
            if (useIndex) {
                compiler.emit(positionVar + " = Int64Value.makeIntegerValue(" + positionVar + ".longValue() + 1);");
            }
            String actionVar = compiler.compileToItem(action);
            compiler.emit("return " + actionVar + ';');
            compiler.emit("}");
            compiler.emit("};");

            // The iterator depends on whether the action may be empty: ItemMappingIterator accepts
            // a null from mapItem, and EveryItemMappingIterator is used when each item maps to
            // exactly one item.
            if (Cardinality.allowsZero(actionCard)) {
                compiler.declare(ItemMappingIterator.class, resultVar, "new ItemMappingIterator(" + sequenceVar + ", " + mappingVar + ')', true);
            } else {
                compiler.declare(EveryItemMappingIterator.class, resultVar, "new EveryItemMappingIterator(" + sequenceVar + ", " + mappingVar + ')', true);
            }
        }

        return resultVar;
    }


    public void compilePush(CompilerService compiler, Expression expr) {
        final ForExpression forExpr = (ForExpression)expr;
        final boolean indexed = forExpr.getPositionVariableName() != null;
        // The Java name is built from the slot number: slot 2 gives variable3 as the position's
        // name.
        final String positionVar = (indexed ? "variable" + (forExpr.getLocalSlotNumber() + 1) : null);

        LoopAction outerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String var) {
                // This is called once per item from the generated loop and binds the range
                // variable to the loop's item variable before the action compiles.
                compiler.setXPathVariableName(forExpr.getLocalSlotNumber(), var);

                if (indexed) {
                    // The counter is raised before the action runs, so positions start at 1.
                    compiler.emit(positionVar + " = Int64Value.makeIntegerValue(" + positionVar + ".longValue() + 1);");
                    compiler.setXPathVariableName(forExpr.getLocalSlotNumber() + 1, positionVar);
                }
                compiler.compilePush(forExpr.getAction());
            }
        };
        if (indexed) {
            // It is declared before the loop and is not final, so the loop body can update it
            // across items; it must be emitted before compileAsLoop writes code that uses it.
            compiler.declare(Int64Value.class, positionVar, "IntegerValue.ZERO", false);
        }
        compiler.compileAsLoop(forExpr.getSequence(), outerAction);
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {
        final ForExpression forExpr = (ForExpression)expr;
        final boolean indexed = forExpr.getPositionVariableName() != null;
        final String positionVar = (indexed ? "variable" + (forExpr.getLocalSlotNumber() + 1) : null);

        LoopAction outerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String var) {
                Expression loopBody = forExpr.getAction();
                final int actionCard = loopBody.getCardinality();

                compiler.setXPathVariableName(forExpr.getLocalSlotNumber(), var);

                if (indexed) {
                    compiler.emit(positionVar + " = Int64Value.makeIntegerValue(" + positionVar + ".longValue() + 1);");
                    compiler.setXPathVariableName(forExpr.getLocalSlotNumber() + 1, positionVar);
                }

                // The action's cardinality picks the inner shape: a nested loop, a null-guarded
                // single item, or a single item passed straight to the caller's action.
                if (Cardinality.allowsMany(actionCard)) {
                    // The action returns a sequence
                    compiler.compileAsLoop(forExpr.getAction(), action);
                } else if (Cardinality.allowsZero(actionCard)) {
                    String actionItemVar = compiler.compileToItem(forExpr.getAction());
                    compiler.emit("if (" + actionItemVar + " != null) {");
                    action.compileAction(compiler, actionItemVar);
                    compiler.emit("}");
                } else {
                    // the action returns an item
                    String actionItemVar = compiler.compileToItem(forExpr.getAction());
                    action.compileAction(compiler, actionItemVar);
                }
            }
        };
        if (indexed) {
            compiler.declare(Int64Value.class, positionVar, "IntegerValue.ZERO", false);
        }
        compiler.compileAsLoop(forExpr.getSequence(), outerAction);
    }

}
