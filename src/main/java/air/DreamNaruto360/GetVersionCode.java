/*
 * Prints the fixed version string 1.2.0 to standard output.
 */
package air.DreamNaruto360;

public class GetVersionCode
{
	public static void main(String args[])
	{
		String strVersionCode = "1.2.0";
		System.out.println(strVersionCode);
	}
}
