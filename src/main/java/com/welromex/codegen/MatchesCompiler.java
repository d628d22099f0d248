/*
 * Generates Java source that evaluates fn:matches as a boolean and writes it through the supplied
 * ReturnAction. When the expression holds a regular expression compiled in advance, its translated
 * Java pattern and flag bits go to the compiler service. Otherwise the generated code builds a
 * JRegularExpression at run time from the pattern and flag arguments.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.functions.regex.JRegularExpression;
import net.sf.saxon.functions.regex.RegularExpression;

/**
 * Compiler for the fn:matches function
 */

public class MatchesCompiler extends ToBooleanCompiler {
    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        Matches exp = (Matches)expr;
        Expression[] args = exp.getArguments();
        int n = compiler.getUniqueNumber();
        String argVar = compiler.compileToCharSequence(args[0]);
        String patternVar;
        // A compiled regex is present only when the pattern could be fixed ahead of time, and the
        // cast assumes it is the JRegularExpression implementation.
        if (exp.getCompiledRegularExpression() != null) {
            JRegularExpression jregex = (JRegularExpression)exp.getCompiledRegularExpression();
            String translated = jregex.getJavaRegularExpression();
            int flagBits = jregex.getFlagBits();
            patternVar = compiler.compileRegularExpression(translated, flagBits);
        } else {
            String regexVar = compiler.compileToCharSequence(args[1]);
            String flagsVar;
            if (exp.getNumberOfArguments() == 3) {
                flagsVar = compiler.compileToCharSequence(args[2]);
            } else {
                // With only two arguments, the flags become a Java empty string literal, so
                // setFlags receives no flags.
                flagsVar = "\"\"";
            }
            patternVar = "regex" + n;
            compiler.declare(RegularExpression.class, patternVar, "new JRegularExpression(" + regexVar +
                                 ", RegularExpression.XPATH30, JRegularExpression.setFlags(" + flagsVar + "))", true);
        }
        // result.output turns the boolean expression into the statement the ReturnAction needs,
        // and the variable it writes is the name returned.
        compiler.emit(result.output(compiler, patternVar + ".containsMatch(" + argVar + ")"));
        return result.getVariableName();
    }
}
