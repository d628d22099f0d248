package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * This class converts untyped atomic values to some other primitive atomic type
 */

public class UntypedAtomicConverterCompiler extends SequenceExpressionCompiler {

    /**
     * Compile the expression to an Iterator, returning the iterator in a variable
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the name of the variable that holds the result
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {

        UntypedAtomicConverter exp = (UntypedAtomicConverter)expr;
        String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());
        String typeVar = compiler.compileItemType(exp.getRequiredItemType());
        boolean all = exp.areAllItemsConverted();

        // generate an ItemMappingFunction to convert the untypedAtomic values to the required primitive type
        int n = compiler.getUniqueNumber();
        String mf = "convertUntyped" + n;
        String resultVar = "s" + n;
        String contextVar = "fc" + n;

        // The context is copied into a final local because the anonymous mapping function below
        // reads it, and Java requires captured locals to be final.
        compiler.emit("final XPathContext " + contextVar + " = " + compiler.getContextVariableName() + ";");
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // convert untypedAtomic");
        compiler.emit("public Item mapItem(Item item) throws XPathException {");
        // unless all items are to be converted, only untypedAtomic items are converted;
        // other items are returned unchanged
        if (!all) {
            // Unless all items are to be converted, the conversion is guarded. When all is set,
            // every item is converted as an atomic value, untyped or not.
            compiler.emit("if (item instanceof UntypedAtomicValue) {");
        }
        compiler.emit("return ((AtomicValue)item).convert(" + typeVar + ", " + contextVar + ");");
        if (!all) {
            compiler.emit("} else {");
            compiler.emit("return item;");
            compiler.emit("}");
        }
        // The first brace closes mapItem and the second closes the anonymous class; both are
        // needed in all paths.
        compiler.emit("}");
        compiler.emit("};");

        compiler.emit("SequenceIterator " + resultVar +
                " = new EveryItemMappingIterator(" + sequenceVar + ", " + mf + ");");
        return resultVar;
    }

    /**
     * Compile the expression to an Atomic Value, returning the value in a variable
     * @param compiler the compilation environment
     * @param expr the expression to be compiled
     * @return the name of the variable that holds the result
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        UntypedAtomicConverter exp = (UntypedAtomicConverter)expr;
        String itemVar = compiler.compileToItem(exp.getBaseExpression());
        // castItemVar is the item text cast to AtomicValue, used both for convert and for the
        // unchanged value.
        String castItemVar = compiler.cast(itemVar, AtomicValue.class);
        String typeVar = compiler.compileItemType(exp.getRequiredItemType());
        boolean all = exp.areAllItemsConverted();

        int n = compiler.getUniqueNumber();
        String outVar = "converted" + n;
        String jexp =
                castItemVar + ".convert(" + typeVar + ", " +  compiler.getContextVariableName() + ")";
        // Without all, only an untypedAtomic item is converted; any other item is returned as it
        // is.
        if (!all) {
            jexp = "(" + itemVar + " instanceof UntypedAtomicValue ? " +
                jexp + " : " + castItemVar + ")";
        }
        // The null test wraps outermost, so an empty item yields null before instanceof or convert
        // runs. For example: (x==null ? null : (x instanceof UntypedAtomicValue ? x.convert(...) :
        // x)).
        if (Cardinality.allowsZero(exp.getCardinality())) {
            jexp = "(" + itemVar + "==null ? null : " + jexp + ")";
        }
        compiler.declare(AtomicValue.class, outVar, jexp, true);
        return outVar;
    }
}
