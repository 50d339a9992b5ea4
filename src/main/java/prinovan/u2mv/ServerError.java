/*
 * Carries a server-side error code, with an optional error ID and details, on top of
 * ConnectionFault's message; getFullMessage puts the code in parentheses before the message.
 */
package prinovan.u2mv;

public class ServerError extends ConnectionFault {
	
	private String code;
	private String errorID = null;
	private String details = null;

	public ServerError(String code, String message, String errorID,
			String details){
		super(message);
		this.code = code;
		this.errorID = errorID;
		this.details = details;
	}

	public ServerError(String code, String message){
		super(message);
		this.code = code;
	}
	

	/**
	 * Server error with code drawn from the throwable class
	 */
	public ServerError(Throwable t){
		super(exceptionMessage(t), t);
		// The code is the throwable's simple class name, e.g. IOException.
		code = t.getClass().getSimpleName();
	}

	/**
	 * Builds the message for exception-based ServerErrors.
	 */
	public static String exceptionMessage(Throwable t){
		String message = t.getMessage();
		if (message == null){
			message = t.getClass().getSimpleName();
		} else if (message.length() < 20){
			message = t.getClass().getSimpleName() + ": " + message;
		}
		return message; 
	}
	
	public void setDetails(String details){
		this.details = details;
	}
	
	public String getCode(){
		return code;
	}
	
	public String getErrorID(){
		return errorID;
	}
	
	public String getDetails(){
		return details;
	}

	public String getFullMessage(){
		return "(" + code + ") " + getMessage();
	}
}
