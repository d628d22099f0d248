package com.welromex.codegen;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for expressions where the implementation does a "push" of items to a result destination,
 * and can be exposed in Java as an iterator only via a pipe.
 */
public abstract class PushExpressionCompiler extends ExpressionCompiler {

    /**
     * Compile an expression to a single item. Implementation is delegated to the compilePush method.
     *
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        // compilePush writes into the temporary outputter that prepareToPush set up. Only the
        // first item pushed is kept as the result.
        int num = compiler.getUniqueNumber();
        String varName = "e" + num;

        String baseURI = getStaticBaseURI(exp);
        String outVar = prepareToPush(num, compiler, baseURI);
        compilePush(compiler, exp);
        // The first item is read before close() and reset(), which finish and clear the outputter.
        compiler.declare(Item.class, varName, outVar + ".getFirstItem()", true);
        compiler.emit(outVar + ".close();");
        compiler.emit(outVar + ".reset();");

        // Undoes the two pushes made by prepareToPush. The order matches what that method pushed.
        compiler.popContextVariable();
        compiler.popOutputterVariable();

        return varName;
    }

    /**
     * Compile an expression to a sequence of items, implemented in Saxon as a "push"
     */
    public String compileToIterator(CompilerService compiler, Expression exp) {
        int num = compiler.getUniqueNumber();
        String varName = "s" + num;
        String baseURI = getStaticBaseURI(exp);
        // Pushes everything into a temporary outputter, closes it, then reads the collected
        // sequence back as an iterator.
        String outVar = prepareToPush(num, compiler, baseURI);
        compilePush(compiler, exp);
        compiler.emit(outVar + ".close();");
        compiler.declare(SequenceIterator.class,
                    varName,
                    outVar + ".iterate()", true);
        compiler.popContextVariable();
        compiler.popOutputterVariable();
        return varName;
    }

    /**
     * Declares a minor context, a sequence outputter and a pipeline, and makes the outputter the
     * context's temporary receiver. It leaves both the context and the outputter variables pushed,
     * and callers must pop them after compilePush.
     */
    public static String prepareToPush(int num, CompilerService compiler, String baseURI) {
        String ctxVar = "ctx" + num;
        String outVar ="out" + num;
        String pipeVar = "pipe" + num;
        compiler.declare(XPathContext.class,
                    ctxVar,
                    compiler.getContextVariableName() + ".newMinorContext()", true);
        // The new context is pushed before the outputter is declared, so the controller is
        // obtained through the new minor context.
        compiler.pushContextVariable(ctxVar);
        compiler.declare(SequenceOutputter.class,
                    outVar,
                    compiler.getContextVariableName() + ".getController().allocateSequenceOutputter(20)",
                    true);
        if (baseURI != null) {
            compiler.emit(outVar + ".setSystemId(" + compiler.javaEscape(baseURI) + ");");
        }
        compiler.pushOutputterVariable(outVar);
        compiler.declare(PipelineConfiguration.class,
                    pipeVar,
                    compiler.getContextVariableName() + ".getController().makePipelineConfiguration()",
                    true);
        compiler.emit(pipeVar + ".setHostLanguage(Configuration.XQUERY);");
        compiler.emit(outVar + ".setPipelineConfiguration(" + pipeVar + ");");
        compiler.emit(ctxVar + ".setTemporaryReceiver(" + outVar + ");");
        return outVar;
    }

    /**
     * Compile an expression to its effective boolean value, computed from the pushed sequence
     */
    public String compileToEffectiveBooleanValue(
                  CompilerService compiler, Expression expr, ReturnAction result) {
        // The whole pushed sequence is materialised before its effective boolean value is taken.
        String iter = compileToIterator(compiler, expr);
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iter + ")"));
        return result.getVariableName();
    }

    /**
     * Compilation to a CharSequence is not supported for push expressions
     */
    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        throw new UnsupportedOperationException("PushExpressionCompiler.compileToString not implemented");
    }

    /**
     * Get the static base URI of an expression that returns nodes. Returns null by default, indicating
     * that the static base URI is null.
     * @param exp   the expression
     * @return  the static base URI of the expression. Null if there is none.
     */
    public String getStaticBaseURI(Expression exp) {
        return null;
    }

}
