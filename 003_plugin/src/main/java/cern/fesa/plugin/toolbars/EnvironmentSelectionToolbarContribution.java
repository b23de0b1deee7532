/*
 * Puts a read-only drop-down in the workbench toolbar for choosing the release environment among
 * four fixed names. The combo sits in a static field so updateEnvironmentSelectionCombo can be
 * called from elsewhere to show the ReleaseManager's current environment. Picking an item finds
 * the environment of that name, makes it current in ReleaseManager, adapts GUI settings to it and
 * points DataBaseManager at its database environment.
 */
package cern.fesa.plugin.toolbars;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * This class is the drop-down menu coming with the environment selection in the toolbar.
 */
public class EnvironmentSelectionToolbarContribution extends WorkbenchWindowControlContribution {
	/**
	 * Static, so it refers to the most recently created combo; updateEnvironmentSelectionCombo
	 * before createControl finds it null.
	 */
	private static Combo environmentSelection;

	@Override
	protected Control createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout glContainer = new GridLayout(1, false);
		glContainer.marginTop = -1;
		glContainer.marginHeight = 0;
		glContainer.marginWidth = 0;
		container.setLayout(glContainer);

		GridData comboLayoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		comboLayoutData.widthHint = 200;
		environmentSelection = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		environmentSelection.setLayoutData(comboLayoutData);
		// Items must exist before the update step selects one by index.
		initializeEnvironmentSelectionCombo();
		updateEnvironmentSelectionCombo();
		
		environmentSelection.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				String selection = "Development";
				
				// Each case maps the item text to itself; any other text keeps the "Development"
				// default.
				switch(environmentSelection.getItem(environmentSelection.getSelectionIndex())) {
				case "Development":
					selection = "Development";
					break;
				case "Integration":
					selection = "Integration";
					break;
				case "inUse":
					selection = "inUse";
					break;
				case "Production":
					selection = "Production";
					break;
				}

				ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
				ReleaseEnvironment environment = null;

				// The scan keeps the last environment whose name matches; if none matches,
				// environment stays null.
				for (ReleaseEnvironment r : RELEASE_MANAGER.getReleaseEnvironments()) {
					if (r.getName().equals(selection)) {
						environment = r;
					}
				}

				// The current environment is set first, then GUI settings and the release database
				// follow from the same object.
				RELEASE_MANAGER.setCurrentReleaseEnvironment(environment);

				PluginUtils.adaptGUISettingsPerEnvironment(environment);

				DataBaseManager dbm = ServiceLocator.getService(DataBaseManager.class);
				dbm.setReleaseDatabase(environment.getDatabaseEnvironment());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			
			}
		});
		return container;
	}

	@Override
	protected int computeWidth(Control control) {
		// Matches the widthHint of 200 given to the combo.
		return 200;
	}

	protected void initializeEnvironmentSelectionCombo() {
		environmentSelection.add("Development");
		environmentSelection.add("Integration");
		environmentSelection.add("inUse");
		environmentSelection.add("Production");
		environmentSelection.setToolTipText(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
	}
	
	public static void updateEnvironmentSelectionCombo() {
		ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
		ReleaseEnvironment currentEnvironment = RELEASE_MANAGER.getCurrentReleaseEnvironment();

		// Indexes 0 to 3 follow the order items are added in initializeEnvironmentSelectionCombo,
		// so "Production" selects 3; any other name shows Development at index 0.
		switch(currentEnvironment.getName()) {
		case "Development":
			environmentSelection.select(0);
			break;
		case "Integration":
			environmentSelection.select(1);
			break;
		case "inUse":
			environmentSelection.select(2);
			break;
		case "Production":
			environmentSelection.select(3);
			break;
		default:
			environmentSelection.select(0);
		}
	}

}
