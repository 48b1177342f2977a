/*
 * Tests password login against an embedded Kerberos KDC. The companion object starts one KDC with
 * three principals before any test and stops it after all have run. Each test first sets Hadoop's
 * global authentication mode through the helper, because `UserGroupInformation.setConfiguration`
 * is static and shared across tests. The tests cover right and wrong passwords, simple mode, and
 * the callback handler on its own.
 */
package im.yanchen.krb5.auth.passwd

import java.nio.file.Files
import java.security.PrivilegedExceptionAction
import javax.security.auth.callback.{Callback, NameCallback, PasswordCallback, TextOutputCallback}
import javax.security.auth.login.LoginException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.minikdc.MiniKdc
import org.apache.hadoop.security.UserGroupInformation
import org.apache.hadoop.security.UserGroupInformation.AuthenticationMethod
import org.apache.hadoop.security.authentication.util.KerberosUtil
import org.ietf.jgss.{GSSManager, GSSName}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object UserGroupInformationLoginUtilTest {
  /**
   * Assigned in `startKdc` and shared by every test in the class.
   */
  var kdc: MiniKdc = _

  @BeforeClass def startKdc(): Unit = {
    kdc = new MiniKdc(MiniKdc.createConf(), Files.createTempDirectory("kdc").toFile)
    kdc.start()
    kdc.createPrincipal("alice", "secret")
    kdc.createPrincipal("bob", "hunter2")
    kdc.createPrincipal("svc/localhost", "svc")
  }

  @AfterClass def stopKdc(): Unit = kdc.stop()
}

class UserGroupInformationLoginUtilTest {
  private def authentication(method: String): Unit = {
    val conf = new Configuration()
    conf.set("hadoop.security.authentication", method)
    UserGroupInformation.setConfiguration(conf)
  }

  @Test def kerberosLoginWithPassword(): Unit = {
    authentication("kerberos")
    for ((user, password) <- Seq("alice" -> "secret", "bob" -> "hunter2")) {
      val ugi = UserGroupInformationLoginUtil.loginUserFromPasswordAndReturnUGI(user, password)
      // The principal name must carry the realm of the embedded KDC.
      assertEquals(s"$user@EXAMPLE.COM", ugi.getUserName)
      assertEquals(AuthenticationMethod.KERBEROS, ugi.getAuthenticationMethod)
      // A secured call as the user: asking for a service ticket needs the user's ticket.
      ugi.doAs(new PrivilegedExceptionAction[Array[Byte]] {
        def run(): Array[Byte] = {
          val gss = GSSManager.getInstance
          val service = gss.createName("svc@localhost", GSSName.NT_HOSTBASED_SERVICE)
          // An empty input token makes GSS request a ticket for the `svc/localhost` principal,
          // which fails unless the logged-in subject holds the user's Kerberos credentials.
          gss.createContext(service, KerberosUtil.GSS_KRB5_MECH_OID, null, 0).initSecContext(Array[Byte](), 0, 0)
        }
      })
    }
    // Only a `LoginException` counts as rejection; any other exception propagates and fails the
    // test.
    try {
      UserGroupInformationLoginUtil.loginUserFromPasswordAndReturnUGI("alice", "hunter2")
      fail("wrong password logged in")
    } catch {
      case _: LoginException =>
    }
  }

  @Test def securityOffReturnsCurrentUser(): Unit = {
    authentication("simple")
    // In simple mode the password is never checked, so even a wrong one yields the current user.
    assertEquals(UserGroupInformation.getCurrentUser,
      UserGroupInformationLoginUtil.loginUserFromPasswordAndReturnUGI("alice", "wrong"))
  }

  @Test def loginHandlerFillsNameAndPasswordOnly(): Unit = {
    val handler = new LoginHandler("alice", "secret")
    // PasswordCallback copies what it is given, so keep the array the handler hands out.
    class Captured extends PasswordCallback("password", false) {
      var given: Array[Char] = _
      override def setPassword(password: Array[Char]): Unit = given = password
    }
    def fill(): (NameCallback, Captured) = {
      val name = new NameCallback("name")
      val password = new Captured
      // The leading `TextOutputCallback` makes the test fail if the handler throws on a callback
      // it does not fill.
      handler.handle(Array[Callback](new TextOutputCallback(TextOutputCallback.INFORMATION, "hi"), name, password))
      (name, password)
    }
    val (name, first) = fill()
    val (_, second) = fill()
    assertEquals("alice", name.getName)
    assertArrayEquals("secret".toCharArray, first.given)
    // Each `handle` call must hand out a fresh array rather than reuse the same one.
    assertNotSame(first.given, second.given)
  }
}
