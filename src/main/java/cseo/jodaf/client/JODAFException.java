/*
 * An exception that pairs an error text with the request box that raised it, and shows that text
 * either on standard output or in a modal dialog titled with the box's trademark name. When no box
 * is given, both display methods name the sender as "CSE-Online".
 */
package cseo.jodaf.client;

import javax.swing.JOptionPane;

public class JODAFException extends Exception
{
	private JODAFRequestBox reqboxCaller;
	private String strErrorDescription;
	
	/** Constructor
	 * 
	 * @param reqboxCaller The caller
	 * @param strErrorDescription Error description
	 */
	public JODAFException( JODAFRequestBox reqboxCaller, String strErrorDescription )
	{
		this.reqboxCaller = reqboxCaller;
		this.strErrorDescription = strErrorDescription;
	}
	
	public String getError()
	{
		return "Message From " + reqboxCaller.getTrademarkName() + ":" + strErrorDescription;
	}
	
	public void displayErrorOnCommandline()
	{
		String strFrom = "CSE-Online";
		if ( reqboxCaller != null )
			strFrom = reqboxCaller.getTrademarkName();
		
			System.out.println( "Message From " + strFrom + 
								" : " + strErrorDescription );
	}
	
	public void displayErrorAsPopup()
	{
		String strFrom = "CSE-Online";
		if ( reqboxCaller != null )
			strFrom = reqboxCaller.getTrademarkName();
		// Because a custom options array overrides the option type, the dialog shows a single OK
		// button instead of a yes/no pair.
		Object[] options = {"OK"};
		JOptionPane.showOptionDialog( null, strErrorDescription,
							"Message From " + strFrom,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.PLAIN_MESSAGE, null,
							options, options[0] );
	}

}
