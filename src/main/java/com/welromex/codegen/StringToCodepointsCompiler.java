/*
 * Generates Java for fn:string-to-codepoints(): the argument is compiled to an item, and the
 * result variable holds the iterator from iterateCharacters(), or the empty iterator when the item
 * is null.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringToCodepoints;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;

/**
  * Compiler for the string-to-codepoints() function
  *
  */


public class StringToCodepointsCompiler extends SequenceExpressionCompiler {

    public StringToCodepointsCompiler() {
    }

    /**
    * Return the value as an iterator
    */

    public String compileToIterator(CompilerService compiler, Expression expr) {

        StringToCodepoints exp = (StringToCodepoints)expr;
        String invar = compiler.compileToItem(exp.getArguments()[0]);

        int n = compiler.getUniqueNumber();
        String resultVar = "codes" + n;

        // The null test is emitted whatever the argument's static cardinality, and the StringValue
        // cast appears only in the non-null branch.
        compiler.declare(SequenceIterator.class, resultVar, "(" + invar + "==null ? EmptyIterator.getInstance() : " +
                        compiler.cast(invar, StringValue.class) + ".iterateCharacters())", true);
        return resultVar;
    }


}
