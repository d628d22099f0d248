/*
 * Generates Java source for fn:number, declaring a DoubleValue variable and filling it by a
 * conversion chosen from the argument's static primitive type. An empty argument yields NaN
 * through a generated if/else whose else branch holds the conversion. Booleans become 1.0 or 0.0,
 * and numeric types are converted to xs:double. Strings and untyped values are parsed with the
 * configuration's string-to-double converter, and every other type goes through NumberFn.convert.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

/**
 * Code generator for fn:number
 */

public class NumberFnCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        NumberFn exp = (NumberFn)expr;
        Expression arg = exp.getArguments()[0];
        String invar = compiler.compileToItem(arg);
        String outvar = "nr" + compiler.getUniqueNumber();
        // Declared without a value because every branch below assigns it.
        compiler.declare(DoubleValue.class, outvar, null, false);
        boolean needCloser = false;

        if (Cardinality.allowsZero(arg.getCardinality())) {
            compiler.emit("if (" + invar + " == null) {");
            compiler.emit(outvar + " = DoubleValue.NaN;");
            compiler.emit("} else {");
            needCloser = true;
        }

        int type = arg.getItemType(compiler.getTypeHierarchy()).getPrimitiveType();
        if (type == StandardNames.XS_BOOLEAN) {
            compiler.emit(outvar + " = new DoubleValue(" + compiler.cast(invar, BooleanValue.class) + ".getBooleanValue() ? 1.0e0 : 0.0e0);");
        } else if (type == StandardNames.XS_NUMERIC ||
                              type == StandardNames.XS_INTEGER ||
                              type == StandardNames.XS_DECIMAL ||
                              type == StandardNames.XS_FLOAT) {
            compiler.emit(outvar + " = (DoubleValue)" +
                                  compiler.cast(invar, AtomicValue.class) +
                                  ".convert(BuiltInAtomicType.DOUBLE, " +
                                  compiler.getContextVariableName() + ");");
        } else if (type == StandardNames.XS_STRING || type == StandardNames.XS_UNTYPED_ATOMIC) {
            // If parsing throws NumberFormatException, the result is NaN rather than an error.
            compiler.emit("try {");
            // The name config, used here and in the fallback branch, must be in scope in the
            // generated code.
            compiler.emit(outvar + " = new DoubleValue(config.getConversionRules().getStringToDoubleConverter().stringToNumber(" +
                                  invar + ".getStringValueCS()));");
            compiler.emit("} catch (NumberFormatException e) {");
            compiler.emit(outvar + " = DoubleValue.NaN;");
            compiler.emit("}");
        } else {
            compiler.emit(outvar + " = NumberFn.convert(" + compiler.cast(invar, AtomicValue.class) + ", config);");
        }
        // Closes the else branch that was opened for a possibly empty argument.
        if (needCloser) {
            compiler.emit("}");
        }
        return outvar;
    }
}
