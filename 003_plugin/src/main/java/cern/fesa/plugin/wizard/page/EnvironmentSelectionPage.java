/*
 * Lets the user pick the release environment a job runs against, through a read-only combo of
 * environment names. The page starts from the release manager's current environment. Each combo
 * selection looks the name up in the list given to the constructor, switches the database manager
 * to that environment's database, stores it back as the current environment, and recolors the
 * parent composite. The parent is painted black while the selected environment is named Production
 * and takes the container's default background otherwise.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FESA environment selection wizard page.
 * 
 */
public class EnvironmentSelectionPage extends WizardPage implements Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentSelectionPage.class);
    /**
     * Fetched once when the class is loaded and shared by every instance; the listener and
     * getReleaseEnvironmentNames look the service up again on each call.
     */
    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

    private static final String DEFAULT_ENVIRONMENT_NAME = "Production";

    private List<ReleaseEnvironment> releaseEnvironments;
    private Combo dbCombo;
    private Color defaultColor;

    /**
     * Initialized when the page is constructed, before the controls exist, so the combo's first
     * selection and the first color both come from the current environment.
     */
    private ReleaseEnvironment selectedEnvironment = RELEASE_MANAGER.getCurrentReleaseEnvironment();

    /**
     * Constructs a {@link EnvironmentSelectionPage}.
     * 
     * @param releaseEnvironments
     *            The available release environments.
     * @param job
     *            The job shown in the page description.
     */
    public EnvironmentSelectionPage(List<ReleaseEnvironment> releaseEnvironments, String job) {
        super(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));

        setTitle(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
        setDescription(Messages.get(Message.SELECT_ENVIRONMENT_DESCRIPTION, job));
        setReleaseEnvironments(releaseEnvironments);
    }

    @Override
    public void createControl(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // Painted black up front; setColor below then keeps it black or resets it, depending on
        // the starting environment.
        parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        setControl(container);
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        Group dbGroup = new Group(container, SWT.NONE);
        dbGroup.setText(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
        layout = new GridLayout(1, false);
        dbGroup.setLayout(layout);
        GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        dbGroup.setLayoutData(dataLayout);

        dbCombo = new Combo(dbGroup, SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
        // Names come from the release manager's list, while getSelectedEnvironment searches the
        // list passed to the constructor, so a name is only resolved if it appears in both.
        dbCombo.setItems(getReleaseEnvironmentNames().toArray(new String[0]));
        dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        dbCombo.setLayoutData(dataLayout);

        dbCombo.select(dbCombo.indexOf(selectedEnvironment.getName()));

        // The default color is read from the new container before any recoloring, since setColor
        // needs it for environments other than Production.
        setDefaultColor(container.getBackground());
        setColor(parent);

        final Listener listener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Any exception is logged at info level and the remaining steps are skipped, so
                // the database and the current environment may be left unchanged for that
                // selection.
                try {
                    selectedEnvironment = getSelectedEnvironment();
                    ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase(selectedEnvironment.getDatabaseEnvironment());

                    setColor(parent);
                    ServiceLocator.getService(ReleaseManager.class).setCurrentReleaseEnvironment(selectedEnvironment);

                } catch (Exception ex) {
                    LOGGER.info(ex.getMessage());
                }
            }
        };

        dbCombo.addListener(SWT.Selection, listener);
        // The page is complete from the start because an environment is already preselected.
        setPageComplete(true);

    }

    @Override
    public void handleEvent(Event event) {
        // Intentionally empty.
    }

    /**
     * @return the selected environment
     */
    public ReleaseEnvironment getSelectedEnvironment() {
        // Needs a selection in the combo; the last environment whose name equals the item wins,
        // and null is returned when none matches.
        String item = dbCombo.getItem(dbCombo.getSelectionIndex());
        ReleaseEnvironment environment = null;
        for (ReleaseEnvironment r : releaseEnvironments) {
            if (r.getName().equals(item)) {
                environment = r;
            }
        }
        return environment;
    }

    /**
     * @return the list of release environments
     */
    public List<ReleaseEnvironment> getReleaseEnvironments() {
        return releaseEnvironments;
    }

    /**
     * @param releaseEnvironments
     *            the list of release environments to set
     */
    public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
        this.releaseEnvironments = releaseEnvironments;
    }

    /**
     * @return the default color
     */
    public Color getDefaultColor() {
        return defaultColor;
    }

    /**
     * @param defaultColor
     *            the default color to set
     */
    public void setDefaultColor(Color defaultColor) {
        this.defaultColor = defaultColor;
    }

    private List<String> getReleaseEnvironmentNames() {
        List<ReleaseEnvironment> envs = ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();
        List<String> envNames = new ArrayList<String>();
        for (ReleaseEnvironment env : envs) {
            envNames.add(env.getName());
        }
        return envNames;
    }

    private void setColor(final Composite parent) {
        // Compared by exact, case-sensitive name: an environment called Production gives black,
        // and any other name, such as production in lower case, gives the default color.
        if (selectedEnvironment.getName().equals(DEFAULT_ENVIRONMENT_NAME)) {
            parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        } else {
            parent.setBackground(defaultColor);
        }
    }
}
