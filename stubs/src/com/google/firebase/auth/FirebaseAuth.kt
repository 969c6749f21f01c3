/*
 * Stand-in for Firebase Authentication, whose client and backend can't be had here (see README.md).
 * Accounts live in memory for the life of the process; only the members the app calls are here.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** The listener hears the current state at once, then every change of the signed-in user. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /**
     * The task is already complete on return and failures are a plain FirebaseAuthException. The
     * real client finishes after a server round trip and uses subclasses such as
     * FirebaseAuthWeakPasswordException and FirebaseAuthUserCollisionException.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        checkEmail(email)
        if (password.length < 6) throw FirebaseAuthException("Password should be at least 6 characters")
        synchronized(accounts) {
            if (accounts.containsKey(email.lowercase())) throw FirebaseAuthException("This email is already used by another account")
            Account(FirebaseUser(newUid(), email), password).also { accounts[email.lowercase()] = it }.user
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = signIn {
        checkEmail(email)
        val account = synchronized(accounts) { accounts[email.lowercase()] }
        if (account?.password == null || account.password != password) {
            throw FirebaseAuthException("Wrong email or password")
        }
        account.user
    }

    /** Takes a Google ID token (GoogleAuthProvider); its Google account gets a user the first time. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = signIn {
        val email = try {
            // The payload is decoded without checking the token's signature, which the real
            // service verifies.
            val payload = credential.idToken!!.split(".")[1]
            JSONObject(String(Base64.getUrlDecoder().decode(payload))).getString("email")
        } catch (e: Exception) {
            throw FirebaseAuthException("The credential is malformed")
        }
        synchronized(accounts) {
            accounts.getOrPut(email.lowercase()) { Account(FirebaseUser(newUid(), email), null) }.user
        }
    }

    fun signOut() = setUser(null)

    private fun signIn(block: () -> FirebaseUser): Task<AuthResult> = try {
        val user = block()
        setUser(user)
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun setUser(user: FirebaseUser?) {
        val changed = synchronized(this) {
            (currentUser?.uid != user?.uid).also { currentUser = user }
        }
        if (changed) listeners.forEach { it.onAuthStateChanged(this) }
    }

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw FirebaseAuthException("The email address is not valid")
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val singleton by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = singleton
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    @Volatile
    private var idToken = mintToken()

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        // Without forceRefresh the same token is returned indefinitely; the real client renews it
        // once it expires.
        if (forceRefresh) idToken = mintToken()
        return Tasks.forResult(GetTokenResult(idToken))
    }

    private fun mintToken() = "$uid.${UUID.randomUUID()}"
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class AuthCredential internal constructor(val provider: String, internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

class FirebaseAuthException(message: String) : Exception(message)
