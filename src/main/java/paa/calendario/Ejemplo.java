/*
 * Runs GoogleCalendar from the command line, reusing one Calendar object whose fields are changed
 * step by step, so each new date is built from the one before it. The events are plain Evento
 * objects filled in through setters, and each printed set comes back in the set's own order.
 */
package paa.calendario;

import almacen.Evento;

import java.util.Calendar;
import java.util.Date;
import java.util.SortedSet;

/**
 * Ejemplo de uso de la biblioteca: conecta, añade dos eventos de hoy (uno con
 * horas y otro de día completo), lista los del mes y los del día, borra uno y
 * lista todos.
 * 
 * Uso: Ejemplo usuario contrasena
 */
public class Ejemplo {

	public static void main(final String[] args) throws GoogleCalendarException {
		final GoogleCalendar calendario = new GoogleCalendar();
		// args[0] and args[1] are read without a length check, so fewer than two arguments throw
		// ArrayIndexOutOfBoundsException before anything reaches the server.
		calendario.conectar(args[0], args[1]);

		final Calendar cal = Calendar.getInstance();
		// Zeroing minutes, seconds and milliseconds makes diez exactly 10:00:00.000 today; only
		// the hour changes next, so the end is 12:00 the same day.
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		final Date diez = cal.getTime();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		calendario.addEvento(evento("Reunión", "Revisión del proyecto", "Sala 2", diez, cal.getTime()));

		// Minutes and below are still zero, so hour 0 gives today's midnight; adding one day gives
		// the next midnight, which marks the event as lasting the whole day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		final Date hoy = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		calendario.addEvento(evento("Congreso", "Todo el día", "Auditorio", hoy, cal.getTime()));

		imprimir("Eventos del mes:", calendario.getEventosMes(hoy));
		final SortedSet<IEvento> delDia = calendario.getEventosDia(hoy);
		imprimir("Eventos del día:", delDia);
		// first() throws NoSuchElementException if the day came back empty; otherwise it deletes
		// whichever event sorts first there, not necessarily one added above.
		calendario.delEvento(delDia.first().getId());
		imprimir("Eventos tras borrar el primero del día:", calendario.getEventos());
	}

	/**
	 * The id is left unset here.
	 */
	private static IEvento evento(final String nombre, final String descripcion, final String lugar,
			final Date inicio, final Date fin) {
		final Evento evento = new Evento();
		evento.setNombre(nombre);
		evento.setDescripcion(descripcion);
		evento.setLugar(lugar);
		evento.setFechaInicio(inicio);
		evento.setFechaFin(fin);
		return evento;
	}

	private static void imprimir(final String titulo, final SortedSet<IEvento> eventos) {
		System.out.println(titulo);
		for (final IEvento e : eventos)
			System.out.println("  " + e.getNombre() + " - " + e.getDescripcion() + " (" + e.getLugar() + "): "
					+ e.getFechaInicio() + " - " + e.getFechaFin() + " [" + e.getId() + "]");
	}
}
