/*
 * Generates Java source that evaluates the parent of the context node in five forms: pushed to the
 * current outputter, wrapped in a single-node iterator, held as a node variable, tested for
 * existence, or read as a string. Every form starts from the context node expression given by
 * ContextItemCompiler, and each declared variable takes a fresh number from the compiler so that
 * nested uses never clash.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Compiler for the parent-node() expression
 */
public class ParentNodeExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + origin + ".getParent());");
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        String varName = "s" + compiler.getUniqueNumber();
        compiler.declare(AxisIterator.class,
                    varName,
                    "SingleNodeIterator.makeIterator(" + origin + ".getParent());",
                    true);
        return varName;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        String varName = "m" + compiler.getUniqueNumber();
        compiler.declare(NodeInfo.class, varName, origin + ".getParent();", true);
        return varName;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        String origin = ContextItemCompiler.compileGetContextNode(compiler);
        // The effective boolean value is true exactly when a parent exists, so a root node gives
        // false.
        compiler.emit(result.output(compiler, origin + ".getParent() != null"));
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String parent = compileToItem(compiler, expr);
        String varName = "s" + compiler.getUniqueNumber();
        // A root node has a null parent, so the generated conditional yields an empty string
        // rather than calling a method on null.
        compiler.declare(CharSequence.class,
                varName,
                parent + " == null ? \"\" : " + parent + ".getStringValueCS()",
                true);
        return varName;
        
    }

}
