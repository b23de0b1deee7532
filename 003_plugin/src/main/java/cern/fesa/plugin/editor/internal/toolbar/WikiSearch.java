package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * The framework wiki search field of the design tree's toolbar: Enter opens the wiki's results for the
 * words typed in the Eclipse browser view.
 */
public class WikiSearch extends ControlContribution {

	/** The id of the search field in the editor's toolbar. */
	public static final String ID = "cern.fesa.plugin.editor.wikiSearch";

	/** The search address of the wiki, to which the words are appended; the setting fesa.wiki.search.url. */
	private static final String SEARCH_URL = System.getProperty("fesa.wiki.search.url", "https://wiki.example/search?q=");

	/**
	 * Creates the search field.
	 */
	public WikiSearch() {
		super(ID);
	}

	@Override
	protected Control createControl(Composite parent) {
		Text text = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		text.setMessage(Messages.get(Message.SEARCH_FESAWIKI));
		text.setToolTipText(Messages.get(Message.SEARCH_FESAWIKI_HELP));
		text.addListener(SWT.DefaultSelection, event -> {
			// Blank input opens nothing.
			if (!text.getText().isBlank()) {
				// The trimmed words are form-encoded in UTF-8, so "device class" becomes
				// "device+class". The address must therefore end where the query value goes.
				PluginUtils.openUrl(SEARCH_URL + URLEncoder.encode(text.getText().trim(), StandardCharsets.UTF_8),
						Messages.get(Message.SEARCH_FESAWIKI));
			}
		});
		return text;
	}

	@Override
	protected int computeWidth(Control control) {
		// Width in pixels.
		return 150;
	}
}
