/*
 * Generates Java for fn:string-join() in two forms. The item form reads the first two items of the
 * compiled input. No items gives the empty string, one item is returned as it is, and two or more
 * are appended to a buffer with the separator between them. The character-sequence form emits a
 * loop over the input through a LoopAction callback. It holds the first item's string until a
 * second item arrives, and only then switches to a FastStringBuffer. A string literal separator is
 * inlined as an escaped Java literal, while any other separator is evaluated on reaching the
 * second item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
  * Compiler for the fn:string-join() function
  *
  */


public class StringJoinCompiler extends SingletonExpressionCompiler {

    public StringJoinCompiler() {
    }

    /**
    * Return the value as an item
    */

    public String compileToItem(CompilerService compiler, Expression expr) {

        StringJoin exp = (StringJoin)expr;
        String inVar = compiler.compileToIterator(exp.getArguments()[0]);

        int n = compiler.getUniqueNumber();
        String outVar = "m" + n;
        String firstVar = "first" + n;
        String nextVar = "next" + n;
        String buffVar = "sb" + n;
        String sepVar = "sep" + n;

        // The result is declared without an initializer because each of the three emitted branches
        // assigns it.
        compiler.declare(Item.class, outVar, null, false);
        compiler.declare(Item.class, firstVar, inVar + ".next()", true);
        compiler.emit("if (" + firstVar + " == null) {");
        compiler.emit(outVar + " = StringValue.EMPTY_STRING;");
        compiler.emit("} else {");
        compiler.declare(Item.class, nextVar, inVar + ".next()", false);
        compiler.emit("if (" + nextVar + " == null) {");
        // A single item is returned without building a buffer, cast to StringValue.
        compiler.emit(outVar + " = (StringValue)" + firstVar + ";");
        compiler.emit("} else {");
        compiler.declare(FastStringBuffer.class, buffVar, "new FastStringBuffer(256)", true);
        compiler.emit(buffVar + ".append(" + firstVar + ".getStringValueCS());");

        Expression sepExp = exp.getArguments()[1];
        // A literal separator is read at compile time. For any other separator expression sepVal
        // stays null, and the separator is compiled as an item and converted to characters.
        Value sepVal = (sepExp instanceof Literal ? ((Literal)sepExp).getValue() : null);
        if (sepVal instanceof StringValue) {
            compiler.declare(CharSequence.class, sepVar, compiler.compileToCharSequence(sepExp), true);
        } else {
            String sepVarItem = compiler.compileToItem(sepExp);
            compiler.declare(CharSequence.class, sepVar, sepVarItem + ".getStringValueCS()", true);
        }
        // The separator code is emitted inside the two-or-more branch, so empty and single-item
        // inputs never evaluate it.
        compiler.emit(buffVar + ".append(" + sepVar + ");");
        compiler.emit(buffVar + ".append(" + nextVar + ".getStringValueCS());");

        // The loop ends at the first null from next(); for example, items a, b, c with separator
        // "-" hold a-b before the loop, and a-b-c when it breaks.
        compiler.emit("while (true) {");
        compiler.assign(nextVar, inVar + ".next()");
        compiler.emit("if (" + nextVar + " == null) {");
        compiler.assign(outVar, "new StringValue(" + buffVar + ".condense())");
        compiler.emit("break;");
        compiler.emit("} // end if");
        compiler.emit(buffVar + ".append(" + sepVar + ");");
        compiler.emit(buffVar + ".append(" + nextVar + ".getStringValueCS());");
        compiler.emit("} // end while");
        compiler.assign(outVar, "new StringValue(" + buffVar + ")");

        compiler.emit("} // end if");
        compiler.emit("} // end if");

        return outVar;

    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        StringJoin exp = (StringJoin)expr;

        String fixedSeparator = null;
        Expression sepExp = exp.getArguments()[1];
        Value sepVal = (sepExp instanceof Literal ? ((Literal)sepExp).getValue() : null);
        if (sepVal instanceof StringValue) {
            // The escaped text is pasted into the generated source as a Java string literal, so
            // sepVar below holds that literal instead of a variable name.
            fixedSeparator = CompilerService.javaEscape(((StringValue)sepVal).getStringValueCS());
        }

        boolean fixedSep = (fixedSeparator != null);

        int n = compiler.getUniqueNumber();
        String countVar = "j" + n;
        final String sepVar = (fixedSeparator == null ? "sep" + n : fixedSeparator);
        String resultVar = "str" + n;

        // countVar counts items seen, and resultVar starts as an empty string, so an empty input
        // returns "".
        compiler.declare(Integer.TYPE, countVar, "0", false);
        compiler.declare(CharSequence.class, resultVar, "\"\"", false);
        if (!fixedSep) {
            compiler.declare(CharSequence.class, sepVar, "null", false);
        }

       Expression arg = exp.getArguments()[0];
       // When the argument converts atomics to xs:string, the loop hands over CharSequence values
       // directly, so no getStringValueCS() call is appended to the item.
       final boolean unboxed = (arg instanceof AtomicSequenceConverter &&
                                ((AtomicSequenceConverter)arg).getRequiredPrimitiveType().equals(BuiltInAtomicType.STRING));

       LoopAction innerAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.emit(countVar + "++;");
                // The first item's characters are kept without copying, so a one-item input never
                // allocates a buffer.
                compiler.emit("if (" + countVar + " == 1) {");
                compiler.assign(resultVar, itemVar + (unboxed ? "" : ".getStringValueCS()"));
                compiler.emit("} else {");
                // On the second item, a non-literal separator is evaluated and the held string
                // moves into a new buffer. The FastStringBuffer casts that follow rely on this
                // switch having happened at count 2.
                compiler.emit("if (" + countVar + " == 2) {");
                if (!fixedSep) {
                    String s = compiler.compileToCharSequence(exp.getArguments()[1]);
                    compiler.assign(sepVar, s);
                }
                compiler.assign(resultVar, "new FastStringBuffer(" + resultVar + ")");
                compiler.emit("}");
                compiler.emit("((FastStringBuffer)" + resultVar + ").append(" + sepVar + ");");
                compiler.emit("((FastStringBuffer)" + resultVar + ").append(" + itemVar + (unboxed ? "" : ".getStringValueCS()") + ");");
                compiler.emit("}");
            }
        };

        // The loop form depends on whether items arrive as unboxed character sequences or as Saxon
        // items.
        if (unboxed) {
            AtomicSequenceConverterCompiler.compileAsCharSequenceLoop(compiler, (AtomicSequenceConverter)arg, innerAction);
        } else {
            compiler.compileAsLoop(arg, innerAction);
        }
        return resultVar;
   }

}
