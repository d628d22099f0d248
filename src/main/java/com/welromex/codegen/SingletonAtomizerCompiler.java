package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
 * Compiler for the class SingletonAtomizer, used to contain mandatory calls of data() (atomization) in the
 * cases where the result of atomization is required to be a single item
 */
public class SingletonAtomizerCompiler extends SingletonExpressionCompiler {

    /**
     * Return the value of the atomized expression, checking that it consists of a single item
     * @param compiler Java codegeneration context
     * @param expr The expression to be compiled
     * @return a Java expression holding the result of the expression that atomizes its argument
     * and ensures that it produces a single item
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        SingletonAtomizer exp = (SingletonAtomizer)expr;
        RoleLocator role = exp.getRole();
        int n = compiler.getUniqueNumber();
        String foundVar = "found" + n;
        String resultVar = "m" + n;
        // These flags record which generated braces were opened, so they can be closed in reverse
        // order.
        boolean closeWhile = false;
        // The found count adds up atomized values over all base items. The result variable holds
        // the first value of the latest item.
        compiler.declare(int.class, foundVar, "0", false);
        compiler.declare(AtomicValue.class, resultVar, "null", false);
        String itemVar;
        if (Cardinality.allowsMany(exp.getBaseExpression().getCardinality())) {
            String iterVar = compiler.compileToIterator(exp.getBaseExpression());
            compiler.emit("while (true) {");
            closeWhile = true;
            itemVar = resultVar + "item";
            compiler.emit("Item " + itemVar + " = " + iterVar + ".next();");
            compiler.emit("if (" + itemVar + " == null) break;");
        } else {
            itemVar = compiler.compileToItem(exp.getBaseExpression());
        }
        // Atomization is generated inline: atomic values are taken as they are, nodes are atomized

        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean closeOuterIf = false;
        // Unless the static type is known to be a node, atomic items are accepted as they are at
        // run time. Only non-atomic items reach the node branch.
        if (!th.isSubType(exp.getBaseExpression().getItemType(th), Type.NODE_TYPE)) {
            compiler.emit("if (" + itemVar + " instanceof AtomicValue) {");
            compiler.emit(foundVar + "++;");
            compiler.emit(resultVar + " = (AtomicValue)" + itemVar + ";");
            compiler.emit("} else {");
            closeOuterIf = true;
        }

        String valueVar = resultVar + "value";
        boolean closeInnerIf = false;
        // An empty base expression gives a null item. The result then stays null and the count is
        // unchanged.
        if (Cardinality.allowsZero(exp.getBaseExpression().getCardinality())) {
            closeInnerIf = true;
            compiler.emit("if (" + itemVar + " == null) {");
            compiler.assign(resultVar, "null");
            compiler.emit("} else {");
        }
        String jexp = compiler.cast(itemVar, NodeInfo.class) + ".atomize()";
        compiler.declare(Value.class, valueVar, jexp, true);
        // A node may atomize to several values, so the count grows by the length of the value. A
        // node whose typed value is a list of two raises the error.
        compiler.emit(foundVar + " += " + valueVar + ".getLength();");
        compiler.emit(resultVar + " = (AtomicValue)" + valueVar + ".itemAt(0);");
        if (closeInnerIf) {
            compiler.emit("}");
        }
        if (closeOuterIf) {
            compiler.emit("}");
        }

        // The check sits inside the loop, so the error is raised on the first excess item and the
        // rest of the iterator is never read.
        compiler.emit("if (" + foundVar + " > 1) {");
        compiler.emitDynamicError("A sequence of more than one item is not allowed as the " + role.getMessage(), role.getErrorCode());
        compiler.emit("}");
        if (closeWhile) {
            compiler.emit("}");
        }
        // The empty check runs after the loop, and only when the expression's cardinality excludes
        // the empty sequence.
        if (!Cardinality.allowsZero(exp.getCardinality())) {
            compiler.emit("if (" + foundVar + " == 0) {");
            compiler.emitDynamicError("An empty sequence is not allowed as the " + role.getMessage(), role.getErrorCode());
            compiler.emit("}");
        }
        return resultVar;
    }
                                            
}
