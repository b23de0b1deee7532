/*
 * Stand-in for EGit's project sharing wizard, which no registry serves: the members the plug-in calls, doing the
 * real work through JGit. Its one page asks for the git repository folder; the repository is created there if
 * it does not exist yet, the projects must lie inside its work tree, and they are refreshed afterwards.
 */
package org.eclipse.egit.ui.internal.sharing;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

/**
 * Shares projects into a git repository.
 */
public class SharingWizard extends Wizard {

	private IProject[] projects = new IProject[0];

	private Text repositoryText;

	public SharingWizard() {
		setWindowTitle("Share Projects");
	}

	/**
	 * Sets the projects to share.
	 */
	public void init(IWorkbench workbench, IProject... projects) {
		this.projects = projects;
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("repository", "Configure Git Repository", null) {
			@Override
			public void createControl(Composite parent) {
				Composite c = new Composite(parent, SWT.NONE);
				c.setLayout(new GridLayout(2, false));
				new Label(c, SWT.NONE).setText("Repository:");
				repositoryText = new Text(c, SWT.BORDER);
				repositoryText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				if (projects.length > 0) {
					File dir = projects[0].getLocation().toFile();
					repositoryText.setText((projects.length > 1 ? dir.getParentFile() : dir).getAbsolutePath());
				}
				setControl(c);
			}
		});
	}

	@Override
	public boolean performFinish() {
		File workTree = new File(repositoryText.getText().trim()).getAbsoluteFile();
		for (IProject p : projects) {
			if (!p.getLocation().toFile().toPath().startsWith(workTree.toPath())) {
				((WizardPage) getPages()[0]).setErrorMessage(p.getName() + " is not inside " + workTree);
				return false;
			}
		}
		try {
			if (!new File(workTree, ".git").exists()) {
				Git.init().setDirectory(workTree).call().close();
			}
			for (IProject p : projects) {
				p.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
			return true;
		} catch (GitAPIException | CoreException e) {
			((WizardPage) getPages()[0]).setErrorMessage(e.getMessage());
			return false;
		}
	}
}
