/*
 * Spring bean that, once its properties are injected, copies three configured strings into
 * JVM-wide system properties: the svnkit HTTP authentication methods, the SSL trust store and the
 * Oracle TNS directory. It then logs whether the current user is an administrator. All setters run
 * before afterPropertiesSet. The getters expose the two repository URLs to other code, and isAdmin
 * defers to the injected CredentialProvider.
 */
package cern.fesa.control.configuration;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class LabConfigurationManager implements InitializingBean {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LabConfigurationManager.class);
	
	private String svnAuthentication;
	
	private String javaSSLTruststore;
	private String repositoryUrlClasses;
	private String repositoryUrlDeployUnits;
	private String oracleNetTns_admin;

	
	private CredentialProvider credentialProvider;

	
	@Override
	public void afterPropertiesSet() throws Exception {
		setSystemProperties();
		LOGGER.trace("Running FESA plug-in as FESA administrator " + isAdmin());
		
	}

	
	
	
	public void setSvnAuthentication(String svnAuthentication) {
		this.svnAuthentication = svnAuthentication;
	}
	
	public void setJavaSSLTruststore(String javaSSLTruststore) {
		this.javaSSLTruststore = javaSSLTruststore;
	}
	
	public void setRepositoryUrlClasses(String repositoryUrlClasses) {
		this.repositoryUrlClasses = repositoryUrlClasses;
	}

	public String getRepositoryUrlClasses() {
		return repositoryUrlClasses;
	}
	
	public void setRepositoryUrlDeployUnits(String repositoryUrlDeployUnits) {
		this.repositoryUrlDeployUnits = repositoryUrlDeployUnits;
	}

	public String getRepositoryUrlDeployUnits() {
		return repositoryUrlDeployUnits;
	}

	public void setOracleNetTns_admin(final String oracleNetTns_admin) {
		this.oracleNetTns_admin = oracleNetTns_admin;
	}
	
	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}
	

	
	/**
	 * System.setProperty throws NullPointerException on a null value, so svnAuthentication,
	 * javaSSLTruststore and oracleNetTns_admin must all be injected or bean initialisation fails.
	 * The properties are process-wide, not scoped to this bean.
	 */
	private void setSystemProperties() {
		// Used by svnkit for selecting the authentication mechanism
		System.setProperty("svnkit.http.methods", svnAuthentication);
		LOGGER.trace("svnkit authentication method: " + System.getProperty("svnkit.http.methods"));
		System.setProperty("javax.net.ssl.trustStore", javaSSLTruststore); 
		LOGGER.trace("Set javax.net.ssl.trustStore parameter to + " + System.getProperty("javax.net.ssl.trustStore"));
		System.setProperty("oracle.net.tns_admin", oracleNetTns_admin);
		LOGGER.trace("Set property oracle.net.tns_admin to " +  System.getProperty("oracle.net.tns_admin"));
		
	}
	
	/**
	 * Returns false both when the provider denies admin rights and when it throws FesaException,
	 * which is logged at error level rather than propagated.
	 */
	public boolean isAdmin(){
		boolean isAdmin = false;
		try {
			isAdmin = this.credentialProvider.isAdmin();
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		
		return isAdmin;
		
	}
	
}
