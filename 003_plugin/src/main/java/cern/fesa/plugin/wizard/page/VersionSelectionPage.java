package cern.fesa.plugin.wizard.page;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The page choosing the framework version, named {@link Message#SELECT_VERSION_TITLE}.
 */
public class VersionSelectionPage extends WizardPage {

	private final Version fesaVersion;

	private final boolean selectable;

	private final List<Version> versions;

	private Combo versionCombo;

	/**
	 * Creates the page offering the given versions (null: the versions installed), with the given one
	 * chosen first (null: the first offered, the newest installed); the user may choose another if
	 * the page is selectable.
	 */
	public VersionSelectionPage(Version fesaVersion, boolean selectable, List<Version> versions) {
		super(Messages.get(Message.SELECT_VERSION_TITLE));
		setTitle(Messages.get(Message.SELECT_VERSION_TITLE));
		setDescription(Messages.get(Message.SELECT_VERSION_DESCRIPTION));
		this.fesaVersion = fesaVersion;
		this.selectable = selectable;
		// With no versions given, the installed ones are read once, when the page is created.
		this.versions = versions != null ? versions : ResourceLocator.getInstance().getFesaVersions();
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		setControl(container);

		new Label(container, SWT.NONE).setText(Messages.get(Message.FESA_FRAMEWORK_VERSION));
		versionCombo = new Combo(container, SWT.READ_ONLY);
		versionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (Version version : versions) {
			versionCombo.add(version.toString());
		}
		// A preset version that is not offered falls back to the first entry, since indexOf gives
		// -1 and max turns it into 0.
		versionCombo.select(fesaVersion == null ? 0 : Math.max(0, versions.indexOf(fesaVersion)));
		// When disabled, the combo still shows the preset choice and getFesaVersion still reads
		// it.
		versionCombo.setEnabled(selectable);
		// An empty list leaves the combo with no text, so the page must stay incomplete.
		if (versions.isEmpty()) {
			setErrorMessage("No framework version to choose from");
			setPageComplete(false);
		}
	}

	/**
	 * Returns the chosen framework version (before the page is shown, the one chosen first).
	 *
	 * @throws FesaException if there is none
	 */
	public Version getFesaVersion() throws FesaException {
		// Before createControl there is no combo, so the preset version, or else the first
		// offered, answers.
		if (versionCombo == null) {
			if (fesaVersion != null) {
				return fesaVersion;
			}
			if (versions.isEmpty()) {
				throw new FesaException("No framework version to choose from");
			}
			return versions.get(0);
		}
		// Relies on Version reading back the text its own toString wrote.
		return new Version(versionCombo.getText());
	}
}
