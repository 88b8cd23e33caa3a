/*
 * A server answer that carries one SubmitQuesiton object beside BaseEntry's error fields.
 */
package com.renvevik.android.entry;

import com.taobao.openimui.entity.SubmitQuesiton;

public class SubmitQuestionBase extends BaseEntry {
    private SubmitQuesiton question;

    public SubmitQuesiton getQuestion() {
        return question;
    }
}
