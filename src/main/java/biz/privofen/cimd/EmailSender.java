package biz.privofen.cimd;

import java.io.File;

/**
 * Sending returns nothing. Any failure arrives only as the declared exception.
 */
public interface EmailSender 
{
	String getName();
	
	 /** 
	 * Sendet eine E-Mail - gibt es einen Fehler, wird dieser geworfen.
	 * @param subject Betreff
	 * @param body Mailtext
	 * @param recipients Empfaenger-Liste
	 * @param attachment Anlage
	 * @throws CapiException.InteruptedCallException bei einem Fehler beim Versand
	 */
	void sendingOrThrow(String subject, String body, String recipients, File attachment) throws CapiException.InteruptedCallException;
	
}
