/*
 * Generates Java source for resolve-uri and returns an AnyURIValue variable that stays null for an
 * empty relative argument. The base comes from the static base URI when there is one argument,
 * from an inlined string literal, or from a runtime item. The absolute URI is computed inside a
 * generated try/catch so that URI syntax errors become FORG0002.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for a ResolveURI Expression
 */
public class ResolveURICompiler extends SingletonExpressionCompiler {

    /**
     * Generate code to compute the expression and return the result as an Item
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        ResolveURI exp = (ResolveURI)expr;
        Expression relativeUriArg = exp.getArguments()[0];
        int n = compiler.getUniqueNumber();
        String resultVar = "uri" + n;
        boolean conditional = false;
        // Declared up front so that every branch below, including the early return, assigns the
        // same variable.
        compiler.declare(AnyURIValue.class, resultVar, "null", false);

        int cardinality = relativeUriArg.getCardinality();
        // A statically empty argument needs only the null assignment, and the relative argument is
        // never compiled.
        if (cardinality == StaticProperty.EMPTY) {
            compiler.assign(resultVar, "null");
            return resultVar;
        }

        String relativeUriVar = compiler.compileToItem(relativeUriArg);
        // For a possibly empty argument, the calculation goes in an else branch, and conditional
        // records that one closing brace is owed at the end.
        if (Cardinality.allowsZero(cardinality)) {
            conditional = true;
            compiler.emit("if (" + relativeUriVar + " == null) {");
            compiler.assign(resultVar, "null");
            compiler.emit("} else {");
        }
        relativeUriVar = relativeUriVar + ".getStringValue()";

        String base;
        if (exp.getNumberOfArguments() == 1) {
            base = CompilerService.javaEscape(exp.getStaticBaseURI());
        } else {
            Expression baseArg = exp.getArguments()[1];
            // Only a string literal base is inlined as an escaped Java constant; any other literal
            // or expression is evaluated at run time.
            Value baseVal = (baseArg instanceof Literal ? ((Literal)baseArg).getValue() : null);
            if (baseVal instanceof StringValue) {
                base = CompilerService.javaEscape(((StringValue)baseVal).getStringValue());
            } else {
                String baseVar = compiler.compileToItem(baseArg);
                base = baseVar + ".getStringValue()";
            }
        }
        String calc = "new AnyURIValue(ResolveURI.makeAbsolute(" + relativeUriVar + ", " + base + ").toString())";
        compiler.emit("try {");
        compiler.assign(resultVar, calc);
        compiler.emit("} catch (java.net.URISyntaxException err) {");
        compiler.emitDynamicError("Base URI is invalid", "FORG0002");
        compiler.emit("}");
        if (conditional) {
            compiler.emit("}");
        }
        return resultVar;
    }

}
