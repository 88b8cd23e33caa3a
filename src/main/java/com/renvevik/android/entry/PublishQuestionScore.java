/*
 * Holds one integer from the server answer, read through getALLSCORRE.
 */
package com.renvevik.android.entry;

public class PublishQuestionScore {
    private int ALLSCORRE;

    public int getALLSCORRE() {
        return ALLSCORRE;
    }
}
