package paa.calendario;

import java.util.Date;

/**
 * Define la interfaz de un evento de la agenda, tal como lo devuelve
 * <cite>IGoogleCalendar</cite>. Los eventos se ordenan por fecha de inicio.
 */
public interface IEvento extends Comparable<IEvento> {

	/**
	 * @return identificador del evento en Google Calendar
	 */
	public String getId();

	/**
	 * @return nombre (título) del evento
	 */
	public String getNombre();

	/**
	 * @return descripción del evento
	 */
	public String getDescripcion();

	/**
	 * @return lugar del evento
	 */
	public String getLugar();

	/**
	 * @return fecha y hora de comienzo
	 */
	public Date getFechaInicio();

	/**
	 * @return fecha y hora de finalización
	 */
	public Date getFechaFin();
}
