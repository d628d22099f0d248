/*
 * Generates Java for the collation-aware substring functions, either as an effective boolean value
 * or as an item. Each argument becomes a Java String, with an empty sequence treated as the empty
 * string, decided from its static cardinality. compileToCharSequence reuses the item form for the
 * two functions that return strings.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.functions.EndsWith;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.functions.SubstringAfter;
import net.sf.saxon.functions.SubstringBefore;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles contains, starts-with, ends-with, substring-after and substring-before. Each takes two
 * strings and a collator used as a SubstringMatcher; a named collation is wrapped in a
 * RuleBasedSubstringMatcher.
 */
public class ContainsCompiler extends ToBooleanCompiler {

    /**
     * A Java expression giving the collator as a SubstringMatcher.
     */
    private static String substringMatcher(String collVar) {
        // Anything that is not already a SubstringMatcher must be a NamedCollation whose collation
        // is a java.text.RuleBasedCollator, or the generated casts fail at run time.
        return "(" + collVar + " instanceof SubstringMatcher ? (SubstringMatcher)" + collVar + " : new RuleBasedSubstringMatcher(" +
                "(java.text.RuleBasedCollator)((NamedCollation)" + collVar + ").getCollation()))";
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        CollatingFunction exp = (CollatingFunction)expr;
        int n = compiler.getUniqueNumber();
        String s0Var = "str0_" + n;
        String s1Var = "str1_" + n;

        // The collation is taken from argument index 2.
        String collVar = compiler.compileStringCollator(exp, 2);
        collVar = substringMatcher(collVar);
        String item0Var = compiler.compileToItem(exp.getArguments()[0]);
        int card0 = exp.getArguments()[0].getCardinality();
        // A statically empty argument becomes the constant "" with no evaluation of its item. One
        // that may be empty gets a run-time null test, and one that is never empty reads its
        // string value directly.
        if (card0 == StaticProperty.EMPTY) {
            compiler.declare(String.class, s0Var, "\"\"", true);
        } else if (Cardinality.allowsZero(card0)) {
            compiler.declare(String.class, s0Var, "(" + item0Var + " == null ? \"\" : " + item0Var + ".getStringValue())", true);
        } else {
            compiler.declare(String.class, s0Var, item0Var + ".getStringValue()", true);
        }
        String item1Var = compiler.compileToItem(exp.getArguments()[1]);
        int card1 = exp.getArguments()[1].getCardinality();
        if (card1 == StaticProperty.EMPTY) {
            compiler.declare(String.class, s1Var, "\"\"", true);
        } else if (Cardinality.allowsZero(card1)) {
            compiler.declare(String.class, s1Var, "(" + item1Var + " == null ? \"\" : " + item1Var + ".getStringValue())", true);
        } else {
            compiler.declare(String.class, s1Var, item1Var + ".getStringValue()", true);
        }

        if (exp instanceof Contains) {
            compiler.emit(result.output(compiler, collVar + ".contains(" + s0Var + ", " + s1Var + ")"));
        } else if (exp instanceof StartsWith) {
            compiler.emit(result.output(compiler, collVar + ".startsWith(" + s0Var + ", " + s1Var + ")"));
        } else if (exp instanceof EndsWith) {
            compiler.emit(result.output(compiler, collVar + ".endsWith(" + s0Var + ", " + s1Var + ")"));
        } else if (exp instanceof SubstringAfter) {
            // The effective boolean value of substring-after is true only when its result is
            // non-empty. For example, substring-after("a=b", "=") gives "b", so true, while
            // substring-after("a=", "=") gives "", so false.
            compiler.emit(result.output(compiler, "!" + collVar + ".substringAfter(" + s0Var + ", " + s1Var + ")" + ".equals(\"\")"));
        } else if (exp instanceof SubstringBefore) {
            compiler.emit(result.output(compiler, "!" + collVar + ".substringBefore(" + s0Var + ", " + s1Var + ")" + ".equals(\"\")"));
        } else {
            // Any other CollatingFunction subclass reaching this compiler fails compilation.
            throw new UnsupportedOperationException("Unknown substring comparison function");
        }
        return result.getVariableName();
    }

    public String compileToItem(CompilerService compiler, Expression expr) {

        // The Item variable is declared without a value and assigned in exactly one branch below:
        // a BooleanValue for the three test functions and a StringValue for the two substring
        // functions.
        String resultVar = "m" + compiler.getUniqueNumber();
        compiler.emit("Item " + resultVar + ";");

        CollatingFunction exp = (CollatingFunction)expr;
        int n = compiler.getUniqueNumber();
        String s0Var = "str0_" + n;
        String s1Var = "str1_" + n;

        String collVar = compiler.compileStringCollator(exp, 2);
        collVar = substringMatcher(collVar);
        String item0Var = compiler.compileToItem(exp.getArguments()[0]);
        int card0 = exp.getArguments()[0].getCardinality();
        // Here the item variable is replaced by the string expression itself, which then
        // initialises the string variable.
        if (card0 == StaticProperty.EMPTY) {
            item0Var = "\"\"";
        } else if (Cardinality.allowsZero(card0)) {
            item0Var = "(" + item0Var + " == null ? \"\" : " + item0Var + ".getStringValue())";
        } else {
            item0Var = item0Var + ".getStringValue()";
        }
        compiler.declare(String.class, s0Var, item0Var, true);

        String item1Var = compiler.compileToItem(exp.getArguments()[1]);
        int card1 = exp.getArguments()[1].getCardinality();
        if (card1 == StaticProperty.EMPTY) {
            item1Var = "\"\"";
        } else if (Cardinality.allowsZero(card1)) {
            item1Var = "(" + item1Var + " == null ? \"\" : " + item1Var + ".getStringValue())";
        } else {
            item1Var = item1Var + ".getStringValue()";
        }
        compiler.declare(String.class, s1Var, item1Var, true);

        if (exp instanceof Contains) {
            compiler.assign (resultVar,  "BooleanValue.get(" + collVar + ".contains(" + s0Var + ", " + s1Var + "))");
        } else if (exp instanceof StartsWith) {
            compiler.assign (resultVar,  "BooleanValue.get(" + collVar + ".startsWith(" + s0Var + ", " + s1Var + "))");
        } else if (exp instanceof EndsWith) {
            compiler.assign (resultVar,  "BooleanValue.get(" + collVar + ".endsWith(" + s0Var + ", " + s1Var + "))");
        } else if (exp instanceof SubstringAfter) {
            compiler.assign (resultVar,  "StringValue.makeStringValue(" + collVar + ".substringAfter(" + s0Var + ", " + s1Var + "))");
        } else if (exp instanceof SubstringBefore) {
            compiler.assign (resultVar,  "StringValue.makeStringValue(" + collVar + ".substringBefore(" + s0Var + ", " + s1Var + "))");
        } else {
            throw new UnsupportedOperationException("Unknown substring comparison function");
        }
        return resultVar;
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        CollatingFunction exp = (CollatingFunction)expr;

        // The substring functions produce strings, so their char sequence is the string value of
        // the item built by compileToItem.
        if (exp instanceof SubstringAfter) {
            String afterValue = compileToItem(compiler, expr);
            return afterValue + ".getStringValue()";
        } else if (exp instanceof SubstringBefore) {
            String beforeValue = compileToItem(compiler, expr);
            return beforeValue + ".getStringValue()";
        } else {
            // The boolean functions fall back to the superclass's char sequence handling.
            return super.compileToCharSequence(compiler, expr);
        }
    }

}
