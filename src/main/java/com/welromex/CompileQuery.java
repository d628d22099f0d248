/*
 * Command-line entry point that reads options from the argument array, then hands each remaining
 * argument, taken as a query file path, to one shared QueryCompiler that writes a Java source file
 * per query. Options must come before the first file name: the first argument not starting with a
 * dash ends option parsing, and every later argument is treated as a file even if it starts with a
 * dash. The fields carry the parsed options from the parsing loop in run to its compile loop. Bad
 * usage ends the process through quit with status 2, while per-file compile errors are only
 * printed.
 */
package com.welromex;

import com.welromex.codegen.QueryCompiler;
import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;

/**
 * This class is a command interface that compiles XQuery queries into Java source code,
 * generating one Java class for each query file supplied.
 */

public class CompileQuery {

    /**
     * Runs on a fresh instance, whose option fields start at the defaults declared below.
     */
    public static void main (String[] args) throws Exception {
        new CompileQuery().run(args);
    }

    /**
     * Option state set by the parsing loop in run; javaDir starts as an empty string rather than
     * null because it is always wrapped in new File when compiling.
     */
    Configuration config = null;
    String packageName = null;
    String className = null;
    String queryFile = null;
    String javaDir = "";
    String superClassName = null;
    boolean servlet = false;
    boolean info = false;
    boolean schemaAware = false;
    boolean explain = false;
    boolean isUntyped = false;

    public void run (String[] args) throws Exception {

        // The configuration is created before parsing because -t and -? print its product title.
        config = new EnterpriseConfiguration();

        // -1 means no file name has been seen yet; the check after the loop relies on this value.
        int firstFileName = -1;
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-package")) {
                // Each option that takes a value checks that one follows before consuming it with
                // ++i, so a trailing -package ends in an error message instead of an index out of
                // bounds.
                if (i+1 == args.length) { quit("No package name follows -package"); }
                packageName = args[++i];
            } else if (args[i].equals("-class")) {
                if (i+1 == args.length) { quit("No class name follows -class"); }
                className = args[++i];
            } else if (args[i].equals("-jdir")) {
                if (i+1 == args.length) { quit("No directory name follows -jdir"); }
                javaDir = args[++i];
            } else if (args[i].equals("-e")) {
                explain = true;
            } else if (args[i].equals("-servlet")) {
                servlet = true;
            } else if (args[i].equals("-superclass")) {
                if (i+1 == args.length) { quit("No class name follows -superclass"); }
                superClassName = args[++i];
            } else if (args[i].equals("-t")) {
                System.err.println(config.getProductTitle());
                System.err.println(Configuration.getPlatform().getPlatformVersion());
                info = true;
            } else if (args[i].equals("-sa")) {
                schemaAware = true;
            } else if (args[i].equals("-untyped")) {
                isUntyped = true;
            } else if (args[i].equals("-?")) {
                // -? prints usage and stops parsing; since any file name would already have ended
                // the loop, firstFileName is still -1 here and run then quits with "No input
                // queries supplied".
                help();
                break;
            } else if (args[i].startsWith("-")) {
                quit("Unrecognized option " + args[i]);
            } else {
                firstFileName = i;
                break;
            }
        }

        if (firstFileName == -1) {
            quit("No input queries supplied");
        }

        // -class names a single output class, so it is allowed only when the first file is the
        // last argument: "-class Q a.xq" passes, "-class Q a.xq b.xq" quits.
        if (className != null && firstFileName != args.length-1) {
            quit("-class specified with more than one query");
        }

        // One compiler serves all files; the settings below apply to every query, while base URI
        // and class name are reset for each file in the loop.
        QueryCompiler qc = new QueryCompiler(config);
        qc.setConvertUntypedAtomicParameters(isUntyped);
        qc.setOutputDirectory(new File(javaDir));
        qc.setExplain(explain);
        qc.setServletMode(servlet);
        qc.setSuperClassName(superClassName);
        for (int i=firstFileName; i<args.length; i++) {

            File file = new File(args[i]);
            // Each query gets its own file URI as base URI, so relative URIs in the query resolve
            // against the query file's location.
            qc.setBaseURI(file.toURI().toString());
            // The -class name is used only for the first file, which the check above makes the
            // only file; any other file gets a name from makeClassName.
            String name = (i == firstFileName && this.className != null ? className : makeClassName(file));
            if (packageName != null) {
                // With -package acme and file my-query.xq the class name becomes acme.MyQuery.
                name = packageName + "." + name;
            }
            qc.setClassName(name);
            qc.setOutputDirectory(new File(javaDir));
            if (info) {
                System.err.println("Compiling " + file.getAbsolutePath());
            }
            // Failures are reported per file and the loop goes on with the next file. They do not
            // change the exit status. The query file is closed either way.
            try (FileInputStream input = new FileInputStream(file)) {
                // The returned file of generated Java source is used only for the -t progress
                // message.
                File jf = qc.compileQueryToJava(input, null);
                if (info) {
                    System.err.println("Generated " + jf.getAbsolutePath());
                }
            } catch (IOException err) {
                err.printStackTrace();
            } catch (XPathException err) {
                // The message is printed only if the exception is not marked as already reported,
                // so it does not appear twice.
                if (!err.hasBeenReported()) {
                    System.err.println(err.getMessage());
                }
                System.err.println("Query compilation failed");
            } catch (UnsupportedOperationException err) {
                System.err.println("Cannot compile this query: " + err.getMessage());
            }
        }
    }

    /**
     * Prints the message and exits with status 2; the code after each quit call in run relies on
     * it never returning.
     */
    private void quit(String message) {
        System.err.println(message);
        System.exit(2);
    }

    private void help() {
        System.err.println(config.getProductTitle());
        System.err.println("Usage: com.welromex.CompileQuery [options] query-file...");
        System.err.println("Options: ");
        System.err.println("  -package packagename   Name of target package");
        System.err.println("  -class classname       Name of target class within package");
        System.err.println("  -jdir directory        Directory containing target package");
        System.err.println("  -e                     Explain optimized query expression");
        System.err.println("  -sa                    Query is schema-aware");
        System.err.println("  -servlet               Compile as servlet");
        System.err.println("  -superclass classname  Qualified name of user-supplied superclass");
        System.err.println("  -t                     Provide progress messages");
        System.err.println("  -untyped               Convert parameters to their required type");
    }

    /**
     * Derives a class name from the file name: the text before the first dot, with characters not
     * allowed in identifiers dropped and a capital letter after each dropped character. For
     * example my-query.xq gives MyQuery; XMLData.xq gives Xmldata, because later letters of a word
     * are lowered; a leading dot, as in .hidden, is not taken as an extension, and the result is
     * Hidden.
     */
    private String makeClassName(File file) {
        String mainName = file.getName();
        int dot = mainName.indexOf('.');
        if (dot > 0) {
            mainName = mainName.substring(0, dot);
        }
        FastStringBuffer sb = new FastStringBuffer(mainName.length());
        boolean upper = true;
        for (int p=0; p<mainName.length(); p++) {
            char c = mainName.charAt(p);
            if (Character.isJavaIdentifierPart(c)) {
                // A first character that may appear in an identifier but not start one, such as a
                // digit, gets an underscore in front: 2nd.xq gives _2Nd, because a digit leaves
                // the capitalize flag set.
                if (p == 0 && !Character.isJavaIdentifierStart(c)) sb.append("_");
                if (Character.isUpperCase(c)) {
                    sb.append(upper ? c : Character.toLowerCase(c));
                    upper = false;
                } else if (Character.isLowerCase(c)) {
                    sb.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                } else {
                    sb.append(c);
                }
            } else {
                // A dropped character makes the next letter upper case.
                upper = true;
            }
        }
        return sb.toString();
    }
}
