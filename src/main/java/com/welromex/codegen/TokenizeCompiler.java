package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Tokenize;
import net.sf.saxon.functions.regex.JRegularExpression;
import net.sf.saxon.functions.regex.RegularExpression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiles the fn:tokenize() function and its variants
 *
 */

public class TokenizeCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression to an Iterator, returning the iterator in a variable
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the name of the variable that holds the result
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        Tokenize exp = (Tokenize)expr;
        Expression[] args = exp.getArguments();

        // One number names both generated variables. For example, n = 4 gives regex4 and tok4.
        int n = compiler.getUniqueNumber();

        String argVar = compiler.compileToCharSequence(args[0]);
        String patternVar;

        // A regex compiled at compile time is reused through its translated Java form and flag
        // bits. No zero-length check is emitted on this path.
        if (exp.getCompiledRegularExpression() != null) {
            // just use the existing compiled expression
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
                // Without a third argument, the flags are an empty Java string literal in the
                // generated code.
                flagsVar = "\"\"";
            }
            patternVar = "regex" + n;
            compiler.declare(RegularExpression.class, patternVar,
                    "new JRegularExpression(" + regexVar + ",  RegularExpression.XPATH30, " +
                            "JRegularExpression.setFlags(" + flagsVar + "))", true);
            // check against zero-length string
            compiler.emit("if (" + patternVar + ".matches(\"\")) {");
            // This check runs before tokenize is called, so a pattern that matches the empty
            // string raises FORX0003 and no tokenizing happens.
            compiler.emitDynamicError("The regular expression in tokenize() must not be one that matches a zero-length string", "FORX0003");
            compiler.emit("}");

        }

        String resultVar = "tok" + n;

        // The pattern variable comes from either branch above, so this line must stay after the
        // if/else.
        compiler.declare(SequenceIterator.class, resultVar, patternVar + ".tokenize(" + argVar + ")", true);

        return resultVar;
    }

}
