/*
 * Checks each selected FESA file against the database's instantiation definitions and shows one
 * status group per instantiation unit, with a Promote button when the local deploy unit version
 * differs from the database one. checkExportFiles fills the instantiationUnitsStatus map, and
 * setVisible(true) hands it to populateStatus, which builds the groups inside the scrolled
 * container made by createControl. createControl must therefore run before populateStatus or
 * clearControls, and checkExportFiles should run before the page is shown. clearControls disposes
 * the groups and empties the map so that a later check starts from nothing.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirmation page where the version of a previously deployed instantiation
 * unit is checked & user is prompted to make the necessary adjustments to be
 * able to import a newer version - i.e. promote a previously generated
 * instantiation unit.
 */
public class ExportInstantiationUnitsCheckPage extends WizardPage {

	private Composite container;
	private Label statusLabel;
	private Group confirmationGroup;
	private ScrolledComposite scrollComposite;
	private List<IFile> fesaFiles;

	public enum DatabaseCheckStatus {
		INSTANCE_SAME_DU_VERSION, INSTANCE_NOT_SAME_DU_VERSION, INSTANCE_NOT_FOUND, EXCEPTION;
	}

	/**
	 * Pairs a check result with the version string found in the database; the one-argument
	 * constructor leaves the version null, as used for INSTANCE_NOT_FOUND.
	 */
	public class Status {
		private final DatabaseCheckStatus checkStatus;
		private final String databaseVersion;

		public Status(DatabaseCheckStatus checkStatus) {
			this.checkStatus = checkStatus;
			this.databaseVersion = null;
		}

		public Status(DatabaseCheckStatus checkStatus, String databaseVersion) {
			this.checkStatus = checkStatus;
			this.databaseVersion = databaseVersion;
		}

		public DatabaseCheckStatus getCheckStatus() {
			return checkStatus;
		}

		public String getDatabaseVersion() {
			return databaseVersion;
		}
	}

	/**
	 * Filled by checkExportFiles, read by populateStatus and emptied by clearControls; being a
	 * HashMap, groups appear in hash iteration order, not in file order.
	 */
	private Map<InstantiationClass, Status> instantiationUnitsStatus = new HashMap<InstantiationClass, Status>();
	/**
	 * Resolved once when the class loads and shared by every page instance and by the Promote
	 * listeners.
	 */
	private static final DataBaseManager DATA_BASE_MANAGER = ServiceLocator.getService(DataBaseManager.class);
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportInstantiationUnitsCheckPage.class);

	/**
	 * Export Confirmation wizard page constructor
	 * 
	 * @param pageName
	 * @param fesaFiles
	 */
	public ExportInstantiationUnitsCheckPage(String pageName, List<IFile> fesaFiles) {
		// The localized status title serves as both page name and visible title.
		super(Messages.get(Message.EXPORT_FILES_STATUS_TITLE));
		setTitle(Messages.get(Message.EXPORT_FILES_STATUS_TITLE));
		setDescription(Messages.get(Message.EXPORT_FILES_STATUS_DESCRIPTION));
		this.fesaFiles = fesaFiles;
	}

	@Override
	public void createControl(Composite parent) {
		scrollComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);

		container = new Composite(scrollComposite, SWT.V_SCROLL);

		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.wrap = true;
		container.setLayout(rowLayout);
		setControl(scrollComposite);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		scrollComposite.setContent(container);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		// Recomputes the content's minimum size at the current client width on each resize, so
		// wrapped labels get their real height and the vertical scroll bar appears only when
		// content is taller than the view.
		scrollComposite.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrollComposite.getClientArea();
				scrollComposite.setMinSize(container.computeSize(r.width, SWT.DEFAULT));

			}
		});
	}

	/**
	 * Clear the controls and the map
	 */
	public void clearControls() {
		// Disposes the first child repeatedly until none remain; SWT's getChildren returns a fresh
		// array each call, so index 0 is always a live widget.
		while (container.getChildren().length > 0) {
			container.getChildren()[0].dispose();
		}
		instantiationUnitsStatus.clear();
	}

	/**
	 * Populate the status confirmation group.
	 */
	public void populateStatus() {
		// add the Confirmation Group and the group instances
		for (final InstantiationClass f : instantiationUnitsStatus.keySet()) {
			// One group per map entry; the confirmationGroup and statusLabel fields are
			// overwritten each pass and end up pointing at the last group built.
			confirmationGroup = new Group(container, SWT.NONE);
			confirmationGroup.setText(Messages.get(Message.EXPORT_FILES_STATUS_TITLE));
			GridLayout layout = new GridLayout(1, false);
			confirmationGroup.setLayout(layout);
			GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
			container.setLayoutData(dataLayout);
			confirmationGroup.setLayoutData(dataLayout);
			statusLabel = new Label(confirmationGroup, SWT.LEFT | SWT.WRAP);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gridData.horizontalSpan = 2;

			statusLabel.setLayoutData(gridData);

			Status instanceStatus = instantiationUnitsStatus.get(f);
			// A version mismatch gets a message naming the server, local and database versions
			// plus three option checkboxes and a Promote button; a matching version gets a plain
			// message; any other status, including EXCEPTION, gets the not-found message.
			if (instanceStatus.getCheckStatus().equals(DatabaseCheckStatus.INSTANCE_NOT_SAME_DU_VERSION)) {
				String localVersion, dbVersion;
				try {
					localVersion = f.getDeployUnitVersion().toString();
					dbVersion = instanceStatus.getDatabaseVersion();
					String message = Messages.get(Message.EXPORT_CONFIRMATION_MESSAGE, f.getServerNameOrEmpty(),
							localVersion, dbVersion, localVersion);
					statusLabel.setText(message);
				} catch (FesaException e) {
					// If the local version cannot be read, the label stays blank but the
					// checkboxes and Promote button are still added.
					LOGGER.error(Messages.getError(ErrorMessage.DEPLOY_UNIT_VERSION_TO_READ), e.getMessage());
				}

				final Button allowUnusedMapping = new Button(confirmationGroup, SWT.CHECK);
				allowUnusedMapping.setText(Messages.get(Message.ALLOW_UNUSED_MAPPING));
				dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
				allowUnusedMapping.setLayoutData(dataLayout);
				allowUnusedMapping.setVisible(true);
				final Button allowDefaultEvent = new Button(confirmationGroup, SWT.CHECK);
				allowDefaultEvent.setText(Messages.get(Message.ALLOW_DEFAULT_EVENT));
				dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
				allowDefaultEvent.setLayoutData(dataLayout);
				allowDefaultEvent.setVisible(true);
				final Button allowChangeCustomTypes = new Button(confirmationGroup, SWT.CHECK);
				allowChangeCustomTypes.setText(Messages.get(Message.ALLOW_CHANGE_CUSTOM_TYPES));
				dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
				allowChangeCustomTypes.setLayoutData(dataLayout);
				allowChangeCustomTypes.setVisible(true);

				final Button promote = new Button(confirmationGroup, SWT.PUSH);
				dataLayout = new GridData(SWT.END, SWT.CENTER, true, false);
				// the label of this group, as the field is replaced by the next group
				final Label groupStatusLabel = statusLabel;

				// At click time the three checkbox states are read and passed with the server name
				// and local version to promoteInstance; only on success is the button disabled,
				// the label switched to the confirmation text and the checkboxes hidden, so after
				// a logged failure the user can click again.
				promote.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event event) {

						try {
							DATA_BASE_MANAGER.promoteInstance(f.getServerName(), f.getDeployUnitVersion().toString(),
									allowUnusedMapping.getSelection(), allowDefaultEvent.getSelection(),
									allowChangeCustomTypes.getSelection());
							promote.setEnabled(false);
							groupStatusLabel.setText(Messages.get(Message.EXPORT_PROMOTION_CONFIRMATION, f.getServerName(),
									f.getDeployUnitVersion().toString()));
							allowChangeCustomTypes.setVisible(false);
							allowDefaultEvent.setVisible(false);
							allowUnusedMapping.setVisible(false);
						} catch (Exception e) {
							LOGGER.error(Messages.getError(ErrorMessage.PROMOTE_INSTANCE_IN_DATABASE), e);
						}
					}
				});

				promote.setText(Messages.get(Message.PROMOTE));
				promote.setLayoutData(dataLayout);

				allowChangeCustomTypes.setVisible(true);
				allowDefaultEvent.setVisible(true);
				allowUnusedMapping.setVisible(true);
				promote.setVisible(true);
			}

			else if (instanceStatus.getCheckStatus().equals(DatabaseCheckStatus.INSTANCE_SAME_DU_VERSION)) {
				statusLabel.setText(Messages.get(Message.EXPORT_STATUS_SAME_DU_VERSION));
			} else {
				statusLabel
						.setText(Messages.get(Message.EXPORT_STATUS_NOT_FOUND, f.getServerNameOrEmpty()));
			}
		}

		// Repeats the resize listener's sizing after all groups are added, so the scrollable area
		// grows to cover the new content.
		container.layout();
		Rectangle r = scrollComposite.getClientArea();
		scrollComposite.setMinSize(container.computeSize(r.width, SWT.DEFAULT));
		scrollComposite.layout();
	}

	/**
	 * Check export files
	 * 
	 * @return true if no exception, false otherwise
	 */
	public boolean checkExportFiles() {
		// Files that are not instantiation-class documents are skipped and get no status entry;
		// for the others, definitions are fetched by deploy unit name and narrowed to the ones
		// with the same server name.
		for (IFile f : fesaFiles) {
			try {
				FesaDocument d = new FesaDocument(f.getLocationURI());
				if (d.isInstantiationClass()) {
					InstantiationClass instanceToExport = new InstantiationClass(d.read().getXmlDocument());
					List<InstantiationDefinition> instances = DATA_BASE_MANAGER.getInstantiationDefinitions(instanceToExport.getDeployUnitName());

					String instanceToExportServerName = instanceToExport.getServerName();

					List<InstantiationDefinition> dbInstanceList = instances.stream()
							.filter(x -> x.getServerName().equals(instanceToExportServerName))
							.collect(Collectors.toList());

					InstantiationDefinition dbInstance = null;

					// Exactly one match counts as found; zero or several matches both end up as
					// INSTANCE_NOT_FOUND.
					if (dbInstanceList.size() == 1)
						dbInstance = dbInstanceList.get(0);

					if (dbInstance != null) {
						String instanceToExportDUVersion = instanceToExport.getDeployUnitVersion().toString();

						if (dbInstance.getServerName().equals(instanceToExportServerName)) {
							// Versions are compared as strings, e.g. database "2.0.1" against
							// local "2.0.2" gives INSTANCE_NOT_SAME_DU_VERSION carrying "2.0.1",
							// and "2.0" against "2.0.0" also counts as different.
							boolean sameDUVersionFlag = dbInstance.getVersion().equals(instanceToExportDUVersion);
							if (!sameDUVersionFlag)
								instantiationUnitsStatus.put(instanceToExport,
										new Status(DatabaseCheckStatus.INSTANCE_NOT_SAME_DU_VERSION,
												dbInstance.getVersion()));
							else
								instantiationUnitsStatus.put(instanceToExport,
										new Status(DatabaseCheckStatus.INSTANCE_SAME_DU_VERSION,
												dbInstance.getVersion()));
						} else {
							continue;
						}
					} else {
						instantiationUnitsStatus.put(instanceToExport,
								new Status(DatabaseCheckStatus.INSTANCE_NOT_FOUND));
					}
				}
			} catch (Exception e) {
				// The first failure on any file stops the whole check and returns false; entries
				// already put for earlier files stay in the map.
				LOGGER.error(Messages.getError(ErrorMessage.UNABLE_TO_CHECK_INSTANTIATION_UNIT_VERSION),
						e.getMessage());
				return false;
			}
		}
		return true;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The status widgets are rebuilt from the current map each time the page becomes visible.
		if (visible)
			populateStatus();
	}
}
