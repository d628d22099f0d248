package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Root;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.Cardinality;

/*
 * Compile the root() function
 */

public class RootFunctionCompiler extends SingletonExpressionCompiler {

   /**
    * Compile an expression to Java source code that writes the results of the expression to the current outputter.
    * @param compiler Information about the module/package being compiled
    * @param expr The expression to be compiled
    */

    public void compilePush(CompilerService compiler, Expression expr) {
        // The generated code must call getRoot() only when the argument is not null, because a
        // null item stands for the empty sequence.
        Root rootFn = (Root)expr;
        Expression arg = rootFn.getArguments()[0];
        String argVar = compiler.compileToItem(arg);
        // If the argument may be empty, the append is wrapped in a null test. With exactly one
        // item the test is left out.
        boolean guarded = Cardinality.allowsZero(arg.getCardinality());

        if (guarded) {
            compiler.emit("if (" + argVar + " != null) {");
        }

        compiler.emit(compiler.getOutputterVariableName() + ".append(" +
                      compiler.cast(argVar, NodeInfo.class) + ".getRoot(), 0, NodeInfo.ALL_NAMESPACES);");

        if (guarded) {
            compiler.emit("}");
        }
    }

    /**
     * Compile an expression to Java source code that returns an iterator over the results of the expression.
     * @param compiler Information about the module/package being compiled
     * @param expr The expression to be compiled
     * @return the name of the Java variable containing the output
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
         Root rootFn = (Root)expr;
        Expression arg = rootFn.getArguments()[0];
        String argVar = compiler.compileToItem(arg);
        String var = "s" + compiler.getUniqueNumber();
        String init = "SingleNodeIterator.makeIterator(" + compiler.cast(argVar, NodeInfo.class) + ".getRoot())";
        if (Cardinality.allowsZero(arg.getCardinality())) {
            // An argument that may be empty yields an empty iterator instead of a one-item
            // iterator over its root.
            init = "(" + argVar + " == null ? EmptyIterator.getInstance() : " + init + ")";
        }
        compiler.declare(AxisIterator.class, var, init, true);
        return var;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        Root rootFn = (Root)expr;
        Expression arg = rootFn.getArguments()[0];
        String argVar = compiler.compileToItem(arg);
        String var = "root" + compiler.getUniqueNumber();
        String init = compiler.cast(argVar, NodeInfo.class) + ".getRoot()";
        if (Cardinality.allowsZero(arg.getCardinality())) {
            // An empty argument gives null, which is how compileToItem represents the empty
            // sequence.
            init = "(" + argVar + " == null ? null : " + init + ")";
        }
        compiler.declare(NodeInfo.class, var, init, true);
        return var;        
    }
}
