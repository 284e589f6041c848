package cz.nn.common.spring.web.error;

import org.springframework.http.HttpStatus;

/**
 * Exception carrying an Axis format error response.
 *
 */
public class AxisErrorException extends RuntimeException {

	/**
	 * Keep this value unchanged while the class stays serialization-compatible.
	 */
	private static final long serialVersionUID = -1536650052774765955L;
	
	private AxisErrorResponse axisErrorResponse;

	public AxisErrorException(AxisErrorResponse axisErrorResponse) {
		// No message is set, so getMessage returns null and the details live only in the response.
		super();
		this.axisErrorResponse = axisErrorResponse;
	}	
	
	public AxisErrorResponse getAxisErrorResponse() {
		return axisErrorResponse;
	}
	
	/**
	 * This method is used for report duplicity value. Usually used in unique column change. 
	 */
	public static AxisErrorException reportDuplicitValue(String field) {
		// Duplicates report 409 CONFLICT, while plain field problems below report 422
		// UNPROCESSABLE_ENTITY.
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.DUPLICITY_DATA, HttpStatus.CONFLICT.value(), field);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.UNIQUE_CONSTRAINT.name());
		return new AxisErrorException(axisErrorResponse);
	}
	
	/**
	 * This method is used for report empty value. 
	 */
	public static AxisErrorException reportEmptyValue(String field) {
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.FIELD_MANDATORY, HttpStatus.UNPROCESSABLE_ENTITY.value(), field);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.EMPTY_DATA.name());
		return new AxisErrorException(axisErrorResponse);
	}	
	/**
	 * This method is used for report null value. 
	 */
	public static AxisErrorException reportNullValue(String field) {
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.FIELD_NULL, HttpStatus.UNPROCESSABLE_ENTITY.value(), field);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.NULL_DATA.name());
		return new AxisErrorException(axisErrorResponse);
	}
    
	/**
	 * This method is used for report invalid value. 
	 */
	public static AxisErrorException reportInvalidValue(String field) {
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.FIELD_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(), field);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.INVALID_DATA.name());
		return new AxisErrorException(axisErrorResponse);
	}
	
	/**
	 * This method is used for report invalid value with description. 
	 */
	public static AxisErrorException reportInvalidValue(String field, String desc) {
		// The _DESC code takes both field and desc as message arguments. The field error itself
		// still carries only the reason.
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.FIELD_INVALID_DESC, HttpStatus.UNPROCESSABLE_ENTITY.value(), field, desc);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.INVALID_DATA.name());
		return new AxisErrorException(axisErrorResponse);
	}
	
	/**
	 * This method is used for report unique constraint violation. Usually used in unique column change. 
	 */
	public static AxisErrorException reportUnique(String field, Object value) {
		// Arguments go value first, then field, unlike the field-first factories. Keep this order
		// in step with the code's message.
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.VALUE_ALREADY_EXISTS, HttpStatus.CONFLICT.value(), value, field);
		// Value is concatenated as-is, so a null value appears as "null" in the detail text.
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.UNIQUE_CONSTRAINT.name(), "Value " + value + " already exists in database");
		return new AxisErrorException(axisErrorResponse);
	}
	
	/**
	 * This method is used for report foreign key constraint violation. 
	 */
	public static AxisErrorException reportFk(String field, Object value) {
		// Foreign key failures also report 409 CONFLICT, with the same value-then-field argument
		// order as reportUnique.
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.VALUE_INVALID_IN_RELATE, HttpStatus.CONFLICT.value(), value, field);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.FK_CONSTRAINT.name(), "Value " + value + " is invalid");
		return new AxisErrorException(axisErrorResponse);
	}	
	
	/**
	 * This method is used for report invalid query param.
	 */
	public static AxisErrorException reportInvalidQueryParam(String field) {
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.QUERY_PARAMETER_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(), field);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.INVALID_QUERY_PARAMETER.name());
		return new AxisErrorException(axisErrorResponse);
	}
	
	/**
	 * This method is used for report invalid query param with description. 
	 */
	public static AxisErrorException reportInvalidQueryParam(String field, String desc) {
		AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.QUERY_PARAMETER_INVALID_DESC, HttpStatus.UNPROCESSABLE_ENTITY.value(), field, desc);
		axisErrorResponse.getError().addDataFieldError(field, ReasonType.INVALID_QUERY_PARAMETER.name());
		return new AxisErrorException(axisErrorResponse);
	}

    @Override
    public String toString() {
        // Overridden because getMessage is null. This is what shows the payload in logs.
        return "AxisErrorException [axisErrorResponse=" + axisErrorResponse + "]";
    }	
}
