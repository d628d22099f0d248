package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * An expression of the form trace(ARG, LABEL)
 *
 */

public class TraceCompiler extends ExpressionCompiler {


    /**
     * Compile the expression to an Outputter
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     */
    public void compilePush(CompilerService compiler, Expression expr) {
        // Every compile mode prints the label before it generates the argument's code. The label
        // therefore appears when execution reaches this point, whatever the argument yields.
        outputLabel(expr, compiler);
        compiler.compilePush(((Trace)expr).getArguments()[0]);
    }

    private void outputLabel(Expression expr, CompilerService compiler) {
        Trace exp = (Trace)expr;
        Expression[] args = exp.getArguments();
        Expression labelExp = args[1];
        // Only a literal string label is embedded as an escaped Java constant. Any other label,
        // including a literal that is not a string, is evaluated at run time.
        Value labelVal = labelExp instanceof Literal ? ((Literal)labelExp).getValue() : null;
        if (labelVal instanceof StringValue) {
            compiler.emit("System.err.println(" + CompilerService.javaEscape(((StringValue)labelVal).getStringValue()) + ");");
        } else {
            String labelVar = compiler.compileToItem(labelExp);
            // The run-time label is printed through its string value.
            compiler.emit("System.err.println(" + labelVar + ".getStringValue());");
        }
    }

    /**
     * Compile the expression to an Item
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        // The first argument is delivered unchanged; the label affects only the standard error
        // output.
        return compiler.compileToItem(((Trace)expr).getArguments()[0]);
    }

    /**
     * Compile the expression to an Iterator
     *
     * @param compiler the compilation environment
     * @param expr     the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        return compiler.compileToIterator(((Trace)expr).getArguments()[0]);
    }

    /**
     * Compile the expression to an effective boolean value
     *
     * @param compiler the compilation environment
     * @param expr     the expression to be compiled
     * @param result the ReturnAction used to deliver the effective boolean value
     * @return the variable containing the resulting expression
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        outputLabel(expr, compiler);
        // The effective boolean value comes from the first argument alone; the label is not part
        // of it.
        return compiler.compileToEffectiveBooleanValue(((Trace)expr).getArguments()[0], result);
    }

    /**
     * Compile the expression to an CharSequence value
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        return compiler.compileToCharSequence(((Trace)expr).getArguments()[0]);
    }

}
