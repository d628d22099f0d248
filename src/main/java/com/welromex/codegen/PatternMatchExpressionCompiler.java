package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.pattern.Pattern;

/**
 * Compiler for computing the effective boolean value of a pattern match expression
 */
public class PatternMatchExpressionCompiler extends ToBooleanCompiler {

    /**
     * The result starts as true, and the pattern code assigns false on any failed test; it is
     * then handed on through the caller's action. The context item must be a node, since it is
     * cast to NodeInfo without a check.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        PatternMatchExpression exp = (PatternMatchExpression) expr;
        int num = compiler.getUniqueNumber();
        String booleanVar = "b" + num;
        compiler.declare(boolean.class, booleanVar, "true", false);

        String nodeVar = "node" + num;

        compiler.emit("NodeInfo " + nodeVar + " = " +
                "(NodeInfo)" + compiler.getContextItemVariableName() + ";");

        Pattern pat = exp.getPattern();
        PatternCompiler.compileToEffectiveBooleanValue(compiler, nodeVar, pat, booleanVar);
        compiler.emit(result.output(compiler, booleanVar));
        return result.getVariableName();
    }

}
