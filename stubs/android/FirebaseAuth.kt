// Stand-in for Firebase Auth (com.google.firebase.auth): accounts kept in memory; sign-up and
// sign-in check the e-mail and password and fail their task as the real service does.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import java.util.UUID

/** A signed-in account. */
class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /**
     * Always null here, with no way to set it; a real FirebaseUser can carry a display name set
     * through a profile update.
     */
    val displayName: String? = null

    /** Sets a new password for this account; fails if it is empty or shorter than 6 characters. */
    fun updatePassword(password: String): Task<Void> = FirebaseAuth.getInstance().changePassword(this, password)

    /** Deletes this account and signs it out if it is the current one. */
    fun delete(): Task<Void> = FirebaseAuth.getInstance().deleteAccount(this)
}

class AuthResult internal constructor(val user: FirebaseUser?)

/** Failure of an auth call; errorCode names the reason as the real service does. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, var password: String)

    private val accounts = mutableMapOf<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Returns an already-completed task, where the real call completes asynchronously; every
     * failure is a plain FirebaseAuthException, not one of the real subclasses such as the
     * weak-password or user-collision exceptions.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val error = checkFields(email, password)
            ?: if (accounts.containsKey(email.lowercase())) FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            else if (password.length < 6) weakPassword()
            else null
        if (error != null) return Task.forException(error)
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email)
        accounts[email.lowercase()] = Account(user, password)
        currentUser = user
        Task.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = accounts[email.lowercase()]
        val error = checkFields(email, password)
            ?: if (account == null) FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
            else if (account.password != password) FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            else null
        if (error != null) return Task.forException(error)
        currentUser = account!!.user
        Task.forResult(AuthResult(account.user))
    }

    /**
     * Never asks for a recent sign-in, which the real updatePassword can demand.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun changePassword(user: FirebaseUser, password: String): Task<Void> = synchronized(this) {
        val error = when {
            password.isEmpty() -> FirebaseAuthException("ERROR_INVALID_ARGUMENT", "Given String is empty or null")
            password.length < 6 -> weakPassword()
            else -> null
        }
        if (error != null) return Task.forException(error)
        accounts.getValue(user.email!!.lowercase()).password = password
        Task.forResult(null as Void?) as Task<Void>
    }

    @Suppress("UNCHECKED_CAST")
    internal fun deleteAccount(user: FirebaseUser): Task<Void> = synchronized(this) {
        accounts.remove(user.email!!.lowercase())
        if (currentUser?.uid == user.uid) currentUser = null
        Task.forResult(null as Void?) as Task<Void>
    }

    fun signOut() {
        currentUser = null
    }

    private fun weakPassword() = FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")

    private fun checkFields(email: String, password: String): FirebaseAuthException? = when {
        email.isBlank() || password.isEmpty() -> FirebaseAuthException("ERROR_INVALID_ARGUMENT", "Given String is empty or null")
        !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        else -> null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
