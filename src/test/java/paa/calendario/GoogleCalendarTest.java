/*
 * Tests GoogleCalendar against an in-process ServidorGoogleCalendar that is started once per class
 * on a free port. System properties point the client at that server. Each test gets a freshly
 * connected client, and the @After step deletes everything the feed returns, so tests share one
 * server but start from an empty calendar. Dates are built in local time within one fixed month.
 * Recurring entries are posted straight through the client's servicio field to exercise the
 * client's reading of ICAL text.
 */
package paa.calendario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import almacen.Evento;
import gcalendar.ServidorGoogleCalendar;

import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.extensions.Recurrence;
import com.google.gdata.data.extensions.Where;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de GoogleCalendar contra el servidor de sustitución de stubs/.
 */
public class GoogleCalendarTest {

	private static ServidorGoogleCalendar servidor;

	private GoogleCalendar calendario;

	@BeforeClass
	public static void arrancar() throws Exception {
		// Port 0 lets the system choose a free port; getPuerto then reports the one actually
		// bound.
		servidor = new ServidorGoogleCalendar(0, "ana", "secreto");
		// Antes de cargar GoogleCalendar, que lee la dirección en campos estáticos.
		System.setProperty("paa.calendario.protocolo", "http");
		System.setProperty("paa.calendario.dominio", "localhost:" + servidor.getPuerto());
	}

	@AfterClass
	public static void parar() {
		servidor.parar();
	}

	@Before
	public void conectar() throws Exception {
		// A new client for every test keeps state left in one client by a test from reaching the
		// next.
		calendario = new GoogleCalendar();
		calendario.conectar("ana", "secreto");
	}

	@After
	public void vaciar() throws Exception {
		// Cleanup goes through the client, so it can only remove entries that getEventos can read;
		// an entry with bad ICAL would make it throw, which is why those tests delete their entry
		// in a finally block.
		for (final IEvento e : calendario.getEventos())
			calendario.delEvento(e);
	}

	/** Fecha de febrero de 2027 (o del mes siguiente con dia &gt; 28). */
	private static Date fecha(final int dia, final int hora, final int minuto) {
		final Calendar cal = Calendar.getInstance();
		// clear() also drops the current milliseconds, so two calls with the same arguments give
		// equal Dates that assertEquals can compare.
		cal.clear();
		cal.set(2027, Calendar.FEBRUARY, dia, hora, minuto);
		return cal.getTime();
	}

	private static Evento evento(final String nombre, final Date inicio, final Date fin) {
		final Evento e = new Evento();
		e.setNombre(nombre);
		e.setDescripcion("Descripción de " + nombre);
		e.setLugar("Lugar de " + nombre);
		e.setFechaInicio(inicio);
		e.setFechaFin(fin);
		return e;
	}

	private void anadir(final String nombre, final Date inicio, final Date fin) throws Exception {
		// The boolean from addEvento must be true, so a silent failure to store stops the test
		// here.
		assertTrue(calendario.addEvento(evento(nombre, inicio, fin)));
	}

	private static List<String> nombres(final SortedSet<IEvento> eventos) {
		final List<String> nombres = new ArrayList<String>();
		for (final IEvento e : eventos)
			nombres.add(e.getNombre());
		return nombres;
	}

	private CalendarEventEntry anadirRecurrente(final String ical) throws Exception {
		final CalendarEventEntry entrada = new CalendarEventEntry();
		entrada.setTitle(new PlainTextConstruct("Clase"));
		entrada.setContent(new PlainTextConstruct("Semanal"));
		entrada.addLocation(new Where("", "", "Aula 1"));
		final Recurrence recurrencia = new Recurrence();
		recurrencia.setValue(ical);
		entrada.setRecurrence(recurrencia);
		// This skips addEvento and posts a raw entry with a recurrence and no gd:when, so the
		// server takes its start from the DTSTART line; the URL must use the server's real port.
		return calendario.servicio.insert(new URL("http://localhost:" + servidor.getPuerto()
				+ "/calendar/feeds/ana/private/full"), entrada);
	}

	@Test
	public void conectarConContrasenaErroneaFalla() {
		try {
			new GoogleCalendar().conectar("ana", "otra");
			fail();
		} catch (final GoogleCalendarException e) {
			// The exact message is checked, so rewording it in GoogleCalendar breaks this test.
			assertEquals("ERROR en la autenticación.", e.getMessage());
		}
	}

	@Test
	public void sinConectarDevuelveVacioYNoGuarda() throws Exception {
		final GoogleCalendar sinConexion = new GoogleCalendar();
		// Without conectar, every call must return false or an empty set instead of throwing; the
		// last assertion uses the connected client to show that nothing reached the server.
		assertFalse(sinConexion.addEvento(evento("A", fecha(1, 10, 0), fecha(1, 11, 0))));
		assertTrue(sinConexion.getEventos().isEmpty());
		assertTrue(sinConexion.getEventos(fecha(1, 0, 0), fecha(28, 0, 0)).isEmpty());
		assertTrue(sinConexion.getEventosDia(fecha(1, 0, 0)).isEmpty());
		assertTrue(sinConexion.getEventosMes(fecha(1, 0, 0)).isEmpty());
		assertFalse(sinConexion.delEvento("x"));
		assertTrue(calendario.getEventos().isEmpty());
	}

	@Test
	public void addEventoGuardaTodosLosCampos() throws Exception {
		anadir("Reunión", fecha(10, 9, 30), fecha(10, 11, 0));
		final IEvento e = calendario.getEventos().first();
		assertEquals("Reunión", e.getNombre());
		assertEquals("Descripción de Reunión", e.getDescripcion());
		assertEquals("Lugar de Reunión", e.getLugar());
		assertEquals(fecha(10, 9, 30), e.getFechaInicio());
		assertEquals(fecha(10, 11, 0), e.getFechaFin());
		// Evento never sets an id itself, so a non-null id here must come from the stored entry.
		assertNotNull(e.getId());
	}

	@Test
	public void getEventosOrdenaPorInicio() throws Exception {
		anadir("B", fecha(12, 9, 0), fecha(12, 10, 0));
		anadir("A", fecha(11, 9, 0), fecha(11, 10, 0));
		// B and C start at the same moment; the size of 3 shows that equal starts are not treated
		// as duplicates, and last() is checked only by its start because either of them may be
		// last.
		anadir("C", fecha(12, 9, 0), fecha(12, 9, 30));
		final SortedSet<IEvento> eventos = calendario.getEventos();
		assertEquals(3, eventos.size());
		assertEquals("A", eventos.first().getNombre());
		assertEquals(fecha(12, 9, 0), eventos.last().getFechaInicio());
	}

	@Test
	public void getEventosEntreFechas() throws Exception {
		anadir("Antes", fecha(9, 23, 0), fecha(10, 1, 0));
		anadir("Dentro", fecha(10, 9, 0), fecha(10, 10, 0));
		anadir("Despues", fecha(11, 9, 0), fecha(11, 10, 0));
		// "Antes" overlaps the range by one hour and "Despues" starts exactly at the upper bound,
		// yet both are expected outside it, so the filter is on start time with an exclusive end.
		assertEquals(List.of("Dentro"), nombres(calendario.getEventos(fecha(10, 0, 0), fecha(11, 0, 0))));
		assertTrue(calendario.getEventos(fecha(5, 0, 0), fecha(6, 0, 0)).isEmpty());
	}

	@Test
	public void getEventosDiaEstiraElEventoDeDiaCompleto() throws Exception {
		anadir("Congreso", fecha(15, 0, 0), fecha(16, 0, 0));
		anadir("Cena", fecha(15, 21, 0), fecha(15, 23, 0));
		anadir("Otro", fecha(16, 0, 0), fecha(17, 0, 0));
		// Una hora cualquiera del día, con milisegundos.
		final SortedSet<IEvento> eventos = calendario.getEventosDia(new Date(fecha(15, 12, 0).getTime() + 123));
		assertEquals(List.of("Congreso", "Cena"), nombres(eventos));
		assertEquals(fecha(15, 0, 0), eventos.first().getFechaInicio());
		// The all-day event comes back ending one second before the next midnight, for example 16
		// 00:00:00 minus 1000 ms gives 15 23:59:59; "Otro" starts at that midnight and is expected
		// outside the day.
		assertEquals(new Date(fecha(16, 0, 0).getTime() - 1000), eventos.first().getFechaFin());
		assertTrue(calendario.getEventosDia(fecha(20, 0, 0)).isEmpty());
	}

	@Test
	public void getEventosMesIncluyeElUltimoDia() throws Exception {
		anadir("Primero", fecha(1, 0, 0), fecha(2, 0, 0));
		anadir("Ultimo", fecha(28, 20, 0), fecha(28, 21, 0));
		anadir("Marzo", fecha(29, 0, 0), fecha(29, 1, 0));
		// Day 28 is the last day of the test month, so "Ultimo" must be included; fecha(29, …)
		// rolls into the next month, so "Marzo" must not be.
		assertEquals(List.of("Primero", "Ultimo"),
				nombres(calendario.getEventosMes(new Date(fecha(14, 12, 0).getTime() + 123))));
	}

	@Test
	public void delEventoBorraDelServidor() throws Exception {
		anadir("A", fecha(10, 9, 0), fecha(10, 10, 0));
		anadir("B", fecha(11, 9, 0), fecha(11, 10, 0));
		final SortedSet<IEvento> eventos = calendario.getEventos();
		// An unknown id gives false instead of an exception; deletion is then checked both by id
		// string and by the IEvento itself.
		assertFalse(calendario.delEvento("http://localhost/no-existe"));
		assertTrue(calendario.delEvento(eventos.first().getId()));
		assertTrue(calendario.delEvento(eventos.last()));
		assertTrue(calendario.getEventos().isEmpty());
	}

	@Test
	public void recurrenteSeLeeDeSuTextoIcal() throws Exception {
		// A timed weekly rule and a date-only pair; values without Z are read in local time, as
		// fecha builds them, and the date-only end of day 13 becomes 13 00:00 minus one second.
		anadirRecurrente("DTSTART:20270210T093000\nDTEND:20270210T110000\nRRULE:FREQ=WEEKLY\n");
		anadirRecurrente("DTSTART;VALUE=DATE:20270212\nDTEND;VALUE=DATE:20270213\n");
		final SortedSet<IEvento> eventos = calendario.getEventos();
		assertEquals("Aula 1", eventos.first().getLugar());
		assertEquals(fecha(10, 9, 30), eventos.first().getFechaInicio());
		assertEquals(fecha(10, 11, 0), eventos.first().getFechaFin());
		assertEquals(fecha(12, 0, 0), eventos.last().getFechaInicio());
		assertEquals(new Date(fecha(13, 0, 0).getTime() - 1000), eventos.last().getFechaFin());
	}

	@Test
	public void icalMalFormadoLanzaExcepcion() throws Exception {
		// RRULE comes before DTSTART; the server still finds DTSTART and stores the entry, so the
		// expected exception comes from the client's reading of the text, and finally deletes the
		// entry through its own link because cleanup through getEventos would fail.
		final CalendarEventEntry entrada = anadirRecurrente("RRULE:FREQ=DAILY\nDTSTART:20270210T093000\n");
		try {
			calendario.getEventos();
			fail();
		} catch (final GoogleCalendarException e) {
			assertEquals("ERROR: formato incorrecto en cadena ICAL", e.getMessage());
		} finally {
			entrada.delete();
		}
	}

	@Test
	public void getEventosTrasGetEventosDiaNoFiltraPorDia() throws Exception {
		anadir("Dia16", fecha(16, 0, 0), fecha(17, 0, 0));
		anadir("Dia15", fecha(15, 10, 0), fecha(15, 11, 0));
		// The result is discarded; the later range query checks that no day filter is left behind
		// in the client.
		calendario.getEventosDia(fecha(15, 0, 0));
		assertEquals(List.of("Dia15", "Dia16"), nombres(calendario.getEventos(fecha(1, 0, 0), fecha(28, 23, 59))));
		// También cuando getEventosDia falla.
		final CalendarEventEntry entrada = anadirRecurrente("RRULE:FREQ=DAILY\nDTSTART:20270215T093000\n");
		try {
			calendario.getEventosDia(fecha(15, 0, 0));
			fail();
		} catch (final GoogleCalendarException e) {
		} finally {
			entrada.delete();
		}
		assertEquals(List.of("Dia15", "Dia16"), nombres(calendario.getEventos(fecha(1, 0, 0), fecha(28, 23, 59))));
	}
}
