/*
 * Enumerates the general request, validation, user, role, IP-range and locking errors as message
 * templates, where indexed placeholders such as {0} mark values a caller is expected to fill in.
 * Each key is derived by the ExceptionCodes default, so renaming a constant changes its key. For
 * example, VALUE_ALREADY_EXISTS becomes value.already.exists.
 */
package cz.nn.common.spring.web.error;

public enum GeneralExceptionCodes implements ExceptionCodes {
	/**
	 * DEFAULT carries an empty message, so its text comes only from its key, default.
	 */
	DEFAULT(""),
	REQUEST_DATA_INVALID("Invalid request data."),
	VALUE_INVALID("Invalid value: [{0}]"),
	/**
	 * Three indexed placeholders are used here: the value first, then the lower and upper bounds,
	 * in that order.
	 */
	VALUE_OUT_OF_RANGE("Value [{0}] is not in range <{1}; {2}>"),
	FIELD_NOT_NULL("Field must not be null"),
	COMMAND_NOT_FOUND("Not found command Id: [{0}]"),
	COMMAND_ERROR("Command id: [{0}] ended in error type: [{1}] error id: [{2}]"),
	LOGS_COMPUTED("Logs are currently computed by other process. Try it again later."),
	TMP_FILE_GENERATE("Problems to generate tmp file"),
	TMP_FILE_READ("Problems to read tmp file"),
	PROBLEMS_TO_GENERATE("Problems to generate "),
	CATEGORY_NOT_FOUND("Not found AamCategory for category type [{0}]"),
	/**
	 * The accepted port range is therefore 1 to 65535 inclusive.
	 */
	PORT_INVALID("Invalid port, must be greater than 0 and less than 65536"),
	DEVICE_MAC_NOT_FOUND("Not found device with mac [{0}]"),
	INSTANCE_NOT_FOUND("Not found instance of entity [{0}] with given id "),
	PERMISSION_TYPE_EXISTS("The value [{0}] for field 'type' already exists"),
	PERMISSION_INSUFFICIENT_OWN("User hasn't permission to change his password"),
	PERMISSION_INSUFFICIENT_OTHER("This user can't change others password"),
	DEFAULT_ROLE_CAN_NOT_DELETE("Default role can't be deleted"),
	DEFAULT_ROLE_CAN_NOT_UPDATE("Default role can't be updated"),
	ROLE_CAN_NOT_DELETE("Role isn't deletable because there is an user that uses it and hasn't any other role"),
	ROLE_NOT_PASSED("Not passed role"),
	USERNAME_TAKEN("Username is already taken."),
	PASSWORD_INVALID("Invalid password"),
	CREDENTIALS_INVALID("Invalid credentials"),
	/**
	 * INVALID_IP_RANGE and INVALID_IP_RANGE_OF get different keys, invalid.ip.range and
	 * invalid.ip.range.of, because the whole name is converted.
	 */
	INVALID_IP_RANGE("Ranges [{0}] and [{1}] overlap"),
	INVALID_IP_RANGE_OF("Invalid range of IP addreses: [{0}]"),
	INVALID_IPV6("Invalid IPv6 address: [{0}]"),
	INVALID_IPV4("Invalid IPv4 address: [{0}]"),
	INVALID_IPV4_DETAIL("Invalid IPv4 address: [{0}] [{1}]"),
	INVALID_IP_RANGE_NOT_ASCEND("Not ascending range of IP addreses: [{0}]"),
	UNABLE_ACQUIRE_LOCK("Unable to obtain lock for [{0}]"),
	DUPLICITY_DATA("Trying to insert duplicity data: [{0}]"),
	FIELD_MANDATORY("Passed empty data but field is mandatory: [{0}]"),
	FIELD_NULL("Passed null field: [{0}]"),
	FIELD_INVALID("Passed invalid field: [{0}]."),
	FIELD_INVALID_DESC("Passed invalid field: [{0}]. [{1}]"),
	VALUE_ALREADY_EXISTS("The value [{0}] for field [{1}] already exists"),
	VALUE_INVALID_IN_RELATE("The value [{0}] for field [{1}] is invalid and doesn't correspond with id value of related table"),
	QUERY_PARAMETER_INVALID("Passed invalid query parameter: [{0}]"),
	QUERY_PARAMETER_INVALID_DESC("Passed invalid query parameter: [{0}]. [{1}]");


	/**
	 * Each constant fixes its template when the enum is initialised, and the template never
	 * changes afterwards.
	 */
	private final String message;

	GeneralExceptionCodes(String message){
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
