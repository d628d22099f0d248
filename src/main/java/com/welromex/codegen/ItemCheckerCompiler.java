/*
 * Generates Java source that checks, at run time, that items from a wrapped expression match a
 * required item type, raising the ItemChecker's error code with a role-based message otherwise.
 * The base expression is compiled first through the CompilerService. compileErrorCheck then emits
 * an if-block that tests the item, using instanceof for a few common types and matchesItem for the
 * rest. The item, iterator and push forms differ only in where the check goes: after a single
 * item, inside a mapping function over an iterator, or before each append to the outputter.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
*  Expression compiler for expressions wrapped in an ItemChecker.
*/
public class ItemCheckerCompiler extends SequenceExpressionCompiler {


    /**
     * Returns the base expression's own variable unchanged, since the emitted check only throws
     * and never alters the item.
     */
    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        final ItemChecker exp = (ItemChecker)expr;
        final ItemType requiredType = exp.getRequiredType();
        final RoleLocator role = exp.getRoleLocator();
        final String itemVar = compiler.compileToItem(exp.getBaseExpression());
        // Empty is represented by null here, so when the base may be empty the test must let null
        // pass rather than report it as a type error.
        boolean allowEmpty = Cardinality.allowsZero(exp.getBaseExpression().getCardinality());
        compileErrorCheck(itemVar, requiredType, allowEmpty, compiler, role);
        return itemVar;
    }

    /**
     * The unique number names both the mapping function and the result, e.g. n=7 gives itemCheck7
     * and s7; each item passing through the EveryItemMappingIterator is checked and returned as
     * is.
     */
    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {
        final ItemChecker exp = (ItemChecker)expr;
        final ItemType requiredType = exp.getRequiredType();
        final RoleLocator role = exp.getRoleLocator();
        final String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String mf = "itemCheck" + n;
        String resultVar = "s" + n;
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // check item type");
        compiler.emit("public Item mapItem(Item item) throws XPathException {");
        compileErrorCheck("item", requiredType, false, compiler, role);
        compiler.emit("return item;");
        compiler.emit("}");
        compiler.emit("};");
        compiler.emit("SequenceIterator " + resultVar +
                " = new EveryItemMappingIterator(" + sequenceVar + ", " + mf + ");");
        return resultVar;
    }

    /**
     * Emits an if whose condition is true when the item fails the type, then the dynamic error and
     * the closing brace. typeVar is compiled before the branch is chosen, so compileItemType runs
     * even when an instanceof test is used. The prefix, e.g. "x!=null && ", makes the whole
     * condition false for null.
     */
    private void compileErrorCheck(String itemVar,
                                   ItemType requiredType,
                                   boolean allowEmpty,
                                   CompilerService compiler,
                                   RoleLocator role) {
        String typeVar = compiler.compileItemType(requiredType);
        String precondition = allowEmpty ? itemVar+"!=null && " : "";
        if (requiredType == AnyNodeTest.getInstance()) {
            compiler.emit("if (" + precondition + "!(" + itemVar +
                  " instanceof NodeInfo)) {");
        } else if (requiredType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            compiler.emit("if (" + precondition + "!(" + itemVar +
                    " instanceof AtomicValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.STRING)) {
            compiler.emit("if (" + precondition + "!(" + itemVar +
                    " instanceof StringValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.NUMERIC)) {
            compiler.emit("if (" + precondition + "!(" + itemVar +
                    " instanceof NumericValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.BOOLEAN)) {
            compiler.emit("if (" + precondition + "!(" + itemVar +
                    " instanceof BooleanValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.ANY_URI)) {
            compiler.emit("if (" + precondition + "!(" + itemVar +
                    " instanceof AnyURIValue)) {");
        } else {
            // Used for any other type; the generated call refers to a variable named config that
            // the surrounding generated code must provide.
            compiler.emit("if (" + precondition + "!" + typeVar +
                    ".matchesItem(" + itemVar + ", true, config)) {");
        }
        compiler.emitDynamicError(role.composeRequiredMessage(requiredType, compiler.getNamePool()), role.getErrorCode());
        compiler.emit("}");
    }

    @Override
    public void compilePush(CompilerService compiler, Expression expr) {
        int loc = expr.getLocationId();
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();
        // Many items are pulled from compileToIterator, which already wraps the base in the
        // checking iterator, and the loop emits a check before each append. A single item is
        // appended only when non-null, so an empty result writes nothing.
        if (Cardinality.allowsMany(exp.getCardinality())) {
            String iter = compileToIterator(compiler, exp);
            String vbl = "it"+compiler.getUniqueNumber();
            compiler.emit("while (true) {");
            compiler.emit("Item " + vbl + " = " + iter + ".next();");
            compiler.emit("if (" + vbl + " == null) break;");
            compileErrorCheck(vbl, requiredType, false, compiler, role);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + vbl +
                    ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
            compileErrorCheck(item, requiredType, false, compiler, role);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item +
                    ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        }
    }
}
