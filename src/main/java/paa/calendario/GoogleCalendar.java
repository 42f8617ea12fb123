package paa.calendario;

import almacen.Evento;

import com.google.gdata.client.calendar.CalendarQuery;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.extensions.Recurrence;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Implementa la comunicación a través de Google Calendar
 */
public class GoogleCalendar implements IGoogleCalendar {

	/**
	 * Protocolo y dominio del servidor de Google Calendar (y de su ClientLogin).
	 * Se leen de las propiedades del sistema al cargar la clase.
	 */
	private static final String PROTOCOLO = System.getProperty("paa.calendario.protocolo", "https");

	private static final String DOMINIO = System.getProperty("paa.calendario.dominio", "www.google.com");

	private static final String METAFEED_URL_BASE = PROTOCOLO + "://" + DOMINIO + "/calendar/feeds/";

	private static final String EVENT_FEED_URL_SUFFIX = "/private/full";

	/**
	 * Static, so conectar on any instance changes the feed URLs used by every instance.
	 */
	private static URL metafeedUrl = null;

	private static URL eventFeedUrl = null;

	/*****************************************
	 * 
	 * ATRIBUTOS
	 * 
	 *****************************************/

	public CalendarService servicio = null;

	/**
	 * Replaced on every fetch. The delEvento methods search only these entries, from the latest
	 * query.
	 */
	public List<CalendarEventEntry> eventosGOOGLE = null;

	public SortedSet<IEvento> eventos = null;

	public boolean conected = false;

	/**
	 * Set by getEventosDia only while its own listing is made, and cleared after it.
	 */
	public boolean getDIA = false;

	public int diaPedido = 0;

	/**
	 * Constructor
	 * 
	 */
	public GoogleCalendar() {
		servicio = new CalendarService("ejemplo-servicio-calendario-PAA", PROTOCOLO, DOMINIO);
	}

	/*****************************************
	 * 
	 * METODOS
	 * 
	 *****************************************/

	/**
	 * <pre style="text-align: left">
	 * Prepara (inicializa) una conexión con Google Calendar.
	 * </pre>
	 * 
	 * @param usuario
	 *            nombre de usuario en Google Calendar
	 * @param contrasena
	 *            contraseña de la cuenta
	 * @throws GoogleCalendarException
	 *             Cuando el URL de google esta mal formada, cuando hay algun
	 *             error en el servicio cuando se trata de comunicar, o cuando
	 *             no hay autentificacion
	 */
	public void conectar(final String usuario, final String contrasena)
			throws GoogleCalendarException {

		/******************************************************************
		 * Creamos los URL para acceder a los eventos de usuario en Google Calendar
		 *******************************************************************/

		try {
			metafeedUrl = new URL(METAFEED_URL_BASE + usuario);
			eventFeedUrl = new URL(METAFEED_URL_BASE + usuario + EVENT_FEED_URL_SUFFIX);
		} catch (final MalformedURLException e) {
			throw new GoogleCalendarException("ERROR: URL Google mal formada.");
		} catch (final Exception e) {
			throw new GoogleCalendarException("ERROR: " + e.getMessage() +" [conectar]");
		}

		/*******************************************************************
		 * Comprobamos si tenemos acceso con las credenciales introducidas al
		 * servicio Google Calendar
		 ********************************************************************/
		try {
			servicio.setUserCredentials(usuario, contrasena);

			// Reached only after the credentials are accepted. While this is false, every other
			// method returns an empty set or false without contacting Google.
			this.conected = true;

		} catch (final ServiceException e) {
			throw new GoogleCalendarException("ERROR en la autenticación.");
		} catch (final Exception e) {
			throw new GoogleCalendarException("ERROR: " + e.getMessage() +" [conectar]");
		}
	}

	/**
	 * <pre style="text-align: left">
	 * Devuelve la lista de eventos asociados al usuario conectado.
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * 
	 * Si no hay conexión devuelve un conjunto vacio
	 * </pre>
	 * 
	 * @return conjunto de eventos de Google Calendar
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 */
	public SortedSet<IEvento> getEventos() throws GoogleCalendarException {

		if (!this.conected)
			return new TreeSet<IEvento>();

		// Cleared so that a previous getEventosDia call does not filter the full feed by its day.
		this.getDIA = false;

		CalendarEventFeed feed = null;
		try {
			feed = servicio.getFeed(GoogleCalendar.eventFeedUrl,
					CalendarEventFeed.class);

		} catch (final ServiceException e) {
			throw new GoogleCalendarException("ERROR en el servicio Google Calendar [getEventos]");
		} catch (final IOException e) {
			throw new GoogleCalendarException("ERROR en la comunicación con Google Calendar [getEventos]");
		} catch (final Exception e) {
			throw new GoogleCalendarException("ERROR: " +e.getMessage()+ " [getEventos]");
		}
		// Kept for delEvento, which searches these entries and calls delete on the matching one.
		eventosGOOGLE = feed.getEntries();

		// rellenarConjuntoEventos adds into this field, so the new set must be assigned before the
		// call.
		eventos = new TreeSet<IEvento>();
		rellenarConjuntoEventos();
		return eventos;
	}

	/**
	 * <pre style="text-align: left">
	 * Devuelve la lista de eventos por fecha asociados al usuario conectado.
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * 
	 * Si no hay conexión devuelve un conjunto vacio
	 * </pre>
	 * 
	 * @param inicio fecha inicial
	 * @param fin fecha final
	 * @return conjunto de eventos de Google Calendar
	 * @throws GoogleCalendarException Cuando hay algun error en la comunicación 
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 */

	public SortedSet<IEvento> getEventos(Date inicio, Date fin) throws GoogleCalendarException {
		if (!this.conected)
			return new TreeSet<IEvento>();
		
		// getDIA is true here only when getEventosDia calls this method, so rellenarConjuntoEventos
		// filters by the requested day just for that call.
		CalendarQuery myQuery = new CalendarQuery(GoogleCalendar.eventFeedUrl);
		//Filtrar
		DateTime InitTimeFilter = new DateTime(inicio, TimeZone.getDefault());
        DateTime EndTimeFilter = new DateTime(fin,  TimeZone.getDefault());
        myQuery.setMinimumStartTime(InitTimeFilter);
        myQuery.setMaximumStartTime(EndTimeFilter);
        
		CalendarEventFeed feed = null;
		try {
			feed = servicio.query(myQuery, CalendarEventFeed.class);
		} catch (final ServiceException e) {
			throw new GoogleCalendarException("ERROR en el servicio Google Calendar [getEventos fecha]");
		} catch (final IOException e) {
			throw new GoogleCalendarException("ERROR en la comunicación con Google Calendar [getEventos fecha]");
		} catch (final Exception e) {
			throw new GoogleCalendarException("ERROR: " +e.getMessage()+ " [getEventos]");
		}
		eventosGOOGLE = feed.getEntries();
		eventos = new TreeSet<IEvento>();
		rellenarConjuntoEventos();
		return eventos;
	}

	/**
	 * <pre style="text-align: left">
	 * Devuelve la lista de eventos asociados a una fecha.
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * </pre>
	 * 
	 * @param dia
	 *            fecha de los eventos a extraer
	 * @return conjunto de eventos realizados en la fecha <cite>dia</cite>
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 */
	public SortedSet<IEvento> getEventosDia(final Date dia) throws GoogleCalendarException {

		if (!this.conected)
			return new TreeSet<IEvento>();

		final Calendar cal = Calendar.getInstance();

		cal.setTime(dia);

		this.getDIA = true;
		// Only the day of the month is kept. rellenarConjuntoEventos compares it against the start
		// of each one-day event.
		this.diaPedido = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		final Date inicioDia = cal.getTime();

		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);

		try {
			this.eventos = getEventos(inicioDia,cal.getTime());
		} finally {
			this.getDIA = false;
		}

		return eventos;
	}

	/**
	 * <pre style="text-align: left">
	 * Devuelve la lista de eventos asociados a un mes.
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * </pre>
	 * 
	 * @param mes
	 *            valor de la marca de fecha dentro del mes deseado
	 * @return conjunto de eventos realizados en el mes de la fecha
	 *         <cite>mes</cite>
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 */
	public SortedSet<IEvento> getEventosMes(final Date mes) throws GoogleCalendarException {
		if (!this.conected)
			return new TreeSet<IEvento>();

		this.getDIA = false;

		final Calendar cal = Calendar.getInstance();

		cal.setTime(mes);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		final Date inicioMes = cal.getTime();

		// getActualMaximum gives the length of this month, for example 29 for February 2024 or 30
		// for April.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);

		this.eventos = getEventos(inicioMes,cal.getTime());

		return eventos;

	}

	/**
	 * <pre style="text-align: left">
	 * Añade un nuevo evento al usuario
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * </pre>
	 * 
	 * @param x
	 *            evento que se desea añadir
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 * @return devuelve verdadero si se añadio con éxito, falso en caso contrario
	 * @throws GoogleCalendarException Si ha habido algún problema con la comunicación con Google
	 */
	public boolean addEvento(final IEvento x) throws GoogleCalendarException {
		if (!this.conected)
			return false;

		final CalendarEventEntry myEntry = new CalendarEventEntry();

		myEntry.setTitle(new PlainTextConstruct(x.getNombre()));
		myEntry.setContent(new PlainTextConstruct(x.getDescripcion()));
		// rellenarConjuntoEventos reads the place back from the first location's value string.
		myEntry.addLocation(new Where("", "", x.getLugar()));
		
		final When eventTimes = new When();
		eventTimes.setStartTime(new DateTime(x.getFechaInicio(),
			      TimeZone.getDefault()));
		eventTimes.setEndTime(new DateTime(x.getFechaFin(),
			      TimeZone.getDefault()));
				  
		myEntry.addTime(eventTimes);
		
		
		try {
			servicio.insert(eventFeedUrl, myEntry);
		}
		catch (final ServiceException e) {
			throw new GoogleCalendarException("ERROR en la comunicación con Google Calendar [addEvento]");
		}
		catch (final IOException e) {
			throw new GoogleCalendarException("ERROR en la comunicación con Google Calendar [addEvento]");
		}
		catch (final IllegalStateException e) {
			throw new GoogleCalendarException("ERROR: Es la fecha de finalizacion anterior al comienzo ? [addEvento]");
		} catch (final Exception e) {
			throw new GoogleCalendarException("ERROR: " +e.getMessage()+ " [addEvento]");
		}

		// Any failure of insert throws, so false is returned only when not connected.
		return true;
	}

	/**
	 * <pre style="text-align: left">
	 * Borra un evento del usuario
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * </pre>
	 * 
	 * @param x
	 *            evento que se desea borrar
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 * @return devuelve verdadero si se borro con éxito, falso en caso contrario
	 * @throws GoogleCalendarException Si ha habido algún problema con la comunicación con Google
	 */
	public boolean delEvento(final IEvento x) throws GoogleCalendarException {
		if (!this.conected || eventosGOOGLE == null)
			return false;

		boolean encontrado = false;

		CalendarEventEntry evEntry = null;

		// eventosGOOGLE is filled only by the getEventos methods; before any of them, false is
		// returned. The loop stops at the first id match, leaving that entry in evEntry.
		for (int i = 0; i < eventosGOOGLE.size() && !encontrado; i++) {
			evEntry = eventosGOOGLE.get(i);
			// Event ids are copied from evEntry.getId() in rellenarConjuntoEventos, so ids from a
			// fetched set match here.
			encontrado = evEntry.getId().equals(x.getId());
		}

		if (encontrado) {
			try {
				evEntry.delete();
			} catch (final ServiceException e) {
				throw new GoogleCalendarException("ERROR en el servicio Google Calendar [delEvento]");
			} catch (final IOException e) {
				throw new GoogleCalendarException("ERROR en la comunicación con Google Calendar [delEvento]");
			} catch (final Exception e) {
				throw new GoogleCalendarException("ERROR: " +e.getMessage()+ " [delEvento]");
			}
		}
		return encontrado;
	}

	/**
	 * <pre style="text-align: left">
	 * Borra un evento con el ID del usuario
	 * La conexion con Google se prepara con <cite>conectar</cite>.
	 * </pre>
	 * 
	 * @param id
	 * 			  id del evento que se desea borrar
	 * @see IEvento
	 * @see IGoogleCalendar#conectar
	 * @return devuelve verdadero si se borro con éxito, falso en caso contrario
	 * @throws GoogleCalendarException Si ha habido algún problema con la comunicación con Google
	 */
	public boolean delEvento(final String id) throws GoogleCalendarException {
		if (!this.conected || eventosGOOGLE == null)
			return false;

		boolean encontrado = false;

		CalendarEventEntry evEntry = null;

		for (int i = 0; i < eventosGOOGLE.size() && !encontrado; i++) {
			evEntry = eventosGOOGLE.get(i);
			encontrado = evEntry.getId().equals(id);
		}

		if (encontrado) {
			try {
				evEntry.delete();
			} catch (final ServiceException e) {
				throw new GoogleCalendarException("ERROR en el servicio Google Calendar [delEvento]");
			} catch (final IOException e) {
				throw new GoogleCalendarException("ERROR en la comunicación con Google Calendar [delEvento]");
			} catch (final Exception e) {
				throw new GoogleCalendarException("ERROR: " +e.getMessage()+ " [delEvento]");
			}
		}
		return encontrado;
	}

	// METODO AUXILIAR
	/**
	 * Traduce los eventos contenidos en <i>eventosGOOGLE</i> al tipo
	 * <cite>IEvento</cite>
	 */
	private void rellenarConjuntoEventos() throws GoogleCalendarException {

		for (int i = 0; i < eventosGOOGLE.size(); i++) {
			CalendarEventEntry evEntry = eventosGOOGLE.get(i);
			Evento evento = new Evento();

			evento.setNombre(evEntry.getTitle().getPlainText());
			evento.setDescripcion(evEntry.getPlainTextContent());
			// Assumes each entry has at least one location.
			evento.setLugar(evEntry.getLocations().get(0).getValueString());
			evento.setId(evEntry.getId());

			Recurrence iCal = evEntry.getRecurrence();

			if (iCal != null) {

				String ical = iCal.getValue();

				// The first line must be DTSTART and the second DTEND. Lines may end in "\r\n".
				String[] lineas = ical.split("\r?\n");
				int posInicio, posFin;

				// Create a new date formatter
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				// Attempt to turn the input text into a Java Date
				try {
					String linea = lineas[0];

					if (!linea.startsWith("DTSTART")) {
						// Not a ParseException, so it is thrown out of this method and out of the
						// calling getEventos.
						throw new GoogleCalendarException("ERROR: formato incorrecto en cadena ICAL");
					}

					posInicio = linea.indexOf(':') + 1;

					// Si el formato de la fecha no incluye la hora de inicio,
					// la
					// asignamos 00:00:00, si no se introduce hora final la
					// asignamos 23:59:59
					if (-1 == linea.indexOf('T', posInicio)) {
						// The 'T' is searched from after the colon, so the 'T' in "DTSTART" or
						// "TZID" is not counted. A date-only value such as "20240315" becomes
						// "20240315T000000", which is 00:00.
						linea = linea + "T000000";
					}
					// Fixed offsets after the colon. For example,
					// "DTSTART;TZID=Europe/Madrid:20240315T093000" gives 2024, 03, 15, skips the
					// 'T' at +8, then takes 09 and 30, producing "2024-03-15 09:30". Seconds are
					// dropped. A time ending in 'Z' is in UTC.
					dateFormatter.setTimeZone(linea.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
					evento.setFechaInicio(dateFormatter.parse(String.format(
							"%s-%s-%s %s:%s",
							linea.substring(posInicio, posInicio + 4),
							linea.substring(posInicio + 4, posInicio + 6),
							linea.substring(posInicio + 6, posInicio + 8),
							linea.substring(posInicio + 9, posInicio + 11),
							linea.substring(posInicio + 11, posInicio + 13))));

					linea = lineas[1];

					if (!linea.startsWith("DTEND")) {
						throw new GoogleCalendarException("ERROR: formato incorrecto en cadena ICAL");
					}

					posFin = linea.indexOf(':') + 1;

					// Si el formato de la fecha no incluye la hora de inicio,
					// la
					// asignamos 00:00:00, si no se introduce hora final la
					// asignamos 23:59:59
					if (-1 == linea.indexOf('T', posFin)) {
						// A date-only end becomes 23:59 once parsed, because the pattern has no
						// seconds field.
						linea = linea + "T235959";
					}
					dateFormatter.setTimeZone(linea.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
					evento.setFechaFin(dateFormatter.parse(String.format(
							"%s-%s-%s %s:%s",
							linea.substring(posFin, posFin + 4),
							linea.substring(posFin + 4, posFin + 6),
							linea.substring(posFin + 6, posFin + 8),
							linea.substring(posFin + 9, posFin + 11),
							linea.substring(posFin + 11, posFin + 13))));
				} catch (ParseException e) {
					// Like the other format errors, a date that cannot be parsed ends the listing.
					throw new GoogleCalendarException("ERROR: formato incorrecto en cadena ICAL");
				}

			} else {
				When when = evEntry.getTimes().get(0);

				// getValue is milliseconds since the epoch, which is what Date expects.
				evento.setFechaInicio(new Date(when.getStartTime().getValue()));
				evento.setFechaFin(new Date(when.getEndTime().getValue()));
			}

			final Calendar cal = Calendar.getInstance();
			final Calendar calFin = Calendar.getInstance();

			cal.setTime(evento.getFechaInicio());
			calFin.setTime(evento.getFechaFin());
			
			// Subtracting one day checks whether the end falls on the day after the start. For
			// example, 15 00:00 to 16 00:00 gives a calFin on the 15th, and the event is stretched
			// to 15 00:00–15 23:59:59. Year and day of the year are compared, so an event ending
			// a month later is not taken for a one-day event.
			calFin.add(Calendar.DAY_OF_MONTH, -1);

			if (calFin.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
					&& calFin.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				
				
				calFin.set(Calendar.HOUR_OF_DAY, 23);
				calFin.set(Calendar.MINUTE, 59);
				calFin.set(Calendar.SECOND, 59);
				
				evento.setFechaInicio(cal.getTime());
				evento.setFechaFin(calFin.getTime());
				
				// The day filter applies only to events normalised as one-day events. Events
				// spanning other ranges are always added, whatever day was asked for.
				if (getDIA) {
					if (this.diaPedido == cal.get(Calendar.DAY_OF_MONTH))
						eventos.add(evento);

				} else {
					eventos.add(evento);
				}
			} else {
				eventos.add(evento);
			}

		}

	}

}
