/*
 * Reports a hard-coded component version: the getters compose release "4.0" and full "4.0.237",
 * and main prints either build properties or the component string from the constructor.
 */
package com.prilavia.nvx.rumi.adm;

public class Version {
	public final String getComponentName()	 { return "nvx-rumi-adm"; 	}
	public final int    getMajorVersion()	 { return 4;				}
	public final String getMinorVersion()	 { return "0";		}
	public final int    getBuildNumber()	 { return 237;				}

	public final String getReleaseVersion() { return getMajorVersion() + "." + getMinorVersion(); }
	public final String getFullVersion()     { return getReleaseVersion() + "." + getBuildNumber(); }

	public final String getComponentString() {
		return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
	}

	public final String getComponentStringShort() {
		return getComponentName() + "-" + getFullVersion();
	}

	public Version() {}

	public Version(String[] args) {
		// Only no arguments or a single "-forbuild", matched ignoring case, are accepted; anything
		// else throws before printing.
		if (!(args.length == 0 || (args.length == 1 && args[0].compareToIgnoreCase("-forbuild") == 0))) {
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");
		}
		// Past the check, one argument can only be the flag, selecting key=value output such as
		// build.version=4.0.237.
		if (args.length == 1) {
			System.out.println("build.version=" + getFullVersion());
			System.out.println("build.releaseversion=" + getReleaseVersion());
		} else {
			System.out.println(getComponentString());
		}
	}

	public static void main(String[] args) {
		new Version(args);
	}
}
