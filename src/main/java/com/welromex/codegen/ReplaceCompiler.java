/*
 * Generates Java source for the replace function and returns the name of a StringValue variable.
 * The input and replacement strings are compiled as character sequences. The pattern is either
 * reused from a regex compiled when the query was compiled, or built at run time from the regex
 * and flags arguments. Generated checks run before the replacement is applied.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Replace;
import net.sf.saxon.functions.regex.JRegularExpression;
import net.sf.saxon.functions.regex.RegularExpression;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for a Replace Expression
 */
public class ReplaceCompiler extends SingletonExpressionCompiler {

    /**
     * Generate code to compute the expression and return the result as an Item
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        Replace exp = (Replace)expr;
        Expression[] args = exp.getArguments();
        int n = compiler.getUniqueNumber();

        String argVar = compiler.compileToCharSequence(args[0]);
        String repVar = compiler.compileToCharSequence(args[2]);
        String patternVar;
        // When the regex was fixed at compile time, its translated Java form and flag bits are
        // reused, and no runtime zero-length check is emitted on this path.
        if (exp.getCompiledRegularExpression() != null) {
            JRegularExpression jregex = (JRegularExpression)exp.getCompiledRegularExpression();
            String translated = jregex.getJavaRegularExpression();
            int flagBits = jregex.getFlagBits();
            patternVar = compiler.compileRegularExpression(translated, flagBits);
        } else {
            String regexVar = compiler.compileToCharSequence(args[1]);
            String flagsVar;
            if (exp.getNumberOfArguments() == 4) {
                flagsVar = compiler.compileToCharSequence(args[3]);
            } else {
                // With three arguments, the generated code passes an empty string literal as the
                // flags.
                flagsVar = "\"\"";
            }
            patternVar = "regex" + n;
            compiler.declare(RegularExpression.class, patternVar,
                "new JRegularExpression(" + regexVar + ", RegularExpression.XPATH30, " +
                "JRegularExpression.setFlags(" + flagsVar + "))", true);
            compiler.emit("if (" + patternVar + ".matches(\"\")) {");
            compiler.emitDynamicError("The regular expression in replace() must not be one that matches a zero-length string",
                    "FORX0003");
            compiler.emit("}");
        }

        String msgVar = "msg" + n;
        // Replace.checkReplacement yields a message when the replacement string is invalid; a
        // non-null message raises FORX0004 with the current context variable.
        compiler.declare(String.class, msgVar, "Replace.checkReplacement(" + repVar + ")", true);
        compiler.emit("if (" + msgVar + " != null ) {");
        compiler.emit("dynamicError(" + msgVar + ", \"FORX0004\", " + compiler.getContextVariableName() + ");");
        compiler.emit("}");

        String resultVar = "rep" + n;
        compiler.declare(StringValue.class, resultVar, "StringValue.makeStringValue(" +
                patternVar + ".replace(" + argVar + ", " + repVar + "))", true);

        return resultVar;
    }

}
