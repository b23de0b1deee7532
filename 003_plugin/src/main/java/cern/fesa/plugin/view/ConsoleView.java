package cern.fesa.plugin.view;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.preference.LoggingPreferencePage;

import java.io.IOException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * Log4j appender that writes events to a named console, coloured by level; initialize must run
 * before colours and font are set, otherwise streams get null colours.
 */
public class ConsoleView extends ConsoleAppender {
	
	private final static String CONSOLE_FONT_ID = "cern.fesa.plugin.console.font";
	private final static String CONSOLE_ERROR_COLOR_ID = "cern.fesa.plugin.console.error.color";
	private final static String CONSOLE_WARNING_COLOR_ID = "cern.fesa.plugin.console.warning.color";
	private final static String CONSOLE_SUCCESS_COLOR_ID = "cern.fesa.plugin.console.success.color";
	private final static String CONSOLE_NORMAL_COLOR_ID = "cern.fesa.plugin.console.normal.color";

	/**
	 * Constructor, sets the console name
	 */
	public ConsoleView(){
		super();
		// This name is also the key findFesaConsole uses to reuse an existing console, so changing
		// it creates a second console.
		name = "FESA Console";
	}

	private boolean bringToTop;
	private Color errorColor;
	private Color warningColor;
	private Color successColor;
	private Color normalColor;
	
	/**
	 * Initializes console color and initial preferences 
	 * One color for each log event 
	 */
	public void initialize(){
		
		// Get the preferences to see if we should bring the console to forefront
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		bringToTop = prefs.getBoolean(LoggingPreferencePage.CONSOLE_TO_FRONT);
		
		// Add listener (record preference changes while our console is running)
		prefs.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				String prop = event.getProperty();
				if (prop.equals(LoggingPreferencePage.CONSOLE_TO_FRONT)) {
					// Keeps bringToTop current while running; the new value arrives as a Boolean
					// or, when the store resets or imports it, as its text.
					bringToTop = Boolean.parseBoolean(String.valueOf(event.getNewValue()));
				}
			}			
		});
		// Theme access and colour lookup need the UI thread, so this runs later; events appended
		// before it runs use null colours.
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
				ITheme currentTheme = themeManager.getCurrentTheme();
				currentTheme.addPropertyChangeListener(new IPropertyChangeListener() {
					
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						String propertyName = event.getProperty();
						System.out.println(propertyName);
						// Only the error colour and the font follow theme changes; warning,
						// success and normal colours stay as read at startup.
						if(propertyName.equals(CONSOLE_ERROR_COLOR_ID)){
							ColorRegistry colorRegistry = (ColorRegistry)event.getSource();
							errorColor = colorRegistry.get(CONSOLE_ERROR_COLOR_ID);
						} else if(propertyName.equals(CONSOLE_FONT_ID)){
							FontRegistry fontRegistry = (FontRegistry)event.getSource();
							findFesaConsole().setFont(fontRegistry.get(CONSOLE_FONT_ID));
						}
						
					}
				});
				
				// Get colors from theme
				ColorRegistry colorRegistry = currentTheme.getColorRegistry();
				errorColor = colorRegistry.get(CONSOLE_ERROR_COLOR_ID);
				warningColor = colorRegistry.get(CONSOLE_WARNING_COLOR_ID);
				successColor= colorRegistry.get(CONSOLE_SUCCESS_COLOR_ID);
				normalColor = colorRegistry.get(CONSOLE_NORMAL_COLOR_ID);
				
				// Get and set console font
				FontRegistry fontRegistry = currentTheme.getFontRegistry();
				findFesaConsole().setFont(fontRegistry.get(CONSOLE_FONT_ID));
			}
		});
	}
	
	/**
	 * Append event to the console
	 * Use colors depending on the Level 
	 * Append error log event's stacktrace 
	 * Move focus to the console, make it visible
	 * 
	 */
	public void append(final LoggingEvent event){
		// Logging can come from any thread, so all console writes are posted to the UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageConsole fesaConsole = findFesaConsole();
				if(event!=null  && event.getMessage()!=null){
					MessageConsoleStream stream = fesaConsole.newMessageStream();
					 
					// Determine Color
					Level messageLevel = event.getLevel();
			    	if( messageLevel == Level.ERROR ||
			    		messageLevel == Level.FATAL){
			    		stream.setColor(errorColor);
			    	} else if (messageLevel == Level.WARN){
			    		stream.setColor(warningColor);
			    	} else if(messageLevel == Level.INFO){
			    		// INFO lines mentioning "is valid" or "successfully" are success;
			    		// "successfull" counts only without "not" or "NOT", so "not successfull"
			    		// stays normal.
			    		if(event.getMessage().toString().contains("is valid") || 
			    			event.getMessage().toString().contains("successfully") ||
			    			(event.getMessage().toString().contains("successfull") && !(event.getMessage().toString().contains("not") || event.getMessage().toString().contains("NOT")))){
			    			stream.setColor(successColor);
			    		} else {
				    		stream.setColor(normalColor);
			    		}
			    	} else {
			    		// normal
			    		stream.setColor(null);
			    	}
			    	
			    	// Stream
					stream.println(event.getMessage().toString());
					if(event.getThrowableInformation() != null){
						stream.print(ExceptionUtils.getStackTrace(event.getThrowableInformation().getThrowable()));
					}
					try {
						stream.close();
					} catch (IOException e) {
						// a stream that cannot close has nothing left to write
					}
					
					// Bring console to forefront
					IWorkbench workbench = PlatformUI.getWorkbench();
					IWorkbenchWindow window = null;
					IWorkbenchPage activePage = null;
					if (workbench != null) {
						window = workbench.getActiveWorkbenchWindow();
					}
					if (window != null) {
						activePage = window.getActivePage();
					}
					// Any of workbench, window or page can be missing at startup or shutdown; then
					// the console is written but not raised.
					if (activePage != null) {
						
						IConsoleView view = (IConsoleView) activePage.findView(IConsoleConstants.ID_CONSOLE_VIEW);
						if (view != null && bringToTop) {
							activePage.bringToTop(view);
							view.display(fesaConsole);
						}
					}					
				}
			}
		});
	}

	/**
	 * Finds the console in the console manager.  If the appropriate console
	 * is not located, a new console is created.
	 * 
	 * @return message console
	 */
	private MessageConsole findFesaConsole() {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++){
			// Matches by name only and casts, so any console with this name must be a
			// MessageConsole.
			if (name.equals(existing[i].getName())){
				return (MessageConsole) existing[i];
			}
		}	
		// No console found, so create a new one.
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;		
	}
}
