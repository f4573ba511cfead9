// Stand-in for the User Messaging Platform (com.google.android.ump.FormError): an error of a
// consent update or form; the stand-in itself reports none.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
