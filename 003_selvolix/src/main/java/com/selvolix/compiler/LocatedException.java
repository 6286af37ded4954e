/*
 * Exception whose message starts with an optional source Location.
 */
package com.selvolix.compiler;

public class LocatedException extends ChainedException {
    private final Location location;

    public LocatedException(String message, Location optionalLocation) {
        super(message);
        this.location = optionalLocation;
    }

    public LocatedException(String message, Location optionalLocation, Throwable optionalCause) {
        super(message, optionalCause);
        this.location = optionalLocation;
    }

    @Override
    public String getMessage() {
        return this.location == null?super.getMessage():this.location.toString() + ": " + super.getMessage();
    }

    public Location getLocation() {
        return this.location;
    }
}
