// Stand-in for the chat service's custom message sender (not rebuilt): it keeps the questions sent,
// in order, so that a test can read them.
package com.taobao.openimui.sample;

import com.taobao.openimui.entity.SubmitQuesiton;

import java.util.ArrayList;
import java.util.List;

public class ChattingOperationCustomSample {
    public static final List<SubmitQuesiton> sentQuestions = new ArrayList<>();

    public static void sendQuestion(SubmitQuesiton question) {
        sentQuestions.add(question);
    }
}
