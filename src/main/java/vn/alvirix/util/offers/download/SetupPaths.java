/*
 * Holds the setup directory name, wrapped in platform path separators, for building storage paths.
 */
package vn.alvirix.util.offers.download;

import java.io.File;

public class SetupPaths {
	public final static String SETUP_DIR = File.separator + "alvirix_setup"
			+ File.separator;

}
