/*
 * Single eagerly created configuration bound to "cimail.properties" through the ModulConfig
 * constructor. The constants are property keys, all prefixed "emailConfig.", and getDefault always
 * returns that one instance.
 */
package biz.privofen.cimd;

public class CimailConfig extends ModulConfig {

	// Konfigurationsabbildungen.
	public static final String EXCHANGE_SERVER = "emailConfig.exchange_server";
	public static final String EXCHANGE_SERVER_VERSION = "emailConfig.exchange_server_version";
	public static final String EWS_USER = "emailConfig.ews_user";
	public static final String EWS_PASS = "emailConfig.ews_pass";
	public static final String EWS_PASS_CRYPTED = "emailConfig.ews_pass_crypted";
	public static final String EWS_IMPERSONATED_USER = "emailConfig.ews_impersonated_user";
	public static final String EWS_URL = "emailConfig.ews_url";
	public static final String EWS_DOMAIN = "emailConfig.ews_domain";

	private static final CimailConfig _self = new CimailConfig();

	public static CimailConfig getDefault() {
		return _self;
	}

	/**
	 * Private, so getDefault is the only way to obtain the configuration.
	 */
	private CimailConfig() {
		super("cimail.properties");
	}

}
