package cern.fesa.plugin.wizard;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.ReleaseJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.page.ExportInstantiationUnitsCheckPage;
import cern.fesa.plugin.wizard.page.ReleasePreCheckPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;

/**
 * Wizard for the release of class designs and deploy units into the current release environment. Its
 * release pre-check page lists the problems of the documents, commits their uncommitted files on request
 * and synchronizes them first unless {@link LabParameters#DONT_GENERATE_SOURCES}; when the release
 * exports the instances to the configuration database ({@link LabParameters#EXPORT_TO_DATABASE}), they are
 * checked against it on a second page. It starts a {@link ReleaseJob} for the CPU
 * {@link LabConstants#CPU_64BIT}, on the FECs of the deploy units (the folders below "src/test" of their
 * projects), with the real-time use of {@link LabParameters#USE_RT_FUNCTIONALITY_ON_FEC}.
 */
public class ReleaseWizard extends FesaFilesWizard implements IPageChangingListener {

	/**
	 * One list, given both to the pre-check page and to the release job, so the two always name
	 * the same CPU.
	 */
	private static final List<String> CPUS = List.of(LabConstants.CPU_64BIT);

	private ExportInstantiationUnitsCheckPage instancesCheckPage;

	/**
	 * Creates the wizard for the given class designs and deploy units.
	 */
	public ReleaseWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		// fesaFiles must hold at least one file: the first file's project is where the pre-check
		// runs.
		ReleasePreCheckPage preCheckPage = new ReleasePreCheckPage(fesaFiles.get(0).getProject().getLocation().toFile(), fesaFiles);
		preCheckPage.setSelectedCpus(CPUS);
		preCheckPage.setSynchronize(!LabParameters.DONT_GENERATE_SOURCES);
		addPage(preCheckPage);
		List<IFile> instances = new ArrayList<>();
		for (File fec : getFecFolders()) {
			for (File instance : PluginUtils.findInstanceFiles(fec)) {
				instances.add(PluginUtils.getIFile(instance));
			}
		}
		// With no instance files there is nothing to check, so the page is left out and
		// instancesCheckPage stays null.
		if (LabParameters.EXPORT_TO_DATABASE && !instances.isEmpty()) {
			instancesCheckPage = new ExportInstantiationUnitsCheckPage(Messages.get(Message.EXPORT_FILES_STATUS_TITLE), instances);
			addPage(instancesCheckPage);
		}
	}

	/**
	 * Checks the instances in the database before their page is shown; stays on the pre-check page if
	 * they cannot be checked.
	 */
	@Override
	public void handlePageChanging(PageChangingEvent event) {
		if (event.getTargetPage() == instancesCheckPage) {
			// Cleared before each check, so coming back to the page checks the instances again.
			instancesCheckPage.clearControls();
			// False vetoes the page change and keeps the pre-check page shown.
			event.doit = instancesCheckPage.checkExportFiles();
		}
	}

	@Override
	public boolean performFinish() {
		List<String> fecs = new ArrayList<>();
		for (File fec : getFecFolders()) {
			// A FEC folder name found in several projects is passed once, in the order of its
			// first appearance.
			if (!fecs.contains(fec.getName())) {
				fecs.add(fec.getName());
			}
		}
		// When no FEC folder is found, null is passed rather than an empty list.
		ReleaseJob job = new ReleaseJob(fesaFiles, CPUS, fecs.isEmpty() ? null : fecs, LabParameters.USE_RT_FUNCTIONALITY_ON_FEC, "");
		// Hooked up before the job is scheduled, so it is in place however quickly the job ends.
		ErrorReportDialog.openErrorReportOnFailure(job);
		job.schedule();
		// The wizard closes at once and the release goes on as a background job.
		return true;
	}

	/** The FEC folders of the deploy units: "src/test/&lt;fec&gt;" of their projects. */
	private List<File> getFecFolders() {
		List<File> fecs = new ArrayList<>();
		for (IFile file : fesaFiles) {
			// Class designs add no FEC folder; only deploy units do.
			if ("deploy".equals(file.getFileExtension())) {
				File test = new File(new File(file.getProject().getLocation().toFile(), LabConstants.SRC_FOLDER), LabConstants.TEST_FOLDER);
				// Plain files are skipped. Folders are sorted within each project, and projects
				// keep the order of fesaFiles.
				PluginUtils.findFECDirectories(test.getPath()).stream().filter(File::isDirectory).sorted().forEach(fecs::add);
			}
		}
		return fecs;
	}
}
