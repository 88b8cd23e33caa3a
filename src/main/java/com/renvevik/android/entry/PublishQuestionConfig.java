/*
 * A server answer with the options for publishing a question: a total score object, a grade list
 * and a subject list, on top of BaseEntry's error fields.
 */
package com.renvevik.android.entry;

import java.util.List;

public class PublishQuestionConfig extends BaseEntry {
    private PublishQuestionScore mAllScore;
    private List<PublishQuestionGrade> grades;
    private List<PublishQuestionSubject> subjects;

    public PublishQuestionScore getmAllScore() {
        return mAllScore;
    }

    public List<PublishQuestionGrade> getGrades() {
        return grades;
    }

    public List<PublishQuestionSubject> getSubjects() {
        return subjects;
    }
}
