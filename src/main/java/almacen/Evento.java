package almacen;

import java.util.Date;

import paa.calendario.IEvento;

/**
 * Evento de la agenda. Se ordena por fecha de inicio y, con el mismo inicio,
 * por identificador.
 */
public class Evento implements IEvento {

	private String id;

	private String nombre;

	private String descripcion;

	private String lugar;

	private Date fechaInicio;

	private Date fechaFin;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(final String nombre) {
		this.nombre = nombre;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(final String descripcion) {
		this.descripcion = descripcion;
	}

	public String getLugar() {
		return lugar;
	}

	public void setLugar(final String lugar) {
		this.lugar = lugar;
	}

	public Date getFechaInicio() {
		return fechaInicio;
	}

	public void setFechaInicio(final Date fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

	public Date getFechaFin() {
		return fechaFin;
	}

	public void setFechaFin(final Date fechaFin) {
		this.fechaFin = fechaFin;
	}

	/**
	 * Compara por fecha de inicio y, si coincide, por identificador, para que
	 * dos eventos distintos que empiezan a la vez quepan en el mismo conjunto.
	 */
	public int compareTo(final IEvento otro) {
		final int c = fechaInicio.compareTo(otro.getFechaInicio());
		return c != 0 ? c : String.valueOf(id).compareTo(String.valueOf(otro.getId()));
	}
}
