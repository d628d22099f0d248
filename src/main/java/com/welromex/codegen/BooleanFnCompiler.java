package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BooleanFn;

/**
* Compile a call to fn:boolean() or fn:not()
*/

public class BooleanFnCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        BooleanFn exp = (BooleanFn)expr;
        int operator = exp.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        String varName = "b" + n;
        String argVar;
        // BooleanFn.BOOLEAN yields the argument's effective boolean value; any other opcode yields its
        // negation.
        if (operator == BooleanFn.BOOLEAN) {
            argVar = compiler.compileToEffectiveBooleanValue(exp.getArguments()[0],
                    new JavaDeclaration(boolean.class, varName));
            return "BooleanValue.get(" + argVar + ")";
        } else {
            argVar = compiler.compileToEffectiveBooleanValue(exp.getArguments()[0],
                    new JavaDeclaration(boolean.class, varName));
            return "BooleanValue.get(!" + argVar + ")";        
        }
    }

    /**
     * For BooleanFn.BOOLEAN the argument is compiled with the caller's result, and the variable or
     * expression it returns is the result. Otherwise it goes to a fresh variable first, so the
     * negation can be applied while copying.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, final ReturnAction result) {
        BooleanFn exp = (BooleanFn)expr;
        int operator = exp.getDetails().opcode;
        String argVar;
        if (operator == BooleanFn.BOOLEAN) {
            return compiler.compileToEffectiveBooleanValue(exp.getArguments()[0], result);
        } else {
            argVar = compiler.compileToEffectiveBooleanValue(exp.getArguments()[0],
                    new JavaDeclaration(boolean.class, "b" + compiler.getUniqueNumber()));
            compiler.emit(result.output(compiler, "!" + argVar));
            return result.getVariableName();
        }
    }
}
