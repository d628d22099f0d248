/*
 * Emits Java source that writes the string value of a value-of instruction's content as character
 * data to the outputter variable, tagged with the instruction's location id. The form of the
 * content expression selects one of three shapes of emitted code. A string literal is escaped and
 * inlined. Content that may be empty is compiled to an item and guarded by a null test. Content
 * known to be non-empty is written without a guard.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Generate Java code to implement an xsl:value-of instruction. Pushed items are marked with the location
 * id, and are placed as character data on the normal output stream.
 */

public class ValueOfCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        ValueOf exp = (ValueOf)expr;
        Expression select = exp.getContentExpression();
        Value selectVal = (select instanceof Literal ? ((Literal)select).getValue() : null);
        // Only a literal StringValue takes this path; a literal of any other type falls through to
        // the cardinality tests below.
        if (selectVal instanceof StringValue) {
            String val = CompilerService.javaEscape(((StringValue)selectVal).getStringValueCS());
            compiler.emit( compiler.getOutputterVariableName() +
                    ".characters(" + val + ", "  + exp.getLocationId() + ", 0);");
        } else if (Cardinality.allowsZero(select.getCardinality())) {
            String item = compiler.compileToItem(select);
            // When the compiled item is the text null, no code is emitted at all, so the
            // instruction writes nothing.
            if (!"null".equals(item)) {
                compiler.emit("if (" + item + " != null) {");
                compiler.emit( compiler.getOutputterVariableName() +
                        ".characters(" +  item + ".getStringValueCS(), " + exp.getLocationId() + ", 0);");
                compiler.emit("}");
            }
        } else {
            String item = compiler.compileToItem(select);
            compiler.emit( compiler.getOutputterVariableName() +
                    ".characters(" +  item + ".getStringValueCS(), " + exp.getLocationId() + ", 0);");
        }

    }
}
