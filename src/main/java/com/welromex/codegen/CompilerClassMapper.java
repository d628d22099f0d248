/*
 * Maps each Saxon expression or value class to the object that writes Java source for it, so a
 * code generator can fetch the right compiler by passing in an expression tree node or a constant
 * value. One static HashMap holds both kinds of entry. The static initializer fills it through def
 * for expression compilers and defv for value compilers when the class is first initialized. The
 * two map overloads then look up the argument's exact runtime class and cast the stored object
 * back to the matching compiler type. A class with no entry of its own gets null, with no fallback
 * to a superclass's entry.
 */
package com.welromex.codegen;

import com.welromex.expr.IndexedFilterExpression;
import com.welromex.expr.IndexedLookupExpression;
import com.welromex.expr.JavaExtensionFunctionCall;
import com.welromex.expr.ee.GeneralComparisonEE;

import java.util.HashMap;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.EagerLetExpression;
import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.expr.IsLastExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.NegateExpression;
import net.sf.saxon.expr.ParentNodeExpression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.expr.PromoteToDouble;
import net.sf.saxon.expr.PromoteToFloat;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.SingletonComparison;
import net.sf.saxon.expr.SingletonIntersectExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.expr.instruct.ComputedAttribute;
import net.sf.saxon.expr.instruct.ComputedElement;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ProcessingInstruction;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.sort.ConditionalSorter;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.TupleExpression;
import net.sf.saxon.expr.sort.TupleSorter;
import net.sf.saxon.functions.Adjust;
import net.sf.saxon.functions.Average;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.CodepointEqual;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.functions.Compare;
import net.sf.saxon.functions.Component;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.CurrentDateTime;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocAvailable;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.EndsWith;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.functions.Exists;
import net.sf.saxon.functions.ForceCase;
import net.sf.saxon.functions.FormatDate;
import net.sf.saxon.functions.FormatNumber;
import net.sf.saxon.functions.Id;
import net.sf.saxon.functions.Idref;
import net.sf.saxon.functions.InScopePrefixes;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.functions.Insert;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.functions.Last;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.NamePart;
import net.sf.saxon.functions.NamespaceForPrefix;
import net.sf.saxon.functions.Nilled;
import net.sf.saxon.functions.NormalizeSpace;
import net.sf.saxon.functions.NormalizeUnicode;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.functions.Position;
import net.sf.saxon.functions.QNameFn;
import net.sf.saxon.functions.Remove;
import net.sf.saxon.functions.Replace;
import net.sf.saxon.functions.ResolveQName;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.functions.Root;
import net.sf.saxon.functions.Rounding;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.functions.StringLength;
import net.sf.saxon.functions.StringToCodepoints;
import net.sf.saxon.functions.Subsequence;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.functions.SubstringAfter;
import net.sf.saxon.functions.SubstringBefore;
import net.sf.saxon.functions.Sum;
import net.sf.saxon.functions.Tokenize;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.functions.TreatFn;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.GDayValue;
import net.sf.saxon.value.GMonthDayValue;
import net.sf.saxon.value.GMonthValue;
import net.sf.saxon.value.GYearMonthValue;
import net.sf.saxon.value.GYearValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 * CompilerClassMapper locates the compiler for a given expression class. The mapping is held within a HashMap,
 * which is initialized using a static initializer.
 */
public class CompilerClassMapper {

    /**
     * The one table holds both expression compilers and value compilers, keyed by the exact
     * runtime class. HashMap(200) rounds up to a 256-slot table with a resize threshold of 192 at
     * the default 0.75 load factor, so the 159 entries registered below fit without a rehash. It
     * is filled during class initialization, and the lookups below only read it.
     */
    public static HashMap map = new HashMap(200);

    /**
     * Registers an expression compiler under the given class; because HashMap.put replaces any
     * earlier value, registering the same class twice keeps only the later compiler without any
     * warning.
     */
    private static void def(Class expr, ExpressionCompiler comp) {
        map.put(expr, comp);
    }

    /**
     * Same as def but typed for value compilers. Both helpers write into the one table, so a class
     * key holds either an expression entry or a value entry, never both. Which helper stored it
     * decides which map overload can cast the result.
     */
    private static void defv(Class value, ValueCompiler comp) {
        map.put(value, comp);
    }

    static {
        // These calls run once, during class initialization, after the field initializer above has
        // created the table; the field declaration comes first in the text, so map is not null
        // here. Moving this block above the declaration would make the first put throw
        // NullPointerException. Keys are matched by exact class, so a class reaches a compiler
        // only if it is listed itself, even when it reuses another class's compiler type.
        def(Adjust.class, new AdjustCompiler());
        def(ArithmeticExpression.class, new ArithmeticCompiler());
        def(AtomicSequenceConverter.class, new AtomicSequenceConverterCompiler());
        def(Atomizer.class, new AtomizerCompiler());
        def(Average.class, new AverageCompiler());
        def(AxisExpression.class, new AxisExpressionCompiler());
        def(BaseURI.class, new BaseURICompiler());
        def(Block.class, new BlockCompiler());
        def(BooleanExpression.class, new BooleanExpressionCompiler());
        def(BooleanFn.class, new BooleanFnCompiler());
        def(CardinalityChecker.class, new CardinalityCheckerCompiler());
        def(CastExpression.class, new CastExpressionCompiler());
        def(CastableExpression.class, new CastableExpressionCompiler());
        def(Choose.class, new ChooseCompiler());
        def(CodepointEqual.class, new CodepointEqualCompiler());
        def(CodepointsToString.class, new CodepointsToStringCompiler());
        def(Collection.class, new CollectionCompiler());
        def(Comment.class, new CommentCompiler());
        def(ComputedAttribute.class, new ComputedAttributeCompiler());
        def(ComputedElement.class, new ComputedElementCompiler());
        def(Component.class, new ComponentCompiler());
        def(CompareToIntegerConstant.class, new CompareToIntegerConstantCompiler());
        def(Concat.class, new ConcatCompiler());
        def(ConditionalSorter.class, new ConditionalSorterCompiler());
        def(Contains.class, new ContainsCompiler());
        def(Compare.class, new CompareCompiler());
        def(ContextItemExpression.class, new ContextItemCompiler());
        def(CopyOf.class, new CopyOfCompiler());
        def(Count.class, new CountCompiler());
        def(CurrentDateTime.class, new CurrentDateTimeCompiler());
        def(DateTimeConstructor.class, new DateTimeConstructorCompiler());
        def(DeepEqual.class, new DeepEqualCompiler());
        def(DistinctValues.class, new DistinctValuesCompiler());
        def(Doc.class, new DocCompiler());
        def(DocAvailable.class, new DocAvailableCompiler());
        def(DocumentInstr.class, new DocumentInstrCompiler());
        def(DocumentSorter.class, new DocumentSorterCompiler());
        // Eager and ordinary let expressions use the same LetExpressionCompiler type, each with
        // its own key and instance. Exact-class lookup would never find the LetExpression entry
        // for an EagerLetExpression object.
        def(EagerLetExpression.class, new LetExpressionCompiler());
        def(Empty.class, new EmptyCompiler());
        // ends-with reuses ContainsCompiler, as starts-with, substring-after and substring-before
        // do further down, so a change to that compiler affects all five string functions.
        def(EndsWith.class, new ContainsCompiler());
        def(net.sf.saxon.functions.Error.class, new ErrorCompiler()); // fully qualified to avoid a clash with java.lang.Error
        def(ErrorExpression.class, new ErrorExpressionCompiler());
        def(EscapeURI.class, new EscapeURICompiler());
        def(Exists.class, new ExistsCompiler());
        // JavaExtensionFunctionCall comes from this program's own expr package rather than from
        // Saxon, but it sits in the same table and follows the same exact-class rule.
        def(JavaExtensionFunctionCall.class, new ExtensionFunctionCallCompiler());
        def(FilterExpression.class, new FilterExpressionCompiler());
        def(FirstItemExpression.class, new FirstItemExpressionCompiler());
        def(FixedAttribute.class, new FixedAttributeCompiler());
        def(FixedElement.class, new FixedElementCompiler());
        def(ForceCase.class, new ForceCaseCompiler());
        def(ForEach.class, new ForEachCompiler());
        def(FormatNumber.class, new FormatNumberCompiler());
        def(FormatDate.class, new FormatDateCompiler());
        def(ForExpression.class, new ForExpressionCompiler());
        // The three general-comparison classes share the GeneralComparisonCompiler type, including
        // GeneralComparisonEE from this program's own package. Each needs its own line because an
        // object of one class cannot find another class's entry.
        def(GeneralComparison.class, new GeneralComparisonCompiler());
        def(GeneralComparison20.class, new GeneralComparisonCompiler());
        def(GeneralComparisonEE.class, new GeneralComparisonCompiler());
        def(Id.class, new IdCompiler());
        def(IdentityComparison.class, new IdentityComparisonCompiler());
        def(Idref.class, new IdrefCompiler());
        // Both indexed expression classes come from this program's expr package, and each has a
        // compiler of its own.
        def(IndexedFilterExpression.class, new IndexedFilterExpressionCompiler());
        def(IndexedLookupExpression.class, new IndexedLookupExpressionCompiler());
        def(IndexOf.class, new IndexOfCompiler());
        def(InScopePrefixes.class, new InScopePrefixesCompiler());
        def(Insert.class, new InsertCompiler());
        def(InstanceOfExpression.class, new InstanceOfCompiler());
        def(IntegerRangeTest.class, new IntegerRangeTestCompiler());
        def(IntegratedFunctionCall.class, new IntegratedFunctionCallCompiler());
        def(IsLastExpression.class, new IsLastExpressionCompiler());
        def(ItemChecker.class, new ItemCheckerCompiler());
        def(KeyFn.class, new KeyFnCompiler());
        def(Lang.class, new LangCompiler());
        def(Last.class, new LastCompiler());
        def(LastItemExpression.class, new LastItemExpressionCompiler());
        def(LazyExpression.class, new LazyExpressionCompiler());
        def(LetExpression.class, new LetExpressionCompiler());
        // LocalVariableReference and VariableReference are separate keys, so a local reference is
        // always compiled by LocalVariableReferenceCompiler and never by
        // VariableReferenceCompiler.
        def(LocalVariableReference.class, new LocalVariableReferenceCompiler());
        def(Matches.class, new MatchesCompiler());
        def(Minimax.class, new MinimaxCompiler());
        def(NamePart.class, new NamePartCompiler());
        def(NamespaceForPrefix.class, new NamespaceForPrefixCompiler());
        def(NegateExpression.class, new NegateExpressionCompiler());
        def(Nilled.class, new NilledCompiler());
        def(NormalizeSpace.class, new NormalizeSpaceCompiler());
        def(NormalizeUnicode.class, new NormalizeUnicodeCompiler());
        def(NumberFn.class, new NumberFnCompiler());
        def(ParentNodeExpression.class, new ParentNodeExpressionCompiler());
        def(PathExpression.class, new PathExpressionCompiler());
        def(PatternMatchExpression.class, new PatternMatchExpressionCompiler());
        def(Position.class, new PositionCompiler());
        def(ProcessingInstruction.class, new ProcessingInstructionCompiler());
        // Promotion to double and promotion to float both go through NumericPromoterCompiler, each
        // with a separate instance.
        def(PromoteToDouble.class, new NumericPromoterCompiler());
        def(PromoteToFloat.class, new NumericPromoterCompiler());
        def(QNameFn.class, new QNameFnCompiler());
        def(QuantifiedExpression.class, new QuantifiedExpressionCompiler());
        def(RangeExpression.class, new RangeExpressionCompiler());
        def(Remove.class, new RemoveCompiler());
        def(Replace.class, new ReplaceCompiler());
        def(ResolveQName.class, new ResolveQNameCompiler());
        def(ResolveURI.class, new ResolveURICompiler());
        def(Reverse.class, new ReverseCompiler());
        def(Root.class, new RootFunctionCompiler());
        def(RootExpression.class, new RootExpressionCompiler());
        def(Rounding.class, new RoundingCompiler());
        def(SlashExpression.class, new SlashExpressionCompiler());
        def(SingletonAtomizer.class, new SingletonAtomizerCompiler());
        def(SingletonComparison.class, new SingletonComparisonCompiler());
        // SingletonIntersectExpression is compiled by the same compiler type used for
        // VennExpression at the end of this block.
        def(SingletonIntersectExpression.class, new VennExpressionCompiler());
        def(StartsWith.class, new ContainsCompiler());
        def(StringFn.class, new StringFnCompiler());
        def(StringJoin.class, new StringJoinCompiler());
        def(StringLength.class, new StringLengthCompiler());
        def(StringToCodepoints.class, new StringToCodepointsCompiler());
        def(Subsequence.class, new SubsequenceCompiler());
        def(Substring.class, new SubstringCompiler());
        def(SubstringAfter.class, new ContainsCompiler());
        def(SubstringBefore.class, new ContainsCompiler());
        def(Sum.class, new SumCompiler());
        // TailCallLoop is an expression class in its own right, so it needs an entry of its own to
        // be compiled at all.
        def(TailCallLoop.class, new TailCallLoopCompiler());
        def(TailExpression.class, new TailExpressionCompiler());
        def(Tokenize.class, new TokenizeCompiler());
        def(Trace.class, new TraceCompiler());
        def(Translate.class, new TranslateCompiler());
        def(TreatFn.class, new TreatFnCompiler());
        def(TupleExpression.class, new TupleExpressionCompiler());
        def(TupleSorter.class, new TupleSorterCompiler());
        def(UntypedAtomicConverter.class, new UntypedAtomicConverterCompiler());
        def(UserFunctionCall.class, new UserFunctionCallCompiler());
        def(ValueComparison.class, new ValueComparisonCompiler());
        def(ValueOf.class, new ValueOfCompiler());
        def(VariableReference.class, new VariableReferenceCompiler());
        def(VennExpression.class, new VennExpressionCompiler());

        // Now the value compilers

        defv(AnyURIValue.class, new AnyURIValueCompiler());
        defv(Base64BinaryValue.class, new Base64BinaryValueCompiler());
        // From here on, each key is a Value class and each entry a ValueCompiler, found through
        // map(Value). They share the table with the expression entries above, which works because
        // every key is a distinct Class object.
        defv(BigIntegerValue.class, new BigIntegerValueCompiler());
        defv(BooleanValue.class, new BooleanValueCompiler());
        defv(DateValue.class, new DateValueCompiler());
        defv(DateTimeValue.class, new DateTimeValueCompiler());
        defv(DayTimeDurationValue.class, new DayTimeDurationValueCompiler());
        defv(DecimalValue.class, new DecimalValueCompiler());
        defv(DoubleValue.class, new DoubleValueCompiler());
        defv(DurationValue.class, new DurationValueCompiler());
        // EmptySequence has its own entry, so an empty constant is looked up by class like any
        // other value and gets EmptySequenceCompiler rather than null.
        defv(EmptySequence.class, new EmptySequenceCompiler());
        defv(FloatValue.class, new FloatValueCompiler());
        defv(GDayValue.class, new GDayValueCompiler());
        defv(GMonthValue.class, new GMonthValueCompiler());
        defv(GMonthDayValue.class, new GMonthDayValueCompiler());
        defv(GYearValue.class, new GYearValueCompiler());
        defv(GYearMonthValue.class, new GYearMonthValueCompiler());
        defv(HexBinaryValue.class, new HexBinaryValueCompiler());
        // Int64Value and BigIntegerValue are separate keys, so an integer constant reaches a
        // different compiler depending on which of the two classes holds it.
        defv(Int64Value.class, new Int64ValueCompiler());
        // IntegerRange is registered as a value, so a constant range is looked up through
        // map(Value) instead of through map(Expression).
        defv(IntegerRange.class, new IntegerRangeCompiler());
        defv(NotationValue.class, new NotationValueCompiler());
        defv(QNameValue.class, new QNameValueCompiler());
        defv(SequenceExtent.class, new SequenceExtentCompiler());
        // StringValue and UntypedAtomicValue are separate keys; with exact-class matching, an
        // untyped atomic constant never falls back to the StringValue entry.
        defv(StringValue.class, new StringValueCompiler());
        defv(TimeValue.class, new TimeValueCompiler());
        defv(UntypedAtomicValue.class, new UntypedAtomicValueCompiler());
        defv(YearMonthDurationValue.class, new YearMonthDurationValueCompiler());
    }

    /**
     * Looks up the compiler for an expression node by its exact runtime class and returns null
     * when none is registered. A null exp throws NullPointerException from getClass. The field and
     * this method share the name map, which Java allows because fields and methods are in separate
     * namespaces.
     */
    public static ExpressionCompiler map(Expression exp) {
        // The cast succeeds for entries stored by def. An entry stored by defv under the same
        // class would throw ClassCastException here.
        return (ExpressionCompiler)map.get(exp.getClass());
    }

    /**
     * Value counterpart of the method above, with the same exact-class rule: a value class not
     * listed in the static block, including a subclass of a listed one, yields null.
     */
    public static ValueCompiler map(Value val) {
        // The cast relies on the entry having been stored by defv; an entry from def under this
        // class would throw ClassCastException.
        return (ValueCompiler)map.get(val.getClass());
    }
}
