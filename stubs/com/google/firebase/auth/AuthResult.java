// Stand-in for the Firebase Auth sign-in service, which no registry serves: a sign-in's outcome.
package com.google.firebase.auth;

/**
 * Empty here, whereas the real AuthResult offers getUser.
 */
public class AuthResult {
}
