/*
 * Robot Framework library whose keywords come from the classes matched under the keywords package.
 * Its GLOBAL scope keeps one shared instance, and constructing it registers an application
 * listener with IonBotRepository.
 */
import com.selvolix.robotframework.ionbotlibrary.base.IonBotLibraryApplicationListener;
import com.selvolix.robotframework.ionbotlibrary.keywords.IonBotRepository;

import org.robotframework.javalib.library.AnnotationLibrary;

public class IonBotLibrary extends AnnotationLibrary {
	public static final String ROBOT_LIBRARY_SCOPE = "GLOBAL";

	public IonBotLibrary() {
		super("com/selvolix/robotframework/ionbotlibrary/keywords/**.class");
        IonBotRepository.addApplicationListener(new IonBotLibraryApplicationListener());
    }
}
