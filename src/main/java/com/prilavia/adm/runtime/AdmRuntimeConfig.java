package com.prilavia.adm.runtime;

import com.prilavia.config.Config;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

/**
 * Configuration of the ADM runtime; its trace level is read from "nv.adm.trace" (default INFO).
 */
public final class AdmRuntimeConfig {
	private static final RootConfig.ObjectConfig config = new RootConfig.ObjectConfig("nv.adm", Config.getTraceLevel("nv.adm.trace", Tracer.Level.INFO));

	private AdmRuntimeConfig() {}

	public static RootConfig.ObjectConfig getConfig() {
		return config;
	}
}
