/*
 * Generates code that converts each item of an atomic sequence to a required primitive type, in
 * one of three forms. The first is an iterator built from an anonymous ItemMappingFunction. The
 * second is a loop that passes each converted item to the caller's action. The third is a loop
 * that passes each item's string value. In the loop forms the caller's action is wrapped and the
 * base expression's own loop is generated with that wrapper as its body.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;

/**
 * An AtomicSequenceConverterCompiler compiles an expression that converts a sequence of atomic values to the required primitive
 * type. The conversion is achieved by mapping the function convert() across the
 * base sequence.
 */

public class AtomicSequenceConverterCompiler extends SequenceExpressionCompiler {

    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {

        AtomicSequenceConverter exp = (AtomicSequenceConverter)expr;
        String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());
        AtomicType requiredType = exp.getRequiredPrimitiveType();

        int n = compiler.getUniqueNumber();
        String mf = "mf" + n;
        String resultVar = "s" + n;

        // The generated anonymous class converts one item against the dynamic context; the
        // ItemMappingIterator below applies it to each item as the result sequence is read.
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // convert atomic sequence");
        compiler.emit("public Item mapItem(Item item) throws XPathException {");
        compiler.emit("return ((AtomicValue)item).convert(" + compiler.compileItemType(requiredType)
                                        + ", " + compiler.getContextVariableName()+ ");");
        compiler.emit("} // end of method mapItem");
        compiler.emit("}; // end of inner class");
        compiler.emit("SequenceIterator " + resultVar + " = new ItemMappingIterator(" + sequenceVar + ", " + mf + ");");
        return resultVar;
    }
	
    @Override
    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {

        AtomicSequenceConverter exp = (AtomicSequenceConverter)expr;
        final int n = compiler.getUniqueNumber();
        final AtomicType requiredType = exp.getRequiredPrimitiveType();
        final String convertedVar = "converted" + n;

        // Wraps the caller's action so that the base loop hands it the converted variable instead
        // of the raw item; the declaration sits inside the generated loop body, so each iteration
        // gets a fresh value.
        LoopAction outerAction = new LoopAction() {

                @Override
                public void compileAction(CompilerService compiler, String itemVar) {
                    // The conversion uses the dynamic context, so any conversion failure happens
                    // at run time for the item being processed.
                    compiler.declare(AtomicValue.class, convertedVar,
                            "((AtomicValue)" + itemVar + ").convert(" +
                             compiler.compileItemType(requiredType) + ", " + compiler.getContextVariableName() + ")", true);
                    action.compileAction(compiler, convertedVar);
                }
            };


        compiler.compileAsLoop(exp.getBaseExpression(), outerAction);
    }

    /**
     * Does no type conversion and passes each item's string value as a CharSequence to the
     * caller's action; the base expression of the given converter is looped over directly.
     */
    public static void compileAsCharSequenceLoop(CompilerService compiler, AtomicSequenceConverter exp, final LoopAction action) {
        int n = compiler.getUniqueNumber();
        final String convertedVar = "converted" + n;

        LoopAction outerAction = new LoopAction() {

                @Override
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.declare(CharSequence.class, convertedVar,
                            "((AtomicValue)" + itemVar + ").getStringValueCS()", true);
                    action.compileAction(compiler, convertedVar);
                }
            };
        compiler.compileAsLoop(exp.getBaseExpression(), outerAction);
    }


}
