import com.selvolix.robotframework.iontesterbot.keywords.IonTesterBot;

/**
 * Each constructor creates a bot and keeps no reference to it.
 */
public class IonTesterBotLibrary {
	public IonTesterBotLibrary() {
		new IonTesterBot();
	}
	
	public IonTesterBotLibrary(String iontester_source) {
		new IonTesterBot(iontester_source);
	}
}
