/*
 * Tests the query-compiler command line in two ways. Runs that return normally are run in this JVM
 * with standard error captured. Runs that end in System.exit are run in a child JVM, and its exit
 * status and merged output are checked. Each test writes query files to a temporary folder,
 * compiles them, and inspects the generated Java sources, the messages, and whether a failed query
 * stops later files.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line that turns query files into Java source.
 */
public class CompileQueryTest {

    /**
     * The folder is new for each test and deleted afterwards, so generated sources never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File query(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs CompileQuery in this JVM, for runs that do not end in System.exit; returns its standard error. */
    private String compile(String... args) throws Exception {
        // Standard error is swapped for a UTF-8 buffer and restored in the finally block even if
        // run throws, so later tests still write to the real stream.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            new CompileQuery().run(args);
        } finally {
            System.setErr(old);
        }
        return err.toString("UTF-8");
    }

    /** Runs CompileQuery in a new JVM; returns its exit status and standard error. */
    private Object[] compileInNewJvm(String... args) throws Exception {
        // The child uses this JVM's own java executable and class path, so the compiler and its
        // dependencies resolve the same way.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                CompileQuery.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging the error stream into the output means one read collects both, and reading it to
        // the end before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {p.waitFor(), out};
    }

    @Test
    public void compilesQueryFilesIntoJavaClasses() throws Exception {
        // The file name my-query.xq is expected to become the class MyQuery.
        File q = query("my-query.xq",
                "declare variable $s := (4,5,6); <r>{$s[2], doc('b.xml')//book[author = 'Smith']}</r>");
        String out = new File(tmp.getRoot(), "out").getPath();
        // With -t the compiler reports the Compiling and Generated lines on standard error, and
        // -package p places the source under p/.
        String err = compile("-t", "-package", "p", "-jdir", out, q.getPath());
        assertTrue(err, err.contains("Compiling " + q.getAbsolutePath()));
        File java = new File(out, "p/MyQuery.java");
        assertTrue(err, err.contains("Generated " + java.getAbsolutePath()));
        String source = new String(Files.readAllBytes(java.toPath()), StandardCharsets.UTF_8);
        assertTrue(source.contains("package p;"));
        assertTrue(source.contains("public class MyQuery extends com.welromex.deploy.CompiledUserQuery"));

        // With -class the file name is ignored, and without -package the source lands at the top
        // of the output folder.
        err = compile("-e", "-class", "Named", "-jdir", out, q.getPath());
        assertTrue(err, err.startsWith("<query>"));
        assertTrue(new File(out, "Named.java").exists());
    }

    @Test
    public void commandLineErrorsExitWithStatusTwo() throws Exception {
        // Each row holds the message expected to end the output, followed by the arguments that
        // provoke it.
        String[][] cases = {
                {"No input queries supplied", "-?"},
                {"Unrecognized option -x", "-x", "a.xq"},
                {"No directory name follows -jdir", "-jdir"},
                {"-class specified with more than one query", "-class", "A", "a.xq", "b.xq"},
        };
        for (String[] c : cases) {
            Object[] r = compileInNewJvm(Arrays.copyOfRange(c, 1, c.length));
            assertEquals(c[0], 2, r[0]);
            // Trimming drops the final newline, so the message must be the last thing printed.
            assertTrue((String)r[1], ((String)r[1]).trim().endsWith(c[0]));
        }
        assertTrue(((String)compileInNewJvm("-?")[1]).contains("Usage: com.welromex.CompileQuery"));
    }

    @Test
    public void failedQueryIsReportedAndTheNextFileStillCompiles() throws Exception {
        // Three of the four queries fail in different ways, and the good query comes last, so it
        // is compiled only after the failures.
        File bad = query("bad.xq", "for $x in");
        File schema = query("schema.xq", "import schema namespace a='urn:a' at 'a.xsd'; 1");
        File java = query("java.xq", "declare namespace m='java:java.lang.Math'; m:sqrt(2)");
        File good = query("good.xq", "1 + 1");
        String out = tmp.getRoot().getPath();
        String err = compile("-jdir", out, bad.getPath(), schema.getPath(), java.getPath(), good.getPath());
        assertTrue(err, err.contains("XPST0003"));
        assertTrue(err, err.contains("XQST0009"));
        assertTrue(err, err.contains("XPST0017"));
        // Splitting with limit -1 keeps trailing empty strings, so pieces minus one always equals
        // the number of occurrences: "x Q y Q" splits into "x ", " y ", "" and gives 2.
        assertEquals(err, 3, err.split("Query compilation failed", -1).length - 1);
        assertFalse(new File(out, "Bad.java").exists());
        assertTrue(new File(out, "Good.java").exists());
    }
}
