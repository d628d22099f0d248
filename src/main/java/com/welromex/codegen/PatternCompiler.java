/*
 * Generates Java that decides whether a node matches a pattern and writes the result into a
 * boolean variable named by the caller. A NodeTestPattern becomes one node-test call that assigns
 * the result directly. A LocationPathPattern becomes a chain of node test, filter predicates and
 * upper-pattern check through the parent or ancestor axis, nested as if/else blocks in which each
 * failure assigns false. A fully passing chain never assigns true, so the caller must start the
 * variable at true, as PatternMatchExpressionCompiler does.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * Pattern compilation methods.
 */
public class PatternCompiler {


    /**
     * Compile a method to compute the effective boolean value of a given pattern applied to a node
     *
     * @param compiler  the compiler object
     * @param nodeVar   the variable whose value is the node being tested for a match
     * @param pat       the pattern object to be compiled
     * @param booleanVar the boolean variable used to hold the result
     */
    public static void compileToEffectiveBooleanValue(CompilerService compiler,
                                         final String nodeVar,
                                         final Pattern pat,
                                         final String booleanVar) {
        // One number serves the context, parent and ancestor-match variable names of this level,
        // so recursive calls for upper patterns get distinct names.
        int num = compiler.getUniqueNumber();
        NodeTest nt;
        if (pat instanceof NodeTestPattern) {
            nt = pat.getNodeTest();
            String ntVar = compiler.compileNodeTest(nt);
            compiler.assign(booleanVar, ntVar + ".matches(" + nodeVar + ")");
        } else if (pat instanceof LocationPathPattern) {
            nt = pat.getNodeTest();
            int closers = 0;
            // AnyNodeTest matches every node, so its test is skipped and no else block is opened.
            if (!(nt instanceof AnyNodeTest)) {
                String ntVar = compiler.compileNodeTest(nt);
                compiler.emit("if (!" + ntVar + ".matches(" + nodeVar + ")) {");
                compiler.assign(booleanVar, "false");
                compiler.emit("} else {");
                closers++;
            }
            Expression[] filters = ((LocationPathPattern)pat).getFilters();
            if (filters != null) {
                // The filters run in a new context whose current iterator is a singleton over the
                // node, so the node is the only item in focus.
                String contextVar = "ctx" + num;
                compiler.emit("final XPathContext " + contextVar +
                            " = " + compiler.getContextVariableName() + ".newContext();");
                compiler.emit(contextVar + ".setCurrentIterator("
                        + "SingletonIterator.makeIterator(" + nodeVar + "));");
                compiler.pushContextVariable(contextVar);
                compiler.pushContextItemVariable(nodeVar);
                for (int filterIndex = 0; filterIndex < filters.length; filterIndex++) {
                    // Null filter entries are skipped and open no block.
                    if (filters[filterIndex] != null) {
                        // Each filter writes into the shared boolean itself, and the emitted if
                        // then tests the variable it returns.
                        String filterVar = compiler.compileToEffectiveBooleanValue(filters[filterIndex],
                                new JavaAssignment(boolean.class, booleanVar));
                        // A failed filter gives false; the later tests run only in the else block.
                        compiler.emit("if (!" + filterVar + ") {");
                        compiler.assign(booleanVar, "false");
                        compiler.emit("} else {");
                        closers++;
                    }
                }
                // The pops run in reverse order of the pushes so that both stacks return to their
                // state before the filters.
                compiler.popContextItemVariable();
                compiler.popContextVariable();
            }

            Pattern upperPattern = ((LocationPathPattern)pat).getUpperPattern();
            if (upperPattern != null) {
                switch (((LocationPathPattern)pat).getUpwardsAxis()) {
                    case Axis.PARENT: {
                        String parentVar = "parent" + num;
                        compiler.declare(NodeInfo.class, parentVar,
                                nodeVar + ".getParent()", true);
                        compiler.emit("if (" + parentVar + " == null) {");
                        compiler.assign(booleanVar, "false");
                        compiler.emit("} else {");
                        // The recursive call reuses the same boolean and is nested inside the else
                        // block, so the upper pattern is tested only when the node has a parent; a
                        // root node fails.
                        compileToEffectiveBooleanValue(compiler, parentVar, upperPattern, booleanVar);
                        closers++;
                        break;
                    }
                    // Walks up from the parent until an ancestor matches the upper pattern or the
                    // root is passed. For c under b under a with upper pattern a, the loop tests
                    // b, then a, and stops with the match flag true.
                    case Axis.ANCESTOR: {
                        String parentVar = "parent" + num;
                        String ancestorMatchVar = "ancestorMatch" + num;

                        // The flag and the parent are declared non-final because the generated
                        // loop reassigns them.
                        compiler.declare(boolean.class, ancestorMatchVar, "false", false);
                        compiler.declare(NodeInfo.class, parentVar,
                                nodeVar + ".getParent()", false);
                        compiler.emit("while (true) {");
                        compiler.emit("if (" + parentVar + " == null) break;");

                        // The upper pattern is tested with the current ancestor as context item.
                        compiler.pushContextItemVariable(parentVar);
                        compiler.compileToEffectiveBooleanValue(new PatternMatchExpression(upperPattern),
                                new JavaAssignment(boolean.class, ancestorMatchVar));
                        compiler.popContextItemVariable();

                        compiler.emit("if (" + ancestorMatchVar + ") break;");
                        compiler.emit(parentVar + " = " + parentVar + ".getParent();");
                        compiler.emit("} ");

                        compiler.emit("if (!" + ancestorMatchVar + ") {");
                        compiler.assign(booleanVar, "false");
                        compiler.emit("}");

                        break;
                    }
                    default:
                        // Any other upward axis is rejected at compile time, before any further
                        // code is emitted for this pattern.
                        throw new IllegalStateException("Unsupported axis in compiled pattern");
                }
            }

            // Closes, in one place, every else block opened by the node test, the filters and the
            // parent-axis branch.
            for (int i = 0; i < closers; i++) {
                compiler.emit("}");
            }
        }
    }

}
