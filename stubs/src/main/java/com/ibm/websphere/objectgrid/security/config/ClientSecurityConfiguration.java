/* Stand-in for the grid client's security settings. */
package com.ibm.websphere.objectgrid.security.config;

public interface ClientSecurityConfiguration {
	String getCredentialGeneratorProps();
}
