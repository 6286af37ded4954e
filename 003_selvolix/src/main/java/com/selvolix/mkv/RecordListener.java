package com.selvolix.mkv;

import java.util.Map;

/**
 * Receives record updates as field-name to value strings, and errors as a code and a message.
 */
public interface RecordListener {

    /**
     *
     * @param fields A Map of field names to values
     */
	void onUpdate(Map<String, String> fields);

    /**
     *
     * @param code The error code
     * @param msg The error message
     */
	void onError(int code, String msg);
}
