package im.yanchen.krb5.auth.passwd

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.security.UserGroupInformation

/**
 * A caller's part: turns Hadoop security on and logs in with the name and password given.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val conf = new Configuration()
    conf.set("hadoop.security.authentication", "kerberos")
    UserGroupInformation.setConfiguration(conf)
    println(UserGroupInformationLoginUtil.loginUserFromPasswordAndReturnUGI(args(0), args(1)))
  }
}
