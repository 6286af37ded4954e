/*
 * Adds release to the base session's active flag and id.
 */
package com.selvolix.mkv.onbehalfof.api;

public interface OnBehalfOfSession extends OnBehalfOfSessionBase
{
    void release();
}
