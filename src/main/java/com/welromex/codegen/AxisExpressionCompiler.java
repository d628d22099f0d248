/*
 * Generates code for an axis step such as child::para. The context node is fetched, and
 * iterateAxis is called on it with the step's axis and, when present, its node test. The resulting
 * AxisIterator is stored in a new variable. The loop form drives that iterator in a generated
 * while loop and calls the action once per node.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * An AxisExpressionCompiler compiles an AxisExpression
 */

public class AxisExpressionCompiler extends SequenceExpressionCompiler {

    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {
        AxisExpression exp = (AxisExpression)expr;
        // The origin is the Java expression text for the current context node.
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        return compileToIterator(compiler, exp, origin);
    }

    private static String compileToIterator(CompilerService compiler, AxisExpression exp, String origin) {
        NodeTest test = exp.getNodeTest();
        String var = "s" + compiler.getUniqueNumber();
        // Adds a readable comment naming the step to the generated source; a missing node test is
        // shown as node().
        compiler.emitComment(
            "step " +
            Axis.axisName[exp.getAxis()] +
            "::" +
            (test==null ? "node()" : test.toString(compiler.getNamePool())));
        String method;
        // A null node test accepts every node on the axis, so the one-argument iterateAxis is
        // used.
        if (test == null) {
            method = ".iterateAxis(Axis." + Axis.axisJavaName[exp.getAxis()] + ")";
        } else {
            String testvar = compiler.compileNodeTest(test);
            method = ".iterateAxis(Axis." + Axis.axisJavaName[exp.getAxis()] + ", " + testvar + ")";
        }
        compiler.declare(AxisIterator.class, var, origin + method, true);
        return var;
    }

    @Override
    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        int n = compiler.getUniqueNumber();
        String iterVar = compiler.compileToIterator(expr);
        String itemVar = "node" + n;
        // The loop ends when next returns null, which marks the end of the axis. The action's code
        // is placed after the null test, so it never sees a null node.
        compiler.emit("while (true) {");
        compiler.declare(NodeInfo.class, itemVar, compiler.cast(iterVar + ".next()", NodeInfo.class), true);
        compiler.emit("if (" + itemVar + " == null) break;");
        action.compileAction(compiler, itemVar);
        compiler.emit("}");
    }
}
