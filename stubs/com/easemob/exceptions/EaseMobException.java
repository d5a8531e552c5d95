// Stand-in for the Easemob IM SDK (com.easemob.exceptions): the checked exception that the
// in-memory IM replacement throws (not logged in, missing attribute, missing file). Not the
// maker's code.
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
