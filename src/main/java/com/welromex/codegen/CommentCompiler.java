/*
 * Generates Java that writes a comment node to the current outputter, taking its text from a
 * literal or from an expression evaluated at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.Comment;

public class CommentCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        Comment exp = (Comment)expr;
        int n = compiler.getUniqueNumber();
        Expression contentExp = exp.getContentExpression();
        String contentVar;
        // A literal is embedded directly as an escaped Java string and is not checked here.
        if (contentExp instanceof StringLiteral) {
            contentVar = CompilerService.javaEscape(((StringLiteral)contentExp).getStringValue());
        } else {
            String contentItemVar = compiler.compileToItem(contentExp);
            contentVar = "commentContent" + n;
            compiler.declare(String.class, contentVar, contentItemVar + ".getStringValue()", false);

            // Only run-time content is checked: text that contains "--" or ends in "-" raises
            // XQDY0072, so "a--b" and "ab-" fail while "a-b" passes.
            compiler.emit("if (" + contentVar + ".indexOf(\"--\") >= 0 || (" +
                    contentVar + ".length() > 0 && " + contentVar + ".charAt(" + contentVar + ".length()-1) == '-')) {");
            compiler.emitDynamicError("Invalid characters in content of comment", "XQDY0072");
            compiler.emit("}");
        }
        final String outVar = compiler.getOutputterVariableName();
        compiler.emitComment("create comment");
        compiler.emit(outVar + ".comment(" + contentVar + ", 0, 0);");
    }

}
