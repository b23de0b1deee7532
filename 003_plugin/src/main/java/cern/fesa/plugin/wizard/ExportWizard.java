package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.page.EnvironmentSelectionPage;
import cern.fesa.plugin.wizard.page.ExportInstantiationUnitsCheckPage;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;

/**
 * Wizard for release of a FESA class or deploy-unit
 * Starts a <code>ExportJob</code> to execute the release
 */
public class ExportWizard extends FesaFilesWizard implements IPageChangingListener{

	private EnvironmentSelectionPage environmentSelectionPage;
	private ExportInstantiationUnitsCheckPage instantiationUnitsCheckPage;
	
	/**
	 * Constructor
	 * 
	 * @param fesaFiles	to be released
	 */
	public ExportWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}

	/**
	 * Add environment selection page	
	 */
	@Override
	public void addPages() {
		ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		List<ReleaseEnvironment> environments = releaseManager.getReleaseEnvironments();
		// With no release environments the wizard has no pages and the release database is left as
		// it was.
		if(!environments.isEmpty()) {
			environmentSelectionPage = new EnvironmentSelectionPage(environments, Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
			addPage(environmentSelectionPage);
			// the instances are then checked against the database of the selected environment
			instantiationUnitsCheckPage = new ExportInstantiationUnitsCheckPage(Messages.get(Message.EXPORT_FILES_STATUS_TITLE), fesaFiles);
			addPage(instantiationUnitsCheckPage);
		}
	}

	/**
	 * Check the instances in the selected database before their page is shown; stay on the
	 * current page if they cannot be checked
	 */
	@Override
	public void handlePageChanging(PageChangingEvent event) {
		if (event.getTargetPage() == instantiationUnitsCheckPage) {
			instantiationUnitsCheckPage.clearControls();
			event.doit = instantiationUnitsCheckPage.checkExportFiles();
		}
	}

	/**
	 * Set the environment on the database manager and start the export job 
	 */
	@Override
	public boolean performFinish() {
		// Only set when the page exists; otherwise the export uses whatever database is already
		// configured.
		if(environmentSelectionPage != null) {
			DataBaseManager databaseManager = ServiceLocator.getService(DataBaseManager.class);
			databaseManager.setReleaseDatabase(environmentSelectionPage.getSelectedEnvironment().getDatabaseEnvironment());
		}
		ExportJob job = new ExportJob(fesaFiles);
		// The failure dialog hook is registered before scheduling so an early failure is not
		// missed.
		ErrorReportDialog.openErrorReportOnFailure(job);
		job.schedule();
		// Returns true at once; the export runs in the background and reports its own errors.
		return true;
	}
}
