/*
 * Generates Java code for the URI escaping functions, choosing the escaping call from the
 * function's opcode. The argument is compiled to a character sequence. When the argument may be
 * empty, the result variable is declared first and filled in an if/else, so a null argument gives
 * the empty string. compileToItem wraps the same result in a StringValue.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.value.Cardinality;

/**
 *  Compiler for the URI escaping functions
 */

public class EscapeURICompiler extends SingletonExpressionCompiler {

    public EscapeURICompiler() {
    }


    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        EscapeURI exp = (EscapeURI) expr;
        Expression[] operands = exp.getArguments();
        int operation = exp.getDetails().opcode;

        int n = compiler.getUniqueNumber();
        String resultVar = "esc" + n;
        boolean conditional = false;

        String argVar = compiler.compileToCharSequence(operands[0]);

        // In this case the result variable is declared without a value and assigned in both
        // branches. The else branch opened here is closed only after the escaping expression has
        // been assigned.
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            compiler.declare(CharSequence.class, resultVar, null, false);
            compiler.emit("if (" + argVar + " == null) {");
            compiler.emit(resultVar + " = \"\";");
            compiler.emit("} else {");
        }

        String valueExpression = null;
        switch (operation) {
            case EscapeURI.ENCODE_FOR_URI:
                // percent-encode everything except unreserved characters
                valueExpression = "EscapeURI.escape(" + argVar + ", \"-_.~\")";
                break;
            case EscapeURI.IRI_TO_URI:
                valueExpression = "EscapeURI.iriToUri(" + argVar + ")";
                break;
            case EscapeURI.HTML_URI:
                valueExpression = "HTMLURIEscaper.escapeURL(" + argVar + ", false)";
                break;
            default:
                break;
        }

        // Both paths leave resultVar holding the escaped text, so callers get one variable name
        // either way.
        if (conditional) {
            compiler.assign(resultVar, valueExpression);
            compiler.emit("}");
        } else {
            compiler.declare(CharSequence.class, resultVar, valueExpression, true);
        }
        return resultVar;

    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        String csVar = compileToCharSequence(compiler, expr);
        // An empty argument yields a StringValue of the empty string, because the conditional
        // branch assigns "" rather than null.
        return "new StringValue(" + csVar + ")";
    }

}
