package com.welromex.codegen;

import com.welromex.deploy.CompiledUserQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaException;

/**
 * The QueryCompiler is used to translate an XQuery main module into a set of classes, using the
 * source code Java as an intermediate step.
 *
 */

public class QueryCompiler {

    private Configuration config;
    private String baseURI;
    /**
     * An undotted name is used as is. A dotted name is split at its last dot into a package and a
     * local class name.
     */
    private String className = "Query";
    private String superClassName;
    private File errorFile;
    private File outputDirectory;
    private boolean explain;
    private boolean servletMode;
    private boolean convertUntypedAtomicParameters = false;

    /**
     * Create a QueryCompiler
     *
     * @param config The Saxon configuration
     */

    public QueryCompiler(Configuration config) {
        this.config = config;
    }

    /**
     * Set whether external parameters with the declared type xs:untypedAtomic should be converted to
     * xs:string. The default is that such parameters are NOT converted.
     * @param convert true if untypedAtomic parameters are to be converted to strings
     */

    public void setConvertUntypedAtomicParameters(boolean convert) {
        convertUntypedAtomicParameters = convert;
    }

    /**
     * Determine whether external parameters with the declared type xs:untypedAtomic should be converted to
     * xs:string. The default is that such parameters are NOT converted.
     * @return true if untypedAtomic parameters are to be converted to strings
     */

    public boolean isConvertUntypedAtomicParameters() {
        return convertUntypedAtomicParameters;
    }


    /**
     * Set the static base URI of the query
     *
     * @param baseURI The static base URI
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Get the static base URI
     *
     * @return the static base URI
     */

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Set a file to which error messages are written
     *
     * @param errorFile The error file, or null if no file is to be used
     */

    public void setErrorFile(File errorFile) {
        this.errorFile = errorFile;
    }

    /**
     * Get the file used to receive error messages
     *
     * @return the error file, or null if none is being used
     */

    public File getErrorFile() {
        return errorFile;
    }

    /**
     * Indicate whether an "explanation" of the compiled query should be output, using
     * query.explain(), before the Java code is generated
     *
     * @param explain true if explain mode is enabled
     */

    public void setExplain(boolean explain) {
        this.explain = explain;
    }

    /**
     * Determine whether an "explanation" of the compiled query should be output, using
     * query.explain(), before the Java code is generated
     *
     * @return true if explain mode is enabled
     */

    public boolean isExplain() {
        return explain;
    }

    /**
     * Set whether the generated query code is to run in servlet mode.
     *
     * @param servlet true if compiled queries are to run in servlet mode
     */

    public void setServletMode(boolean servlet) {
        this.servletMode = servlet;
    }


    /**
     * Determine whether the generated query code is to run in servlet mode.
     *
     * @return true if servlet mode is enabled
     */

    public boolean isInServletMode() {
        return servletMode;
    }

    /**
     * Set the class name of the generated query
     *
     * @param className the class name of the generated query
     */

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Get the class name to be used for the generated query
     *
     * @return the class name
     */

    public String getClassName() {
        return className;
    }

    /**
     * Set the name of the class that the query will extend
     *
     * @param className the name of the superclass that the query will extend
     */

    public void setSuperClassName(String className) {
        superClassName = className;
    }

    /**
     * Get the superclass for the generated query class
     *
     * @return the name of the class that the generated query will extend
     */

    public String getSuperClassName() {
        return superClassName;
    }

    /**
     * Set the directory to receive the output
     *
     * @param outputDirectory the target directory (tree). The generated Java file will
     *                        be placed in a location determined by the package name, within this directory.
     */

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    /**
     * Get the output directory
     *
     * @return the output directory. The target directory (tree) for the generated files.
     *         The generated Java file will be placed in a location determined by the
     *         package name, within this directory. The resulting Java source file will have
     *         the same name as the class name, but a case-sensitive extension of .java.
     */

    public File getOutputDirectory() {
        return outputDirectory;
    }

    
    /**
     * Compile the supplied query expression to Java source
     *
     * @param input    the input stream containing the source query
     * @param encoding the encoding to be used
     * @return the generated Java file
     * @throws net.sf.saxon.trans.XPathException
     *          if failures occur in compiling the query
     */

    public File compileQueryToJava(InputStream input, String encoding) throws XPathException {
        StaticQueryContext sqc = config.newStaticQueryContext();
        // This is checked before the query is compiled, so no output file is created when the base
        // URI is missing.
        if (baseURI == null) {
            throw new XPathException("Base URI of query not supplied");
        }
        sqc.setBaseURI(baseURI);
        sqc.setGeneratingJavaCode(true);
        XQueryExpression qex;
        try {
            qex = sqc.compileQuery(input, encoding);
        } catch (IOException err) {
            throw new XPathException("Failed to read input query");
        }
        // The explanation is written before any Java is generated, so it appears even if
        // generation fails later.
        if (explain) {
            ExpressionPresenter out = new ExpressionPresenter(config);
            qex.explain(out);
            out.close();
        }

        Expression exp = qex.getExpression();
        CompilerService compiler = new CompilerService();
        compiler.setConvertUntypedAtomicParameters(convertUntypedAtomicParameters);
        QueryModule module = qex.getStaticContext();
        String packageName = null;
        String localClassName;
        File javaFile;
        // For example, "com.x.Query" gives package "com.x", local name "Query" and the file
        // com/x/Query.java under the output directory.
        int sep = className.lastIndexOf('.');
        if (sep >= 0) {
            localClassName = className.substring(sep + 1);
            packageName = className.substring(0, sep);
            FastStringBuffer fsb = new FastStringBuffer(packageName.length());
            for (int i = 0; i < packageName.length(); i++) {
                char c = packageName.charAt(i);
                fsb.append(c == '.' ? '/' : c);
            }
            // mkdirs creates the whole package directory tree. Its result is not checked, so a
            // failure only shows up when the output file is opened below.
            File dir = new File(outputDirectory + "/" + fsb.toString());
            dir.mkdirs();
            String localName = className.substring(sep + 1);
            javaFile = new File(dir, localName + ".java");
        } else {
            localClassName = className;
            // With no dot the class is in the default package, and the file sits directly in the
            // output directory.
            javaFile = new File(outputDirectory + "/" + className + ".java");
        }
        PrintWriter pw;
        try {
            // This opens the .java file, replacing any existing content. All generated code is
            // written through this writer.
            pw = new PrintWriter(new FileOutputStream(javaFile));
        } catch (IOException err) {
            throw new XPathException("Failed to create writer for Java output file", err);
        }
        compiler.setPrintWriter(pw);
        compiler.setClassName(packageName, localClassName);
        compiler.setBaseURI(baseURI);
        compiler.setServletMode(servletMode);
        compiler.setSuperClassName(superClassName);
        // The generated source is written in this order: prologue, imported schemas, global
        // variables, functions, main expression, epilogue.
        compiler.prologue(true);
        compiler.setConfiguration(config);
        compiler.setExecutable(qex.getExecutable());
        compiler.compileImportedSchemata(qex.getStaticContext().getAllImportedSchemata());

        // Compile the global variable declarations

        Set<GlobalVariable> emittedVariables = new HashSet<GlobalVariable>();
        // pendingVariables holds the variables not yet compiled. emittedVariables only ever grows.
        Set<GlobalVariable> pendingVariables = new HashSet<GlobalVariable>();
        HashMap<StructuredQName, GlobalVariable> variables = qex.getExecutable().getCompiledGlobalVariables();
        // A null map means the query declares no global variables.
        if (variables != null) {
            pendingVariables.addAll(variables.values());
        }

        // We have to sort the list to get forward dependencies

        int loops = 0;      // some protection against rogue loops
        // Each pass compiles every pending variable whose referenced global variables have all
        // been compiled, so a variable always follows the globals it uses. For example, if $a uses
        // $b, the first pass may compile only $b and the second pass compiles $a. Passes are
        // capped at 10000, and variables still pending at that point are not compiled.
        while (loops++ < 10000 && !pendingVariables.isEmpty()) {
            Iterator<GlobalVariable> gIter = pendingVariables.iterator();
            while (gIter.hasNext()) {
                GlobalVariable var = gIter.next();
                List<Binding> dependentVariables = new ArrayList<Binding>(10);
                Expression select = var.getSelectExpression();
                boolean ok = true;
                // A variable with no select expression has no dependencies and is compiled on the
                // first pass.
                if (select != null) {
                    ExpressionTool.gatherReferencedVariables(select, dependentVariables);
                    for (int index = 0; index < dependentVariables.size(); index++) {
                        Binding binding = dependentVariables.get(index);
                        // Only global bindings are counted; local variables inside the select
                        // expression never hold a variable back.
                        if (binding.isGlobal() && !emittedVariables.contains(binding)) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    compiler.compileGlobalVariable(var);
                    emittedVariables.add(var);
                }
            }

            // Removal waits until the inner iteration has finished, because removing from
            // pendingVariables while iterating it would throw ConcurrentModificationException.
            gIter = emittedVariables.iterator();
            while (gIter.hasNext()) {
                GlobalVariable var = gIter.next();
                pendingVariables.remove(var);
            }

        }

        // Compile the global functions: that is, the set of functions defined in the query prolog.
        XQueryFunctionLibrary lib = module.getGlobalFunctionLibrary();
        // Functions are compiled only after all global variables.
        Iterator<XQueryFunction> fIter = lib.getFunctionDefinitions();
        while (fIter.hasNext()) {
            XQueryFunction fn = fIter.next();
            compiler.compileFunction(fn);
        }

        // Compile the main body of the query

        compiler.compileMainExpression(exp);
        compiler.epilogue();

        return javaFile;

    }

    /**
     * Run the compiled query, loading the generated class from the output directory.
     *
     * @param dqc    the dynamic query context
     * @param result the destination for the results.
     * @param properties the serialization properties for the results
     */

    public void runQuery(DynamicQueryContext dqc, Result result, Properties properties)
                throws MalformedURLException, ClassNotFoundException,
                    InstantiationException, IllegalAccessException, SchemaException,
                    XPathException {
            // The class is loaded by its fully qualified name with the output directory as the
            // classpath root, so the generated source must already be compiled into class files in
            // that tree.
            ClassLoader usercodeLoader = new URLClassLoader(new URL[]{outputDirectory.toURL()});
            Class userClass = usercodeLoader.loadClass(className);
            // The generated class needs an accessible no-argument constructor and must implement
            // CompiledUserQuery.
            CompiledUserQuery q = (CompiledUserQuery)userClass.newInstance();
            q.setConfiguration(config);
            q.setDynamicContext(dqc);
            // A schema import failure is only reported on standard error, and the query still
            // runs.
            try {
                q.importSchemata(config);
            } catch (SchemaException e) {
                System.err.println("Warning: schema import failed. " + e.getMessage());
            }
            q.run(result, properties);
        
    }

}
