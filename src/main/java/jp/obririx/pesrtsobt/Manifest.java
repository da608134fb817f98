/*
 * Exposes the package's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package jp.obririx.pesrtsobt;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.obririx.pesrtsobt.permission.C2D_MESSAGE";
	}
}
