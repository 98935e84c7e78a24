/*
 * Command-line entry point that ignores its arguments and shows the connection dialog.
 */
package EldaVan;

/**
 * The jar's Main-Class: opens the connection dialog.
 */
public class ConnectionDialogMain
{
	public static void main(String[] args)
	{
		new ConnectionDialog("").showDialog();
	}
}
