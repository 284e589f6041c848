/*
 * Builds the JSON error body for web responses as an outer wrapper that holds one ErrorData.
 * ErrorData carries the message, numeric code, optional message key and parameters, the request
 * id, and a list of ConcreteErrorData entries, one for each failing field or parameter. The
 * constructors read the request id from the SLF4J MDC entry requestUuid on the current thread, so
 * the id is filled only when something set that entry earlier in the request. Callers then chain
 * the add methods on getError() to append detail entries in call order.
 */
package cz.nn.common.spring.web.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;
import org.springframework.http.HttpStatus;

@Schema(name = "ErrorResponse")
public class AxisErrorResponse {

	private ErrorData error; 

	/**
	 * MDC.get returns null when requestUuid is not set on this thread, so id stays null and is
	 * left out of the JSON.
	 */
	public AxisErrorResponse(String message, Integer code) {
		String requestUuid = MDC.get("requestUuid");
		error = new ErrorData(message, code);
		error.setId(requestUuid);
	}

	/**
	 * Uses the numeric status, so HttpStatus.NOT_FOUND gives code 404; a null status throws
	 * NullPointerException on value().
	 */
	public AxisErrorResponse(String message, HttpStatus status) {
		this(message, status.value());
	}
	
	/**
	 * Works like the two-argument constructor but also sets the key and parameters; the given list
	 * is stored by reference.
	 */
	public AxisErrorResponse(String message, String messageKey, List<String> messageParams, Integer code) {
		String requestUuid = MDC.get("requestUuid");
		error = new ErrorData(message, code);
		error.setId(requestUuid);
		error.setMessageKey(messageKey);
		error.setMessageParams(messageParams);
	}	
	
	public ErrorData getError() {
		return error;
	}	

	public void setError(ErrorData data) {
		error = data;
	}	

	@Override
	public String toString() {
		return error.toString();
	}

	public static class ErrorData {

		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@Schema(description = "A human readable message providing details about the error.")
		private String message;
		
		@JsonInclude(value = JsonInclude.Include.NON_NULL)
        @Schema(description = "Key of a the error message. Defined by a properties file")
		private String messageKey;
		
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        @Schema(description = "Error-related parameters sent in request")
        private List<String> messageParams;
        
        /**
         * Unlike the other fields, code has no NON_NULL rule, so it is written to the JSON even
         * when null.
         */
        @Schema(description = "Error code for this error type. This property value represent the HTTP response code.")
		private Integer code;

		/**
		 * Starts as an empty list so the add methods can append without a null check; NON_NULL
		 * drops only null, so an empty list is still written as [].
		 */
		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@ArraySchema(arraySchema = @Schema(description = "Container for detailed error information. If the request returns multiple errors, each element in the errors array represents a different error."))
		private List<ConcreteErrorData> errors = new ArrayList<>();

		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@Schema(description = "A unique identifier for the request")
		private String id;

		/**
		 * Sets only message and code; the AxisErrorResponse constructors fill id, messageKey and
		 * messageParams afterwards.
		 */
		public ErrorData(String message, Integer code) {
			super();
			this.message = message;
			this.code = code;
		}

		public ErrorData() {}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

        public String getMessageKey() {
            return messageKey;
        }

        public void setMessageKey(String messageKey) {
            this.messageKey = messageKey;
        }

        public List<String> getMessageParams() {
            return messageParams;
        }

        public void setMessageParams(List<String> messageParams) {
            this.messageParams = messageParams;
        }

        public void setCode(Integer code) {
			this.code = code;
		}

		public List<ConcreteErrorData> getErrors() {
			return errors;
		}

		public void setErrors(List<ConcreteErrorData> errors) {
			this.errors = errors;
		}

		public Integer getCode() {
			return code;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * Appends a DATA_FIELD entry with no message and returns this, so
		 * addDataFieldError("a","x").addDataFieldError("b","y") yields two entries in that order;
		 * duplicates are not merged.
		 */
		public ErrorData addDataFieldError(String field, String reasonType) {
			ConcreteErrorData concreteErrorData = new ConcreteErrorData();
			concreteErrorData.setLocationType(LocationType.DATA_FIELD);
			concreteErrorData.setLocation(field);
			concreteErrorData.setReason(reasonType);
			errors.add(concreteErrorData);
			return this;
		}

		/**
		 * Same as the two-argument form but also sets a message on the entry.
		 */
		public ErrorData addDataFieldError(String field, String reasonType, String message) {
			ConcreteErrorData concreteErrorData = new ConcreteErrorData();
			concreteErrorData.setLocationType(LocationType.DATA_FIELD);
			concreteErrorData.setLocation(field);
			concreteErrorData.setReason(reasonType);
			concreteErrorData.setMessage(message);
			errors.add(concreteErrorData);
			return this;
		}

		/**
		 * Appends a PARAMETER entry whose location is the request parameter name.
		 */
		public ErrorData addParameterError(String parameterName, String reasonType) {
			ConcreteErrorData concreteErrorData = new ConcreteErrorData();
			concreteErrorData.setLocationType(LocationType.PARAMETER);
			concreteErrorData.setLocation(parameterName);
			concreteErrorData.setReason(reasonType);
			errors.add(concreteErrorData);
			return this;
		}

		/**
		 * The first argument becomes the location of a PARAMETER entry, even though it is named
		 * field.
		 */
		public ErrorData addParameterError(String field, String reasonType, String message) {
			ConcreteErrorData concreteErrorData = new ConcreteErrorData();
			concreteErrorData.setLocationType(LocationType.PARAMETER);
			concreteErrorData.setLocation(field);
			concreteErrorData.setReason(reasonType);
			concreteErrorData.setMessage(message);
			errors.add(concreteErrorData);
			return this;
		}

		@Override
		public String toString() {
			return "ErrorData [message=" + message + ", code=" + code + ", errors=" + errors + ", id=" + id + "]";
		}
	}

	/**
	 * One detail entry in ErrorData.errors; the add methods set locationType to DATA_FIELD or
	 * PARAMETER, and that value tells how to read location.
	 */
	@Schema(name = "DetailedErrorData")
	public static class ConcreteErrorData {

		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@Schema(description = "Unique identifier for this error.")
		private String reason;

		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@Schema(description = "A human readable text providing more details about the error.")
		private String message;

		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@Schema(description = "The location of the error (the interpretation of its value depends on locationType).")
		private String location;

		@JsonInclude(value = JsonInclude.Include.NON_NULL)
		@Schema(description = "Indicates how the location property should be interpreted.")
		private LocationType locationType;

		/**
		 * Sets only message, so reason, location and locationType stay null and are left out of
		 * the JSON.
		 */
		public ConcreteErrorData(String message) {
			super();
			this.message = message;
		}

		public ConcreteErrorData() {}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public LocationType getLocationType() {
			return locationType;
		}

		public void setLocationType(LocationType locationType) {
			this.locationType = locationType;
		}

		@Override
		public String toString() {
			return "ConcreteErrorData [reason=" + reason + ", message=" + message + ", location=" + location + ", locationType=" + locationType + "]";
		}
	}

	/**
	 * Leaves error null until setError is called.
	 */
	public AxisErrorResponse() {
	}
}
