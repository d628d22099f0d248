/*
 * Generates code that atomizes a sequence. One form is an iterator obtained from
 * Atomizer.getAtomizingIterator. The other is an inline loop that expands each node's typed value
 * into its atomic items and runs the caller's action on each one. When the base items are
 * statically known to be nodes, the loop leaves out the run-time node test.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * An AtomizerCompiler compiles an operator such as "fn:data".
 */
public class AtomizerCompiler extends SequenceExpressionCompiler {

    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {
        Atomizer exp = (Atomizer)expr;
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String resultVar = "atomizer" + n;
        compiler.declare(SequenceIterator.class, resultVar, "Atomizer.getAtomizingIterator(" + baseVar + ")", true);
        return resultVar;
    }

    @Override
    public void compileAsLoop(CompilerService compiler, final Expression expr, final LoopAction action) {

        final Atomizer exp = (Atomizer)expr;
        final int n = compiler.getUniqueNumber();
        final String atomizedVar = "atomized" + n;
        final String indexVar = "i" + n;

        TypeHierarchy th = compiler.getTypeHierarchy();

        LoopAction outerAction;

        // If the static item type of the base is a node type, every item is a node, so only the
        // node branch is generated.
        if (th.isSubType(exp.getBaseExpression().getItemType(th), Type.NODE_TYPE)) {
            // if we know we have a sequence of nodes...
            outerAction = new LoopAction() {
                @Override
                public void compileAction(CompilerService compiler, String itemVar) {
                    // A node's typed value may hold several atomic items, so an inner indexed loop
                    // runs the action once per item and passes it an itemAt expression rather than
                    // a variable.
                    compiler.declare(Value.class, atomizedVar, compiler.cast(itemVar, NodeInfo.class) + ".atomize()", true);
                    compiler.emit("for (int " + indexVar + "=0; " + indexVar + "<" + atomizedVar + ".getLength(); " + indexVar + "++) {");
                    action.compileAction(compiler, atomizedVar + ".itemAt(" + indexVar + ")");
                    compiler.emit("}");
                }
            };

        } else {
            outerAction = new LoopAction() {

                @Override
                public void compileAction(CompilerService compiler, String itemVar) {
                    // Otherwise each item is tested at run time: nodes are atomized as above, and
                    // items that are not nodes go straight to the action. The action is compiled
                    // once per branch, so its code appears twice in the output.
                    compiler.emit("if (" + itemVar + " instanceof NodeInfo) {");
                    compiler.declare(Value.class, atomizedVar, compiler.cast(itemVar, NodeInfo.class) + ".atomize()", true);
                    compiler.emit("for (int " + indexVar + "=0; " + indexVar + "<" + atomizedVar + ".getLength(); " + indexVar + "++) {");
                    action.compileAction(compiler, atomizedVar + ".itemAt(" + indexVar + ")");
                    compiler.emit("}");
                    compiler.emit("} else {");
                    action.compileAction(compiler, itemVar);
                    compiler.emit("}");
                }
            };
        }

        // The base expression drives the outer loop, with the action built above as its body.
        compiler.compileAsLoop(exp.getBaseExpression(), outerAction);
    }

}
