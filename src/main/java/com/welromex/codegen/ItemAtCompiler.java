/*
 * Generates code for item-at(seq, n), yielding the item at 1-based position n or null. A literal
 * integer index is resolved at compile time: a non-positive value gives the Java literal null, and
 * a positive one takes the first item of a TailIterator starting at that position. A computed
 * index gets the same logic as a run-time conditional, with a whole-number check for non-integer
 * types and a null check when the index may be empty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Code generation for item-at() function
 */

public class ItemAtCompiler extends IntegratedFunctionCompiler {

    public String compile(CompilerService compiler, ExtensionFunctionCall expr, Expression[] arguments, String[] variables) {
        TypeHierarchy th = compiler.getTypeHierarchy();
        int n = compiler.getUniqueNumber();

        String baseVar = variables[0];
        String javaCode;

        Expression arg1 = arguments[1];

        if (arg1 instanceof Literal && ((Literal)arg1).getValue() instanceof IntegerValue) {
            long value;
            try {
                value = ((IntegerValue) ((Literal) arg1).getValue()).longValue();
            } catch (XPathException err) {
                throw new AssertionError(err);  // can't happen
            }
            String intVar = value + "";
            String resultVar = "itemAt" + n;
            // A literal index of zero or below returns the literal null, so the generated code
            // never reads the base iterator; e.g. item-at($s, 0) compiles to null.
            if (value <= 0) {
                return "null";
            } else {
                // A tail starting at position k makes next() return the k-th item; e.g. k = 3
                // gives the third item, or null if the sequence has fewer than three.
                javaCode = "TailIterator.make(" + baseVar + ", (int)"
                        + intVar + ").next()";
                compiler.declare(Item.class, resultVar, javaCode, true);
                return resultVar;
            }
        }

        String indexVar = variables[1];
        indexVar = compiler.cast(indexVar, NumericValue.class);

        String intVar;
        boolean indexIsInteger = th.isSubType(arg1.getItemType(th), BuiltInAtomicType.INTEGER);
        if (indexIsInteger) {
            intVar = indexVar + ".longValue()";
        } else {
            // A non-integer index such as 2.5 maps to 0 and so to null, while 3.0 maps to 3.
            intVar = "(" + indexVar + ".isWholeNumber() ? " + indexVar + ".longValue() : 0 )";
        }

        boolean indexExists = !Cardinality.allowsZero(arg1.getCardinality());

        String resultVar = "itemAt" + n;
        // A non-positive index yields null here too, matching the literal case, before
        // TailIterator is created.
        javaCode = "(" + intVar + "<=0 ? null : TailIterator.make(" + baseVar +
                    ", (int)" + intVar + ").next())";
        if (!indexExists) {
            // the index may be empty, so avoid evaluating the conversion code in that case
            javaCode = "(" + indexVar + "==null ? null : " + javaCode + ')';
        }
        compiler.declare(Item.class, resultVar, javaCode, true);
        return resultVar;
    }

}
