/*
 * Runs code generation from an XML model. Arguments are collected on a per-instance
 * CgBuildParameters holder, either by main from command-line options or by callers through
 * setArgument and setArguments. generate() then validates them and may skip the run through a
 * change tracker when nothing changed. Otherwise it parses the model, generates classes and writes
 * the normalized model XML to the output directory, any additional copy directories and an
 * optional bundle directory. Registered CodegenListener instances receive START, MODEL_PARSED and
 * END events, or only SKIP. Errors they add to the shared aggregator abort the run with an
 * EAdmException.
 */
package com.prilavia.tools;

import com.prilavia.adm.AdmModel;
import com.prilavia.adm.AdmModelImport;
import com.prilavia.adm.AdmObject;
import com.prilavia.adm.AdmXMLParser;
import com.prilavia.adm.AdmXMLWriter;
import com.prilavia.adm.EAdmException;
import com.prilavia.build.codegen.CgBuildParameters;
import com.prilavia.build.codegen.CgCodeSource;
import com.prilavia.build.codegen.CgResourceChangeTracker;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;
import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.ci.ProductInfo;
import com.prilavia.config.Config;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlFile;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * main class to run a code generation of classes based on an xml model file.
 * 
 */
public final class AdmCodeGenerator extends AdmObject {	
	
    /** Types of events fired to CodegenListener listeners */
    public static enum CodeGenerateEventType {
        /**
         * START is fired before parsing and MODEL_PARSED right after it. END is fired once every
         * file has been written. SKIP is fired alone, when an incremental run finds nothing
         * changed, and no other event follows it.
         */
        START,
        MODEL_PARSED,
        END,
        SKIP
    }

    /**
     * The toString() of each constant is the parameter key used in CODEGEN_PARAMS, in the include
     * and exclude sets, and by setArgument callers. Renaming a constant therefore renames the
     * accepted argument.
     */
    public static enum GenerateParameter {
        MODEL_URL,
        MODELS_DIR,
        OUT_DIR,
        EMPTY_IF_NULL_ARRAY,
        NAMESPACE,
        ABSOLUTE,
        PROTO_DIR,
        BUILD_INFO,
        INCREMENTAL_BUILD,
        ADDITIONAL_COPY_DIRS,
        CODEGEN_EVENT_LISTENERS,
        CODEGEN_EVENT_LISTENER_PROPERTIES
    }
    
    /** AdmCodeGenerator listener interface */
    public static interface CodegenListener {
        /**
         * Listeners are called directly on the thread running generate(), once per event each. An
         * exception thrown here propagates out of generate().
         */
        public void codeGenerateEvent(CodeGenerateEvent e) ;
    }
    
    /** Class to supply event details to CodegenListener listener */
    public final class CodeGenerateEvent {
    	private CodeGenerateEventType eventType;
    	private AdmModel model;
    	private CgSourceCodeErrorAggregator errorAggregator;
    	private Map<String,String> codeGenListenerProperties;

    	/**
    	 * For START and SKIP the caller passes null model and aggregator, which this constructor
    	 * accepts.
    	 */
    	private CodeGenerateEvent(
    	    CodeGenerateEventType eventType,
    	    AdmModel model,
    	    CgSourceCodeErrorAggregator errorAggregator,
    	    Map<String,String> codeGenListenerProperties
    	) {
    		this.eventType = eventType;
    		this.codeGenListenerProperties = codeGenListenerProperties;
    		// The model and aggregator are checked and stored only for MODEL_PARSED and END. For
    		// START and SKIP they stay null even if passed.
    		if(eventType == CodeGenerateEventType.MODEL_PARSED || eventType == CodeGenerateEventType.END) {
    			if(model == null) {
    				throw new IllegalArgumentException("'model' cannot be null for event " + eventType);
    			}
    			this.model = model;
    			if(errorAggregator == null) {
    				throw new IllegalArgumentException("'errorAggregator' cannot be null for event " + eventType);
    			}
    			this.errorAggregator = errorAggregator;
    		}
    	}
    	
    	public final CodeGenerateEventType getEventType() { return eventType; };
    	public final AdmModel getModel() { return model; }
    	public final CgSourceCodeErrorAggregator getErrorAggregator() { return errorAggregator; }
    	/**
    	 * Returns the map reference given to the constructor, which is the
    	 * CODEGEN_EVENT_LISTENER_PROPERTIES value of the run.
    	 */
    	public final Map<String,String> getCodegenListenerProperties() { return codeGenListenerProperties; };
    	
        @Override
        public String toString() {
            // The model name is shown only for events that store a model, so START and SKIP print
            // the fallback text.
            return "CodeGenerateEvent [" +
                   getEventType() + "] - " +
                   (model!=null ? model.getFullName() : " no model specified");
        }
    }
    
    /**
     * Loaded once at class initialization and handed to both CgResourceChangeTracker factory calls
     * together with the parse info.
     */
    private static final ProductInfo PRODUCT_INFO = ManifestProductInfo.loadProductInfo("nvx-rumi-adm");
    
    /**
     * Parameters whose string values inputOptionsToParseInfo puts into the parse info given to the
     * change tracker. This set and the exclude set together must equal exactly the parameter keys,
     * or the constructor throws. CODEGEN_PARAMS itself declares only the GenerateParameter names,
     * so the plain string entries must match keys adopted from AdmModel.DIRECTIVE_DEFINITIONS.
     */
    private static final Set<String> INPUT_PARAMS_PARSE_INFO_INCLUDE = new TreeSet<String>(
        Arrays.asList(
            GenerateParameter.MODEL_URL.toString(),
            GenerateParameter.MODELS_DIR.toString(),
            GenerateParameter.OUT_DIR.toString(),
            GenerateParameter.EMPTY_IF_NULL_ARRAY.toString(),
            GenerateParameter.NAMESPACE.toString(),
            GenerateParameter.ABSOLUTE.toString(),
            GenerateParameter.PROTO_DIR.toString(),
            GenerateParameter.INCREMENTAL_BUILD.toString(),
            GenerateParameter.ADDITIONAL_COPY_DIRS.toString(),
            "apexStyle",
            "generateEmbeddedEntityInterfaces",
            "generateEmbeddedEntitiesNonFinal",
            "generateDefaultGetters",
            "generateThrowOnUnsetGetters",
            "generateRequiredFieldValidators",
            "generateFluentSetters",
            "generateBuilderInterfaceSetters",
	        "generateDeprecatedAccessors",
            "generateAllStringsPoolable",
            "pooledStringFieldTypeNameSuffixPolicy",
            "pooledStringFieldTypeNameSuffix",
            "nullArrayElementPolicy",
            "generateProtobufClasses",
            "encodingType",
            "modelBundleOutputDir",
            "requireExplicitCollectionKeys",
            "rewriteOutputModelImports",
            "enableTypeNameValidation"
        )
    );
    
    /**
     * These values never enter the parse info, so changing only them leaves the parse info given
     * to the tracker unchanged.
     */
    private static final Set<String> INPUT_PARAMS_PARSE_INFO_EXCLUDE = new TreeSet<String>(
       Arrays.asList(
           GenerateParameter.BUILD_INFO.toString(),
           GenerateParameter.CODEGEN_EVENT_LISTENERS.toString(),
           GenerateParameter.CODEGEN_EVENT_LISTENER_PROPERTIES.toString()
       )
    );
    
    /**
     * Arguments from setArgument and setArguments are recorded on this holder, which adopts the
     * definitions of CODEGEN_PARAMS. That static field is already initialized when this instance
     * field runs, even though it is declared further down.
     */
    private final CgBuildParameters parameters = CgBuildParameters.newInstance().adoptParameters(CODEGEN_PARAMS,null);
            
    /**
     * Adopts the directive definitions from AdmModel and declares one entry per GenerateParameter.
     * The String converters let callers pass text for File, Boolean and File[] values. Defaults
     * include true for INCREMENTAL_BUILD, and an empty array for copy dirs and for listeners. The
     * empty properties map is a single instance created once during static initialization.
     */
    public static final CgBuildParameters CODEGEN_PARAMS =
      CgBuildParameters.newInstance()
          .adoptParameters(AdmModel.DIRECTIVE_DEFINITIONS,null)
          .newParameter(GenerateParameter.MODEL_URL.toString(), "The input file url.",
              new Class<?>[] {URL.class, String.class}, true, null)
          .getParent()
          .newParameter(GenerateParameter.MODELS_DIR.toString(), "Base directory for the referenced files.",
              new Class<?>[] {File.class, String.class}, false, null)
              .setStringToFileConverter()
          .getParent()
          .newParameter(GenerateParameter.OUT_DIR.toString(), "Base out directory for the generated files.",
              new Class<?>[] {File.class, String.class}, true, null)
              .setStringToFileConverter()
          .getParent()
          .newParameter(GenerateParameter.EMPTY_IF_NULL_ARRAY.toString(), "Instructs the code generator to return empty arrays instead of null for unset array fields.",
              new Class<?>[] {Boolean.class, String.class}, true, null)
              .setStringToBooleanConverter()
          .getParent()
          .newParameter(GenerateParameter.NAMESPACE.toString(), "Namespace of model parsed from the input file (overrides namespace in model file if supplied).",
              new Class<?>[] {String.class}, false, null)
          .getParent()
          .newParameter(GenerateParameter.ABSOLUTE.toString(), "Generate all files in output directory (instead of a namespace based directory structure relative to output directory).",
              new Class<?>[]{Boolean.class,String.class}, true, null)
              .setStringToBooleanConverter()
          .getParent()
          .newParameter(GenerateParameter.PROTO_DIR.toString(), "Additonal directory in which to search for imported .proto files.",
              new Class<?>[] {String.class}, false, null)
          .getParent()
          .newParameter(GenerateParameter.BUILD_INFO.toString(), "Build time information such as project version, timestamp and machine being built on.",
              new Class<?>[] {String.class}, false, null)
          .getParent()
          .newParameter(GenerateParameter.INCREMENTAL_BUILD.toString(), "Trigger incremental code generation - run only if something changed since last run.",
              new Class<?>[]{Boolean.class,String.class}, true, true)
              .setStringToBooleanConverter()
          .getParent()
            .newParameter(GenerateParameter.ADDITIONAL_COPY_DIRS.toString(), "Additional locations where to copy model, idl files.",
                new Class<?>[]{File[].class,String[].class}, false, new File[0])
                .setStringArrayToFileArrayConverter()
            .getParent()
          .newParameter(GenerateParameter.CODEGEN_EVENT_LISTENERS.toString(), "Listeners to code generation events.",
              new Class<?>[] {CodegenListener[].class}, false, new CodegenListener[0])
              .putAdditionalData("hidden", "This parameter is for internal use")
          .getParent()
          .newParameter(GenerateParameter.CODEGEN_EVENT_LISTENER_PROPERTIES.toString(), "Properties to pass in code generation events for use by listeners.",
              new Class<?>[] {Map.class}, false, new HashMap<String,String>())
              .putAdditionalData("hidden", "This parameter is for internal use")
       .getParent();
  
    /**
     * Set equality fails on a name missing from either side. For example, a directive added to
     * AdmModel.DIRECTIVE_DEFINITIONS but not listed in the include or exclude set makes every
     * construction throw IllegalStateException, with the three lists in the message.
     */
    public AdmCodeGenerator() {
        Set<String> includeExcludeUnion = new TreeSet<String>(INPUT_PARAMS_PARSE_INFO_INCLUDE);
        includeExcludeUnion.addAll(INPUT_PARAMS_PARSE_INFO_EXCLUDE);
        
        if(!includeExcludeUnion.equals(parameters.getParameters().keySet())) {
            throw new IllegalStateException("Incremental build include and exclude list of codegen input params does not add up " +  
                Arrays.toString(parameters.getParameters().keySet().toArray()) + "/" +
                Arrays.toString(INPUT_PARAMS_PARSE_INFO_INCLUDE.toArray()) + "/" +
                Arrays.toString(INPUT_PARAMS_PARSE_INFO_EXCLUDE.toArray()));
        }
    }
    

	/**
	 * Prints fixed usage text to standard error and ends the JVM with status 1. That includes the
	 * case where help was explicitly requested.
	 */
	@SuppressWarnings("unused")
    private static final void printUsageAndExit() {
		System.err.println("Usage AdmCodeGenerator [{-f, --file} the input file specified either as OS path or URL]");
		System.err.println("                       [{-m, --modelsdir} base directory for the referenced files]");
		System.err.println("                       [{-o, --outdir} base out directory for the generated files]");
		System.err.println("                       [{-c, --classesdir} classes output folder to which generated resoures should be copied]");
		System.err.println("                       [{-a, --absolute} generate all files in output directory (instead of a namespace based directory structure relative to output directory)]");
		System.err.println("                       [{-e, --encoding} encoding type of content underlying the generated classes (Quark | Protobuf | Json | <user defined>)]");
        System.err.println("                       [{-y, --emptyifnullarray} instructs the code generator return empty arrays instead of null for unset array fields)");
		System.err.println("                       [{-n, --namespace} namespace of model parsed from the input file (overrides namespace in model file if supplied)");
		System.err.println("                       [{-p, --protodir} additonal directory in which to search for imported .proto files.");
		System.err.println("                       [{-d, --directive} a key=value pair specifying a code generation directive.");
		System.err.println("                       [{-b, --buildinfo} String with build time information such as project version, timestamp and machine being built on.");
		System.err.println("                       [{-i, --incremental} trigger incremental code generation - run only if something changed since last run.");
		System.err.println("                       [{-u, --bundledir} Directory to which to output model XML and IDL files if applicable.");
        System.err.println("                       [{-h, --help} print this help string]");
		System.exit(1);
	}
	
	/**
	 * The listener array is read from the parameters on every call, so listeners set before
	 * generate() runs take effect. A new event object is built for each listener. For MODEL_PARSED
	 * and END the event constructor throws IllegalArgumentException if model or aggregator is
	 * null.
	 */
	private final void fireCodeGenerateEvent(
	    CodeGenerateEventType e,
	    AdmModel model,
	    CgSourceCodeErrorAggregator errorAggregator,
	    Map<String,String> codeGenListenerProperties
	) {
	    CodegenListener[] codegenListeners = parameters.<CodegenListener[]>getValue(GenerateParameter.CODEGEN_EVENT_LISTENERS.toString());
	    if (codegenListeners != null) {
		    for (CodegenListener listener : codegenListeners) {
                listener.codeGenerateEvent(new CodeGenerateEvent(e,model,errorAggregator,codeGenListenerProperties));
            }
		}
	}
	
	/**
	 * Walks every declared parameter and keeps only the names in the include set, mapping each
	 * name to its string value. The text "null" is passed as the fallback to getValueAsString.
	 * generate() calls this after lowercasing encodingType, so "Json" and "json" yield the same
	 * recorded value.
	 */
	private final Map<String,String> inputOptionsToParseInfo() {
        HashMap<String,String> retVal = new HashMap<String,String>();

	    for(Map.Entry<String,CgBuildParameters.AdmParameter> entry : parameters.getParameters().entrySet()) {
	        if (INPUT_PARAMS_PARSE_INFO_INCLUDE.contains(entry.getKey())) {
	            final String strValue = entry.getValue().getValueAsString("null");
    	        retVal.put(entry.getKey(),strValue);
	        }
	    }
	    
	    return retVal;
	}
	
	/**
	 * Only directives explicitly present among the passed arguments are returned; declared
	 * directives that were never set are left out. The resulting map is handed to
	 * AdmXMLParser.parse.
	 */
	private final Map<String,String> getDirectives() {
        Map<String,String> retVal = new HashMap<String, String>();
        Map<String,CgBuildParameters.AdmArgument> passedArguments = parameters.getArguments();
        for (String paramName : AdmModel.DIRECTIVE_DEFINITIONS.getParameters().keySet()) {
            if(passedArguments.containsKey(paramName)) {
                String value = parameters.getValueAsString(paramName,null);
                retVal.put(paramName, value);
            }
        }
        return retVal;
	}
	
	/**
	 * Depth first: an import's own imports are written before the import itself. savedModels,
	 * keyed by full model name, keeps a model reached through several import paths from being
	 * written twice. The starting model is not added here; the caller writes it.
	 */
	private final void outputBundleRecursiveModelImports(AdmModel model, File outDir, Set<String> savedModels) throws EAdmException {
	    for(AdmModelImport modelImport : model.getModelImports()) {
	        outputBundleRecursiveModelImports(modelImport.getModel(), outDir, savedModels);
	        if(!savedModels.contains(modelImport.getModel().getFullName())) {
	            AdmXMLWriter.writeModelToDir(modelImport.getModel(),outDir);
	            savedModels.add(modelImport.getModel().getFullName());
	        }
	    }
	}
	
	/**
	 * Does nothing when modelBundleOutputDir is unset. Otherwise it creates the directory, writes
	 * the top model, then its imports with a fresh name set.
	 */
	private final void saveModelToBundleOutputDir(AdmModel model) throws EAdmException {
	    File modelBundleDir = parameters.<File>getValue("modelBundleOutputDir");
	    if(modelBundleDir != null) {
	        modelBundleDir.mkdirs();
	        AdmXMLWriter.writeModelToDir(model,modelBundleDir);
            outputBundleRecursiveModelImports(model, modelBundleDir, new HashSet<String>());
	    }
	}
	
    /**
     * Hands the whole map to the parameters holder. Keys are parameter names such as
     * GenerateParameter.OUT_DIR.toString() or a directive name.
     */
    @SuppressWarnings("unchecked")
	public final void setArguments(Map<String, Object> arguments) {
        this.parameters.newArguments(arguments);
    }
    
    /**
     * Returns this so calls can be chained, as main does.
     */
    public final AdmCodeGenerator setArgument(String name, Object value) {
    	parameters.newArgument(name,value);
    	return this;
    }

    public final void generate() throws Exception {
        // Runs before validate and before the parse info is built. It needs an encodingType value
        // to be present; main always supplies one, "noop" by default.
        setArgument("encodingType",parameters.<String>getValue("encodingType").toLowerCase());
        
        // Validation comes before any typed getValue below, so the values read afterwards are the
        // validated ones.
        parameters.validate();

        Map<String,String> parseInfo = inputOptionsToParseInfo();
        
		// INCREMENTAL_BUILD defaults to true for library callers. main instead passes false unless
		// -i is given.
		boolean incrementalBuild = parameters.<Boolean>getValue(GenerateParameter.INCREMENTAL_BUILD.toString());

        URL modelUrl = parameters.<URL>getValue(GenerateParameter.MODEL_URL.toString());
        File outDir = parameters.<File>getValue(GenerateParameter.OUT_DIR.toString());
        File modelsDir = parameters.<File>getValue(GenerateParameter.MODELS_DIR.toString());
        String encodingType = parameters.<String>getValue("encodingType");
        String namespace = parameters.<String>getValue(GenerateParameter.NAMESPACE.toString());
        String buildInfo = parameters.<String>getValue(GenerateParameter.BUILD_INFO.toString());
        String protoDir = parameters.<String>getValue(GenerateParameter.PROTO_DIR.toString());
        Map<String,String> codegenListenerProperties = parameters.<Map<String,String>>getValue(GenerateParameter.CODEGEN_EVENT_LISTENER_PROPERTIES.toString());
        boolean absolute = parameters.<Boolean>getValue(GenerateParameter.ABSOLUTE.toString());
        boolean emptyIfNullArray = parameters.<Boolean>getValue(GenerateParameter.EMPTY_IF_NULL_ARRAY.toString());
        
        // Collected before parsing because the parser receives them as its directive map.
        Map<String,String> directives = getDirectives();
        
        CgResourceChangeTracker changeTracker = null;
        // If the previous run's tracking data reports no change, only SKIP is fired and nothing is
        // parsed or written. Otherwise a new tracker is created and passed to the parser. When
        // incremental build is off, the parser receives null.
        if(incrementalBuild) {
            CgResourceChangeTracker previousGenerationContext = 
                CgResourceChangeTracker.fromPreviousCodeGeneration(
                    outDir,
                    modelUrl,
                    parseInfo,
                    PRODUCT_INFO
                );
            if(!previousGenerationContext.isChanged()) {
                this.fireCodeGenerateEvent(CodeGenerateEventType.SKIP,null,null,codegenListenerProperties);
                return;
            }
            changeTracker = 
                CgResourceChangeTracker.forNewCodeGeneration(
                    outDir,
                    modelUrl,
                    parseInfo,
                    PRODUCT_INFO
                );
        }
        
        this.fireCodeGenerateEvent(
            CodeGenerateEventType.START,
            null,
            null,
            codegenListenerProperties
        );

        // The namespace argument may be null; the parameter description says that when it is set,
        // it overrides the model file's namespace.
        AdmModel model = AdmXMLParser.parse(modelUrl,modelsDir,namespace,directives,changeTracker);
        model.setBuildInfo(buildInfo);
        // Only one extra proto directory is supported, passed as a one-element list.
        if (protoDir != null) {
            model.setExternalProtoDirs(Arrays.asList(new File(protoDir)));
        }
        model.setGenerateArrayGetterReturnEmptyIfNull(emptyIfNullArray);

        // The same aggregator serves both MODEL_PARSED and END. Errors from MODEL_PARSED abort the
        // run before any class is generated or file written.
        CgSourceCodeErrorAggregator externalAggregator 
            = new CgSourceCodeErrorAggregator(modelUrl);
        this.fireCodeGenerateEvent(
            CodeGenerateEventType.MODEL_PARSED,
            model,
            externalAggregator, 
            codegenListenerProperties
        );
        if(externalAggregator.getNumErrors() > 0) {
			throw new EAdmException("External listener errors",externalAggregator);
        }
        
		// The model dump happens only when the "nv.adm.trace" level is VERBOSE; the level defaults
		// to OFF.
		if (Config.getTraceLevel("nv.adm.trace", Tracer.Level.OFF) == Tracer.Level.VERBOSE) 
			model.dump();
		model.generateClasses(outDir,absolute);

		// Output normalized adm XML file next to generated classes
		AdmXMLWriter.writeModelToDir(model,outDir);
		
		/* Copy model bundle (and IDL if generated and applicable) to all additional locations
		 * from which this codegen run has been triggered.
		 */
		File[] additionalCopyDirs 
		    = parameters.<File[]>getValue(GenerateParameter.ADDITIONAL_COPY_DIRS.toString());
		// ADDITIONAL_COPY_DIRS defaults to an empty array, so this loop and the IDL copy below do
		// nothing unless -c or a caller supplied directories.
		for(File additionalDir : additionalCopyDirs) {
		    additionalDir.mkdirs();
		    AdmXMLWriter.writeModelToDir(model,additionalDir);
		}
		
		// The path is built from the namespace with dots turned into separators, plus the outer
		// class name and ".proto". For example, namespace "a.b.c" and outer class "Outer" give
		// a/b/c/Outer.proto on Unix.
		String idlFilename = 
		    model.getNamespace().replace(".",File.separator)
		    + File.separator
		    + model.getProtobufOuterClassName()
		    + ".proto";
		// The file is copied only when one exists at that path under the output directory.
		File generatedIDL = new File(outDir,idlFilename);
        if(generatedIDL.exists()) {
            for(File additionalDir :additionalCopyDirs) {
                // The copy keeps the same relative path under each additional directory.
                UtlFile.copyFile(generatedIDL, new File(additionalDir,idlFilename));
            }
        }
		
		// Put model bundle to targeted dir if applicable
		saveModelToBundleOutputDir(model);
		
		// Fired after the class, XML, IDL and bundle outputs have all been written.
		this.fireCodeGenerateEvent(
            CodeGenerateEventType.END,
            model, 
            externalAggregator, 
            codegenListenerProperties
        );
        // END errors are raised after files are written, before tracking data is saved.
        if(externalAggregator.getNumErrors() > 0) {
            // This throw leaves the written files in place but skips saving the change tracking
            // data.
            throw new EAdmException("External listener errors",externalAggregator);
        }
		// Only save change tracking data following successful code generation
		if(incrementalBuild) {
            // changeTracker is non-null here because it was assigned in the incremental branch;
            // that branch would have returned early if nothing had changed.
            changeTracker.save();
		}
    }
    
	/**
	 * Maps command-line options onto generator arguments and runs generate(). Error paths end the
	 * JVM with status 1.
	 */
	public static final void main(String[] args) {
		try {
			CmdLineParser parser = new CmdLineParser();
			CmdLineParser.Option modelfileOption = parser.addStringOption('f', "file");
			CmdLineParser.Option modelsdirOption = parser.addStringOption('m', "modelsdir");
			CmdLineParser.Option outdirOption = parser.addStringOption('o', "outdir");
			CmdLineParser.Option classdirOption = parser.addStringOption('c', "classesdir");
			CmdLineParser.Option namespaceOption = parser.addStringOption('n', "namespace");
			CmdLineParser.Option encodingOption = parser.addStringOption('e', "encoding");
            CmdLineParser.Option emptyifnullarrayOption = parser.addBooleanOption('y', "emptyifnullarray");
			CmdLineParser.Option absoluteOption = parser.addBooleanOption('a', "absolute");
			CmdLineParser.Option protodirOption = parser.addStringOption('p', "protodir");
			CmdLineParser.Option directivesOption = parser.addStringOption('d', "directive");
			CmdLineParser.Option buildInfoOption = parser.addStringOption('b', "buildinfo");
			// Accepted on the command line but not used
			parser.addBooleanOption('j', "jsonizable");
			CmdLineParser.Option incrementalBuildOption = parser.addBooleanOption('i', "incremental");
			CmdLineParser.Option bundleDirOption = parser.addStringOption('u', "bundledir");
			CmdLineParser.Option helpOption = parser.addBooleanOption('h', "help");
			
			try {
				parser.parse(args);
				// With -h the usage text is printed and the process exits with status 1.
				if (!(Boolean)parser.getOptionValue(helpOption, false)) {
					
					String modelfilename = (String)parser.getOptionValue(modelfileOption, null);
					String modelsdirname = (String)parser.getOptionValue(modelsdirOption, null);
					String outdirname = (String)parser.getOptionValue(outdirOption, null);
					// Without -e, the encoding type falls back to "noop".
					String encodingstr = (String)parser.getOptionValue(encodingOption, "noop");
					boolean emptyifnullarray = (Boolean)parser.getOptionValue(emptyifnullarrayOption, false);
					String namespace = (String)parser.getOptionValue(namespaceOption, null);
					boolean absolute = (Boolean)parser.getOptionValue(absoluteOption, false);
					String protodir = (String)parser.getOptionValue(protodirOption, null);
					String buildInfo = (String)parser.getOptionValue(buildInfoOption, null);
					boolean incrementalBuild = (Boolean)parser.getOptionValue(incrementalBuildOption, false);
					String bundleDir = (String)parser.getOptionValue(bundleDirOption, null);
					
                    Map<String,String> directives = new HashMap<String,String>();
					// Each -d value must split into exactly two parts on '=', and both sides are
					// trimmed. "a=b" is accepted. "a=b=c" gives three parts and "a=" gives one,
					// because split drops trailing empty strings, so both throw.
					Vector<String> directiveValues = parser.getOptionValues(directivesOption);
					for (String directivePair : directiveValues) {
						String[] keyValue = directivePair.split("=");
						if (keyValue.length != 2) {
							throw new IllegalArgumentException("Invalid directive: '" + directivePair + "' expected <directName>=<directiveValue>");
						}
						directives.put(keyValue[0].trim(), keyValue[1].trim());
					}
					
					// printUsageAndExit terminates the JVM, so execution does not continue with a
					// missing file or output directory.
					if(modelfilename == null || outdirname == null) {
					    System.err.println("Input file and output directory both needs to be specified");
					    printUsageAndExit();
					}
					
	                try {
	    				URL modelUrl;
	                    try {
	    					// The value is tried as a URL first. A plain path such as
	    					// "models/x.xml" has no protocol, so it throws MalformedURLException
	    					// and is then converted through File.toURI(), resolved against the
	    					// working directory.
	    					modelUrl = new URL(modelfilename);
	    				} catch (MalformedURLException e) {
	    					try {
	    						modelUrl = new File(modelfilename).toURI().toURL();
	    					} catch (Exception e2) {						
	    						throw new EAdmException("Error opening model: " + e2.getMessage(), e2);
	    					}
	    				} catch (Exception e) {
	    					throw new EAdmException("Error opening model: " + e.getMessage(), e);
	    				}
	    				
	                    // The constructor's parameter consistency check may throw
	                    // IllegalStateException; the outer Throwable handler reports it.
	                    AdmCodeGenerator codeGenerator = new AdmCodeGenerator();
	                    codeGenerator
	                        .setArgument(GenerateParameter.MODEL_URL.toString(),modelUrl)
	                        .setArgument(GenerateParameter.MODELS_DIR.toString(),modelsdirname==null ? null : new File(modelsdirname))
	                        .setArgument(GenerateParameter.OUT_DIR.toString(),new File(outdirname))
	                        .setArgument("encodingType",encodingstr)
	                        .setArgument(GenerateParameter.EMPTY_IF_NULL_ARRAY.toString(),emptyifnullarray)
	                        .setArgument(GenerateParameter.NAMESPACE.toString(),namespace)
	                        .setArgument(GenerateParameter.ABSOLUTE.toString(),absolute)
	                        .setArgument(GenerateParameter.PROTO_DIR.toString(),protodir)
	                        .setArgument(GenerateParameter.BUILD_INFO.toString(),buildInfo)
	                        .setArgument(GenerateParameter.INCREMENTAL_BUILD.toString(), incrementalBuild)
	                        .setArgument("modelBundleOutputDir", bundleDir);
	                        
                        // Each -c value becomes one copy directory. The argument is set only when
                        // at least one is given, leaving the empty default otherwise.
                        Vector<String> classesDirValues = parser.getOptionValues(classdirOption);
                        ArrayList<File> classesDirs = new ArrayList<File>();
                        
                        for(String classesDir : classesDirValues) {
                            classesDirs.add(new File(classesDir));
                        }
                        if(!classesDirs.isEmpty()) {
                            codeGenerator.setArgument(
                                GenerateParameter.ADDITIONAL_COPY_DIRS.toString(),
                                classesDirs.toArray(new File[0])
                            );
                        }
	                    if (directives != null) {
	                    	for (Map.Entry<String,String> entry : directives.entrySet()) {
	                    		// Each directive is set under its own name, which must match a
	                    		// parameter key; validate() in generate() checks the arguments.
	                    		codeGenerator.setArgument(entry.getKey(), entry.getValue());
	                    	}
	                    	
	                    }
	                    codeGenerator.generate();
	                } catch (EAdmException e) {
	                	// The code source, when present, is printed before the message to locate
	                	// the model problem.
	                	CgCodeSource srcInfo = e.getCodeSource();
	                	if(srcInfo != null) {
	                		System.err.println(srcInfo);
	                	} 	
	                    System.err.println("Parse error: [" + e.toString() + "]");
	                    System.exit(1);
	                }
				} else 
					printUsageAndExit();
			} catch (CmdLineParser.OptionException e) {
				// An invalid option prints the parser message, then the usage text, and exits with
				// status 1.
				System.err.println(e.getMessage());
				printUsageAndExit();
			}
		} catch (Throwable e) {
		    // Catches everything else, including listener exceptions and the constructor's
		    // IllegalStateException, printing the stack trace before exiting with status 1.
		    e.printStackTrace();
			System.err.println("Parse error: [" + e.toString() + "]");
			System.exit(1);
		}
	}
}
