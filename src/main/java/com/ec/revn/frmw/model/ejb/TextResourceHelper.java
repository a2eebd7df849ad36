/*
 * Shortens an error message for display. It first cuts everything up to the first colon after
 * "Detailed error message". It then keeps the text after the first ORA- code (or, failing that,
 * the first ERR- code) and the word that follows it, up to the next code of the same kind.
 */
package com.ec.revn.frmw.model.ejb;

public class TextResourceHelper extends com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper {
	
	public String getPrettyPrintMessage(String message) {
		String[] patterns = new String[] { "ORA-", "ERR-" };
		int pos = message.indexOf("Detailed error message");
		if( pos != -1 ){
			message = message.substring(pos);
			pos = message.indexOf(':');
			message = message.substring(pos+1);
		}
		// Only the first pattern found is applied; for example, "x ORA-00001: unique violated
		// ORA-06512: at" becomes "unique violated ".
		for( int i=0; i<=patterns.length-1; i++ ){
			String pattern = patterns[i];
			pos = message.indexOf( pattern );
			String temp = null;
			if( pos != -1 ){
				temp = message.substring( pos );
				pos = temp.indexOf( ' ' );
				temp = temp.substring( pos+1 );
				pos = temp.indexOf( pattern );
				if( pos != -1 ){
					temp = temp.substring(0,pos);
				}
			}
			if( temp != null ){
				message = temp;
				break;
			}
		}
		return message;
	}
}
