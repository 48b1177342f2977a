/*
 * Supplies a JAAS login configuration that returns the same entries for every application name.
 */
package im.yanchen.krb5.auth.passwd

import javax.security.auth.login.{AppConfigurationEntry, Configuration}

class DynamicConfiguration(var ace: Array[AppConfigurationEntry]) extends Configuration {
  override def getAppConfigurationEntry(appName: String): Array[AppConfigurationEntry] = ace
}
