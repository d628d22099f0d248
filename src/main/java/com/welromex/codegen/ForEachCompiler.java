/*
 * Generates Java for an XSLT for-each, evaluating the action for each selected item with that item
 * as the context item. There are three output forms: a SequenceIterator, code that pushes results
 * to the outputter, and a loop that hands each result to a LoopAction. Each form picks its shape
 * from the static cardinality of the select expression and from whether the action reads the
 * context position or size. Generated names take a number from getUniqueNumber, so nested
 * expressions do not clash. Each push onto the compiler's context-item, position or
 * context-variable stacks is popped before the method returns, so enclosing code sees its own
 * focus again.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class ForEachCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        final ForEach forEach = (ForEach)expr;
        final int n = compiler.getUniqueNumber();
        final String resultVar = "s" + n;
        final Expression selectExpr = forEach.getSelectExpression();
        final Expression actionExpr = forEach.getActionExpression();
        // Both flags come from the action's static dependency bits; they decide whether a position
        // counter or a context-size step is generated at all.
        final boolean usesPosition = (actionExpr.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
        final boolean usesLast = (actionExpr.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0;
        // A mapping iterator is needed when several items may be selected, or when the action asks
        // for its position, which only the counter inside the mapping function supplies.
        if (Cardinality.allowsMany(selectExpr.getCardinality()) || usesPosition) {
            String parentIterator = compiler.compileToIterator(selectExpr);
            if (usesLast) {
                // When the action uses last(), the name returned by compileContextSize is the one
                // mapped over instead.
                parentIterator = compileContextSize(compiler, parentIterator, n);
            }
            final String mf = "amf" + n;
            final String item = "item" + n;
            final String pos = "pos" + n;
            final String xpositionVar = "position" + n;
            compiler.emit("MappingFunction " + mf + " = new MappingFunction() { // mapping expression");
            if (usesPosition) {
                // The counter is a field of the anonymous class, not a local of map, so it keeps
                // counting across calls: the third selected item gets position 3.
                compiler.declare(int.class, pos, "0", false);
            }
            compiler.emit("public SequenceIterator map(final Item " + item + ") throws XPathException {");
            // Inside map, references to the context item compile to the map parameter.
            compiler.pushContextItemVariable(item);
            if (usesPosition) {
                compiler.declare(Int64Value.class, xpositionVar, "new Int64Value(++" + pos + ')', true);
                compiler.pushContextPositionVariable(xpositionVar);
            }
            // The action's iterator is what map returns; MappingIterator joins the sequences
            // returned for each selected item, in order.
            final String itTemp = compiler.compileToIterator(actionExpr);
            compiler.emit("return " + itTemp + ';');
            // Pops mirror the pushes above; the context-size pop runs under the same usesLast test
            // that called compileContextSize.
            compiler.popContextItemVariable();
            if (usesPosition) {
                compiler.popContextPositionVariable();
            }
            if (usesLast) {
                compiler.popContextSizeVariable();
            }
            compiler.emit("}");
            compiler.emit("};");
            compiler.declare(SequenceIterator.class, resultVar, "new MappingIterator(" + parentIterator + ", " + mf + ')', true);
            return resultVar;
        } else {
            // the action expression is not sensitive to the context position
            if (Cardinality.allowsZero(selectExpr.getCardinality())) {
                final String parentItem = compiler.compileToItem(selectExpr);
                // It is declared without a value and is not final, so each branch of the emitted
                // if can assign it.
                compiler.declare(SequenceIterator.class, resultVar, null, false);
                compiler.emit("if (" + parentItem + " != null) {");
                compiler.pushContextItemVariable(parentItem);
                final String itTemp = compileSingleFocusIterator(compiler, actionExpr);
                compiler.popContextItemVariable();
                compiler.assign(resultVar, itTemp);
                compiler.emit("} else {");
                compiler.assign(resultVar, "EmptyIterator.getInstance()");
                compiler.emit("}");
                return resultVar;
            }
            // Exactly one item is selected: no null test is emitted, and the action's iterator is
            // returned as it is.
            final String parentItem = compiler.compileToItem(selectExpr);
            compiler.pushContextItemVariable(parentItem);
            final String itTemp = compileSingleFocusIterator(compiler, actionExpr);
            compiler.popContextItemVariable();
            return itTemp;
        }
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        ForEach fe = (ForEach)expr;
        final int locationId = fe.getLocationId();
        // An action that reads the context size takes the iterator path, which knows the size
        if ((fe.getActionExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            super.compilePush(compiler, expr);
        } else if (Cardinality.allowsMany(fe.getCardinality())) {
            final Expression selectExpr = fe.getSelectExpression();
            final Expression actionExpr = fe.getActionExpression();
            if (Cardinality.allowsMany(selectExpr.getCardinality())) {
                String itTemp = compiler.compileToIterator(selectExpr);
                int n = compiler.getUniqueNumber();
                String cxt = "cxt" + n;
                // The action is compiled against a fresh minor context whose current iterator is
                // the select iterator, pushed as the context variable for the action's code.
                compiler.emit("final XPathContext " + cxt + " = " + compiler.getContextVariableName() + ".newMinorContext();");
                compiler.pushContextVariable(cxt);
                compiler.emit(cxt + ".setCurrentIterator(" + itTemp + ");");
                compiler.emit("while (true) {");
                final String tempNode = "node" + n;
                compiler.pushContextItemVariable(tempNode);
                // The position is read from the select iterator itself, so no counter is needed
                // here.
                compiler.pushContextPositionVariable(itTemp + ".position()");
                compiler.emit("Item " + tempNode + " = " + itTemp + ".next();");
                // A null from next() ends the sequence and the loop.
                compiler.emit("if (" + tempNode + " == null) break;");
                compiler.compilePush(actionExpr);
                compiler.emit("}");
                compiler.popContextVariable();
                compiler.popContextItemVariable();
                compiler.popContextPositionVariable();

            } else {
                // At most one item is selected, so the action code runs at most once and needs no
                // loop.
                int n = compiler.getUniqueNumber();
                String tempNode = compiler.compileToItem(selectExpr);
                compiler.emit("if (" + tempNode + " != null) {");
                String cxt = "cxt" + n;
                String itTemp = "si" + n;
                String item = "node" + n;
                compiler.emit("final XPathContext " + cxt + " = " + compiler.getContextVariableName() + ".newMinorContext();");
                // The single select item, a node or an atomic value, is wrapped in a one-item
                // iterator so the action gets a focus of size one.
                compiler.emit("UnfailingIterator " + itTemp + " = SingletonIterator.makeIterator(" + tempNode + ");");
                // Calling next() once moves the singleton iterator onto its item, so its position
                // agrees with the constant 1 pushed below; the null test after it guards a next()
                // that yields nothing.
                compiler.declare(Item.class, item, itTemp + ".next()", true);
                compiler.pushContextItemVariable(item);
                compiler.pushContextPositionVariable("IntegerValue.PLUS_ONE");
                compiler.emit("if (" + item + " != null) {");
                compiler.emit(cxt + ".setCurrentIterator(" + itTemp + ");");
                compiler.pushContextVariable(cxt);
                compiler.compilePush(actionExpr);
                compiler.emit("}");
                compiler.emit("}");
                compiler.popContextVariable();
                compiler.popContextItemVariable();
                compiler.popContextPositionVariable();
            }
        } else {
            // The for-each yields at most one item here, so it is computed as a single item and
            // appended only when non-null, tagged with the instruction's location id.
            String item = compileToItem(compiler, fe);
            compiler.emit("if (" + item + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + locationId + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        }
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {
        final ForEach fe = (ForEach)expr;
        final Expression headExpr = fe.getSelectExpression();
        final Expression tailExpr = fe.getActionExpression();
        // An action that reads the context position or size takes the iterator path, which knows
        // both
        if (Cardinality.allowsMany(headExpr.getCardinality()) && (tailExpr.getDependencies() & (StaticProperty.DEPENDS_ON_POSITION | StaticProperty.DEPENDS_ON_LAST)) != 0) {
            super.compileAsLoop(compiler, expr, action);
        } else if (Cardinality.allowsMany(headExpr.getCardinality())) {
            // These are nested loops: each head item becomes the context item while the tail's
            // loop, which feeds the caller's action, is compiled inside the head loop's body.
            LoopAction outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String var) {
                    compiler.pushContextItemVariable(var);
                    compiler.compileAsLoop(tailExpr, action);
                    compiler.popContextItemVariable();
                }
            };
            compiler.compileAsLoop(headExpr, outerAction);
        } else if (Cardinality.allowsZero(headExpr.getCardinality())) {
            String var = compiler.compileToItem(headExpr);
            compiler.emit("if (" + var + " != null) {");
            compiler.pushContextItemVariable(var);
            compileSingleFocusLoop(compiler, tailExpr, action);
            compiler.popContextItemVariable();
            compiler.emit("}");
        } else {
            // With exactly one item, the context item is set with no null test.
            String var = compiler.compileToItem(headExpr);
            compiler.pushContextItemVariable(var);
            compileSingleFocusLoop(compiler, tailExpr, action);
            compiler.popContextItemVariable();
        }
    }

}
