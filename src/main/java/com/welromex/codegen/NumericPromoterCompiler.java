/*
 * Generates Java source that promotes numeric values to xs:double for PromoteToDouble, or to
 * xs:float otherwise. It does this in three forms: a lazily mapped iterator, a single item, and a
 * loop body. Each form writes the same test through compileNumericPromotion. Numeric and untyped
 * atomic values are converted to the required type, and anything else raises dynamic error
 * XPTY0004. The forms differ only in what receives the converted value: a return statement, an
 * assignment, or a variable handed to the caller's loop action.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NumericPromoter;
import net.sf.saxon.expr.PromoteToDouble;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;

public class NumericPromoterCompiler extends SequenceExpressionCompiler {

    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {
        NumericPromoter exp = (NumericPromoter)expr;
        boolean toDouble = exp instanceof PromoteToDouble;
        String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String mf = "mf" + n;
        String resultVar = "s" + n;
        // The anonymous ItemMappingFunction gets its mapItem body from compileNumericPromotion,
        // and ItemMappingIterator applies it to each item of the base sequence.
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // numeric promotion ");
        compiler.emit("public Item mapItem(Item item) throws XPathException {");
        // Passing "return" makes the promotion return the converted value. The required type code
        // is xs:double for PromoteToDouble, else xs:float.
        compileNumericPromotion(compiler, "item", "return", (toDouble ? StandardNames.XS_DOUBLE : StandardNames.XS_FLOAT));
        compiler.emit("}");
        compiler.emit("};");
        compiler.emit("SequenceIterator " + resultVar + " = new ItemMappingIterator(" + sequenceVar + ", " + mf + ");");
        return resultVar;
    }

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        NumericPromoter exp = (NumericPromoter)expr;
        boolean toDouble = exp instanceof PromoteToDouble;
        int n = compiler.getUniqueNumber();
        String num = "num" + n;
        String var = compiler.compileToItem(exp.getBaseExpression());
        // Initialised to null, which stays the result for an empty value and keeps the variable
        // definitely assigned on the error branch of the generated code.
        compiler.declare(Item.class, num, "null", false);
        compiler.emit("if (" + var + " != null) {");
        compileNumericPromotion(compiler, var, num + " = ", (toDouble ? StandardNames.XS_DOUBLE : StandardNames.XS_FLOAT));
        compiler.emit("}");
        return num;
    }

    @Override
    public void compileAsLoop(final CompilerService compiler, Expression expr, final LoopAction action) {
        NumericPromoter exp = (NumericPromoter)expr;
        boolean toDouble = exp instanceof PromoteToDouble;
        final int req = (toDouble ? StandardNames.XS_DOUBLE : StandardNames.XS_FLOAT);
        final int n = compiler.getUniqueNumber();
        final String outVar = "num" + n;
        // The wrapping action converts each item into outVar and then runs the caller's action on
        // outVar instead of the original item variable, so the caller sees only promoted values.
        LoopAction convertAction = new LoopAction() {
            @Override
            public void compileAction(CompilerService compiler, String itemVar) {
                compileNumericPromotion(compiler, itemVar, outVar + " = ", req);
                action.compileAction(compiler, outVar);
            }
        };
        // Declared once before the loop and reassigned for each item inside it.
        compiler.emit("Item " + outVar + " = null;");
        compiler.compileAsLoop(exp.getBaseExpression(), convertAction);

    }

    /**
     * outVar is a Java text prefix, not a variable name. With "return" the emitted line reads
     * return((AtomicValue)item).convert(...); and with "num5 = " it becomes an assignment. The
     * extra return null after the error call is written only in the return form.
     */
    private void compileNumericPromotion(CompilerService compiler, String inVar, String outVar, int requiredType) {
        compiler.emit("if ((AtomicValue)" + inVar + " instanceof NumericValue || (AtomicValue)" + inVar + " instanceof UntypedAtomicValue) {");
        compiler.emit(outVar + "((AtomicValue)" + inVar + ")." +
                              "convert(" + compiler.compileItemType((AtomicType) BuiltInType.getSchemaType(requiredType)) +
                              ", " + compiler.getContextVariableName() + ");");
        compiler.emit("} else {");
        compiler.emitDynamicError("Cannot promote non-numeric value", "XPTY0004");
        if(outVar.equals("return")) {
            compiler.emit("return null;");
        }
        compiler.emit("}");
    }
}
