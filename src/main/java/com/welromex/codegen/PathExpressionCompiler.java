/*
 * Generates Java for a path expression split into a head step and the remaining steps, choosing
 * the shape by the head's cardinality. A head that allows many items drives the tail once per
 * item. A head of zero or one item is guarded by a null check. A head of exactly one item simply
 * becomes the tail's context item. compilePush streams results to the outputter, with direct
 * nested loops when the tail is a plain axis step, and compileAsLoop nests loop actions. The
 * context item, position and size live on compiler stacks: each is pushed before the tail is
 * compiled and popped after it, and every push must have a matching pop.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

/**
 * Compiles a PathExpression in a Java implementation.
 */
public class PathExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(final CompilerService compiler, final Expression expr) {

        final PathExpression exp = (PathExpression)expr;
        int num = compiler.getUniqueNumber();
        final String resultVar = "s" + num;

        Expression head = exp.getFirstStep();
        // With many head items, the tail runs once per item inside a MappingIterator, and that
        // item is the tail's context item.
        if (Cardinality.allowsMany(head.getCardinality())) {
            String masterVar = compiler.compileToIterator(head);
            Expression tail = exp.getRemainingSteps();
            // The dependency bits decide whether the generated code tracks position or context
            // size, so the extra counter and size code appear only when the tail reads them.
            boolean usesPosition = (tail.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
            boolean usesLast = (tail.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0;
            if (usesLast) {
                // compileContextSize replaces the master iterator variable, and the context size
                // it sets up is popped only after the tail has been compiled.
                masterVar = compileContextSize(compiler, masterVar, num);
            }

            String cmf = "cmf" + num;
            String itemVar = "node" + num;
            String positionVar = "pos" + num;
            String boxedPositionVar = "position" + num;
            compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // path expression");
            if (usesPosition) {
                // A field of the anonymous class, so the count carries across map() calls.
                compiler.declare(Integer.TYPE, positionVar, "0", false);
            }
            compiler.emit("public SequenceIterator map(final Item " + itemVar + ") throws XPathException {");
            compiler.pushContextItemVariable(itemVar);
            if (usesPosition) {
                // Pre-increment makes positions 1-based: the first mapped item gets position 1,
                // the second gets 2, and so on.
                compiler.declare(Int64Value.class, boxedPositionVar, "new Int64Value(++" + positionVar + ")", true);
                compiler.pushContextPositionVariable(boxedPositionVar);
            }

            String stepVar = compiler.compileToIterator(tail);
            compiler.emit("return " + stepVar + ";");
            // The pops come after the tail is compiled but before the braces close, so code
            // emitted later outside the mapping function never refers to its local variables.
            compiler.popContextItemVariable();
            if (usesPosition) {
                compiler.popContextPositionVariable();
            }
            if (usesLast) {
                compiler.popContextSizeVariable();
            }
            compiler.emit("}");
            compiler.emit("};");
            // MappingIterator applies the function to each head item and concatenates the
            // iterators that the function returns.
            compiler.declare(SequenceIterator.class,
                        resultVar,
                        "new MappingIterator(" + masterVar + ", " + cmf + ")",
                        true);


        } else if (Cardinality.allowsZero(head.getCardinality())) {
            // A head of zero or one item compiles to an item variable that is null when the head
            // is empty.
            final String masterVar = compiler.compileToItem(head);

            // The result is declared without an initializer so that each branch of the generated
            // if assigns it exactly once.
            compiler.emit("SequenceIterator " + resultVar + ";");
            compiler.emit("if (" + masterVar + " != null) {");
            compiler.pushContextItemVariable(masterVar);

            // The tail is compiled inside the if block, so its code runs only when the head item
            // is non-null.
            String stepVar = compileSingleFocusIterator(compiler, exp.getRemainingSteps());
            compiler.popContextItemVariable();
            compiler.assign(resultVar, stepVar);
            compiler.emit("} else {");
            compiler.assign(resultVar, "EmptyIterator.getInstance()");
            compiler.emit("}");

        } else {
            // With exactly one head item no null check is needed, and the tail's iterator variable
            // is returned directly as the result.
            final String masterVar = compiler.compileToItem(head);
            compiler.pushContextItemVariable(masterVar);
            String stepVar = compileSingleFocusIterator(compiler, exp.getRemainingSteps());
            compiler.popContextItemVariable();
            return stepVar;
        }
        return resultVar;

    }

    public void compilePush(CompilerService compiler, Expression expr) {

        PathExpression exp = (PathExpression) expr;
        // The location id is passed only when a single item is appended; the axis-step loop
        // appends with location 0.
        int loc = exp.getLocationId();
        // A step that reads the context size takes the iterator path, which
        // knows the size
        if ((exp.getRemainingSteps().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            super.compilePush(compiler, expr);
        } else if (Cardinality.allowsMany(exp.getCardinality())) {
            final Expression head = exp.getFirstStep();
            if (Cardinality.allowsMany(head.getCardinality())) {
                final String masterVar = compiler.compileToIterator(head);
                Expression tail = exp.getRemainingSteps();
                // An axis-step tail depends only on the node it starts from, so it becomes two
                // plain nested while loops over iterateAxis, with no context item or position
                // pushed.
                if (tail instanceof AxisExpression) {
                    int num = compiler.getUniqueNumber();
                    NodeTest test = ((AxisExpression)tail).getNodeTest();
                    String testVar = null;
                    if (test != null) {
                        // With a null node test the node-test argument is left out of the
                        // generated iterateAxis call, and the axis is iterated unfiltered.
                        testVar = compiler.compileNodeTest(test);
                    }
                    int axis = ((AxisExpression)tail).getAxis();
                    String iterVar = "iter" + num;
                    compiler.emit("while (true) {");
                    String itemVar = "node" + num;
                    compiler.declare(Item.class, itemVar, masterVar + ".next()", true);
                    compiler.emit("if (" + itemVar + " == null) break;");
                    // Each head item is cast to NodeInfo, and the axis number is emitted as a byte
                    // literal.
                    compiler.declare(AxisIterator.class,
                                iterVar,
                                "((NodeInfo)" + itemVar + ").iterateAxis((byte)" + axis + (test == null ? "" : ", " + testVar) + ")",
                                true);
                    compiler.emit("while (true) {");
                    String innerItemVar = "nodeInner" + num;
                    compiler.declare(Item.class, innerItemVar, iterVar + ".next()", true);
                    compiler.emit("if (" + innerItemVar + " == null) break;");
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + innerItemVar + ", "
                            + "0, NodeInfo.ALL_NAMESPACES);");
                    compiler.emit("}");
                    compiler.emit("}");
                } else {
                    int num = compiler.getUniqueNumber();
                    compiler.emit("while (true) {");
                    String itVar = "node" + num;
                    // Generic tail: the loop variable is the context item and the head iterator
                    // gives the context position while the tail is compiled inside the loop.
                    compiler.pushContextItemVariable(itVar);
                    // The context position here is the text of a position() call on the head
                    // iterator; PositionCompiler recognises that suffix and boxes it.
                    compiler.pushContextPositionVariable(masterVar + ".position()");
                    compiler.declare(Item.class, itVar, masterVar + ".next()", true);
                    compiler.emit("if (" + itVar + " == null) break;");
                    compiler.compilePush(tail);
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    compiler.popContextPositionVariable();
                }
            } else {
                // The head allows at most one item, but the tail may yield many, so the head is
                // compiled to an item and guarded by a null check.
                int num = compiler.getUniqueNumber();
                final String masterVar = compiler.compileToItem(head);
                compiler.emit("if (" + masterVar + " != null) {");
                Expression tail = exp.getRemainingSteps();
                String iterVar = "si" + num;
                String itemVar = "node" + num;
                compiler.emit("AxisIterator " + iterVar + " = SingleNodeIterator.makeIterator((NodeInfo)" + masterVar + ");");
                compiler.declare(Item.class, itemVar, iterVar + ".next()", true);
                compiler.pushContextItemVariable(itemVar);
                compiler.emit("if (" + itemVar + " != null) {");
                compiler.compilePush(tail);
                compiler.emit("}");
                compiler.emit("}");
                compiler.popContextItemVariable();
            }
        } else {
            // The whole path yields at most one item, so it is compiled to an item and appended
            // only when non-null.
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", "
                                + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        }
    }

    public void compileAsLoop(final CompilerService compiler,
                                         final Expression expr,
                                         final LoopAction action) {

        final PathExpression exp = (PathExpression) expr;
        Expression first = exp.getFirstStep();
        // A step that reads the context position or size takes the
        // iterator path, which knows both
        if (Cardinality.allowsMany(first.getCardinality())
                && (exp.getRemainingSteps().getDependencies() & (StaticProperty.DEPENDS_ON_POSITION | StaticProperty.DEPENDS_ON_LAST)) != 0) {
            // The inherited loop form is used here because it supplies the context position and
            // size.
            super.compileAsLoop(compiler, expr, action);
        } else if (Cardinality.allowsMany(first.getCardinality())) {
            // For each head item, the outer action makes that item the context item and compiles
            // the tail as an inner loop, so the two steps become nested loops.
            LoopAction outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.pushContextItemVariable(itemVar);
                    compiler.compileAsLoop(exp.getRemainingSteps(), action);
                    compiler.popContextItemVariable();
                }
            };
            compiler.compileAsLoop(first, outerAction);
        } else if (Cardinality.allowsZero(first.getCardinality())) {
            // A head of zero or one item guards the tail loop with a null check; a head of exactly
            // one item, below, needs no guard.
            String itemVar = compiler.compileToItem(first);
            compiler.emit("if (" + itemVar + " != null) {");
            compiler.pushContextItemVariable(itemVar);
            compileSingleFocusLoop(compiler, exp.getRemainingSteps(), action);
            compiler.popContextItemVariable();
            compiler.emit("}");
        } else {
            String itemVar = compiler.compileToItem(first);
            compiler.pushContextItemVariable(itemVar);
            compileSingleFocusLoop(compiler, exp.getRemainingSteps(), action);
            compiler.popContextItemVariable();
        }
    }

}
