/*
 * Answers JODAF's own requests by matching the request string exactly: user login, email and
 * seeds, descriptor files, EJB name lookups, and configuration storage keyed by the sender id.
 * Each request is passed to the JODAF instance given to the constructor. Unknown requests get
 * null, and so do the descriptor and delete requests.
 */
package cseo.jodaf.client;

public class LocalRequestBox extends JODAFRequestBox
{
	/**
	 * This field hides the inherited protected jodaf. receiveRequest uses only this field, which
	 * the constructor sets.
	 */
	JODAF jodaf;

	/** Constructor
	 * @param jodaf The jodaf object
	 */
	public LocalRequestBox( JODAF jodaf )
	{
		this.jodaf = jodaf;
	}

	/** receiveRequest
	 * @param id_sender Sender ID
	 * @param strRequest Request string
	 * @param objData Request data
	 * @param strReply Response text
	 * @throws JODAFException if there is a JODAF error
	 * @return an object
	 */
	public Object receiveRequest( String id_sender, String strRequest, Object objData, String strReply ) throws JODAFException
	{
		if ( strRequest.compareTo( "AddDescriptorFiles" ) == 0 )
		{
			// Data of the wrong type is dropped quietly with null here, while the configuration
			// and EJB requests throw a JODAFException instead.
			if ( ( objData instanceof String [] ) == false )
				return null;
			jodaf.addDescriptorFiles( (String []) objData );
		}
		else if ( strRequest.compareTo( "GetUsersLogin" ) == 0 )
		{
			return jodaf.user_username;
		}
		else if ( strRequest.compareTo( "GetUsersEmail" ) == 0 )
		{
			return jodaf.user_email;
		}
		else if ( strRequest.compareTo( "GetUserSeeds" ) == 0 )
		{
			return jodaf.getUserSeeds();
		}
		else if ( strRequest.compareTo( "SetMyConfiguration" ) == 0 )
		{
			if ( ( objData instanceof byte [] ) == false )
				throw new JODAFException( this, "Please send your configuration in a byte[]." );
			boolean bSuccess = jodaf.setConfiguration( id_sender, (byte []) objData );
			// The result is wrapped as a Boolean because the method returns Object.
			return new Boolean( bSuccess );
		}
		else if ( strRequest.compareTo( "GetMyConfiguration" ) == 0 )
		{
			return jodaf.getConfiguration( id_sender );
		}
		else if ( strRequest.compareTo( "DeleteMyConfiguration") == 0 )
		{
			jodaf.deleteConfiguration( id_sender );
		}
		else if ( strRequest.compareTo( "EJBnameToJNP" ) == 0 )
		{
			if ( ( objData instanceof String ) == false )
				throw new JODAFException( this, "Please send your 'EJBnameToJNP' request as a string." );
			return jodaf.getEJBnameToJNP( (String) objData );
		}
		return null;
	}

}
