/*
 * Generates Java source for XPath filter expressions of the form base[predicate], in several
 * forms: as an iterator, as a loop around a caller-supplied action, as a single item, and as
 * pushes to an outputter. Each method reads the predicate's static type and its dependencies on
 * position and last, then picks a strategy. The strategies are an item-mapping function that keeps
 * or drops each base item, direct subsequence indexing, or a run-time type switch. Every generated
 * variable name carries one number from getUniqueNumber, so nested filters do not clash. Context
 * item, position and size variables are pushed on the compiler service for the predicate's
 * compilation and popped afterwards.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

public class FilterExpressionCompiler extends SequenceExpressionCompiler {

    public FilterExpressionCompiler() {
    }

    /**
     * Compile the expression to produce an iterator using this SequenceExpressionCompiler
     * @param compiler   the compiler service
     * @param expr       the expression to be compiled
     * @return a variable that will be defined to hold an iterator over the results
     * of the compiled expression.
     */

    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {
        FilterExpression exp = (FilterExpression)expr;
        Expression filter = exp.getFilter();
        NumericValue index = null;
        // index stays null unless the predicate is a literal number; only then can the
        // constant-index branch below be taken.
        if (filter instanceof Literal) {
            Value filterVal = ((Literal)filter).getValue();
            // TODO: generalize this to filter values that are literal sequence extents
            if (filterVal instanceof NumericValue) {
                index = (NumericValue)filterVal;
            }
        }
        // The base is compiled first, so its iterator declaration comes before the mapping
        // function that reads it in the generated code.
        String baseVar = compiler.compileToIterator(exp.getControllingExpression());
        // This suffix is shared by every variable this call generates (s, pos, filter, node/item,
        // b, p, first), which keeps them distinct from those of nested filters.
        int n = compiler.getUniqueNumber();
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            // A predicate that reads the context size needs the length before any item is tested,
            // so iteration runs over the materialised base. The size is pushed here and popped
            // only at the end of the method, so every branch below sees it as the context size.
            baseVar = compileContextSize(compiler, baseVar, n);
        }
        String resultVar = "s" + n;
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType filterType = filter.getItemType(th);
        // Predicates of these types are tested by effective boolean value. A literal number is not
        // a subtype of any of them, so it falls through to the index branch.
        if (th.isSubType(filterType, BuiltInAtomicType.BOOLEAN) ||
                th.isSubType(filterType, AnyNodeTest.getInstance()) ||
                th.isSubType(filterType, BuiltInAtomicType.STRING) ||
                th.isSubType(filterType, BuiltInAtomicType.ANY_URI)) {
            // predicate is a general boolean predicate
            boolean positional = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
            String intPositionVar = "pos" + n;  // java int positionVar
            String boxedPositionVar = "position" + n;
            String cpfVar = "filter" + n;
            boolean isNodeSequence = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
            String itemVar = (isNodeSequence ? "node" : "item") + n;
            compiler.emit("ItemMappingFunction " + cpfVar + " = new ItemMappingFunction() { // boolean filter predicate");
            if (positional) {
                // The counter is declared in the anonymous class body, outside mapItem, so it
                // keeps its count across calls for successive items.
                compiler.declare(int.class, intPositionVar, "0", false);
            }
            compiler.emit("public Item mapItem(Item " + itemVar + ") throws XPathException {");
            // While the predicate is compiled, the context item refers to the mapItem parameter,
            // so "." inside the predicate reads the item under test.
            compiler.pushContextItemVariable(itemVar);
            if (positional) {
                // Pre-increment gives the first item position 1, the second 2, and so on, and the
                // boxed value serves as position() inside the predicate.
                compiler.declare(Int64Value.class, boxedPositionVar, "Int64Value.makeIntegerValue(++" + intPositionVar + ")", true);
                compiler.pushContextPositionVariable(boxedPositionVar);
            }

            String varName = "b" + n;
            String boolVar = compiler.compileToEffectiveBooleanValue(filter, new JavaDeclaration(boolean.class, varName));
            // Returning null drops the item from the mapped sequence; returning the item keeps it.
            compiler.emit("return (" + boolVar + " ? " + itemVar + " : null);");

            compiler.popContextItemVariable();
            if (positional) {
                compiler.popContextPositionVariable();
            }
            compiler.emit("}");
            compiler.emit("};");


            // The result iterator applies the mapping function lazily to each item of the base
            // iterator.
            compiler.declare(SequenceIterator.class, resultVar,
                    "new ItemMappingIterator(" + baseVar + ", " + cpfVar + ")", true);

        } else if (index != null) {
            // predicate evaluates to a constant number
            if (index.isWholeNumber() && index.compareTo(1L) >= 0) {
                try {
                    compiler.declare(SequenceIterator.class, resultVar,
                            "SubsequenceIterator.make(" + baseVar + ", " + index.longValue() + ", " + index.longValue() + ")", true);
                } catch (XPathException err) {
                    throw new UnsupportedOperationException("Numeric index out of range");
                }

            } else {
                // static type analysis should not allow this
                compiler.declare(EmptyIterator.class, resultVar, "EmptyIterator.getInstance()", true);
            }
        } else if (th.isSubType(filter.getItemType(th), BuiltInAtomicType.NUMERIC) && !Cardinality.allowsMany(filter.getCardinality())) {
            // A focus-dependent predicate can give a different number for each item, so it is
            // re-evaluated inside the mapping function instead of once.
            if (ExpressionTool.dependsOnFocus(filter)) {
                // predicate is a filter whose value is compared for equality with the context value;
                // not necessarily a constant

                boolean positional = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
                boolean isNodeSequence = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
                String cpfVar = "filter" + n;
                String itemVar = (isNodeSequence ? "node" : "item") + n;
                String intPosVar = "p" + n;  // java int variable holding context position
                String boxedPosVar = "position" + n;

                compiler.emit("ItemMappingFunction " + cpfVar + " = new ItemMappingFunction() { // filter predicate");
                // The int counter is always kept here, even when the predicate does not read
                // position(), because the numeric result is compared with it.
                compiler.declare(int.class, intPosVar, "0", false);
                compiler.emit("public Item mapItem(Item " + itemVar + ") throws XPathException {");
                compiler.pushContextItemVariable(itemVar);
                compiler.emit(intPosVar + "++;");
                if (positional) {
                    // The boxed position is only built when the predicate itself reads position().
                    compiler.declare(IntegerValue.class, boxedPosVar, "Int64Value.makeIntegerValue(" + intPosVar + ")", true);
                    compiler.pushContextPositionVariable(boxedPosVar);
                }
                String numVar = compiler.compileToItem(filter);
                // An empty predicate result (null) drops the item. A value keeps the item only
                // when it equals the current position, so 2 keeps the second item and 2.5 never
                // matches any position.
                compiler.emit("return (" + numVar + " != null && " + compiler.cast(numVar, NumericValue.class) + ".compareTo(" + intPosVar + ") == 0 ? " + itemVar + " : null);");

                compiler.popContextItemVariable();
                compiler.emit("}");
                compiler.emit("};");

                compiler.declare(SequenceIterator.class, resultVar,
                        "new ItemMappingIterator(" + baseVar + ", " + cpfVar + ")", true);

                if (positional) {
                    compiler.popContextPositionVariable();
                }

            } else {
                // The predicate does not depend on the focus, so it is evaluated once before
                // iteration and used as a fixed index.
                String indexVar = compiler.compileToItem(filter);
                String numPosExp = compiler.cast(indexVar, NumericValue.class);
                String intPosExp = "(int)" + numPosExp + ".longValue()";
                if (!th.isSubType(filter.getItemType(th), BuiltInAtomicType.INTEGER)) {
                    // For a non-integer numeric type, a fractional value is turned into index 0
                    // instead of being truncated. For example, 2.0 gives 2 and 2.5 gives 0.
                    intPosExp = "(" + numPosExp + ".isWholeNumber() ? " + intPosExp + " : 0 )";
                }
                String resultExp = "SubsequenceIterator.make(" + baseVar + ", " + intPosExp + ", " + intPosExp + ")";
                // When the predicate may be empty, the generated code tests for null at run time
                // and yields an empty iterator, because there is no position to select.
                if (Cardinality.allowsZero(filter.getCardinality())) {
                    // The variable is declared without a value, and each arm of the generated if
                    // assigns it.
                    compiler.declare(SequenceIterator.class, resultVar, null, false);
                    compiler.emit("if (" + indexVar + " == null) {");
                    compiler.assign(resultVar, "EmptyIterator.getInstance()");
                    compiler.emit("} else {");
                    compiler.assign(resultVar, resultExp);
                    compiler.emit("}");
                } else {
                    compiler.declare(SequenceIterator.class, resultVar, resultExp, true);
                }
            }
        } else {
            // predicate is not known statically to be numeric
            // Generate a function that will choose which branch is taken at run-time

            boolean isNodeSequence = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
            String cpfVar = "filter" + n;
            String itemVar = (isNodeSequence ? "node" : "item") + n;
            String intPosVar = "p" + n;
            String boxedPosVar = "position" + n;

            compiler.emit("ItemMappingFunction " + cpfVar + " = new ItemMappingFunction() { // untyped filter predicate");
            // The counter is always kept because a numeric result, known only at run time, must be
            // compared with the position.
            compiler.declare(int.class, intPosVar, "0", false);
            compiler.emit("public Item mapItem(Item " + itemVar + ") throws XPathException {");
            compiler.pushContextItemVariable(itemVar);
            compiler.emit(intPosVar + "++;");
            compiler.declare(IntegerValue.class, boxedPosVar, "Int64Value.makeIntegerValue(" + intPosVar + ")", true);
            // The position is always pushed, since the predicate may read position() whatever its
            // static type.
            compiler.pushContextPositionVariable(boxedPosVar);
            // Evaluate the predicate and decide at run-time by the type of its first item
            String filterIterVar = compiler.compileToIterator(filter);
            String firstVar = "first" + n;
            // The first item alone decides the case; an empty predicate value drops the base item.
            compiler.declare(Item.class, firstVar, filterIterVar + ".next()", true);
            compiler.emit("if (" + firstVar + " == null) {");
            compiler.emit("return null;");
            compiler.emit("}");
            // A node as the first item makes the predicate true, and the base item is kept.
            compiler.emit("if (" + firstVar + " instanceof NodeInfo) {");
            compiler.emit("return " + itemVar + ";");
            compiler.emit("}");
            // An atomic first item must be the only item, otherwise a type error is raised.
            compiler.emit("if (" + filterIterVar + ".next() != null) {");
            compiler.emitDynamicError("Filter expression evaluates to a sequence containing more than one atomic value", "XPTY0004");
            compiler.emit("return null;");
            compiler.emit("}");
            compiler.emit("if (" + firstVar + " instanceof BooleanValue) {");
            compiler.emit("return (((BooleanValue)" + firstVar + ").getBooleanValue() ? " + itemVar + " : null );");
            compiler.emit("} else if (" + firstVar + " instanceof NumericValue) {");
            // A numeric value keeps the item only at the matching position, as in the static
            // numeric branch.
            compiler.emit("return (((NumericValue)" + firstVar + ").compareTo(" + intPosVar + ") == 0 ? " + itemVar + " : null );");
            compiler.emit("} else if (" + firstVar + " instanceof StringValue) {");
            // A string keeps the item unless it is zero-length.
            compiler.emit("return (((StringValue)" + firstVar + ").isZeroLength() ? null : " + itemVar + ");");
            compiler.emit("} else {");
            compiler.emitDynamicError("Filter expression evaluates to an atomic value that is not boolean, numeric, or string", "XPTY0004");
            compiler.emit("return null;");
            compiler.emit("}");
            compiler.emit("}");
            compiler.popContextItemVariable();
            compiler.popContextPositionVariable();
            compiler.emit("};");

            compiler.declare(SequenceIterator.class, resultVar,
                    "new ItemMappingIterator(" + baseVar + ", " + cpfVar + ")", true);
        }

        // This pops the context size pushed by compileContextSize at the start of the method.
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            compiler.popContextSizeVariable();
        }
        return resultVar;
    }

    /**
     * Compile a code fragment that loops over the results of this expression, with some defined action
     * to be taken for each item returned.
     *
     * @param compiler   the compilation context
     * @param expr       the expression to be evaluated
     * @param action     defines the action to be taken for each item returned by the iterator, as a parameterized
     *                   code fragment
     */

    @Override
    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {
        final FilterExpression exp = (FilterExpression)expr;
        final Expression filter = exp.getFilter();
        // Positional filters are left to the superclass loop strategy; this method only handles
        // filters it can test item by item.
        if (exp.isPositional(compiler.getTypeHierarchy())) {
            super.compileAsLoop(compiler, expr, action);
            return;
        }
        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean isNodeSequence = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
        int n = compiler.getUniqueNumber();

        // The position counter is only maintained when the predicate reads position().
        final boolean keepPosition = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            // A predicate that reads last() needs the base length before the first test, so the
            // base is materialised into a SequenceExtent and walked by index.
            String iterVar = compiler.compileToIterator(exp.getControllingExpression());
            String extentVar = "baseExtent" + n;
            compiler.declare(SequenceExtent.class, extentVar, "new SequenceExtent(" + iterVar + ")", true);
            String lastVar = "last"+n;
            String posVar = "pos" + n;
            // The extent's length is pushed as the context size for the whole loop and popped
            // after the loop's closing brace.
            compiler.declare(Int64Value.class, lastVar, "new Int64Value(" + extentVar + ".getLength())", true);
            compiler.pushContextSizeVariable(lastVar);
            String ivar = "i" + n;
            compiler.emit("for (int " + ivar + "=0; " + ivar + "<" + extentVar + ".getLength(); " + ivar + "++) {");
            String itemVar = (isNodeSequence ? "node" : "item") + n;
            compiler.declare(Item.class, itemVar, extentVar + ".itemAt(" + ivar + ")", true);
            compiler.pushContextItemVariable(itemVar);
            if (keepPosition) {
                // The loop index is zero-based and XPath positions start at 1, so index 0 gives
                // position 1.
                compiler.declare(Int64Value.class, posVar, "new Int64Value(" + ivar + "+1)", true);
                compiler.pushContextPositionVariable(posVar);
            }

            // A fresh unique number is taken here because n is already used by this loop's other
            // variables.
            String varName = "b" + compiler.getUniqueNumber();
            String b = compiler.compileToEffectiveBooleanValue(exp.getFilter(), new JavaDeclaration(boolean.class, varName));

            // The caller's action is compiled inside the if, so it runs only for items whose
            // predicate is true.
            compiler.emit("if (" + b + ") {");
            action.compileAction(compiler, itemVar);
            compiler.emit("}");
            compiler.popContextItemVariable();
            if (keepPosition) {
                compiler.popContextPositionVariable();
            }

            compiler.emit("}");
            compiler.popContextSizeVariable();
        } else {
            final String posVar = "position" + n;
            if (keepPosition) {
                // The counter is declared before the base loop, starting at zero, and is
                // incremented once per item before the predicate is tested, so the first item sees
                // position 1.
                compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
            }

            // The wrapping action runs the predicate test around the caller's action and is handed
            // to the base expression's own loop compilation.
            LoopAction outerAction = new LoopAction(){
                @Override
                public void compileAction(CompilerService compiler, String itemVar) {
                    if (keepPosition) {
                        compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue()+1);");
                        compiler.pushContextPositionVariable(posVar);
                    }

                    compiler.pushContextItemVariable(itemVar);

                    String varName = "b" + compiler.getUniqueNumber();
                    String b = compiler.compileToEffectiveBooleanValue(exp.getFilter(),
                            new JavaDeclaration(boolean.class, varName));
                    compiler.emit("if (" + b + ") {");
                    action.compileAction(compiler, itemVar);
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    if (keepPosition) {
                        compiler.popContextPositionVariable();
                    }
                }
            };

            compiler.compileAsLoop(exp.getControllingExpression(), outerAction);
        }

    }

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        FilterExpression exp = (FilterExpression)expr;
        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean isNodeSequence = th.isSubType(exp.getItemType(th), AnyNodeTest.getInstance());
        // Direct indexing applies only to a numeric predicate that does not depend on the focus.
        // Anything else goes to the superclass.
        if (exp.isIndependentNumericFilter() && (exp.getFilter().getDependencies() & StaticProperty.DEPENDS_ON_FOCUS) == 0) {
            Expression base = exp.getControllingExpression();
            if (base instanceof VariableReference) {
                VariableReference ref = (VariableReference)base;
                String varName = VariableReferenceCompiler.getJavaVariableName(compiler, ref);
                // The shortcut applies only when the base is a Java variable whose type is a
                // ValueRepresentation; any other base goes to the superclass.
                if (compiler.isInstance(varName, ValueRepresentation.class)) {
                    int n = compiler.getUniqueNumber();
                    String indexVar = "i" + n;
                    String itemVar = (isNodeSequence ? "node" : "item") + n;
                    compiler.declare(NumericValue.class, indexVar,
                            compiler.cast(compiler.compileToItem(exp.getFilter()), NumericValue.class), true);
                    // The index is one-based in XPath and zero-based in itemAt, so 3 reads
                    // itemAt(2). A non-whole index such as 2.5 becomes 0, which gives itemAt(-1).
                    compiler.declare(Item.class, itemVar,
                            "Value.asValue(" + varName + ").itemAt((" + indexVar + ".isWholeNumber() ? (int)" +
                                    indexVar + ".longValue() : 0) - 1)",
                            true);
                    return itemVar;
                }
            }
        }
        return super.compileToItem(compiler, expr);
    }


    /**
     * Compile the expression so that it pushes its result to an outputter
     *
     * @param compiler   the compiler service
     * @param expr       the expression to be compiled
     */

    @Override
    public void compilePush(CompilerService compiler, Expression expr) {
        final FilterExpression exp = (FilterExpression)expr;
        Expression filter = exp.getFilter();
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType filterType = filter.getItemType(th);
        // A predicate that reads last() needs the whole base first, so the superclass handles it.
        if ((filter.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            super.compilePush(compiler, expr);
        } else if (th.isSubType(filterType, BuiltInAtomicType.BOOLEAN) ||
                th.isSubType(filterType, AnyNodeTest.getInstance())) {

            final boolean keepPosition = (filter.getDependencies() & StaticProperty.DEPENDS_ON_POSITION) != 0;
            int n = compiler.getUniqueNumber();
            final String posVar = "position" + n;
            if (keepPosition) {
                // The counter is declared outside the loop and incremented per item, so the first
                // item sees position 1.
                compiler.declare(Int64Value.class, posVar, "IntegerValue.ZERO", false);
            }

            LoopAction action = new LoopAction(){
                @Override
                public void compileAction(CompilerService compiler, String itemVar) {
                    if (keepPosition) {
                        compiler.emit(posVar + " = Int64Value.makeIntegerValue(" + posVar + ".longValue()+1);");
                        compiler.pushContextPositionVariable(posVar);
                    }
                    compiler.pushContextItemVariable(itemVar);

                    String varName = "b" + compiler.getUniqueNumber();
                    String b = compiler.compileToEffectiveBooleanValue(exp.getFilter(),
                            new JavaDeclaration(boolean.class, varName));
                    compiler.emit("if (" + b + ") {");
                    // Each item that passes is appended straight to the current outputter, so
                    // nothing is materialised.
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", 0, NodeInfo.ALL_NAMESPACES);");
                    compiler.emit("}");
                    compiler.popContextItemVariable();
                    if (keepPosition) {
                        compiler.popContextPositionVariable();
                    }
                }
            };
            compiler.compileAsLoop(exp.getControllingExpression(), action);
        } else {
            super.compilePush(compiler, expr);
        }
    }
}
