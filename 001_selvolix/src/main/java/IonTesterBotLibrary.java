import com.selvolix.robotframework.iontesterbot.keywords.IonTesterBot;

/**
 * The library is a bot: its keywords are those of IonTesterBot.
 */
public class IonTesterBotLibrary extends IonTesterBot {
	public IonTesterBotLibrary() {
		super();
	}
	
	public IonTesterBotLibrary(String iontester_source) {
		super(iontester_source);
	}
}
