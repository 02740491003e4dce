/*
 * Checked exception that carries a server error code, a message and a list of nested errors, all
 * exposed through getters; toString joins the code and the message.
 */
package io.dalvimex.snappy.util;

import java.util.List;

public class ServerException extends Exception {

	private String errorCode, errorMsg;

	List<? extends ServerException> errors;

	@Override
	public String toString() {
		return "Error Code: " + this.errorCode + ", Message: "
				+ this.errorMsg;
	}


	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public List<? extends ServerException> getErrors() {
		return errors;
	}
}
