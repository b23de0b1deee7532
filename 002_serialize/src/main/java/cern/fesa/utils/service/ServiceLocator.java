package cern.fesa.utils.service;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Gives the services of the application by their type. They are the beans of one Spring bean file,
 * {@value #BEAN_FILE}, found on the class path of this class's class loader (in the plug-in, the
 * bundle's), so the beans may be classes of any layer that loader sees.
 */
public final class ServiceLocator {

	/** The bean file that defines the services. */
	public static final String BEAN_FILE = "services.xml";

	/**
	 * This field is set only inside the synchronized initialize.
	 */
	private static ApplicationContext context;

	private ServiceLocator() {
	}

	/**
	 * Builds the service context from the bean file, once.
	 */
	public static synchronized void initialize() {
		if (context == null) {
			ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext();
			// The loader is set before refresh, so the bean file and bean classes come from this
			// class's loader, not the thread context loader.
			ctx.setClassLoader(ServiceLocator.class.getClassLoader());
			ctx.setConfigLocation(BEAN_FILE);
			ctx.refresh();
			// This is assigned only after refresh succeeds, so a failing bean file leaves the
			// context null and the next call tries again.
			context = ctx;
		}
	}

	/**
	 * Returns the one service of the given type, building the service context first if needed.
	 */
	public static <T> T getService(Class<T> type) {
		initialize();
		// getBean(Class) throws when no bean, or more than one, has the type.
		return context.getBean(type);
	}
}
