package base;

/**
 * Erreur survenue pendant la creation d'une signature
 */
public class EDDOSException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EDDOSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
