package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles general comparisons to an effective boolean value, choosing a simple loop when one
 * operand holds at most one item.
 */
public class GeneralComparisonCompiler extends ToBooleanCompiler {

    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {

      GeneralComparison gc = (GeneralComparison)exp;
      Expression[] operands = gc.getOperands();
      int operator = gc.getOperator();
      int c0 = operands[0].getCardinality();
      int c1 = operands[1].getCardinality();
      // One comparer variable is shared by every branch below.
      String compVar = compiler.compileAtomicComparer(gc.getAtomicComparer());

      // if one side is guaranteed to be a singleton, it's much easier to compile code to
      // iterate over the other side

      if (!Cardinality.allowsMany(c1)) {
          return compileManyToOne(compiler, operands[0], operands[1], result, c1, operator, compVar);
      }

      if (!Cardinality.allowsMany(c0)) {
          // Here the right operand is iterated and each of its items becomes the first value of
          // the comparison, so the operator is inverted to keep the meaning of the original order.
          return compileManyToOne(compiler, operands[1], operands[0], result, c0, Token.inverse(operator), compVar);
      }

      // OK, neither side is guaranteed to be a singleton

      int n = compiler.getUniqueNumber();
      String op0var = compiler.compileToIterator(operands[0]);
      String op1var = compiler.compileToIterator(operands[1]);

      compiler.emit("SimpleAtomicComparer comp" + n + " =  new SimpleAtomicComparer() {");
      compiler.emit("public boolean compare(AtomicValue v0, AtomicValue v1) {");
      compiler.emit("try{");
      // Java rejects a catch of a checked exception that the try body cannot throw, so this dead
      // throw keeps the catch below compilable whatever the comparer call declares.
      compiler.emit("if (false) throw new net.sf.saxon.trans.NoDynamicContextException(\"\");");
      compiler.emit("return " + comparisonExpression(compiler, operator, compVar, "v0", "v1") + ";");
      // Any NoDynamicContextException raised by the comparison leaves compare() as an unchecked
      // AssertionError.
      compiler.emit("} catch (net.sf.saxon.trans.NoDynamicContextException e) {throw new AssertionError(e);}");
      compiler.emit("}");
      compiler.emit("};");

      // Neither side is a singleton, so both iterators and the generated comparer go to
      // generalCompare.
      compiler.emit(result.output(compiler, "generalCompare(" + op0var + ", " + op1var + ", comp" + n +
              ", " + compiler.getContextVariableName() + ")"));

      return result.getVariableName();
    }

    /**
     * Emits a loop over opMany that compares each item, loop item first, against the single value
     * of opOne.
     */
    private String compileManyToOne(
            CompilerService compiler,
            Expression opMany,      // the expression returning a sequence to be iterated over
            Expression opOne,       // the operand returning a single value
            ReturnAction result,    // action depending on the result
            int cardOne,            // the cardinality of the single-item operand
            int operator,           // the comparison operator (possibly already swapped)
            String compVar          // the atomic comparer
    ) {

        String opManyVar = compiler.compileToIterator(opMany);
        String opOneVar = compiler.compileToItem(opOne);

        TypeHierarchy th = compiler.getTypeHierarchy();
        boolean oneMayBeUntyped = (th.relationship(opOne.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC)
                        != TypeHierarchy.DISJOINT);
        boolean manyMayBeUntyped = (th.relationship(opMany.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC)
                        != TypeHierarchy.DISJOINT);

        int n = compiler.getUniqueNumber();
        String opLoopItemVar = "item" + n;

        // A declaration is split into a declaration and later assignments, since the result is set in several places
        if (result instanceof JavaDeclaration) {
            // The result is written in more than one branch, so it is declared once as false and
            // afterwards only assigned.
            compiler.declare(boolean.class, result.getVariableName(), "false", false);
            result = new JavaAssignment(boolean.class, result.getVariableName());
        }

        // Wrap an IF statement around the whole code to handle the case where the singleton argument is null

        boolean conditional = false;
        // An empty singleton makes the comparison false without iterating. The flag records the
        // extra brace to close at the end.
        if (Cardinality.allowsZero(cardOne)) {
            compiler.emit("if (" + opOneVar + " == null) {");
            compiler.emit(result.output(compiler, "false"));
            compiler.emit("} else {");
            conditional = true;
        }

        // Starts false so that an empty sequence, or one with no matching item, leaves the result
        // false.
        compiler.emit(result.output(compiler, "false"));
        compiler.emit("while (true) {");
        compiler.declare(
                AtomicValue.class, opLoopItemVar,
                compiler.cast(opManyVar + ".next()", AtomicValue.class),
                true);
        // next() returns null once the sequence is exhausted.
        compiler.emit("if (" + opLoopItemVar + " == null) break;");

        String opOneVarConverted = opOneVar;
        String opLoopItemVarConverted = opLoopItemVar;

        // An untyped singleton is converted to the primitive type of the current item. This
        // happens inside the loop because each item may have a different type. When both sides are
        // untyped, neither is converted.
        if (oneMayBeUntyped) {
            String guard = "";
            if (manyMayBeUntyped) {
                guard = " && !(" + opLoopItemVar + " instanceof UntypedAtomicValue)";
            }
            opOneVarConverted = opOneVarConverted + "conv";
            compiler.declare(
                AtomicValue.class, opOneVarConverted,
                    compiler.cast(opOneVar, AtomicValue.class),
                false);
            compiler.emit("if ((" + opOneVar + " instanceof UntypedAtomicValue) " + guard + ") {");
            compiler.assign(
                    opOneVarConverted,
                    compiler.cast(opOneVar, AtomicValue.class) + ".convert(" +
                        compiler.cast(opLoopItemVar, AtomicValue.class) + ".getPrimitiveType(), " +
                               compiler.getContextVariableName() + ")");
            compiler.emit("}");
        }

        // Each conversion reads the other side's unconverted variable, so swapping these two
        // blocks would not change the result.
        if (manyMayBeUntyped) {
            String guard = "";
            if (oneMayBeUntyped) {
                guard = " && !(" + opOneVar + " instanceof UntypedAtomicValue)";
            }
            opLoopItemVarConverted = opLoopItemVarConverted + "conv";
            compiler.declare(
                AtomicValue.class, opLoopItemVarConverted,
                    compiler.cast(opLoopItemVar, AtomicValue.class),
                false);
            compiler.emit("if ((" + opLoopItemVar + " instanceof UntypedAtomicValue) " + guard + ") {");
            compiler.assign(
                    opLoopItemVarConverted,
                   compiler.cast(opLoopItemVar, AtomicValue.class)+ ".convert(" +
                                           compiler.cast(opOneVar, AtomicValue.class) + ".getPrimitiveType(), " +
                                           compiler.getContextVariableName() + ")");
            compiler.emit("}");
        }

        compiler.emit("if (" + comparisonExpression(compiler,
                operator,
                compVar,
                opLoopItemVarConverted,
                opOneVarConverted) + ") {");
        // The comparison is true as soon as one item matches, so the loop stops at the first hit
        // without reading the rest of the sequence.
        compiler.emit(result.output(compiler, "true"));
        compiler.emit("break;");
        compiler.emit("}");
        compiler.emit("}");
        if (conditional) {
            compiler.emit("}");
        }

        return result.getVariableName();
    }

   /**
     * Construct the expression that evaluates the result of the comparison
     * @param compiler the compiler context
     * @param operator usually the same operator as the original GeneralComparison expression,
     *   though sometimes inverted, for example LE is replaced by GE with arguments swapped
     * @param compVar the SimpleAtomicComparer used to make the comparisons
     * @param v0 the java name of the first value in the atomic comparison
     * @param v1 the java name of the second value in the atomic comparison
     * @return an expression that evaluates the result of the comparison, after the values of
     * v0 and v1 and the comparer have been defined
     */

    private String comparisonExpression(CompilerService compiler, int operator, String compVar, String v0, String v1) {
        v0 = compiler.cast(v0, AtomicValue.class);
        v1 = compiler.cast(v1, AtomicValue.class);
        // The equality codes use comparesEqual, and the other codes test the sign of
        // compareAtomicValues. Any other code fails during compilation.
        switch(operator) {
            case Token.EQUALS:
                return compVar + ".comparesEqual(" + v0 + ", " + v1 + ")";
            case Token.NE:
                return "!" + compVar + ".comparesEqual(" + v0 + ", " + v1 + ")";
            case Token.LE:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") <= 0";
            case Token.LT:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") < 0";
            case Token.GE:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") >= 0";
            case Token.GT:
                return compVar + ".compareAtomicValues(" + v0 + ", " + v1 + ") > 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

}
