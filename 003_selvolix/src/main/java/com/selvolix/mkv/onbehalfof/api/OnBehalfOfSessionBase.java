/*
 * Shared by sessions, registrations and unregistrations: an active flag and an integer id.
 */
package com.selvolix.mkv.onbehalfof.api;

public interface OnBehalfOfSessionBase
{
    boolean isActive();

    int getSessionId();
}
