/*
 * Logs a user into Kerberos by password through JAAS and wraps the result in a Hadoop
 * UserGroupInformation. A one-entry in-memory configuration and a LoginHandler drive the login.
 * The principals and private credentials are copied into a fresh Subject, and the LoginContext is
 * attached to the new UGI reflectively. Each call holds the object's monitor, and with security
 * disabled the current user is returned.
 */
package im.yanchen.krb5.auth.passwd

import java.lang.reflect.{InvocationTargetException, Method}
import javax.security.auth.Subject
import javax.security.auth.login.{AppConfigurationEntry, LoginContext}

import scala.collection.JavaConverters._
import scala.collection.immutable.HashMap

import org.apache.hadoop.security.UserGroupInformation

object UserGroupInformationLoginUtil {

  def loginUserFromPasswordAndReturnUGI(user: String, password: String): UserGroupInformation = {
    UserGroupInformationLoginUtil.synchronized {
      if (UserGroupInformation.isSecurityEnabled) {

        import org.apache.hadoop.security.authentication.util.KerberosUtil

        // Turning off prompting, the ticket cache and the keytab leaves the callback-supplied
        // password as the only source for the Kerberos ticket.
        val krbOptions = HashMap(
          ("doNotPrompt", "false"),
          ("useTicketCache", "false"),
          ("useKeyTab", "false"),
          ("renewTGT", "false")
        ).asJava

        val ace = new AppConfigurationEntry(KerberosUtil.getKrb5LoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, krbOptions)

        val dynConf = new DynamicConfiguration(Array(ace))

        // DynamicConfiguration ignores this application name and returns the same entry for any
        // name.
        val loginContext = new LoginContext("hadoop-password-kerberos",
          null,
          new LoginHandler(user, password),
          dynConf)

        // Throws LoginException on failed authentication, before any UGI is built.
        loginContext.login()

        val loginSubject = loginContext.getSubject

        // Principals and the Kerberos ticket are copied into the new Subject.
        val subject = new Subject()
        subject.getPrincipals.addAll(loginSubject.getPrincipals)
        subject.getPrivateCredentials.addAll(loginSubject.getPrivateCredentials)
        val newLoginUser = UserGroupInformation.getUGIFromSubject(subject)
        setUGILogin(newLoginUser, loginContext)
        newLoginUser.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS)
        newLoginUser
      } else {
        UserGroupInformation.getCurrentUser
      }
    }
  }

  // UserGroupInformation.setLogin is not public, so it is invoked reflectively
  @throws[IllegalAccessException]
  @throws[NoSuchMethodException]
  @throws[InvocationTargetException]
  private def setUGILogin(loginUser: UserGroupInformation, loginContext: LoginContext): Unit = {
    val mtd: Method = classOf[UserGroupInformation].getDeclaredMethod("setLogin", classOf[LoginContext])
    mtd.setAccessible(true)
    mtd.invoke(loginUser, loginContext)
  }
}
