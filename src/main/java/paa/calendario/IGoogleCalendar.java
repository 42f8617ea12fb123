package paa.calendario;

import java.util.Date;
import java.util.SortedSet;

/**
 * Define la interfaz que debe tener un "IGoogleCalendar" para la comunicación
 * con google calendar.
 * 
 */

public interface IGoogleCalendar {


	/**
	 * <pre style="text-align: left">
	 * Prepara (inicializa) una conexión con Google Calendar.
	 * </pre>
	 * @param usuario
	 *            nombre de usuario en Google Calendar
	 * @param contrasena
	 *            contraseña de la cuenta
	 * @throws GoogleCalendarException
	 *             Cuando el URL de google esta mal formada, cuando hay algun
	 *             error en el servicio cuando se trata de comunicar, o cuando
	 *             no hay autentificacion
	 */
	public void conectar(final String usuario, final String contrasena) throws GoogleCalendarException;


	/**
	 * In GoogleCalendar, returns an empty set when not connected, and keeps only one-day events
	 * that start on the same day of the month.
	 */
	public SortedSet<IEvento> getEventosDia(final Date dia) throws GoogleCalendarException;

	public SortedSet<IEvento> getEventosMes(final Date mes) throws GoogleCalendarException;

	public boolean addEvento(final IEvento x) throws GoogleCalendarException;

	/**
	 * In GoogleCalendar, returns false when no entry from the last fetch has this id.
	 */
	public boolean delEvento(final String x) throws GoogleCalendarException;

}
