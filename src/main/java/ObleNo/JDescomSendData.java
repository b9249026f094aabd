/*
 * Keeps the queue of outgoing SMS keyed by generated id, writes the Mensajes XML block for them,
 * and parses the server's XML reply back into account fields and per-message results. AddMensaje
 * splits long texts through TextControl and tags every part with a shared random reference;
 * AddMensajeWapPush queues one link message. ParseRespuesta reads the Autentificacion block, then
 * each Mensaje to update the queued entry and the sent, ok and error counters, then the sender
 * list when remilist is set. DeleteMensajes empties the queue and counters but keeps the last
 * parsed account fields.
 */
package ObleNo;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class JDescomSendData {

	private String RespuestaXML;
	private String saldo, resultado, comentario, saldocontrol, emailnot;
	/**
	 * Counts every message part added since the last DeleteMensajes and also supplies the numeric
	 * suffix of each generated id.
	 */
	private int total = 0;
	private int totalenviados = 0, totalenviados_ok = 0, totalenviados_error = 0;
	/**
	 * Holds only 0 or 1 (see setControl) and is sent as the Control element.
	 */
	private int control = 1;
	JDescomHex hex = null;
	private boolean remilist = false;
	/**
	 * Zero means no cap on the number of parts a long text is split into.
	 */
	private int MaxNumSMS = 0;
	private ArrayList lista_remitentes = null;
	/**
	 * Keys are the generated ids; ParseRespuesta finds the entry to update by the Id in each reply
	 * Mensaje.
	 */
	private HashMap<String, JDescomMensaje> lista_mensajes = null;
	private Random rand;
	private String lastMensText;
	private boolean debug;

	JDescomSendData() {
		lista_mensajes = new HashMap<String, JDescomMensaje>();
		hex = new JDescomHex();
		rand = new Random();
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}

	String getSaldo() {
		return saldo;
	}

	String getComentario() {
		return comentario;
	}

	String getResultado() {
		return resultado;
	}

	String getSaldocontrol() {
		return saldocontrol;
	}

	String getEmailnot() {
		return emailnot;
	}

	int getTotal() {
		return total;
	}

	int getTotalenviados() {
		return totalenviados;
	}

	int getTotalenviados_ok() {
		return totalenviados_ok;
	}

	int getTotalenviados_error() {
		return totalenviados_error;
	}

	int getControl() {
		return control;
	}

	void setControl(int control) {
		if (control == 1) {
			this.control = 1;
		} else {
			this.control = 0;
		}

	}

	/**
	 * Negative values are stored as 0, which TextControl treats as no limit.
	 */
	public void setMaxNumSMS(int MaxNum) {
		if (MaxNum < 0) {
			MaxNum = 0;
		}
		MaxNumSMS = MaxNum;
	}

	public int getMaxNumSMS() {
		return MaxNumSMS;
	}
	
	public void setRemilist(boolean remilist) {
		this.remilist = remilist;
	}
	
	/**
	 * Returns the number of parts queued. Example with total 0 and a 320-character text:
	 * ceil(320/153) = 3 parts of 153, 153 and 14 characters, ids id+"1", id+"2" and id+"3". A
	 * later call continues with id+"4".
	 */
	int AddMensaje(String id, String numero, String texto, String remitente){
		String[][] ntext = null;
		String text = "", hcad = "";
		int nmens = 0;
		StringBuffer textoenviado = new StringBuffer();
		lastMensText = "";

		ntext = TextControl(texto);
		nmens = ntext.length;
		// nextInt(0xFF) yields 0 to 254, so after padding the reference is always two hex digits
		// from 00 to FE.
		String referencia = Integer.toHexString(rand.nextInt(0xFF)).toUpperCase();
		if(referencia.length() == 1) referencia = "0"+referencia;
		for (int k = 0; k < nmens; k++) {
			JDescomMensaje mensaje = new JDescomMensaje();
			mensaje.setNumero(numero);
			mensaje.setRemitente(remitente);
			text = ntext[k][0];
			// Only split texts get a header, for example reference 3A, part 2 of 3 gives "3A0302";
			// a single message gets an empty Concat.
			if(ntext[k][1].length() > 0 && nmens > 1){
				hcad = referencia + ntext[k][1];
			} else {
				hcad = "";
			}
			mensaje.setConcat(hcad);
			// HashMap.put replaces any earlier entry whose generated id is the same string.
			String sid = id + (total + 1);
			mensaje.setId(sid);
			mensaje.setTexto(text);
			lista_mensajes.put(sid, mensaje);
			textoenviado.append(text);
			total++;
		}
		// Joins the queued parts, so it omits text dropped by the MaxNumSMS cap and the trimmed
		// whitespace.
		lastMensText = textoenviado.toString();
		return nmens;
	}
	
	String getLastMensText(){
		return lastMensText;
	}
	
	/**
	 * Returns 0 and queues nothing when the url is longer than 75 characters; otherwise it queues
	 * one message whose text is a random 10-character id, the url and the title cut to 15
	 * characters, joined by ":wp:".
	 */
	int AddMensajeWapPush(String id, String numero, String url, String remitente, String titulo){
		String text = "";
		if(url.length() > 75) {
			return 0;
		}
		if(titulo.length() > 15) {
			titulo = titulo.substring(0, 15);
		}
		String wpid = getCadenaAlfanumAleatoria(10);
		JDescomMensaje mensaje = new JDescomMensaje();
		mensaje.setNumero(numero);
		mensaje.setRemitente(remitente);
		mensaje.setConcat("");
		String sid = id + (total + 1);
		mensaje.setId(sid);
		text = wpid + ":wp:" + url + ":wp:" + titulo;
		if(debug) System.out.println("Añadiendo WapPush: " + text);
		mensaje.setTexto(text);
		lista_mensajes.put(sid, mensaje);
		total++;

		return 1;
	}


	void DeleteMensajes(){
		lista_mensajes.clear();
		total=0;
		totalenviados = 0;
		totalenviados_ok = 0;
		totalenviados_error = 0;
	}

	String getRespuestaXML(){
		return this.RespuestaXML;
	}
	/**
	 * Returns an empty string for an empty queue. Order follows HashMap iteration, not insertion.
	 * Text and sender are hex-encoded, and a null sender throws NullPointerException.
	 */
	String getSendXMLMensajes(){
		String xmlMensajes = "";
		if(lista_mensajes.size() > 0){
			xmlMensajes = "<Mensajes>";
			xmlMensajes += "<Total>"+total+"</Total>";
			xmlMensajes += "<Control>"+control+"</Control>";
			Collection c = lista_mensajes.values();
			Iterator it = c.iterator();
			while(it.hasNext()){
				JDescomMensaje msg = (JDescomMensaje) it.next();
				xmlMensajes += "<Mensaje>";
				xmlMensajes += "<ID>" + msg.getId() + "</ID>";
				xmlMensajes += "<Destino>" + msg.getNumero() + "</Destino>";
				xmlMensajes += "<Texto>" + msg.getTextoHex() + "</Texto>";
				xmlMensajes += "<Concat>" + msg.getConcat() + "</Concat>";
				if(msg.getRemitente().length() > 0) xmlMensajes += "<Remitente>" + msg.getRemitenteHex() + "</Remitente>";
				xmlMensajes += "</Mensaje>";
			}
			xmlMensajes += "</Mensajes>";
		}
		return xmlMensajes;
	}
	Iterator get_iterator_mensajes(){
		return lista_mensajes.values().iterator();
	}

	/**
	 * Returns null until a reply has been parsed while remilist is on.
	 */
	Iterator get_iterator_remitentes(){
		Iterator it = null;
		if(lista_remitentes != null){
			it = lista_remitentes.iterator();
		}
		return it;
	}


	/**
	 * Any failure prints a stack trace and returns false, including malformed XML, a reply Id not
	 * in the queue, or a non-numeric Resultado. Fields and counters updated before the failure
	 * keep their new values.
	 */
	boolean ParseRespuesta(String respuesta){
		RespuestaXML = respuesta;
		if(debug)System.out.println("RESPUESTA RECIBIDA: " + respuesta);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Makes the parser reject a reply containing a DOCTYPE declaration; if the parser
			// lacks this feature, setFeature throws and the catch returns false.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(RespuestaXML))); 

			doc.getDocumentElement().normalize();
			// Searches the whole document; with several Autentificacion elements, the last one's
			// values win.
			NodeList nodeLst = doc.getElementsByTagName("Autentificacion");
			for (int s = 0; s < nodeLst.getLength(); s++) {

				Node fstNode = nodeLst.item(s);

				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					this.resultado = getElementoValor(fstElmnt, "Resultado");
					this.comentario = getElementoValor(fstElmnt, "Comentario");
					saldo = getElementoValor(fstElmnt, "Saldo");
					saldocontrol = getElementoValor(fstElmnt, "Saldocontrol");
					emailnot = getElementoValor(fstElmnt, "Emailnot");
				}

			}

			NodeList nodeLstMens = doc.getElementsByTagName("Mensaje");
			for (int s = 0; s < nodeLstMens.getLength(); s++) {

				Node fstNode = nodeLstMens.item(s);

				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					String id = getElementoValor(fstElmnt, "Id");
					String resultado = getElementoValor(fstElmnt, "Resultado");
					String comentario = getElementoValor(fstElmnt, "Comentario");
					updateResultadoMensaje(id, resultado,comentario);
					if(debug)System.out.println("Mensaje " +totalenviados+"  Id: "+id+" Resultado: "+resultado+" Comentario: "+comentario);
					totalenviados ++;
					
					// Only the exact string "1" counts as success; any other value, including an
					// empty one, counts as an error.
					if(resultado.equals("1")) {
						totalenviados_ok ++;
					} else {
						totalenviados_error ++;
					}
				}

			}
			if(remilist){
				lista_remitentes = new ArrayList();
				NodeList nodeLstRemi = doc.getElementsByTagName("Remitente");
				for (int s = 0; s < nodeLstRemi.getLength(); s++) {

					Node fstNode = nodeLstRemi.item(s);

					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt = (Element) fstNode;
						String tmp = getElementoValor(fstElmnt, "remitext");
						// Sender names arrive hex-encoded and are decoded with the default
						// charset; empty results are not added.
						String remitext = new String(JDescomHex.fromHexString(tmp));
						getElementoValor(fstElmnt, "remicli");
						getElementoValor(fstElmnt, "remipred");
						if(remitext.length() > 0){
							lista_remitentes.add(remitext);
						}
					}

				}				
			}
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Throws NullPointerException for an unknown id and NumberFormatException for a non-integer
	 * result; either one aborts ParseRespuesta.
	 */
	private void updateResultadoMensaje(String id, String resultado, String comentario) {
		JDescomMensaje mensaje = lista_mensajes.get(id);
		mensaje.setResultado(Integer.parseInt(resultado));
		mensaje.setComentario(comentario);
		lista_mensajes.put(id, mensaje);
	}

	/**
	 * Takes the first descendant element with that tag and returns its first child's node value. A
	 * missing element or an element with no children gives "" through the NullPointerException
	 * catch.
	 */
	private String getElementoValor(Element fstElmnt, String tagname){
		String valor = "";
		try{
			NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(tagname);
			Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
			NodeList fstNm = fstNmElmnt.getChildNodes();
			valor = fstNm.item(0).getNodeValue(); 
		} catch (NullPointerException e){
			valor = "";	
		}
		return valor;
	}

	/**
	 * Builds a multi-line summary from the last parsed reply and the counters.
	 */
	String getResultadoEnvio(){
		String tmp = "Resultado del envio: "+resultado+"\nComentario: "+comentario;
		tmp += "\nSaldo restante: "+ saldo;
		tmp += "\nMensajes enviados: "+totalenviados;
		tmp += "\nMensajes enviados OK: "+totalenviados_ok;
		tmp += "\nMensajes enviados ERROR: "+totalenviados_error;
		return tmp;
	}
	/**
	 * Returns 1 up to 160 characters, otherwise ceil(lt/153): 161 gives 2, 306 gives 2, 307 gives
	 * 3.
	 */
	private int mensDiv(int lt) {
		int nm = 1;
		if (lt > 160) {
			double dl = lt;
			double nsup = Math.ceil(dl / 153);
			nm = (int) nsup;
		}
		return nm;
	}

	// Splits texts over 160 chars into 153-char parts, each with a "totalpart" header
	private String[][] TextControl(String texto) {
		// The header is the two-digit part count followed by the two-digit part index, for example
		// "0301", "0302" and "0303". With MaxNumSMS 2, a 500-character text gives 4 parts capped
		// to 2, so only the first 306 characters are kept. A null texto throws
		// NullPointerException.
		String text = null;
		String[][] ntext = null;
		int nmens = 1, i1, i2;
		NumberFormat fmt = new DecimalFormat("00");

		// The length checks use the trimmed text, so exactly 160 characters after trimming stays
		// one message.
		text = texto.trim();
		if (text.length() > 160) {
			double tl = text.length();
			double nsup = Math.ceil(tl / 153);
			nmens = (int) nsup;
			if(nmens > MaxNumSMS && MaxNumSMS > 0) nmens = MaxNumSMS;
			ntext = new String[nmens][2];
			for (int j = 1; j <= nmens; j++) {
				String hcad = fmt.format(nmens) + fmt.format(j);
				i1 = (j - 1) * 153;
				i2 = j * 153;
				if (i2 > text.length()) {
					i2 = text.length();
				}
				ntext[j - 1][0] = text.substring(i1, i2);
				ntext[j - 1][1] = hcad;

			}
		} else {
			ntext = new String[1][2];
			ntext[0][0] = text;
			ntext[0][1] = "";

		}
		return ntext;
	}
	
	/**
	 * Draws characters in the range 0 to 254 and keeps only digits and uppercase A to Z, looping
	 * until longitud are kept. Zero or a negative length returns an empty string.
	 */
	String getCadenaAlfanumAleatoria(int longitud){
	    String cadenaAleatoria = "";
        int i = 0;
        while ( i < longitud){
            char c = (char)rand.nextInt(255);
            if ( (c >= '0' && c <='9') || (c >='A' && c <='Z') ){
                cadenaAleatoria += c;
                i ++;
            }
        }
        return cadenaAleatoria;
	}
}
