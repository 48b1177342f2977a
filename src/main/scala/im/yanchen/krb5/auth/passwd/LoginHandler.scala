/*
 * Answers JAAS login callbacks with a fixed username and password, ignoring every other callback
 * type.
 */
package im.yanchen.krb5.auth.passwd

import javax.security.auth.callback.{Callback, CallbackHandler, NameCallback, PasswordCallback}

class LoginHandler(username: String, password: String) extends CallbackHandler {
  override def handle(callbacks: Array[Callback]): Unit = for (j <- callbacks.indices) {
    callbacks(j) match {
      case cb: NameCallback
      => cb.setName(username)
      case cb: PasswordCallback =>
        cb.setPassword(password.toCharArray)
      // Unrecognized callbacks are left untouched rather than rejected.
      case _ =>
    }
  }
}
