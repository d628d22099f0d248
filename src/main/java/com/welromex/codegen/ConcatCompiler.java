/*
 * Compiles concat by appending each argument's character sequence to one generated
 * FastStringBuffer, which serves directly as the string result or wrapped in a StringValue as an
 * item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.tree.util.FastStringBuffer;

public class ConcatCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        return "new StringValue(" +
                compileToCharSequence(compiler, expr) +
                ")";
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        Concat exp = (Concat)expr;
        int n = compiler.getUniqueNumber();
        String buffVar = "sb" + n;
        // Initial capacity is 20 characters per argument; for example, three arguments give a
        // buffer of 60.
        int estimate = 20 * exp.getNumberOfArguments();
        compiler.declare(FastStringBuffer.class, buffVar, "new FastStringBuffer(" + estimate + ")", true);
        for (int i=0; i<exp.getNumberOfArguments(); i++) {
            Expression arg = exp.getArguments()[i];
            String cs = compiler.compileToCharSequence(arg);
            // An argument compiled to the literal null contributes nothing, so no append is
            // emitted for it.
            if (!"null".equals(cs)) {
                compiler.emit(buffVar + ".append(" + cs + ");");
            }
        }
        return buffVar;
    }

}
