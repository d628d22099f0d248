/*
 * Generates Java source for doc(). It declares a NodeInfo variable initialised by
 * DocumentFn.makeDoc with the href, the expression's static base URI and the current context
 * variable, and returns that variable's name. A string-literal href is inlined as an escaped Java
 * string; any other href is compiled to an item first, and its string value is used.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the doc() expression
 */

public class DocCompiler extends SingletonExpressionCompiler {

    public String compileToItem(
            CompilerService compiler,
            Expression expr) {

        Doc exp = (Doc) expr;
        int n = compiler.getUniqueNumber();

        String resultVar = "doc" + n;
        String arg0var = null;   // variable that holds argument[0] if required
        String hrefVar;
        Expression hrefExp = exp.getArguments()[0];
        Value hrefVal = (hrefExp instanceof Literal ? ((Literal)hrefExp).getValue() : null);
        boolean mayBeEmpty = Cardinality.allowsZero(hrefExp.getCardinality());
        if (hrefVal instanceof StringValue) {
            hrefVar = CompilerService.javaEscape(((StringValue)hrefVal).getStringValue());
        } else {
            arg0var = compiler.compileToItem(hrefExp);
            hrefVar = arg0var + ".getStringValue()";
        }
        String jexp = "DocumentFn.makeDoc(" + hrefVar + ", " +
                CompilerService.javaEscape(exp.getStaticBaseURI()) + ", "
                + compiler.getContextVariableName() + ", null)";
        // When the argument's cardinality allows an empty sequence, the generated code yields null
        // for a null item instead of calling makeDoc with it.
        if (mayBeEmpty) {
            jexp = "(" + arg0var + " == null ? null : " + jexp + ")";
        }
        compiler.declare(NodeInfo.class, resultVar, jexp, true);
        return resultVar;
    }


}
