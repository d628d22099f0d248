package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Subsequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.Value;

/**
  * Compiler for the fn:subsequence function
  *
  */


public class SubsequenceCompiler extends SequenceExpressionCompiler {

    public SubsequenceCompiler() {
    }

    /**
    * Return the value as an iterator
    */

    public String compileToIterator(CompilerService compiler, Expression expr) {

        Subsequence exp = (Subsequence)expr;

        Expression[] arguments = exp.getArguments();

        Expression base = arguments[0];
        String baseVar = compiler.compileToIterator(base);

        int n = compiler.getUniqueNumber();
        String resultVar = "subseq" + n;



        // The two-argument form has no length, so it takes everything from the start position on.
        if (exp.getNumberOfArguments() == 2) {
            String startExp = compileArgument(arguments[1], compiler);
            compiler.declare(SequenceIterator.class, resultVar, "TailIterator.make(" + baseVar + ", (int)Math.min(" + startExp + ", Integer.MAX_VALUE))", true);
        } else {
            String startExp = compileArgument(arguments[1], compiler);
            String lengthExp = compileArgument(arguments[2], compiler);
            // The end position is inclusive: start + length - 1. For example, start 3 with length
            // 2 selects items 3 and 4.
            compiler.declare(SequenceIterator.class, resultVar,
                    "SubsequenceIterator.make(" + baseVar + ", (int)Math.min(" + startExp + ", Integer.MAX_VALUE), (int)Math.min((double)" +
                    startExp + " + " + lengthExp + " - 1, Integer.MAX_VALUE))",
                    true);
        }
        return resultVar;

    }

    /**
     * An integer literal is inlined as a Java long literal, another numeric literal is rounded now, and a
     * non-literal is rounded at run time unless it is typed as xs:integer. A rounded value is a
     * double at run time and is capped at Long.MAX_VALUE now, so an infinite value stays in range.
     */
    private String compileArgument(Expression arg, CompilerService compiler) {
        String argExp;
        Value argVal = (arg instanceof Literal ? ((Literal)arg).getValue() : null);
        if (argVal instanceof Int64Value) {
            argExp = ((Int64Value)argVal).getStringValue() + "L";
        } else if (argVal instanceof NumericValue) {
            argExp = Math.round(((NumericValue)argVal).round(0).getDoubleValue()) + "L";
        } else {
            TypeHierarchy th = compiler.getTypeHierarchy();
            if (th.isSubType(arg.getItemType(th), BuiltInAtomicType.INTEGER)) {
                argExp = compiler.cast(compiler.compileToItem(arg), NumericValue.class) + ".longValue()";
            } else {
                argExp = compiler.cast(compiler.compileToItem(arg), NumericValue.class) + ".round(0).getDoubleValue()";
            }
        }
        return argExp;
    }

}
