/*
 * Generates Java that writes a processing instruction to the current outputter. Name and content
 * are each resolved at compile time when they are string literals, escaped straight into the
 * source. Otherwise generated code evaluates, checks and trims them at run time before the single
 * processingInstruction call.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.ProcessingInstruction;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

public class ProcessingInstructionCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        ProcessingInstruction exp = (ProcessingInstruction)expr;
        int num = compiler.getUniqueNumber();

        Expression nameExp = exp.getNameExpression();
        Value nameVal = (nameExp instanceof Literal ? ((Literal)nameExp).getValue() : null);
        String nameVar;
        // A literal name is trimmed and escaped now, and no run-time name checks are emitted for
        // it.
        if (nameVal instanceof StringValue) {
            nameVar = compiler.javaEscape(
                Whitespace.trim(((StringValue)nameVal).getStringValueCS()));
        } else {
            String nameItemVar = compiler.compileToItem(nameExp);
            nameVar = "pitarget" + num;
            compiler.declare(String.class, nameVar,
                "Whitespace.trim(" + nameItemVar + ".getStringValueCS()).toString()", true);

            // The run-time checks raise XQDY0041 for a name that is not an NCName or that equals
            // "xml" in any case, such as "XML".
            compiler.emit("if (!getConfiguration().getNameChecker().isValidNCName(" + nameVar + ")) {");
            compiler.emitDynamicError("Invalid processing instruction name", "XQDY0041");
            compiler.emit("}");
            compiler.emit("if (" + nameVar + ".equalsIgnoreCase(\"xml\")) {");
            compiler.emitDynamicError("Processing instruction cannot be named 'xml' in upper or lower case", "XQDY0041");
            compiler.emit("}");

        }

        Expression contentExp = exp.getContentExpression();
        Value contentVal = (contentExp instanceof Literal ? ((Literal)contentExp).getValue() : null);
        String contentVar;
        if (contentVal instanceof StringValue) {
            contentVar = compiler.javaEscape(Whitespace.removeLeadingWhitespace(
                    ((StringValue)contentVal).getStringValueCS()));
        } else {
            String contentItemVar = compiler.compileToItem(contentExp);
            contentVar = "piContent" + num;
            // Declared non-final because it is reassigned after the whitespace step below.
            compiler.declare(String.class, contentVar, contentItemVar + ".getStringValue()", false);
            // The "?>" check runs on the raw string; afterwards only leading whitespace is
            // removed, so "  a b " becomes "a b ".
            compiler.emit("if (" + contentVar + ".indexOf(\"?>\") >= 0) {");
            compiler.emitDynamicError("Invalid characters (?>) in processing instruction", "XQDY0026");
            compiler.emit("}");
            compiler.emit(contentVar + " = Whitespace.removeLeadingWhitespace(" + contentVar + ").toString();");
        }

        String outVar = compiler.getOutputterVariableName();
        compiler.emitComment("create processing instruction");
        // The trailing arguments pass zero for both location and properties.
        compiler.emit(outVar + ".processingInstruction(" + nameVar + ", " +
                contentVar + ", 0, 0);");
    }
}
