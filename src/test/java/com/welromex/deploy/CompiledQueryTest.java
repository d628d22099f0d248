/*
 * Compiles each query to Java, compiles that source with javac into the temporary folder, runs it,
 * and compares its serialized output with the library's interpretation of the same query under the
 * same dynamic context. Further tests cover integer literals beyond int range, typed external
 * variables, a user superclass, error(), an extension function with its own Java generator, and
 * the command line of a compiled class in a child JVM. Each test gets a fresh instance, so
 * extension functions registered on its configuration stay within that test.
 */
package com.welromex.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.codegen.CompilerService;
import com.welromex.codegen.IntegratedFunctionCompiler;
import com.welromex.codegen.QueryCompiler;
import com.welromex.config.EnterpriseConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.tools.ToolProvider;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Queries compiled to Java, compiled with javac in process and run, against the library's own
 * interpretation of the same query.
 */
public class CompiledQueryTest {

    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    private static final File QUERIES = new File("src/test/resources/queries");
    private static final File DATA = new File(QUERIES, "data.xml");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Configuration config = new EnterpriseConfiguration();

    /** Compiles the query to Java and the Java to a class in the output folder. */
    private QueryCompiler compile(File query, String className, QueryCompiler qc, File... moreSources) throws Exception {
        qc.setOutputDirectory(tmp.getRoot());
        qc.setBaseURI(query.toURI().toString());
        qc.setClassName(className);
        File java = qc.compileQueryToJava(new FileInputStream(query), null);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Extra sources are compiled together with the generated one, so a generated class can
        // extend a superclass written by the test.
        String[] args = {"-nowarn", "-cp", System.getProperty("java.class.path"), "-d", tmp.getRoot().getPath(), java.getPath()};
        List<String> all = new java.util.ArrayList<String>(Arrays.asList(args));
        for (File f : moreSources) {
            all.add(f.getPath());
        }
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, all.toArray(new String[0]));
        // The captured diagnostics become the failure message if javac returns nonzero.
        assertEquals(err.toString(), 0, rc);
        return qc;
    }

    /**
     * Each run parses data.xml again as the context item. The argument n is given as
     * xs:untypedAtomic, or left unset when it is null.
     */
    private DynamicQueryContext context(String n) throws XPathException {
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        dqc.setContextItem(config.buildDocument(new StreamSource(DATA)));
        if (n != null) {
            dqc.setParameterValue("n", new UntypedAtomicValue(n));
        }
        return dqc;
    }

    private String run(QueryCompiler qc, String n) throws Exception {
        StringWriter out = new StringWriter();
        qc.runQuery(context(n), new StreamResult(out), new Properties());
        return out.toString();
    }

    private String interpret(File query, String n) throws Exception {
        StaticQueryContext sqc = config.newStaticQueryContext();
        sqc.setBaseURI(query.toURI().toString());
        StringWriter out = new StringWriter();
        // The interpreter gets the same base URI as the compiled query, so relative URIs such as
        // those passed to doc() resolve alike.
        sqc.compileQuery(new FileInputStream(query), null).run(context(n), new StreamResult(out), new Properties());
        return out.toString();
    }

    @Test
    public void compiledQueriesGiveTheLibrarysResults() throws Exception {
        // The filter leaves out data.xml, and sorting fixes the order of the loop. Requiring at
        // least ten files means a missing folder fails the test instead of passing with nothing
        // checked.
        File[] queries = QUERIES.listFiles((dir, name) -> name.endsWith(".xq"));
        Arrays.sort(queries);
        assertTrue(queries.length >= 10);
        for (File q : queries) {
            String name = q.getName().replace(".xq", "");
            // The file name is capitalized into a class of package q; for example flwor.xq becomes
            // q.Flwor.
            QueryCompiler qc = compile(q, "q." + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                    new QueryCompiler(config));
            assertEquals(q.getName(), interpret(q, "5"), run(qc, "5"));
        }
    }

    /** The library fails on integer literals beyond int range here, so the answer is asserted directly. */
    @Test
    public void integerLiteralsBeyondIntRange() throws Exception {
        File q = tmp.newFile("big.xq");
        // With n = "5", the tokens are ("5","b","c"). A length past int range keeps "b" and "c", a
        // start past int range gives 0 items, and 5 div 2 keeps 2.5, so the result ends "b c 0
        // 2.5".
        Files.write(q.toPath(), ("declare variable $n external; let $t := tokenize(concat($n, ',b,c'), ',') return"
                + " (subsequence($t, 2, 4294967297), count(subsequence($t, 4294967297, 1)),"
                + " round-half-to-even(xs:decimal($n) div 2, 2147483648))").getBytes(StandardCharsets.UTF_8));
        assertTrue(run(compile(q, "Big", new QueryCompiler(config)), "5").endsWith(">b c 0 2.5"));
    }

    @Test
    public void externalVariablesAreCheckedAndUntypedValuesConverted() throws Exception {
        File q = tmp.newFile("typed.xq");
        Files.write(q.toPath(), "declare variable $n as xs:integer external; $n + 1".getBytes(StandardCharsets.UTF_8));
        QueryCompiler untyped = new QueryCompiler(config);
        // With this option the untyped "41" is converted to xs:integer, so $n + 1 gives 42.
        untyped.setConvertUntypedAtomicParameters(true);
        assertTrue(run(compile(q, "Untyped", untyped), "41").endsWith(">42"));

        // Without the option, an untyped value is rejected with XPTY0004, and a missing value
        // raises XPDY0002; each check also asserts the message.
        QueryCompiler typed = compile(q, "Typed", new QueryCompiler(config));
        String[][] failures = {{"41", "XPTY0004", "External variable n has the wrong type"},
                {null, "XPDY0002", "External variable n has not been given a value"}};
        for (String[] f : failures) {
            try {
                run(typed, f[0]);
                // fail is reached only if no exception was thrown, and it names the expected code.
                fail(f[1]);
            } catch (XPathException err) {
                assertEquals(f[1], err.getErrorCodeLocalPart());
                assertEquals(f[2], err.getMessage());
            }
        }

        File element = tmp.newFile("element.xq");
        Files.write(element.toPath(), "declare variable $n as element(book)? external; count($n)".getBytes(StandardCharsets.UTF_8));
        try {
            // An untyped string given for an element type is expected to raise the same wrong-type
            // message.
            run(compile(element, "Element", new QueryCompiler(config)), "41");
            fail("XPTY0004");
        } catch (XPathException err) {
            assertEquals(failures[0][2], err.getMessage());
        }
    }

    @Test
    public void userSuppliedSuperclass() throws Exception {
        File base = new File(tmp.newFolder("my"), "Base.java");
        // Base is abstract and adds nothing, so the compiled query must behave exactly as with
        // CompiledUserQuery; it is compiled alongside the generated source.
        Files.write(base.toPath(), ("package my; public abstract class Base extends com.welromex.deploy.CompiledUserQuery {"
                + " }").getBytes(StandardCharsets.UTF_8));
        QueryCompiler qc = new QueryCompiler(config);
        qc.setSuperClassName("my.Base");
        File flwor = new File(QUERIES, "flwor.xq");
        assertEquals(interpret(flwor, "5"), run(compile(flwor, "WithBase", qc, base), "5"));
    }

    @Test
    public void errorRaisesTheGivenCodeAndMessage() throws Exception {
        File q = tmp.newFile("error.xq");
        // The call to error() is reached only when $n is "5", and it raises code E1 in namespace
        // urn:e with the message "boom 5".
        Files.write(q.toPath(), ("declare variable $n external;"
                + " if ($n = '5') then error(QName('urn:e', 'e:E1'), concat('boom ', $n)) else 1").getBytes(StandardCharsets.UTF_8));
        compile(q, "Error", new QueryCompiler(config));
        // A child JVM is used because the command line calls System.exit(2) when the query raises
        // an error.
        Object[] r = main("Error", "n=5");
        assertEquals(2, r[0]);
        assertEquals("Error e:E1: boom 5", r[2].toString().trim());
    }

    /** t:any-of(xs:string?, ...) is true when an argument is not empty; its generator writes that test in Java. */
    public static class AnyOf extends ExtensionFunctionDefinition {
        public StructuredQName getFunctionQName() {
            return new StructuredQName("t", "urn:t", "any-of");
        }

        /**
         * The function accepts up to three arguments but declares one argument type, so further
         * arguments must take the type of the last one.
         */
        public int getMaximumNumberOfArguments() {
            return 3;
        }

        public SequenceType[] getArgumentTypes() {
            return new SequenceType[] {SequenceType.OPTIONAL_STRING};
        }

        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
            return SequenceType.SINGLE_BOOLEAN;
        }

        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                public SequenceIterator call(SequenceIterator[] arguments, XPathContext context) throws XPathException {
                    boolean any = false;
                    for (SequenceIterator a : arguments) {
                        // Only the first item of each argument is read. Because |= does not
                        // short-circuit, every argument iterator is still advanced.
                        any |= a.next() != null;
                    }
                    return SingletonIterator.makeIterator(BooleanValue.get(any));
                }
            };
        }

        public Object getCompilerForJava() {
            return new IntegratedFunctionCompiler() {
                public String compile(CompilerService compiler, ExtensionFunctionCall fn, Expression[] arguments, String[] variableNames) {
                    // The generator joins the Java variables that hold the arguments: names a, b,
                    // c give "(a != null || b != null || c != null)", and a single name a gives
                    // "(a != null)".
                    return "(" + String.join(" != null || ", variableNames) + " != null)";
                }
            };
        }
    }

    @Test
    public void integratedFunctionTakesItsLastArgumentTypeForFurtherArguments() throws Exception {
        config.registerExtensionFunction(new AnyOf());
        File q = tmp.newFile("anyof.xq");
        Files.write(q.toPath(), ("declare namespace t = 'urn:t'; declare variable $n external;"
                + " (t:any-of($n[. = 'x'], (), //book[1]/@id), t:any-of($n[. = 'x']))").getBytes(StandardCharsets.UTF_8));
        assertEquals(interpret(q, "5"), run(compile(q, "AnyOf", new QueryCompiler(config)), "5"));
    }

    /** The command line of a compiled query, in a new JVM. */
    private Object[] main(String className, String... args) throws Exception {
        // The temporary folder joins the class path so the compiled class, which has no package,
        // can be loaded by name.
        List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + tmp.getRoot(), className));
        cmd.addAll(Arrays.asList(args));
        // Standard output and standard error are read separately, because the tests check the
        // query result and the error messages apart.
        Process p = new ProcessBuilder(cmd).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {p.waitFor(), out, err};
    }

    @Test
    public void compiledQueryCommandLine() throws Exception {
        File flwor = new File(QUERIES, "flwor.xq");
        compile(flwor, "Flwor", new QueryCompiler(config));
        Object[] r = main("Flwor", "-s", DATA.getPath(), "n=5");
        assertEquals((String)r[2], 0, r[0]);
        assertEquals(interpret(flwor, "5"), r[1]);

        // Without n the external variable has no value, so the run reports XPDY0002 and exits with
        // a nonzero status.
        r = main("Flwor", "-s", DATA.getPath());
        assertTrue(r[2].toString().contains("XPDY0002"));
        assertTrue(r[0].toString(), (Integer)r[0] != 0);

        // An argument that is neither -s nor name=value makes the command line print its usage,
        // with the class name, and exit with status 2.
        r = main("Flwor", "stray");
        assertEquals(2, r[0]);
        assertTrue(r[2].toString(), r[2].toString().startsWith("Usage: java Flwor [-s source.xml] [name=value ...]"));
    }
}
