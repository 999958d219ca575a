package com.prilavia.adm;

import java.io.File;

/**
 * A generator of the encoding specific classes of a model. Implementations are found with
 * {@link java.util.ServiceLoader} and selected by the model's encodingType directive.
 */
public interface IAdmGenerator {
    /**
     * @return The encoding type name under which this generator is selected.
     */
    public String getName();

    /**
     * Generates the classes of the given model.
     *
     * @param model The (validated) model
     * @param outDir The base output directory
     * @param absolute Whether to ignore the namespace when resolving class files
     * @param emptyIfNullArrays Whether array getters return an empty array instead of null
     * @throws Exception if generation fails
     */
    public void generateClasses(AdmModel model, File outDir, boolean absolute, boolean emptyIfNullArrays) throws Exception;
}
