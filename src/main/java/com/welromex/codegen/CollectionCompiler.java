/*
 * Generates Java that obtains a collection's items at run time. The URI argument becomes a Java
 * String expression, which is passed with the static base URI and the context to the resolver from
 * config.getCollectionURIResolver(). The resolver's iterator then goes through
 * Collection.getResolverResults to give the returned sequence.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class CollectionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Collection exp = (Collection)expr;

        int n = compiler.getUniqueNumber();
        String resultVar = "collection" + n;
        String hrefVar;

        // With no argument, the href passed to the resolver is null.
        if (exp.getNumberOfArguments() == 0) {
            hrefVar = "null";
        } else if (exp.getArguments()[0] instanceof StringLiteral) {
            // A literal URI is embedded as an escaped Java string constant. Any other argument is
            // evaluated at run time and converted to a String, or to null when it is empty.
            hrefVar = CompilerService.javaEscape(((StringLiteral)exp.getArguments()[0]).getStringValue());
        } else {
            String itemVar = compiler.compileToItem(exp.getArguments()[0]);
            hrefVar = "(" + itemVar + " == null ? null : " + compiler.cast(itemVar, Item.class) + ".getStringValue())";
        }

        String baseURI = exp.getStaticBaseURI();
        String iterVar = "iter" + n;
        // The resolver iterator must be declared first because the result declaration refers to it
        // by name.
        compiler.declare(SequenceIterator.class, iterVar, "config.getCollectionURIResolver()" +
                ".resolve(" + hrefVar + ", " + CompilerService.javaEscape(baseURI) + ", " +
                compiler.getContextVariableName() + ")", true);
        compiler.declare(SequenceIterator.class, resultVar, "net.sf.saxon.functions.Collection.getResolverResults(" +
                iterVar + ", " + CompilerService.javaEscape(baseURI) + ", " +
                compiler.getContextVariableName() + ", null)", true);

        return resultVar;

    }

}
