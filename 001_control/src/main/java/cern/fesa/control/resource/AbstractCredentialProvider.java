package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.List;

/**
 * A credential provider whose users are administrators when their user name is among the
 * administrators set on the bean (none by default); subclasses say where the credentials come from.
 */
public abstract class AbstractCredentialProvider implements CredentialProvider {

	private List<String> administrators = new ArrayList<>();

	public void setAdministrators(List<String> administrators) {
		this.administrators = administrators;
	}

	/**
	 * Tells whether the user name is one of the administrators.
	 */
	@Override
	public boolean isAdmin() throws FesaException {
		// Case-sensitive exact match, so with the default empty list nobody is an administrator. A
		// failing getUserName propagates.
		return administrators.contains(getUserName());
	}
}
