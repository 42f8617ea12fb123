package paa.calendario;

/**
 * The Class GoogleCalendarException. 
 * 
 * Esta clase sirve para mandar una excepcion con el siguiente mensaje: 
 * ERROR: URL Google mal formada.
 * ERROR en la autenticación.
 * ERROR en el servicio Google Calendar
 * ERROR en la comunicación con Google Calendar
 * 
 */
public class GoogleCalendarException extends Exception{
		
	/**
	 * Constructor.
	 *
	 * @param mensaje Contiene el mensaje de error
	 */
	public GoogleCalendarException(final String mensaje) {
		// Only the message text is carried. The wrapped library exceptions are not attached as a
		// cause.
		super(mensaje);
	}
}
