/*
 * Immutable reply returned by the REST controller, pairing a readable message with a SUCCESS,
 * ERROR or UNKNOWN outcome.
 */
package com.valretor.powerdebug;

public class PDResponse {
	
	public static enum ANSWER {
		SUCCESS,
		ERROR,
		UNKNOWN
	};
	
	private final String message;
	private final ANSWER answer;

	
	public PDResponse(String message, ANSWER answer){
		this.message = message;
		this.answer = answer;
	}
	
	public Class<PDResponse> getClassName() {
		return PDResponse.class;
	}

	public String getMessage() {
		return message;
	}
	
	public ANSWER getAnswer() {
		return answer;
	}

}
