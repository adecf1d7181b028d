/*
 * Part of the example application's stand-in: the library that its "Open Notepad" request names,
 * which the client loads into the loader shared by all applications.
 */
package stubs.example.notes;

public class NoteFormat
{
	public static final String FILTER = "txt";

	public static String title(String login)
	{
		return "Example Notepad - " + login;
	}
}
