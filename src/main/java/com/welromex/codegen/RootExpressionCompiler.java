package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.tree.iter.AxisIterator;

/**
 * Compiler for a Root Expression
 */
public class RootExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        String rootVar = compileDocumentRoot(compiler);
        // Pushes the document node itself to the current outputter.
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + rootVar + ");");
    }

    /**
     * All compile modes share this method, so each one applies the same check. The generated code
     * raises XPDY0050 when the context node's tree has no document node at its root.
     */
    private String compileDocumentRoot(CompilerService compiler ) {
        int n = compiler.getUniqueNumber();
        String rootVar = "root" + n;
        compiler.declare(DocumentInfo.class, rootVar,
                ContextItemCompiler.compileGetContextNode(compiler) + ".getDocumentRoot()", true);
        compiler.emit("if (" + rootVar + " == null) {");
        compiler.emitDynamicError("The context node is in a tree whose root is not a document node", "XPDY0050");
        compiler.emit("}");
        return rootVar;
    }


    /**
     * Generate code to compute the expression and return the result as an iterator
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        String rootVar = compileDocumentRoot(compiler);
        // The name is derived from rootVar, so it stays unique through the unique number; for
        // example, root7 gives root7iter.
        String rootIterVar = rootVar + "iter";
        compiler.declare(AxisIterator.class, rootIterVar,
                "SingleNodeIterator.makeIterator(" + rootVar + ")", true);
        return rootIterVar;
    }

    /**
     * Generate code to compute the expression and return the result as an Item
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        return compileDocumentRoot(compiler);
    }

    /**
     * Generate code to compute the expression and return a boolean variable
     * that represents the effective boolean value
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        // The root is still computed so the XPDY0050 check runs. Once it passes, the effective
        // boolean value is always true, because the result is a single node.
        compileDocumentRoot(compiler);
        compiler.emit(result.output(compiler, "true"));
        return result.getVariableName();
    }

    /**
     * Generate code to compute the expression and return a character sequence variable
     * that contains the string-value of the result
     */
    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        // Uses the document node's string value, named like rootVar with an "sv" suffix.
        String rootVar = compileDocumentRoot(compiler);
        String rootStringVar = rootVar + "sv";
        compiler.declare(String.class, rootStringVar,
                rootVar + ".getStringValueCS()", true);
        return rootStringVar;
    }

}
