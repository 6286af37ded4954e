package com.selvolix.robotframework.ionbotlibrary.base;

import java.util.HashMap;

/**
 * Allows the automation of the IonBot Test library
 * <p>
 * <b>Available Commands</b>
 * 
 * <pre>
 * mkvinit set user admin
 * mkvinit set component onToken
 * mkvinit set cshost localhost
 * mkvinit set csport 7777
 * mkvinit set pwd &lt;ENCRYPTED_PASSWORD&gt;
 * mkvinit set debug FULL
 * NB debug could assume value among the following:
 * MsgLevel value Meaning
 * Debug.LOW low level messages
 * Debug.MEDIUM medium level messages
 * Debug.HIGH high level messages
 * Debug.EXCEPTION exception messages
 * Debug.FULL = Debug.LOW | Debug.MEDIUM | Debug.HIGH | Debug.EXCEPTION
 * Debug.NONE no messages
 * </pre>
 * 
 */
public class MkvInit {

    /**
     * Keys are stored upper-cased, so names are case-insensitive. setCustomVar("cshost", ...) and
     * getCustomVar("CSHOST") reach the same entry.
     */
    private final HashMap<String, String> customSetVar;

    public MkvInit() {
	customSetVar = new HashMap<>();
    }
    
    public String getComponent() {
		return getCustomVar("component");
	}

    public void setComponent(String component) {
		setCustomVar("component", component);
	}

	public String getUser() {
		return getCustomVar("user");
	}

    public void setUser(String user) {
		setCustomVar("user", user);
	}
    public String getPwd() {
		return getCustomVar("pwd");
	}

    public void setPwd(String pwd) {
		setCustomVar("pwd", pwd);
	}
    
    public String getCshost() {
		return getCustomVar("cshost");
	}

    public void setCshost(String cshost) {
		setCustomVar("cshost", cshost);
	}

    
    public String getCsport() {
		return getCustomVar("csport");
	}
    
    public void setCsport(String csport) {
		setCustomVar("csport", csport);
	}
    
    /**
     * The log level lives under the "debug" key, the name used by the mkvinit commands.
     */
    public String getLoglevel() {
		return getCustomVar("debug");
	}

    public void setLoglevel(String loglevel) {
		setCustomVar("debug", loglevel);
	}

    /**
     * The listen port lives under the "listen" key.
     */
    public String getListenport() {
		return getCustomVar("listen");
	}

    public void setListenport(String listenPort) {
		setCustomVar("listen", listenPort);
	}

    public String getCustomVar(String varName) {
	// A null name throws NullPointerException. An unknown name returns null.
	return customSetVar.get(varName.toUpperCase());
    }

    public HashMap<String, String> getAllCustomVar() {
	// This is the live map, not a copy, so changes made through it alter these settings.
	return customSetVar;
    }

    public void setCustomVar(String varName, String varValue) {
	customSetVar.put(varName.toUpperCase(), varValue);
    }

    @Override
    public String toString() {
	return "MkvInit [component=" + getComponent() + ", user=" + getUser() + ", pwd=" + getPwd() + ", cshost="
		+ getCshost() + ", "
			+ "csport=" + getCsport() + ", loglevel=" + getLoglevel() + ", listenPort=" + getListenport() + "]";
    }
    
    
}
