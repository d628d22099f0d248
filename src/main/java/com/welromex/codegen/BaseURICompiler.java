/*
 * Generates code for base-uri(X). The argument is compiled to a variable, and the result variable
 * gets null when the argument is empty or the node has no base URI. Otherwise it gets a new
 * AnyURIValue wrapping the node's base URI.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;

/**
 * An BaseURICompiler compiles an expression such as base-uri(X)
 */

public class BaseURICompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {

        BaseURI exp = (BaseURI)expr;

        String invar = compiler.compileToItem(exp.getArguments()[0]);

        int n = compiler.getUniqueNumber();
        String tempvar = "base" + n;
        String outvar = "baseuri" + n;

        // Declared without a value because both generated branches below assign it.
        compiler.declare(AnyURIValue.class, outvar, null, false);
        compiler.emit("if (" + invar + " == null) {");
        compiler.emit(outvar + " = null;");
        compiler.emit("} else {");
        // A non-empty argument is cast to NodeInfo, so the argument must be a node.
        compiler.declare(String.class, tempvar, compiler.cast(invar, NodeInfo.class) + ".getBaseURI()", true);
        // getBaseURI may return null, so a second null test is generated before the AnyURIValue is
        // built.
        compiler.emit(outvar + " = (" + tempvar + " == null ? null : new AnyURIValue(" + tempvar + "));");
        compiler.emit("}");
        return outvar;
    }
}
