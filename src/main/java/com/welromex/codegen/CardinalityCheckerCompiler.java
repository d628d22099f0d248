/*
 * Generates Java source that enforces a CardinalityChecker's required cardinality on its base
 * expression, raising a dynamic error with the role's message and error code. compileToIterator
 * wraps the base iterator: exactly-one is checked eagerly by reading up to two items. One-or-more
 * uses an anonymous iterator that fails when the first next() finds nothing, and zero-or-one or
 * empty uses a counting ItemMappingFunction. compileToItem instead drives compileAsLoop with a
 * counting LoopAction and leaves the accepted item in a result variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

/**
* Compile an expression that checks the cardinality of the results
*/

public class CardinalityCheckerCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        final CardinalityChecker exp = (CardinalityChecker)expr;
        RoleLocator role = exp.getRoleLocator();
        int n = compiler.getUniqueNumber();
        String mf = "mf" + n;
        String count = "count" + n;
        String itemVar = "item" + n;
        String resultVar = "checked" + n;
        // The base iterator is compiled first so that its code precedes every check emitted below.
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        int card = exp.getRequiredCardinality();
        if (card == StaticProperty.EXACTLY_ONE) {
            // The first next() must yield an item and a second next() must yield null. The checked
            // item is then re-wrapped in a SingletonIterator, so the caller still receives an
            // iterator.
            compiler.declare(Item.class, itemVar, baseVar + ".next()", true);
            compiler.emit("if (" + itemVar + " == null) {");
            compiler.emitDynamicError("An empty sequence is not allowed as the " +
                    role.getMessage(), role.getErrorCode());
            compiler.emit("}");
            compiler.emit("if (" + baseVar + ".next() != null) {");
            compiler.emitDynamicError("A sequence of more than one item is not allowed as the " +
                    role.getMessage(), role.getErrorCode());
            compiler.emit("}");
            compiler.declare(SequenceIterator.class, resultVar,
                    "SingletonIterator.makeIterator(" + itemVar + ")", true);
        } else {
            if (!Cardinality.allowsZero(card)) {
                // the cardinality check one-or-more
                final String baseVarFinal = "base" + n;
                // The base iterator is copied into a variable named with the unique number so the
                // anonymous class body can refer to it.
                compiler.declare(SequenceIterator.class, baseVarFinal, baseVar, true);
                compiler.emit("SequenceIterator " + resultVar +
                        " = new SequenceIterator() {    // check one-or-more");
                // position counts the items returned so far and is set to -1 at the end of the
                // sequence. Because the empty check depends on position 0, it fires only when the
                // very first call finds no item.
                compiler.emit("private int position = 0;");
                compiler.emit("private Item current = null;");
                compiler.emit("public void close() {}");
                compiler.emit("public int getProperties() {return 0;}");
                compiler.emit("public int position() {return position;}");
                compiler.emit("public Item current() {return current;}");
                compiler.emit("public SequenceIterator getAnother() throws XPathException {return " +
                        baseVarFinal + ".getAnother();}");
                compiler.emit("public Item next() throws XPathException {");
                compiler.emit("current = " + baseVarFinal + ".next();");
                compiler.emit("if (current == null) {");
                compiler.emit("if (position == 0) {");
                compiler.emitDynamicError("An empty sequence is not allowed as the " +
                        role.getMessage(), role.getErrorCode());
                compiler.emit("} else {");
                compiler.emit("position = -1;");
                compiler.emit("return null;");
                compiler.emit("}");
                compiler.emit("}");
                compiler.emit("position++;");
                compiler.emit("return current;");
                compiler.emit("}");
                compiler.emit("};");
            }
            // Zero-or-one is checked lazily: the first item passes through, and the error fires
            // only when the second item is pulled. For empty, it fires on the first item.
            if (!Cardinality.allowsMany(card)) {
                // the cardinality check zero-or-one, or empty
                boolean empty = card == StaticProperty.EMPTY;
                compiler.emit("ItemMappingFunction "  + mf +
                         " = new ItemMappingFunction() {  // cardinality check");
                // count is a field of this mapping-function instance, so it accumulates across all
                // items mapped during one iteration of the base.
                compiler.emit("private int " + count + " = 0;");
                compiler.emit("public Item mapItem(final Item " + itemVar + ") throws XPathException {");
                compiler.emit(count + "++;");
                compiler.emit("if (" + count + " == " + (empty ? 1 : 2) + ") {");
                compiler.emitDynamicError((empty ? "A non-empty sequence" : "A sequence of more than one item")
                        + " is not allowed as the " + role.getMessage(), role.getErrorCode());
                compiler.
                           emit("}");
                compiler.emit("return " + itemVar + ";");
                compiler.emit("} // end of method mapItem");
                compiler.emit("}; // end of class ItemMappingFunction");
                compiler.declare(ItemMappingIterator.class, resultVar,
                                     "new ItemMappingIterator(" + baseVar +
                                     ", " + mf + ");", true);
            }
        } // end if requiredCardinality is EXACTLY_ONE, etc.
        return resultVar;
    }

    public String compileToItem(CompilerService compiler, final Expression expr) {
        final CardinalityChecker exp = (CardinalityChecker)expr;
        int n = compiler.getUniqueNumber();
        // For zero-or-one, the loop keeps the latest item and raises the error on the second one.
        // After the loop the result is null for empty input, or the single item otherwise.
        if (exp.getRequiredCardinality() == StaticProperty.ALLOWS_ZERO_OR_ONE) {
            final String resultVar = "m" + n;
            final String countVar = "count" + n;
            compiler.declare(Item.class, resultVar, "null", false);
            compiler.declare(Integer.TYPE, countVar, "0", false);
            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.emit("if (++" + countVar + " == 2) {");
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError("A sequence of more than one item is not allowed as the "
                                     + role.getMessage(), role.getErrorCode());
                    compiler.emit("}");
                    compiler.assign(resultVar, itemVar);
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            return resultVar;
        } else if (exp.getRequiredCardinality() == StaticProperty.EXACTLY_ONE) {
            // A base that may yield many items is looped over with the same counter. Otherwise its
            // single-item form is compiled directly, and only the null case needs checking.
            if (Cardinality.allowsMany(exp.getBaseExpression().getCardinality())) {
                final String resultVar = "m" + n;
                final String countVar = "count" + n;
                compiler.declare(Item.class, resultVar, "null", false);
                compiler.declare(Integer.TYPE, countVar, "0", false);
                LoopAction action = new LoopAction() {
                    public void compileAction(CompilerService compiler, String itemVar) {
                        compiler.emit("if (++" + countVar + " == 2) {");
                        RoleLocator role = exp.getRoleLocator();
                        compiler.emitDynamicError("A sequence of more than one item is not allowed as the "
                                         + role.getMessage(), role.getErrorCode());
                        compiler.emit("}");
                        compiler.assign(resultVar, itemVar);
                    }
                };
                compiler.compileAsLoop(exp.getBaseExpression(), action);
                // The empty check after the loop is emitted only when the base's static
                // cardinality permits zero items.
                if (Cardinality.allowsZero(exp.getBaseExpression().getCardinality())) {
                    compiler.emit("if (" + countVar + " == 0) {");
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError("An empty sequence is not allowed as the "
                                     + role.getMessage(), role.getErrorCode());
                    compiler.emit("}");
                }
                return resultVar;
            } else {
                String itemVar = compiler.compileToItem(exp.getBaseExpression());
                compiler.emit("if (" + itemVar + " == null) {");
                RoleLocator role = exp.getRoleLocator();
                compiler.emitDynamicError("An empty sequence is not allowed as the " +
                                     role.getMessage(), role.getErrorCode());
                compiler.emit("}");
                return itemVar;
            }

        } else if (exp.getRequiredCardinality() == StaticProperty.EMPTY) {
            // For empty, the error is raised on any item. So whenever the generated code gets past
            // the loop, the result variable is still null.
            final String resultVar = "m" + n;
            compiler.emit("Item " + resultVar + " = null;");
            LoopAction action = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    RoleLocator role = exp.getRoleLocator();
                    compiler.emitDynamicError("A non-empty sequence is not allowed as the "
                                     + role.getMessage(), role.getErrorCode());
                    compiler.assign(resultVar, itemVar);
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), action);
            return resultVar;
        } else {
            // Any other required cardinality, such as one-or-more, is rejected at compile time in
            // item mode.
            throw new UnsupportedOperationException("Cardinality check not implemented");
        }
    }

}
