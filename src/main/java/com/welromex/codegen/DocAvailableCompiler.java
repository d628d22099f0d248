/*
 * Generates Java source that evaluates doc-available() to a boolean. When the argument is a string
 * literal, the href is inlined as an escaped Java string; otherwise the argument is compiled to an
 * item and its string value is used. The generated code tries DocumentFn.makeDoc, and any
 * exception makes the answer false. The one exception is a href that java.net.URI cannot parse,
 * which is reported as FODC0005. The boolean goes to the caller's ReturnAction, whose variable
 * name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.DocAvailable;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the DocAvailable expression
 */

public class DocAvailableCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(
            CompilerService compiler,
            Expression expr,
            ReturnAction result) {

        DocAvailable exp = (DocAvailable) expr;
        int n = compiler.getUniqueNumber();

        String resultVar = "b" + n;
        String hrefVar;
        String itemVar = null;
        Expression hrefExp = exp.getArguments()[0];
        // Only a Literal supplies a compile-time value. Any other expression yields null here and
        // takes the runtime branch that compiles the argument to an item.
        Value hrefVal = (hrefExp instanceof Literal ? ((Literal)hrefExp).getValue() : null);
        if (hrefVal instanceof StringValue) {
            hrefVar = CompilerService.javaEscape(((StringValue)hrefVal).getStringValue());
        } else {
            itemVar = compiler.compileToItem(hrefExp);
            hrefVar = itemVar + ".getStringValue()";
        }
        // Starts as true, or false for an empty href, and is set to false if loading throws any exception.
        compiler.declare(boolean.class, resultVar, itemVar == null ? "true" : itemVar + " != null", false);
        compiler.emit("if (" + resultVar + ") try {");
        compiler.emit("DocumentFn.makeDoc(" + hrefVar + ", " +
                CompilerService.javaEscape(exp.getStaticBaseURI()) + ", "
                + compiler.getContextVariableName() + ", null);");
        compiler.emit("} catch (Exception e) {");

        // test whether a URISyntaxException was the cause
        compiler.emit("try {");
        // This parse is emitted only inside the catch for a failed makeDoc. An unparsable href is
        // therefore reported through emitDynamicError rather than just turning into false.
        compiler.emit("new URI(" + hrefVar + ");");
        compiler.emit("} catch (java.net.URISyntaxException e2) {");
        compiler.emitDynamicError("Invalid URI passed to doc-available()", "FODC0005");
        compiler.emit("}");

        // Marks the document as unavailable after the load attempt has thrown.
        compiler.emit(resultVar + " = false;");
        compiler.emit("}");
        compiler.emit(result.output(compiler, resultVar));

        return result.getVariableName();
    }


}
