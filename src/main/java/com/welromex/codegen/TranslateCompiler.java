package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.IntToIntHashMap;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.StringValue;

/**
 * Compile the XPath translate() function. If a translation map is known statically, it is
 * generated as an instance variable; otherwise all three arguments are evaluated at run-time.
 *
 */

public class TranslateCompiler extends SingletonExpressionCompiler {

    /**
     * Compile the expression to an Item representation. This must be compiled to an in-scope
     * variable if the compiled code needs to reference the returned item several times. In this case, the
     * compileToXXX method for other representations (such as compileToIterator if that is appropriate) should
     * throw an UnsupportedOperationException.
     *
     * @param compiler the compilation environment
     * @param expr     the expression to be compiled
     * @return the variable containing the resulting expression
     */
    public String compileToItem(CompilerService compiler, Expression expr) {

        Translate exp = (Translate)expr;
        IntToIntMap map = exp.getStaticMap();

        // With a static map, only the first argument is evaluated at run time. Otherwise all three
        // arguments are evaluated.
        if (map != null) {
            String mapVar = generateMap(compiler, map);
            // The map variable is emitted as an instance variable, so the map is built once per
            // generated class rather than on each call.
            String inVar = compiler.compileToCharSequence(exp.getArguments()[0]);
            String outVar = "trans" + compiler.getUniqueNumber();
            compiler.declare(StringValue.class, outVar,
                     "StringValue.makeStringValue(" +
                     "Translate.translateUsingMap(" + inVar + ", " + mapVar + "))", true);
            return outVar;
        } else {
            String in0Var = compiler.compileToItem(exp.getArguments()[0]);
            String in1Var = compiler.compileToItem(exp.getArguments()[1]);
            String in2Var = compiler.compileToItem(exp.getArguments()[2]);
            String outVar = "trans" + compiler.getUniqueNumber();
            // Without a static map, each argument is an item that is cast to StringValue before
            // the run-time translate call.
            compiler.declare(StringValue.class, outVar,
                     "StringValue.makeStringValue(" + in0Var + " == null ? \"\" : " +
                     "Translate.translate(" + compiler.cast(in0Var, StringValue.class) + ", " +
                        compiler.cast(in1Var, StringValue.class) + ", " +
                        compiler.cast(in2Var, StringValue.class) + "))", true);
            return outVar;
        }
    }

    private String generateMap(CompilerService compiler, IntToIntMap map) {

        String mapName = "translate" + compiler.getUniqueNumber();
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.MEDIUM);
        // The buffer holds the whole initializer: the constructor sized from the static map,
        // followed by one put statement per entry.
        sb.append("new IntToIntHashMap(" + map.size() + ");\n");
        IntIterator iter = map.keyIterator();
        while (iter.hasNext()) {
            int key = iter.next();
            int val = map.get(key);
            // Entries that map a character to itself are left out. For example, 97 to 97 is
            // skipped, while 97 to 98 emits put(97, 98).
            if (key != val) {
                sb.append("    " + mapName + ".put(" + key + ", " + val + ");\n");
            }
        }
        compiler.emitInstanceVariable(IntToIntHashMap.class, mapName, sb.toString(),
                3, true, false, null, null);
        return mapName;
    }

}
