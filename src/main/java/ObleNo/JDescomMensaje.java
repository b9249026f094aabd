/*
 * Holds one queued SMS: destination, text, sender name and concatenation header, plus the numeric
 * result and comment that a parsed server reply fills in later. Instances are created and filled
 * only by JDescomSendData, whose setters are package-private.
 */
package ObleNo;

public class JDescomMensaje {
	String id, numero, texto, remitente;
	int resultado;
	String comentario;
	JDescomHex hex = null;
	String concat;

	JDescomMensaje() {
		hex = new JDescomHex();
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getNumero() {
		return numero;
	}

	void setNumero(String numero) {
		this.numero = numero;
	}

	public String getTexto() {
		return texto;
	}

	/**
	 * Uses the platform default charset bytes, so the hex depends on the JVM encoding; a null text
	 * throws NullPointerException.
	 */
	String getTextoHex() {
		return JDescomHex.toHexString(texto.getBytes());
	}

	void setTexto(String texto) {
		this.texto = texto;
	}

	public String getRemitente() {
		return remitente;
	}

	String getRemitenteHex() {
		return JDescomHex.toHexString(remitente.getBytes());
	}

	void setRemitente(String remitente) {
		this.remitente = remitente;
	}

	public int getResultado() {
		return resultado;
	}

	void setResultado(int resultado) {
		this.resultado = resultado;
	}

	public String getComentario() {
		return comentario;
	}

	void setComentario(String comentario) {
		this.comentario = comentario;
	}

	String getConcat() {
		return concat;
	}

	void setConcat(String concat) {
		this.concat = concat;
	}
}
