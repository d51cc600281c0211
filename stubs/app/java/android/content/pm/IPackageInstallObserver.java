/*
 * Stand-in for android.content.pm.IPackageInstallObserver, the hidden framework callback of the
 * hidden PackageManager.installPackage(Uri, IPackageInstallObserver, int, String). Both are gone
 * from API 35, so the app's install observers (com.sec.ssuggest.upgrade) compile against this and
 * reach installPackage by reflection. Where the platform still has them, its own class is loaded
 * instead of this one.
 */
package android.content.pm;

public interface IPackageInstallObserver {

	/** Told the outcome of an install: a PackageManager.INSTALL_* code. */
	public void packageInstalled(String packageName, int returnCode);

	/** Base class the app's observers extend. */
	public static abstract class Stub implements IPackageInstallObserver {
	}
}
