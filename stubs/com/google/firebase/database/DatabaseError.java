// Stand-in for Firebase Realtime Database (not served): the error type of its callbacks; the in-memory tree never fails.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
