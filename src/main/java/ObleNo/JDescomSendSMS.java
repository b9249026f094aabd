/*
 * Acts as the public entry point for sending SMS over HTTP. Callers set credentials with
 * autenticacion, queue messages through the wrapped JDescomSendData, then call SendSMS or
 * SendGetSaldo. Each send wraps an authentication block and any queued messages in a TXEnvio
 * document, posts it as the URL-encoded xml form field, and passes the reply to ParseRespuesta,
 * whose balance, results and counters the getters expose. Sending before autenticacion causes a
 * NullPointerException on the null credentials, which the send methods catch and return as false.
 */
package ObleNo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class JDescomSendSMS {

	static String AppName = "JDESCOM API 1.0";
	static String host = "www.descomsms.com";
	static String direccion = "/servlet/descomMessage.servlet.Servlet";

	static int puertoHTTP = 80;
	static int puertoHTTPS = 443;
	int puerto = puertoHTTP;
	String protocolo = "HTTP";
	boolean sendSSL = false;

	String Usuario, Clave;
	String Remitente = "", EmailNot = "";
	int Remilist = 0;

	boolean ssl = false;
	boolean xml = true;
	boolean debug = false;

	JDescomSendData JDS = null;

	JDescomHex hex = new JDescomHex();

	public JDescomSendSMS() {
		JDS = new JDescomSendData();
	}
	
	/**
	 * Switches port and protocol together; the flag also makes sendHTTP install an Authenticator.
	 */
	public void setSSL(boolean ssl){
		this.sendSSL = ssl;
		if(ssl){
			puerto = puertoHTTPS;
			protocolo = "https";			
		} else {
			puerto = puertoHTTP;
			protocolo = "http";
		}
	}
	
	/**
	 * Passes the flag on so that the data class also prints replies and queued WAP push texts.
	 */
	public void setDebug(boolean debug){
		this.debug = debug;
		JDS.setDebug(debug);
	}
	
	public void autenticacion(String usuario, String clave, String remitente, String emailnot){
		this.Usuario = usuario;
		this.Clave = clave;
		this.Remitente = remitente;
		this.EmailNot = emailnot;
	}
	
	public int AddMensaje(String id, String numero, String texto, String remitente){
		return JDS.AddMensaje(id, numero, texto, remitente);
	}
	
	public String getLastMensText(){
		return JDS.getLastMensText();
	}
	
	public int AddMensajeWapPush(String id, String numero, String url, String remitente, String titulo){
		return JDS.AddMensajeWapPush(id, numero, url, remitente, titulo);
	}
	public void setModoEnvio(int control){
		JDS.setControl(control);
	}
	
	public void DeleteMensajes(){
		JDS.DeleteMensajes();
	}
	
	
	/**
	 * Returns false on a NullPointerException from missing credentials or message fields, or when
	 * the HTTP exchange or parsing fails. The queue is not cleared after sending; call
	 * DeleteMensajes between batches.
	 */
	public boolean SendSMS(String idenvio){
		boolean resultadoEnvio;
		try {
			String xmlAutenticacion = CreateXMLAutenticacion(idenvio);
			String xmlMensajes = JDS.getSendXMLMensajes();
			// sendHTTP strips this "xml=" prefix again before encoding, so only the XML document
			// is URL-encoded.
			String post_data = "xml=<TXEnvio>" + xmlAutenticacion + xmlMensajes+ "</TXEnvio>";
			if(debug)System.out.println("XML ENVIADO: "+post_data);
			resultadoEnvio = sendHTTP(post_data);
		} catch (NullPointerException e) {
			System.out.println("Error en datos");
			return false;
		}
		return resultadoEnvio;
	}
	
	/**
	 * Sends only the authentication block; the empty idenvio makes CreateXMLAutenticacion generate
	 * one.
	 */
	public boolean SendGetSaldo(){
		boolean resultadoEnvio;
		try {
			String xmlAutenticacion = CreateXMLAutenticacion("");
			String post_data = "xml=<TXEnvio>" + xmlAutenticacion + "</TXEnvio>";
			if(debug)System.out.println("XML ENVIADO: "+post_data);
			resultadoEnvio = sendHTTP(post_data);
		}  catch (NullPointerException e) {
			System.out.println("Error en datos");
			return false;
		}
		return resultadoEnvio;
	}	
	private boolean sendHTTP(String post_data){
		try {
			URL dmurl = new URL(protocolo,host,puerto,direccion);
			URLConnection conn = dmurl.openConnection();
			conn.setDoOutput(true);
			if (sendSSL) {
				// Authenticator.setDefault replaces the JVM-wide default, so it answers every
				// later credential request in the process, not just this connection.
				Authenticator au = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication("usuario","clave".toCharArray());
					}
				};
				Authenticator.setDefault(au);
			}
			
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write("xml=" + URLEncoder.encode(post_data.substring("xml=".length()), "UTF-8"));
			wr.flush();
			wr.close();
			// Lines are joined without separators, so line breaks in the reply are lost before
			// parsing.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String tmp;
			StringBuffer respuesta = new StringBuffer();
			while ((tmp = buffer.readLine()) != null) {
				respuesta.append(tmp);
			}
			buffer.close();
			// I/O failures return false before this call, leaving the previous reply's parsed
			// values in place.
			return JDS.ParseRespuesta(respuesta.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getResultadoEnvio(){
		return JDS.getResultadoEnvio();
	}

	public int getTotalMensajes(){
		return JDS.getTotal();
	}
	
	public int getTotalMensajesEnviados(){
		return JDS.getTotalenviados();
	}

	public int getTotalMensajesEnviados_ok(){
		return JDS.getTotalenviados_ok();
	}
	
	public int getTotalMensajesEnviados_error(){
		return JDS.getTotalenviados_error();
	}
	
	/**
	 * Retorna un Iterator con la cola de mensajes
	 * 
	 * @return Iterator para mensajes de salida
	 */
	public Iterator getMensajesIterator(){
		return JDS.get_iterator_mensajes();
	}
	/**
	 * Retorna un Iterator con la lista de remitentes
	 * 
	 * @return Iterator para los remitentes
	 */
	public Iterator getRemitentesIterator(){
		return JDS.get_iterator_remitentes();
	}

	public String getResultado(){
		return JDS.getResultado();
	}

	public String getComentario(){
		return JDS.getComentario();
	}

	public String getSaldo(){
		return JDS.getSaldo();
	}

	public String getEmailnot(){
		return JDS.getEmailnot();
	}

	public String getSaldocontrol(){
		return JDS.getSaldocontrol();
	}

	/**
	 * The raw value is sent in the Remilist element, but only 1 turns on sender-list parsing.
	 */
	public void setRemilist(int remilist){
		Remilist = remilist;
		JDS.setRemilist(remilist==1);
	}
	
	public void setMaxNumSMS(int maxnum){
		JDS.setMaxNumSMS(maxnum);
	}
	public int getMaxNumSMS(){
		return JDS.getMaxNumSMS();
	}
	
	/**
	 * The hash is MD5 over the user, timestamp and key bytes, written as hex. The server can check
	 * it against the Time element, which is local time formatted yyyyMMddHHmmss. An idenvio longer
	 * than 25 characters is cut to 25. An empty one becomes the 14-digit timestamp plus 11 random
	 * characters, also 25. If MD5 is unavailable, an empty string is returned and the send goes
	 * ahead without an authentication block.
	 */
	private String CreateXMLAutenticacion(String idenvio){
		String xml= "";
		try {
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			String timeStamp = df.format(new Date());

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(this.Usuario.getBytes());
			md5.update(timeStamp.getBytes());
			md5.update(this.Clave.getBytes());
			byte[] b = md5.digest();
			String HashLogin = JDescomHex.toHexString(b);
			if(idenvio.length() > 25){
				idenvio = idenvio.substring(0,25);
			} else {
				if(idenvio.length() == 0){
					idenvio = timeStamp+JDS.getCadenaAlfanumAleatoria(11);
				}
			}
			xml = "<Autentificacion>";
			xml += "<Usuario>"+JDescomHex.toHexString(this.Usuario.getBytes())+"</Usuario>";
			xml += "<Remitente>"+JDescomHex.toHexString(Remitente.getBytes())+"</Remitente>";
			xml += "<App>"+JDescomHex.toHexString(AppName.getBytes())+"</App>";
			xml += "<Time>"+timeStamp+"</Time>";
			xml += "<Hash>"+HashLogin+"</Hash>";
			xml += "<Remilist>"+Remilist+"</Remilist>";
			xml += "<idenvioExt>"+JDescomHex.toHexString(idenvio.getBytes())+"</idenvioExt>";
			xml += "<emailnot>"+JDescomHex.toHexString(EmailNot.getBytes())+"</emailnot>";
			xml += "</Autentificacion>";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return xml;
	}
}
