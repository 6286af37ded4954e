package com.selvolix.registry;

import com.selvolix.mkv.Mkv;

import java.io.IOException;

/**
 * Request of user details published by a broadcast
 */
public class UserNameRequest extends RecordBase {

    /**
     * A missing UserName field leaves userName null.
     */
    public UserNameRequest(RecordParser rec, Mkv mkv) throws IOException {
        super(mkv);
        userName = rec.getString("UserName");
    } 

    public UserNameRequest(String UserName, Mkv mkv) {
        super(mkv);
        userName = UserName;
    }

    /**
     * The user name
     * @return Returns the userName.
     */
    public final String getUserName() {
        return userName;
    }
    

    public final byte[] toBytes() {
        // The shared buffer is cleared first, so only the UserName field is returned. A null
        // userName throws NullPointerException in putString.
        out.reset();
        putString("UserName", userName);
        return out.toByteArray();
    }

    private String userName;
}
