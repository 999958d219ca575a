package com.prilavia.adm;

import com.prilavia.adm.runtime.AdmRuntimeConfig;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

/**
 * Root of the ADM classes; holds the tracer they share.
 */
public abstract class AdmObject {
    /**
     * Traces at the level of the ADM runtime configuration (nv.adm.trace).
     */
    protected static final Tracer tracer = RootConfig.ObjectConfig.createTracer(AdmRuntimeConfig.getConfig());
}
