/*
 * Compiles calls to the case-forcing functions into Java that maps the argument's string value to
 * upper or lower case. One form yields a Java String, and the other wraps the same result in a
 * StringValue. Both compile the argument as a single item and, when its cardinality allows empty,
 * emit a null test that gives the empty string. getValueExpression supplies the case mapping that
 * both forms share.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ForceCase;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public class ForceCaseCompiler extends SingletonExpressionCompiler {

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        ForceCase fup = (ForceCase)expr;
        Expression[] args = fup.getArguments();
        int operator = fup.getDetails().opcode;
        final int n = compiler.getUniqueNumber();
        // The result name joins a Java-safe form of the function name with a unique number, so
        // repeated calls in one generated method do not clash.
        final String resultVar = compiler.makeValidJavaName(fup.getDetails().name) + n;
        boolean isOptional = false;
        String var1 = compiler.compileToItem(args[0]);
        if (Cardinality.allowsZero(args[0].getCardinality())) {
            isOptional = true;
            // It is declared without a value and is not final, so each branch of the emitted
            // if/else can assign it.
            compiler.declare(String.class, resultVar, null, false);
            compiler.emit("if (" + var1 + " == null) {");
            compiler.emit(resultVar + " = \"\";");
            compiler.emit("} else {");
        }
        final String valueExpr = getValueExpression(operator, var1);
        if (isOptional) {
            // The assignment sits inside the else opened above, so a null argument gives "" and
            // never reaches getStringValue.
            compiler.assign(resultVar, valueExpr);
            compiler.emit("}");
        } else {
            compiler.declare(String.class, resultVar, valueExpr, true);
        }

        return resultVar;
    }

    /**
     * Both opcodes map the case with Locale.ROOT, whatever the default locale; any other
     * opcode fails during compilation, not at run time.
     */
    private String getValueExpression(int operator, String var1) {
        String valueExpr;
        switch (operator) {
            case ForceCase.UPPERCASE:
                valueExpr = var1 + ".getStringValue().toUpperCase(Locale.ROOT)";
                break;
            case ForceCase.LOWERCASE:
                valueExpr = var1 + ".getStringValue().toLowerCase(Locale.ROOT)";
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized case operator " + operator);

        }
        return valueExpr;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        ForceCase fup = (ForceCase)expr;
        Expression[] args = fup.getArguments();
        int operator = fup.getDetails().opcode;
        final int n = compiler.getUniqueNumber();
        final String resultVar = compiler.makeValidJavaName(fup.getDetails().name) + n;
        boolean isOptional = false;
        String var1 = compiler.compileToItem(args[0]);
        if (Cardinality.allowsZero(args[0].getCardinality())) {
            isOptional = true;
            compiler.declare(StringValue.class, resultVar, null, false);
            compiler.emit("if (" + var1 + " == null) {");
            // An empty argument yields the shared empty StringValue instead of building a new one.
            compiler.emit(resultVar + " = StringValue.EMPTY_STRING;");
            compiler.emit("} else {");
        }
        // This is the same case-mapping expression as in compileToCharSequence, wrapped to produce
        // a StringValue item.
        final String valueExpr = "StringValue.makeStringValue(" + getValueExpression(operator, var1) + ")";
        if (isOptional) {
            compiler.assign(resultVar, valueExpr);
            compiler.emit("}");
        } else {
            compiler.declare(StringValue.class, resultVar, valueExpr, true);
        }

        return resultVar;
    }


}
