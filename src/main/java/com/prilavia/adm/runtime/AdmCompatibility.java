package com.prilavia.adm.runtime;

import com.prilavia.adm.runtime.annotations.AdmGenerated;
import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.ci.ProductInfo;
import com.prilavia.config.Config;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

/**
 * Helper class for runtime ADM compatibility checks
 *
 */
public class AdmCompatibility {
	/**
	 * To disable compatibility checks if troubleshooting, set
	 * nv.adm.disablecompatcheck to true. WARNING! Not recommended for
	 * production use!
	 */
	public static final String PROP_DISABLE_COMPATIBILITY_CHECKS = "nv.adm.disablecompatcheck";
	/**
	 * Adm compatibiility level
	 */
	public static final String COMPATIBILITY_LEVEL = "4.0.0";

	/**
	 * These static fields are set once when the class loads, so changing nv.adm.disablecompatcheck
	 * afterwards has no effect on checks in this JVM.
	 */
	private static final Tracer tracer = RootConfig.ObjectConfig.createTracer(AdmRuntimeConfig.getConfig());
    private static final ProductInfo PLATFORM_INFO = ManifestProductInfo.loadProductInfo("nvx-rumi-adm");
	private static final boolean DISABLE_COMPAT_CHECK = Config.getValue(PROP_DISABLE_COMPATIBILITY_CHECKS, false);

	/**
	 * Asserts ADM runtime compatibility for the supplied platform compatibility
	 * level for the provided class.
	 * 
	 * @throws EAdmCompatibilityException
	 *             Thrown when the class was generated with a version of the ADM
	 *             SDK that is incompatible with the current platform version.
	 *             This error is non-recoverable and clients must recompile and
	 *             deploy. When this exception is thrown a user can disable the
	 *             runtime check by setting
	 *             {@link AdmCompatibility#PROP_DISABLE_COMPATIBILITY_CHECKS}.
	 *             Do NOT use this setting in production because the
	 *             compatibility issue noted by the exception will surface.
	 *             Use this with extreme caution for troubleshooting only!
	 * @param platformCompatLevel
	 * 				The platform's compatibility level
	 * @param type
	 * 				The class to verify compatibility for
	 * @throws EAdmCompatibilityException
	 * 				Thrown if the supplied class is in-compatible
	 */
	public static final void assertRuntimeCompatibility(String platformCompatLevel, Class<?> type) {
		// Classes without the AdmGenerated annotation are never rejected; they only get a verbose
		// log entry.
		AdmGenerated generatedDetails = type.getAnnotation(AdmGenerated.class);
		if (generatedDetails != null) {
			if (!isRuntimeCompatible(platformCompatLevel, generatedDetails.compatLevel())) {
				// ADM binding is not compatible
				String error = type.getCanonicalName() + " generated with ADM '" + generatedDetails.admVersion() + "' and a compatibility level of '" + generatedDetails.compatLevel() + "' is not compatible with platform version '" +
							PLATFORM_INFO.getComponentVersionString() + "' with a compatibility level of '" + platformCompatLevel + "'";
				// With the check disabled, an incompatible class is only logged as a warning and
				// execution continues.
				if (!DISABLE_COMPAT_CHECK) {
					throw new EAdmCompatibilityException(error);
				} else {
					tracer.log(error, Tracer.Level.WARNING);
				}
			}
		} else {
			tracer.log(type.getCanonicalName() + " is not an ADM generated class ... skipping ADM compatibility check.", Tracer.Level.VERBOSE);
		}
	}

	/**
	 * Asserts ADM runtime compatibility for the supplied platform compatibility
	 * level for the provided class.
	 * 
	 * @throws EAdmCompatibilityException
	 *             Thrown when the class was generated with a version of the ADM
	 *             SDK that is incompatible with the current platform version.
	 *             This error is non-recoverable and clients must recompile and
	 *             deploy. When this exception is thrown a user can disable the
	 *             runtime check by setting
	 *             {@link AdmCompatibility#PROP_DISABLE_COMPATIBILITY_CHECKS}.
	 *             Do NOT use this setting in production because the
	 *             compatibility issue noted by the exception will surface.
	 *             Use this with extreme caution for troubleshooting only!
	 * @param platformCompatLevel
	 * 				The platform's compatibility level
	 * @param object
	 * 				The instance of a class to check.
	 * @throws EAdmCompatibilityException
	 * 				Thrown if the supplied class is in-compatible
	 */	
	public static final void assertRuntimeCompatibility(String platformCompatLevel, Object object) {
		// A null object throws NullPointerException here before any check runs.
		assertRuntimeCompatibility(platformCompatLevel, object.getClass());
	}
	
	/**
	 * Checks if the two supplied compatibility levels are runtime compatible.
	 * For runtime compatibility the major comp. level of the two versions must
	 * be the same and the platform's minor comp. level must be greater than or
	 * equal to the adm's minor comp. level. 
	 * 
	 * @param platformCompatLevel
	 *            The compatibility level of the RUMI platform.
	 * @param admCompatLevel
	 *            The compatibility level generated by the ADM compiler.
	 * @return Returns true if they are runtime compatible, else false.
	 */
	public static final boolean isRuntimeCompatible(String platformCompatLevel, String admCompatLevel) {
		// Null levels are rejected outright rather than treated as compatible or incompatible.
		if (platformCompatLevel == null) {
			throw new IllegalArgumentException("Platform compatibility level can't be null");
		}

		if (admCompatLevel == null) {
			throw new IllegalArgumentException("ADM compatibility level can't be null");
		}

		// The split is on a literal dot, and only the first two parts are used, so a patch level
		// is ignored. For example, "4.0.0" gives ["4","0","0"], and "4.0.9" is compatible with
		// "4.0.1".
		String[] pSplit = platformCompatLevel.split("\\.");
		String[] aSplit = admCompatLevel.split("\\.");

		// Major versions must match
		if (pSplit[0].compareTo(aSplit[0]) != 0) {
			// Majors are compared as text, so "4" and "04" count as different majors.
			return false;
		}

		// Platform minor version must be greater than or equal to the adm minor version ...
		int pMinor = Integer.parseInt(pSplit.length > 1 ? pSplit[1] : "0");
		// A missing minor counts as 0, so "4" behaves like "4.0". A non-numeric minor throws
		// NumberFormatException.
		int aMinor = Integer.parseInt(aSplit.length > 1 ? aSplit[1] : "0");
		if (pMinor < aMinor) {
			// Platform "4.2" accepts ADM "4.1" or "4.2" but rejects "4.3". Platform "5.0" rejects
			// ADM "4.0".
			return false;
		}

		return true;
	}

	/**
	 * Gets ADM generation details
	 * 
	 * @param candidate
	 * 				The class to interrogate
	 * @param builder
	 * 				Target StringBuilder for information
	 * 
	 */
	public static void getAdmGenerationDetails(Class<?> candidate, StringBuilder builder) {
		AdmGenerated generatedDetails = candidate.getAnnotation(AdmGenerated.class);
		if (generatedDetails != null) {
			builder.append("ADM generated (");
			builder.append("encoding=").append(generatedDetails.encoding());
			builder.append(", compatLevel=").append(generatedDetails.compatLevel());
			builder.append(", buildDate=").append(generatedDetails.date());
			builder.append(", admVersion=").append(generatedDetails.admVersion());
			builder.append(", buildInfo=").append(generatedDetails.buildInfo());
			builder.append(")");
		} else {
			builder.append("Not ADM generated.");
		}
	}
}
