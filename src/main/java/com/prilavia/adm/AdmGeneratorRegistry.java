package com.prilavia.adm;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.ServiceLoader;

/**
 * The registry of the generators that can be selected as a model's encoding type: the built-in
 * 'noop' generator plus any {@link IAdmGenerator} found by {@link ServiceLoader}. Names are kept
 * in lower case, the form in which the code generator passes the encoding type.
 */
public final class AdmGeneratorRegistry {
    /**
     * Writes only the encoding neutral enumeration classes.
     */
    private static final class NoopGenerator implements IAdmGenerator {
        @Override
        public String getName() {
            return "noop";
        }

        @Override
        public void generateClasses(AdmModel model, File outDir, boolean absolute, boolean emptyIfNullArrays) throws Exception {
            for (AdmEnumeration enumeration : model.getEnumerations()) {
                enumeration.generateClass(outDir, absolute);
            }
        }
    }

    private static final AdmGeneratorRegistry instance = new AdmGeneratorRegistry();

    private final LinkedHashMap<String, IAdmGenerator> generators = new LinkedHashMap<String, IAdmGenerator>();

    private AdmGeneratorRegistry() {
        register(new NoopGenerator());
        for (IAdmGenerator generator : ServiceLoader.load(IAdmGenerator.class)) {
            register(generator);
        }
    }

    private final void register(IAdmGenerator generator) {
        // the first one registered under a name wins
        generators.putIfAbsent(generator.getName().toLowerCase(), generator);
    }

    public static AdmGeneratorRegistry getInstance() {
        return instance;
    }

    public final String[] getGeneratorNames() {
        return generators.keySet().toArray(new String[generators.size()]);
    }

    /**
     * @return The generator registered under the name (in any case), or null if there is none.
     */
    public final IAdmGenerator getGenerator(String name) {
        return name == null ? null : generators.get(name.toLowerCase());
    }
}
