package com.selvolix.mkv.exceptions;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Creates MqvFieldNotFoundException object.
 */
@Keep
@KeepPublicClassMemberNames
@SuppressWarnings("serial")
public class MkvFieldNotFoundException extends MkvRuntimeException {

    /**
     * The not found field name
     */
    private final String _field;

    /**
     * Creates empty MkvFieldNotFoundException object. This version do not
     * maintain the field name and can be used to prevent overhead during the
     * creation.
     */
    public MkvFieldNotFoundException() {
        // An empty name means the no-argument form was used, not that an empty field was missing.
        this._field = "";
    }

    /**
     * Creates MkvFieldNotFoundException object with field name.
     *
     * @param field The not found field
     */
    public MkvFieldNotFoundException(String field) {
        // Stored as given; a null field makes getField return null.
        this._field = field;
    }

    /**
     * Retrieves the not found field name
     * @return The not found field
     */
    public final String getField() {
        // Neither constructor passes a message to the superclass, so the field name is reported
        // only here.
        return _field;
    }
}
