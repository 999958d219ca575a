package com.prilavia.adm;

import com.prilavia.build.codegen.CgCodeSource;

/**
 * A type that a factory creates and identifies by id.
 */
public interface AdmFactoryType {
    public AdmFactory getFactory();

    public int getId();

    public String getName();

    public String getNamespace();

    public String getJavaTypeName();

    public CgCodeSource getCodeSource();

    public boolean isDeprecated();
}
