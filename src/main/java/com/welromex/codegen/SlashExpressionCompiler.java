/*
 * Generates Java source for a path expression E1/E2 and returns the name of the generated variable
 * that holds the result iterator. Each item of the compiled head iterator is fed to an anonymous
 * MappingFunction whose body is the compiled tail, so the results are flattened. While the tail is
 * compiled, the head item is pushed as the context item, and its 1-based position is pushed when
 * the tail uses position(). Each push is popped once the tail is compiled. The flattened stream is
 * then peeked: no items gives the empty iterator, an atomic first item requires every item to be
 * atomic, and a node first item requires every item to be a node and sorts them into document
 * order. A mix raises XPTY0018.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Int64Value;

/**
  * Compiler for the path expressions: (exp1)/(exp2)
  *
  */


public class SlashExpressionCompiler extends SequenceExpressionCompiler {

    public SlashExpressionCompiler() {
    }

    /**
    * Return value as an iterator over items
    */

    public String compileToIterator(CompilerService compiler, Expression expr) {

        SlashExpression exp = (SlashExpression)expr;
        // n is the suffix of every variable this call generates (u, s, cmf, item, pos, position,
        // first, mf), so a path nested inside another compiles to distinct names; for example, n=7
        // gives u7 and s7.
        int n = compiler.getUniqueNumber();
        String uncheckedVar = "u" + n;
        String resultVar = "s" + n;

        Expression head = exp.getControllingExpression();
        Expression tail = exp.getControlledExpression();
        // The tail's static dependencies decide whether the position counter and the context-size
        // support are generated at all.
        boolean usesPosition = ((tail.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0);
        boolean usesLast = ((tail.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0);

        String masterVar = compiler.compileToIterator(head);
        // Wrapping the head iterator lets last() inside the tail see the head's length, and
        // masterVar is replaced so the MappingIterator below iterates the wrapped form.
        if (usesLast) {
            masterVar = compileContextSize(compiler, masterVar, n);
        }

        String cmf = "cmf" + n;
        String itemVar = "item" + n;
        String positionVar = "pos" + n;
        String boxedPositionVar = "position" + n;

        if (usesPosition) {
            // This is declared outside the anonymous MappingFunction, so the count carries across
            // map() calls and numbers the head items 1, 2, 3 in order, and can be reset below.
            compiler.emit("final int[] " + positionVar + " = {0};");
        }
        compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // mapping expression");

        compiler.emit("public SequenceIterator map(final Item " + itemVar + ") throws XPathException {");

        // Context-dependent steps in the tail must read the mapped item rather than an outer
        // context item, so this push has to stay in force until the tail is compiled.
        compiler.pushContextItemVariable(itemVar);
        if (usesPosition) {
            // Every map() call increments the shared counter before the tail runs, so the third
            // head item sees position() = 3.
            compiler.declare(Int64Value.class, boxedPositionVar, "new Int64Value(++" + positionVar + "[0])", true);
            compiler.pushContextPositionVariable(boxedPositionVar);
        }
        String stepVar = compiler.compileToIterator(tail);

        compiler.emit("return " + stepVar + ";");
        compiler.popContextItemVariable();
        if (usesPosition) {
            compiler.popContextPositionVariable();
        }
        // This pop runs under the same condition as the compileContextSize call on the head
        // iterator.
        if (usesLast) {
            compiler.popContextSizeVariable();
        }
        compiler.emit("}");

        compiler.emit("};");
        compiler.declare(SequenceIterator.class, uncheckedVar, "new MappingIterator("+ masterVar + ", " + cmf + ")", true);

        compiler.declare(SequenceIterator.class, resultVar, null, false);
        String firstVar = "first" + n;
        // One item is read to learn the result's kind, and getAnother() later restarts the
        // sequence so this item is not lost from the result.
        compiler.declare(Item.class, firstVar, uncheckedVar + ".next()", true);
        if (usesPosition) {
            // getAnother() below runs the step again from the first head item.
            compiler.emit(positionVar + "[0] = 0;");
        }
        // With no items, no type-checking mapper is generated and the result is the empty
        // iterator.
        compiler.emit("if (" + firstVar + "==null) {");
        compiler.assign(resultVar, "EmptyIterator.getInstance()");
        // An atomic first item fixes the result as atomic, and any node that appears later fails
        // with XPTY0018.
        compiler.emit("} else if (" + firstVar + " instanceof AtomicValue) {");
        String mfVar = "mf" + n;
        compiler.emit("ItemMappingFunction " + mfVar + " = new ItemMappingFunction() { // check all atomic");
        compiler.emit("public Item mapItem(Item item) throws XPathException {");
        compiler.emit("if (item instanceof AtomicValue) {");
        compiler.emit("return item;");
        compiler.emit("} else {");
        compiler.emitDynamicError("Sequence contains a mix of nodes and atomic values", "XPTY0018");
        compiler.emit("return null;");
        compiler.emit("}");
        compiler.emit("}");
        compiler.emit("};");
        compiler.assign(resultVar, "new EveryItemMappingIterator(" + uncheckedVar + ".getAnother(), " + mfVar + ")");
        // A node first item fixes the result as nodes, and the checked nodes are put into document
        // order by GlobalOrderComparer.
        compiler.emit("} else {");
        compiler.emit("ItemMappingFunction " + mfVar + " = new ItemMappingFunction() { // check all nodes");
        compiler.emit("public Item mapItem(Item item) throws XPathException {");
        compiler.emit("if (item instanceof NodeInfo) {");
        compiler.emit("return item;");
        compiler.emit("} else {");
        compiler.emitDynamicError("Sequence contains a mix of nodes and atomic values", "XPTY0018");
        compiler.emit("return null;");
        compiler.emit("}");
        compiler.emit("}");
        compiler.emit("};");
        compiler.assign(resultVar, "new DocumentOrderIterator(new EveryItemMappingIterator(" + uncheckedVar + ".getAnother(), " + mfVar + "), GlobalOrderComparer.getInstance())");
        compiler.emit("}");

        // Callers get the variable name, which is assigned in each of the three emitted branches.
        return resultVar;

    }

}
